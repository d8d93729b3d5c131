/*
 * Loads a page in a shared WebView, runs a script when the page finishes, and hands the first
 * script value to fetchInBackground, which waits for it on another thread. reset reads the URL,
 * text and script from settings once, clears the flags and starts the load. The WebViewClient
 * callbacks set result and resultReady from the script value, a failing main page or an SSL error.
 * parseResult then pulls a formatted amount out of the JSON-like text. The WebView and result
 * fields are static, so all instances share one load and one result.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;
import app.accounts.NetworkTask;

import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Creativemarket extends NetworkTask {
    public static WebView webView = null;

    public static String pageUrl = "";
    public static String secondaryText = "";
    public static String resultScript = "";

    /**
     * Written on the WebView callback thread and read by the thread in fetchInBackground, hence
     * volatile; result is set before resultReady so the waiting thread sees it.
     */
    public static volatile String result;
    public static volatile boolean resultReady = false;
    /**
     * Counts script callbacks since the last reset; only the first one is used.
     */
    public static int evalCount = 0;

    @Override
    public String getTag() {
        return AssetUtils.decodeString("095B5006842A04B2CA078ACB0DB6D8075E4F0C7F740B943304CFE00B65260A53660A2CE70AC29C043D970978660945ED07F0980389160887280716730726B4073CF205D5A606312F05667005EA2E04E98A050A0C03E3C403B66D03CF3C02FA390141A80119730129B401EBE5017F400129B400C6780058F8DB");
    }

    @Override
    public String getSecondaryText() {
        return secondaryText;
    }

    @Override
    public WebView getWebView() {
        initWebView();
        return webView;
    }

    @Override
    public String parseResult(String resultToParse) {
        // Escaped quotes are restored so the JSON key pattern matches; for example
        // \"formatted_credit_amount\":\"$25.00\" becomes "formatted_credit_amount":"$25.00", and
        // the text up to the next quote gives $25.00.
        resultToParse = resultToParse.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");

        String searchPattern = "formatted_credit_amount\":\"";
        int fromIndex = resultToParse.indexOf(searchPattern);
        if (fromIndex < 0) {
            // Codes E1 and E3 name the failing step inside the ::VoPERR:: and ;;ERRD;; markers.
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        fromIndex += searchPattern.length();

        String searchPattern3 = "\"";
        int toIndex = resultToParse.indexOf(searchPattern3, fromIndex);
        if (toIndex < 0) {
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        }

        return resultToParse.substring(fromIndex, toIndex);
    }

    @Override
    public String fetchInBackground(String... args) {
        // The wait holds this instance's monitor, so a second call on the same instance waits
        // until the first returns.
        synchronized (this) {
            int timeout = 0;
            while (!resultReady) {
                // After more than 120 one-second waits, about two minutes, a timeout error is
                // returned. An interrupt (a cancel) ends the wait.
                if (timeout > 120) {
                    return "::VoPERR::" + "T1 " + timeout + ";;ERRD;;";
                }

                try {
                    Thread.sleep(1000);
                    timeout++;
                } catch (InterruptedException ex) {
                    // The flag is restored for the caller, and the break returns result as it
                    // stands, which is empty after reset unless a callback filled it.
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            return result;
        }
    }

    @Override
    public void reset() {
        // The fields are static and are refilled only while pageUrl is empty, so the settings are
        // decoded once per process.
        if (pageUrl.isEmpty()) {
            pageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            secondaryText = AssetUtils.decodeString(settings.getProperty("b"));
            resultScript = AssetUtils.decodeString(settings.getProperty("c"));
        }
        // webView must exist before loadUrl, and the flags are cleared so that only this load can
        // end fetchInBackground.
        initWebView();
        resultReady = false;
        result = "";
        evalCount = 0;
        // loadUrl returns at once; the outcome arrives later through the WebViewClient callbacks.
        webView.loadUrl(pageUrl);
    }

    public final void initWebView() {
        if (webView == null) {
            webView = new WebView(AssetUtils.appContext);

            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            // No user agent is set, so the WebView default is sent.
            webSettings.setDomStorageEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // onPageFinished can fire more than once for a load, such as on a redirect,
                    // and it runs the script each time.
                    webView.evaluateJavascript(resultScript, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            String resultToParse = (String) value;

                            evalCount++;
                            // Only the first value after reset is kept, and none once an error has
                            // set resultReady.
                            if (!resultReady && evalCount == 1) {
                                result = resultToParse;
                                resultReady = true;
                            }
                        }
                    });
                }

                @Override
                public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(webView, request, errorResponse);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return;
                    }

                    // Failing images or scripts inside the page are ignored; only the main page's
                    // failure ends the wait, with RE3 and the formatted response.
                    if (request.isForMainFrame()) {
                        result = "::VoPERR::" +
                                HttpResponseFormatter.formatHttpResponse(errorResponse,
                                new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                        resultReady = true;
                    }
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(webView, handler, error);

                    // cancel stops the load instead of continuing past the certificate error.
                    handler.cancel();

                    // The error is recorded only on API 23 (M) and above. On older versions the
                    // cancelled load leaves fetchInBackground to time out.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return;
                    }

                    result = "::VoPERR::" + SslErrorFormatter.formatSslError(error,
                            new StringBuilder("RE2: "), " ") + ";;ERRD;;";
                    resultReady = true;
                }
            });
        }
    }
}
