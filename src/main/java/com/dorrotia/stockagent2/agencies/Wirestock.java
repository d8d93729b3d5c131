/*
 * Reads an account balance by loading a configured page in one WebView shared through static
 * fields, then running a configured script on it every three seconds. reset must run first: it
 * decodes the settings once, clears result and resultReady, and starts the load. onPageFinished
 * starts pollTask, and its WirestockScriptCallback stores each script value and marks the balance
 * found. When polling stops, resultReady releases fetchInBackground on a worker thread, and
 * parseResult cuts the amount out of the stored fragment.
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

public class Wirestock extends NetworkTask {

    /**
     * Static, so every instance shares one WebView, start page and result; ensureWebView creates
     * it on first use and never replaces it.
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

    public String balanceSelector = "dashboard__balance-main";
    public String balanceInfoSelector = "dashboard__balance-info";
    /**
     * Used twice: WirestockScriptCallback keeps a fragment only if it contains this marker, and
     * parseResult takes the amount right after it.
     */
    public String balanceSeparator = "</h4><p>";

    public int pollCount = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, and
     * pollTask reposts itself there.
     */
    public Handler handler = new Handler();
    public boolean balanceFound = false;


    @Override
    public String getTag() {
        return AssetUtils.decodeString("01C6F203FF48039792017DA803467202DA2002FF7602EC9002B11A022EA802420401E3FC01EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    @Override
    public String getSecondaryText() {
        return agencyName;
    }

    @Override
    public String parseResult(String text) {
        // Example: "…</h4><p>$12.34</p>…" puts pos just after the separator and posEnd at "</p>",
        // returning "$12.34". A missing separator gives E1, a missing "</p>" E2, an all-blank
        // amount E3.
        int pos = text.indexOf(balanceSeparator);
        if (pos<0) {
            String errorCode = "E1";

            return "::VoPERR::" + errorCode + ";;ERRD;;";
        }
        pos += balanceSeparator.length();
        int posEnd = text.indexOf("</p>",pos);
        if (posEnd<0) {
            String errorCode = "E2";

            return "::VoPERR::" + errorCode + ";;ERRD;;";


        }
        String val = text.substring(pos,posEnd);
        if (val.trim().isEmpty()) {
            String errorCode = "E3";

            return "::VoPERR::" + errorCode + ";;ERRD;;";

        }
        return val;

    }

    /**
     * Blocks the caller, checking once a second, and returns a T1 error once t reaches 121. It
     * must not run on the thread that owns handler, or pollTask can never run. An interrupt (a
     * cancel) ends the wait.
     */
    @Override
    public String fetchInBackground(String... params) {
        synchronized (this) {
            int t = 0;
            // After an interrupt the loop breaks and returns whatever result holds, which is "" if
            // nothing has stored a value since reset.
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
        // startUrl is empty only before the first reset in the process, so the three settings are
        // decoded once and reused by every later reset.
        if (startUrl.isEmpty()) {
            startUrl = AssetUtils.decodeString(settings.getProperty("a"));
            agencyName = AssetUtils.decodeString(settings.getProperty("b"));
            scriptSource = AssetUtils.decodeString(settings.getProperty("c"));
        }
        ensureWebView();
        // Cleared before loadUrl so a flag left by the previous run cannot end the new wait at
        // once; active lets onPageFinished start polling.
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
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:77.0) Gecko/20100101 Firefox/77.0");
        settings.setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page drops a queued poll and restarts the poll count, so the
                // 30-poll limit runs from the last page load.
                handler.removeCallbacks(pollTask);
                pollCount = 0;
                balanceFound = false;
                if (active) {
                    pollTask.run();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // This does not set resultReady. The next script callback replaces this text
                // unless the balance was already found. Errors of sub-resources are ignored; only
                // the page itself counts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                    String prefix = "RE3: ";
                    result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder(prefix), " ") + ";;ERRD;;";
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Here handler is the SslErrorHandler parameter, not the field; cancel stops the
                // load. Below API level 23 no error text is stored.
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
                webView.evaluateJavascript(scriptSource, new WirestockScriptCallback(
                        Wirestock.this));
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
