/*
 * Reads an account balance by loading a configured page in a WebView shared through static fields
 * and running a configured script once each time a page finishes. reset must run first: it decodes
 * the settings once, clears result, resultReady and callbackCount, and starts the load. The first
 * script value after reset, or a main-frame HTTP error or SSL error, sets result and resultReady
 * and so releases fetchInBackground on a worker thread. parseResult then reads the earnings value
 * out of the JSON-like text.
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

public class Zazzle extends NetworkTask {

    public static WebView webView;
    public static String startUrl="";
    public static String agencyName = "";
    public static String scriptSource = "";

    public static volatile String result;
    public static volatile boolean resultReady;

    /**
     * Counts script callbacks since reset; only the first may store a result, so later page loads
     * in the same run cannot replace it.
     */
    public static int callbackCount;

    @Override
    public String getTag() {
        return AssetUtils.decodeString("068934060CC00623CC05904C057B8E05CC380248EE05264804A2EA04AAC001F2460451540432720390A80192DC0345FC034E480383C0034B840271F402DB0C00FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    @Override
    public String getSecondaryText() {
        return agencyName;
    }

    @Override
    public String parseResult(String text) {
        text = text.replace("\\u003C","<")
                .replace("\\u003c","<")
                .replace("\\u003E",">")
                .replace("\\u003e",">")
                .replace("\\\"","\"");

        // Example: "earningsBalance":"$3.20" puts the start after the opening quote of the value
        // and the end at the next quote, returning "$3.20".
        String separator1 = "earningsBalance\":\"";
        int pos = text.indexOf(separator1);
        if (pos<0) {

            // a zero balance has no earnings field, only the gift certificate one
            String separator2 = "giftCertificateBalance\":\"";
            int pos2 = text.indexOf(separator2);
            // With the gift certificate field present the fixed "$0,0" is returned instead of an
            // error; with neither field the result is E1.
            if(pos2 >= 0) {
                return "$0,0";
            } else {
                String errorCode = "E1";

                return "::VoPERR::" + errorCode + ";;ERRD;;";
            }
        }
        int posEnd = text.indexOf("\"",pos + separator1.length());
        // E2 means the value after the field name has no closing quote.
        if (posEnd<0) {
            String errorCode = "E2";

            return "::VoPERR::" + errorCode + ";;ERRD;;";
        }
        return text.substring(pos + separator1.length(),posEnd);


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
        // reused.
        if (startUrl.isEmpty()) {
            startUrl = AssetUtils.decodeString(settings.getProperty("a"));
            agencyName = AssetUtils.decodeString(settings.getProperty("b"));
            scriptSource = AssetUtils.decodeString(settings.getProperty("c"));
        }
        ensureWebView();
        // Cleared before loadUrl so an earlier run's flags cannot end the new wait or block the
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
                        // callback from being replaced by the script value.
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (request.isForMainFrame()) {
                        String prefix = "RE3: ";
                        result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder(prefix), " ") + ";;ERRD;;";
                        resultReady = true;
                    }

                    // ignore error then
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
