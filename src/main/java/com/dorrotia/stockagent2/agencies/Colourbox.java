/*
 * Loads a page in a shared WebView and, after each finished page, runs a script every 3 seconds.
 * It stops when the amount shows, 30 tries pass or silent is set, and then sets resultReady for
 * fetchInBackground, which waits up to about two minutes. reset reads the URL, text and script
 * from settings once, clears the result and sets active before it loads. ColourboxScriptCallback
 * fills result and amountFound; from API 23, a failing main page or an SSL error ends the wait
 * early with an error string. The WebView and result are static and shared, while the poll state
 * and handler belong to each instance.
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

public class Colourbox extends NetworkTask {
    public static String pageUrl = "";
    public static String secondaryText = "";
    public static String scriptToEvaluate = "";

    public static volatile String result;
    public static volatile boolean resultReady = false;
    /**
     * Tries made since the last finished page; onPageFinished sets it back to 0.
     */
    public int pollCount = 0;
    /**
     * A no-argument Handler is bound to the Looper of the thread that creates the instance, and
     * the delayed polls run there.
     */
    public Handler handler = new Handler();
    public boolean amountFound = false;

    @Override
    public String getTag() {
        return AssetUtils.decodeString("0623CC05ABF40560D205989805401802334404E80E04CBF004198E01D27804899003FF48035A4403B1D80394CE0332A002EAB802CC4C02513A00FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    @Override
    public String getSecondaryText() {
        return secondaryText;
    }

    public static WebView webView = null;

    @Override
    public WebView getWebView() {
        initWebView();
        return webView;
    }

    @Override
    public String parseResult(String resultToParse) {
        // Escaped quotes also become plain quotes so the attribute pattern matches; for example
        // id="pendingAmount">12.30 EUR</span> gives "12.30 EUR".
        resultToParse = resultToParse.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");

        String searchPattern = "pendingAmount\">";
        int fromIndex = resultToParse.indexOf(searchPattern);
        if (fromIndex < 0) {
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        fromIndex += searchPattern.length();

        int toIndex = resultToParse.indexOf("<", fromIndex);
        if (toIndex < 0) {
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        }

        String amount = resultToParse.substring(fromIndex, toIndex);

        return amount;
    }

    @Override
    public String fetchInBackground(String... args) {
        synchronized (this) {
            int timeout = 0;
            while (!resultReady) {
                // 120 one-second waits leave room for 30 polls spaced 3 seconds apart, plus the
                // page load.
                if (timeout > 120) {
                    return "::VoPERR::" + "T1 " + timeout + ";;ERRD;;";
                }

                try {
                    Thread.sleep(1000);
                    timeout++;
                } catch (InterruptedException ex) {
                    // The flag is restored for the caller, and the break returns whatever result
                    // holds at that moment.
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
        if (pageUrl.isEmpty()) {
            pageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            secondaryText = AssetUtils.decodeString(settings.getProperty("b"));
            scriptToEvaluate = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();
        resultReady = false;
        result = "";
        // onPageFinished starts polling only while active is true.
        active = true;
        webView.loadUrl(pageUrl);
    }

    public final void initWebView() {
        if (webView == null) {
            webView = new WebView(AssetUtils.appContext);

            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:77.0) Gecko/20100101 Firefox/77.0");
            webSettings.setUseWideViewPort(true);
            webView.setInitialScale(1);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Every finished page drops a queued poll and starts a fresh count, so a redirect
                    // restarts the 30-try budget. A page whose error already ended the wait is not
                    // polled.
                    handler.removeCallbacks(pollRunnable);
                    pollCount = 0;
                    amountFound = false;
                    if (active && !resultReady) {
                        pollRunnable.run();
                    }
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

                    // This handler is the SslErrorHandler parameter, which shadows the field;
                    // cancel stops the load rather than going on past the certificate error.
                    handler.cancel();

                    // Below API 23 nothing is recorded, so the wait ends only through the polls or
                    // the timeout.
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

    /**
     * Each run starts the script once, then either ends polling or posts itself again 3 seconds
     * later; the finally keeps that step even if evaluateJavascript throws.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // ColourboxScriptCallback stores the unescaped page text in result and sets
                // amountFound once the amount shows.
                webView.evaluateJavascript(scriptToEvaluate, new ColourboxScriptCallback(Colourbox.this));
            } finally {
                pollCount++;
                // evaluateJavascript answers asynchronously, so amountFound here reflects earlier
                // tries. With no amount, the 30th run comes after 29 delays, about 87 seconds, and
                // resultReady is set with whatever the callback last stored; if the amount is
                // missing, parseResult returns E1 for it.
                if (silent || amountFound || pollCount >= 30) {
                    // 30*3 = 90 sec max
                    handler.removeCallbacks(pollRunnable);
                    resultReady = true;
                } else {
                    handler.postDelayed(pollRunnable, 3000);
                }
            }
        }
    };
}
