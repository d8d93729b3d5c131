/*
 * Reads an account balance by loading a configured page in a WebView shared through static fields
 * and running a configured script once each time a page finishes. reset must run first: it decodes
 * the settings once, clears result, resultReady and callbackCount, and starts the load. The first
 * script value after reset, or a main-frame HTTP error or SSL error, sets result and resultReady,
 * which releases fetchInBackground on a worker thread. parseResult then extracts the amount from
 * the stored value.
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

public class  Yayimages extends NetworkTask {

    public static WebView webView;
    public static String startUrl="";
    public static String agencyName = "";
    public static String scriptSource = "";

    public static volatile String result;
    public static volatile boolean resultReady;

    /**
     * Counts script callbacks since reset; only the first may store a result, so values from later
     * page loads in the same run are ignored.
     */
    public static int callbackCount;

    @Override
    public String getTag() {
        return AssetUtils.decodeString("0D6D800C7F380BF1D00C88980BDD800505280B4F500B2DB809AB00045A100A875008F04808CD2007FE1808A6100802C808DCC006CEF8081FB002F2B00704E0069C300618F00604A005B680047C70047C700485D0043F8003B15003633002B8180125C0010108010FE001C138015E00010FE000B540005140C8");
    }

    @Override
    public String getSecondaryText() {
        return agencyName;
    }

    @Override
    public String parseResult(String text) {
        text = text.replace("\\u003C","<")
                .replace("\\u003E",">")
                .replace("\\\"","\"");

        String separator1 = "Earnings Available";
        int pos = text.indexOf(separator1);
        if (pos<0) {
            String errorCode = "E1";

            return "::VoPERR::" + errorCode + ";;ERRD;;";
        }
        // Example: "Earnings Available</h6><p class="py-2">$5.00</p>" finds the class marker after
        // the label and returns "$5.00", up to the next "<". E1, E2 and E3 mean the label, the
        // class marker or the closing "<" was not found.
        int posEnd = text.indexOf("class=\"py-2\">",pos + separator1.length());
        if (posEnd<0) {
            String errorCode = "E2";

            return "::VoPERR::" + errorCode + ";;ERRD;;";
        }
        pos = posEnd+"class=\"py-2\">".length();
        posEnd = text.indexOf("<",pos);
        if (posEnd<0) {
            String errorCode = "E3";

            return "::VoPERR::" + errorCode + ";;ERRD;;";
        }
        return text.substring(pos,posEnd);


    }

    /**
     * Polls once a second and gives a T1 error after 121 checks. An interrupt (a cancel) ends the
     * wait.
     */
    @Override
    public String fetchInBackground(String... params) {
        synchronized (this) {
            int t = 0;
            // After an interrupt the loop breaks and returns whatever result holds, "" if nothing
            // has stored a value since reset.
            while (!resultReady) {
                if (t>120) {
                    String errorCode = "T1 " + t;

                    return "::VoPERR::" + errorCode + ";;ERRD;;";
                }
                try {
                    Thread.sleep(1000);
                    t++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            return result;
        }
    }

    @Override
    public void reset() {
        // startUrl is empty only before the first reset, so the settings are decoded once and
        // reused afterwards.
        if (startUrl.isEmpty()) {
            startUrl = AssetUtils.decodeString(settings.getProperty("a"));
            agencyName = AssetUtils.decodeString(settings.getProperty("b"));
            scriptSource = AssetUtils.decodeString(settings.getProperty("c"));
        }
        ensureWebView();
        // Cleared before loadUrl so flags from an earlier run cannot end the new wait or block the
        // first callback.
        resultReady = false;
        result = "";
        callbackCount = 0;
        webView.loadUrl(startUrl );
    }

    public final void ensureWebView() {
        if (webView != null) {
            return;
        }
        webView = new WebView(AssetUtils.appContext);
        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                webView.evaluateJavascript(scriptSource, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        String txt = (String) o;
                        callbackCount++;

                        // The resultReady check keeps an error text already stored by an error
                        // callback from being replaced by the page's script value.
                        if (!resultReady && callbackCount == 1) {
                            result = txt;
                            resultReady = true;
                        }
                    }
                });
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only main-frame errors count; below API level 23 the check is skipped and no
                // HTTP error is recorded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                    String prefix = "RE3: ";
                    result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder(prefix), " ") + ";;ERRD;;";
                    resultReady = true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // handler is the SslErrorHandler parameter; cancel stops the load, and below API
                // level 23 no error text is stored.
                handler.cancel();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String prefix = "RE2: ";
                    result = "::VoPERR::" + SslErrorFormatter.formatSslError(error, new StringBuilder(prefix), " ") + ";;ERRD;;";
                    resultReady = true;
                }
            }


        });
    }

    @Override
    public WebView getWebView() {
        ensureWebView();
        return webView;
    }
}
