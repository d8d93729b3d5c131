/*
 * Loads a page in a shared WebView, runs a script when the page finishes, and hands the first
 * script value to fetchInBackground, which waits for it on another thread. reset reads the URL,
 * text and script from settings once, clears the flags and starts the load. The script value, a
 * failing main page or an SSL error sets result and resultReady. parseResult turns the amount
 * after a euro icon into a two-decimal euro string. The WebView and result fields are static, so
 * all instances share one load and one result.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;
import app.core.CurrencyFormatter;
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

public class Crushpixel extends NetworkTask {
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
        return AssetUtils.decodeString("0F1D400DB7380E6D6005C8CE0D7EB00C8F370C011A0C98A30BECB0050B950BFDF60B89C209E9A009514E0A077608FBB9095C4C03E45D08B1220882CF074988033EB2074988068151075C60061E63062EE0056C2805A4B00561F304E51C03F27F01B1680403C503A6560348E701273801025101113C01C377015FC001113C00B6280051A8C9");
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
        resultToParse = resultToParse.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");

        // Example: <i class="fa fa-eur"></i> 1,25</span> leaves " 1,25" between the icon and the
        // next '<'.
        String searchPattern = "class=\"fa fa-eur\"></i>";
        int fromIndex = resultToParse.indexOf(searchPattern);
        if (fromIndex < 0) {
            // Codes E1 and E2 name the failing step inside the ::VoPERR:: and ;;ERRD;; markers.
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        fromIndex += searchPattern.length();

        String searchPattern2 = "<";
        int toIndex = resultToParse.indexOf(searchPattern2, fromIndex);
        if (toIndex < 0) {
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        }

        // The cut text goes through CurrencyFormatter.parseAmount; String.format uses the default
        // locale, so a value of 1.5 prints as 1.50 € or 1,50 € depending on the device.
        double amount = CurrencyFormatter.parseAmount(resultToParse.substring(fromIndex, toIndex));
        return String.format("%.2f €", amount);
    }

    @Override
    public String fetchInBackground(String... args) {
        synchronized (this) {
            int timeout = 0;
            // After more than 120 one-second waits, about two minutes, a timeout error is
            // returned. An interrupt (a cancel) ends the wait.
            while (!resultReady) {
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

                    // Only a failing main page ends the wait with an error. Failing images or
                    // scripts inside the page are ignored.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !request.isForMainFrame()) {
                        return;
                    }

                    result = "::VoPERR::" +
                            HttpResponseFormatter.formatHttpResponse(errorResponse,
                            new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                    resultReady = true;
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(webView, handler, error);

                    // cancel stops the load instead of continuing past the certificate error.
                    handler.cancel();

                    // The error is recorded only from API 23 (M). Below that, the cancelled load
                    // leaves fetchInBackground to time out.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return;
                    }

                    // The RE2 prefix marks an SSL error and RE3 an HTTP error, so the caller can
                    // tell the two apart.
                    result = "::VoPERR::" + SslErrorFormatter.formatSslError(error,
                            new StringBuilder("RE2: "), " ") + ";;ERRD;;";
                    resultReady = true;
                }
            });
        }
    }
}
