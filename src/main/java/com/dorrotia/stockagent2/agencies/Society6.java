/*
 * Reads a value from a page by loading it in a shared WebView, running a configured script on it
 * every two seconds, and cutting the text after a pending marker out of the script's output.
 * reset() decodes three settings once, builds the WebView if needed, clears the shared result and
 * finished flag, and loads the start page. Each finished page load then starts the poll loop on
 * the handler. fetchInBackground blocks a background thread until the static finished flag is set,
 * either by the poll loop or by an HTTP or SSL error handler, and returns the static result.
 * parseResult extracts the value from a string of that form.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;

import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.accounts.NetworkTask;

public class Society6 extends NetworkTask {

    /**
     * Decoded from settings a, b and c on the first reset only; an empty startUrl means they have
     * not been loaded yet.
     */
    public static String startUrl = "",
            checkUrl = "",
            scriptJs = "";

    /**
     * Static, so one WebView, result and finished flag are shared by every instance; result and
     * finished are volatile so the waiting background thread sees writes made on the UI thread.
     */
    public static WebView webView;
    public static volatile String result;
    public static volatile boolean finished;

    /**
     * pollCount counts script runs since the last page load, pending records that an output
     * contained Pending, and the no-argument Handler posts to the looper of the thread that
     * created the object.
     */
    public int pollCount = 0;
    public Handler handler = new Handler();
    public boolean pending = false;
    // Runs the page script every two seconds until a pending value shows up or 30 polls have passed.
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                // The callback runs asynchronously, so the finally block below runs before this
                // callback can set pending; its pending check sees only outputs from earlier
                // polls.
                webView.evaluateJavascript(scriptJs, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object _value) {
                        String value = (String) _value;
                        // result follows the latest output until one contains Pending; that output
                        // is stored, pending is then set, and later outputs no longer replace it.
                        if (!pending) result = value;
                        if (value.contains("Pending")) {
                            pending = true;
                        }
                    }
                });

            } finally {
                pollCount++;
                // With no Pending output, runs 1 to 29 reschedule and run 30 stops, about 58 s
                // after the first run; stopping sets finished, which releases fetchInBackground.
                if (!silent && !pending && pollCount < 30) {
                    handler.postDelayed(pollRunnable, 2000L);
                } else {
                    handler.removeCallbacks(pollRunnable);
                    finished = true;
                }
            }
        }
    };


    @Override
    public String parseResult(String response) {
        // evaluateJavascript hands back a JSON string literal, so escaped angle brackets and
        // quotes are turned back into plain characters before searching.
        response = response.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
        final String START_MARKER  = "pending",
                     START_MARKER2 = "<span>",
                     END_MARKER    = "<";

        // Finds the first lowercase "pending", then the next <span>, and returns the text up to
        // the following '<'; e.g. '...pending...<span>12.50</span>' gives '12.50'. Each missing
        // marker gives its own code, E1 to E3.
        int i1 = response.indexOf(START_MARKER);
        if (i1 < 0) {
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        } else {
            i1 += START_MARKER.length();
        }

        i1 = response.indexOf(START_MARKER2, i1);
        if (i1 < 0) { return "::VoPERR::" + "E2" + ";;ERRD;;"; }
        else i1 += START_MARKER2.length();

        int i2 = response.indexOf(END_MARKER,  i1);
        if (i2 < 0) { return "::VoPERR::" + "E3" + ";;ERRD;;"; }

        return response.substring(i1, i2);
    }

    @Override
    public String fetchInBackground(String... params) {
        // Checks once a second. Once waited passes 120 (about 121 s), it returns a T1 error
        // carrying the count. An interrupt (a cancel) is printed and ends the wait.
        synchronized (this) {
            int waited = 0;
            while (!finished) {
                if (waited > 120) { return "::VoPERR::" + "T1 " + waited + ";;ERRD;;"; }
                try {
                    Thread.sleep(1000);
                    waited++;
                } catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); break; }
            }
        } return result;
    }

    @Override
    public String getTag() {
        return AssetUtils.decodeString("0380AC04688007121C0773D00744FC0652C003D76406757005ED9405952005C3F4055DA0023A9C04EC5004C34404063801C41801F38004194C03AAE002F71402D8700275940281B802565C00D96000BE3400C930014C6C01030000C930008620003C2094");
    }

    @Override
    public String getSecondaryText() {
        // Returns the decoded setting b, which this class uses nowhere else; it stays empty until
        // the first reset.
        return checkUrl;
    }

    @Override
    public void reset() {
        // The settings are read only while startUrl is still empty, so later changes to them are
        // not picked up.
        if (startUrl.isEmpty()) {
            startUrl = AssetUtils.decodeString(settings.getProperty("a"));
            checkUrl = AssetUtils.decodeString(settings.getProperty("b"));
            scriptJs = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();
        // Clearing the shared flags before loading keeps the previous fetch's state from ending
        // the new wait early; active also lets onPageFinished start polling.
        finished = false;
        result = "";
        active = true;
        webView.loadUrl(startUrl);
    }

    @Override
    public WebView getWebView() {
        // Creates the shared WebView on first use, so callers may ask for it before reset().
        initWebView();
        return webView;
    }

    public final void initWebView() {
        // The WebView and its client are built once, and the client's callbacks use the handler
        // and poll runnable of the instance that built it.
        if (webView == null) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each finished page load drops a queued poll, restarts the 30-poll budget and
                    // clears pending. A page whose error already ended the fetch is not polled.
                    handler.removeCallbacks(pollRunnable);
                    pollCount = 0;
                    pending = false;
                    if (active && !finished) pollRunnable.run();
                }

                @Override
                public void onReceivedHttpError(WebView webView,
                                                WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(webView, request, errorResponse);
                    // isForMainFrame needs API 23, so below that level HTTP errors are not
                    // recorded here and finished is left unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (request.isForMainFrame()) {
                            result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse,
                                    new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                            finished = true;
                        }
                    }
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                    super.onReceivedSslError(webView, sslErrorHandler, sslError);
                    // The load is cancelled on any certificate error; only from API 23 is the
                    // error recorded as an RE2 result that ends the wait.
                    sslErrorHandler.cancel();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result = "::VoPERR::" + SslErrorFormatter.formatSslError(sslError,
                                new StringBuilder("RE2: "), " ") + ";;ERRD;;";
                        finished = true;
                    }
                }
            });
        }
    }

}
