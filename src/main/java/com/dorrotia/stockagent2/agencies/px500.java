/*
 * Reads an account balance by loading a configured page in one WebView shared through static
 * fields, then running a configured script every three seconds until the page text holds the
 * earnings label. reset must run first: it decodes the settings once, clears result and
 * resultReady, and starts the load. onPageFinished starts pollTask, whose px500ScriptCallback
 * stores the raw script value and sets balanceFound. When polling stops or a main-frame HTTP or
 * SSL error arrives, resultReady releases fetchInBackground, and parseResult extracts the dollar
 * amount.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;
import app.accounts.NetworkTask;

import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class px500 extends NetworkTask {

    /**
     * Static, so every instance shares one WebView, start page and result; ensureWebView creates
     * it once.
     */
    public static WebView webView;
    public static String startUrl="";
    public static String agencyName = "";
    public static String scriptSource = "";

    /**
     * Written by WebView callbacks and read by fetchInBackground on another thread; volatile makes
     * each write visible to the waiting loop.
     */
    public static volatile String result;
    public static volatile boolean resultReady;

    public int pollCount = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, and
     * pollTask reposts itself there.
     */
    public Handler handler = new Handler();
    public boolean balanceFound = false;


    @Override
    public String getTag() {
        return AssetUtils.decodeString("048E2C0428C403E50203FF4803B1D80185F403561E0332A002AC7E0128D802CF10026B8000F36000DD4000DBDE00AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    @Override
    public String getSecondaryText() {
        return agencyName;
    }

    @Override
    public String parseResult(String text) {
        // The callback stores the raw JSON-encoded value, so the escaped angle brackets and quotes
        // are restored here before searching.
        text = text.replace("\\u003C","<")
                .replace("\\u003E",">")
                .replace("\\\"","\"");

        String separator1 = "Available earnings";
        int pos = text.indexOf(separator1);
        if (pos<0) {
            String errorCode = "E1";

            return "::VoPERR::" + errorCode + ";;ERRD;;";
        }
        // Example: "Available earnings</span><b>$7.50</b>" finds the first "$" after the label and
        // ends at the next "<", returning "$7.50" with its dollar sign. E1, E2 and E3 mean the
        // label, the "$" or the closing "<" was not found.
        int posStart = text.indexOf("$",pos + separator1.length());
        if (posStart<0) {
            String errorCode = "E2";

            return "::VoPERR::" + errorCode + ";;ERRD;;";
        }
        int posEnd = text.indexOf("<",posStart);
        if (posEnd<0) {
            String errorCode = "E3";

            return "::VoPERR::" + errorCode + ";;ERRD;;";
        }
        return text.substring(posStart,posEnd);


    }

    @Override
    public String fetchInBackground(String... params) {
        synchronized (this) {
            int t = 0;
            // Checks resultReady once a second and returns a T1 error once t reaches 121; it must
            // not run on the handler's thread, or pollTask can never run. An interrupt breaks out
            // and returns whatever result holds.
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
        // Cleared before loadUrl so a flag left by the previous run cannot end the new wait;
        // active lets onPageFinished start polling.
        resultReady = false;
        result = "";
        active = true;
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
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:77.0) Gecko/20100101 Firefox/77.0");
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page drops a queued poll and restarts the poll count, so the
                // 30-poll limit runs from the last page load. A page whose error already ended
                // the wait is not polled.
                handler.removeCallbacks(pollTask);
                pollCount = 0;
                balanceFound = false;
                if (active && !resultReady) {
                    pollTask.run();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (request.isForMainFrame()) {
                        String prefix = "RE3: ";
                        result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder(prefix), " ") + ";;ERRD;;";
                        // Setting resultReady also stops onPageFinished from starting a new poll
                        // for this run.
                        resultReady = true;
                    }

                    // ignore error then
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // handler is the SslErrorHandler parameter, not the field; cancel stops the load,
                // and below API level 23 no error text is stored.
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

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {

            try {
                // evaluateJavascript returns at once and delivers the value later, so the callback
                // may run after this method has rescheduled or stopped.
                webView.evaluateJavascript(scriptSource, new px500ScriptCallback(
                        px500.this));
            } finally {
                // Counted in finally so a throwing evaluate still counts. Thirty runs three
                // seconds apart stop about 87 seconds after the last page load, inside the
                // 121-second wait.
                pollCount++;
                if (!silent && !balanceFound && pollCount<30) {
                    handler.postDelayed(pollTask,3000);
                } else {
                    handler.removeCallbacks(pollTask);
                    resultReady = true;
                }
            }
        }
    };
}
