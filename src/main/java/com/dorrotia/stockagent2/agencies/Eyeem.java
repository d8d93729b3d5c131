/*
 * Reads an account balance from a web page by loading a login URL in a shared WebView and polling
 * a page script until its output holds a balance marker or a no-earnings notice. reset reads the
 * URLs and script from settings once, clears the shared result and finished flag and starts the
 * page load, and each finished page restarts pollTask on the handler. fetchInBackground blocks a
 * worker thread until polling, or an SSL or main-frame HTTP error, sets finished, then returns the
 * raw script output. parseResult turns that output into an amount or an error code. The WebView,
 * result and finished flag are static, so all instances share them.
 */
package com.dorrotia.stockagent2.agencies;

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
import app.core.AssetUtils;

public class Eyeem extends NetworkTask {
    public static String scriptSource = "";
    /**
     * These are static, so they are read from settings on the first reset only and then shared by
     * every instance. An empty loginUrl means they are not loaded yet.
     */
    public static String loginUrl = "";
    public static String accountName = "";
    public static WebView webView;
    /**
     * Written on the UI thread by script callbacks and error handlers and read by the waiting
     * worker thread, hence volatile.
     */
    public static volatile String result;
    public static volatile boolean finished;
    public int attempts = 0;
    /**
     * A Handler built with no arguments posts to the looper of the thread that constructs the
     * task, so pollTask and its reposts run there.
     */
    public Handler handler = new Handler();
    public boolean foundResult = false;
    // Runs the page script every 3 seconds until the balance shows up, polling stops or 30 attempts are used.
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            try {
                webView.evaluateJavascript(scriptSource, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        String s = (String) value;
                        // Once a match is seen the stored output is frozen, so a later callback
                        // without the marker cannot replace it.
                        if (!foundResult) result = s;
                        if (result.contains("You have no earnings to pay out at the moment") ||
                                result.contains("g_price css-vppksv"))
                            foundResult = true;
                    }
                });
            } finally {
                attempts++;
                // The script callback arrives asynchronously, so a match from one run is only seen
                // here on the next run, about 3 s later. After 30 runs without a match, the last
                // script output stays in result for parseResult.
                if (silent || foundResult || attempts >= 30) {
                    handler.removeCallbacks(pollTask);
                    finished = true;
                } else
                    handler.postDelayed(pollTask, 3000);
            }
        }
    };


    @Override
    public String parseResult(String httpResult) {

        int a;
        int k;

        // The script output arrives as a JSON string, so escaped angle brackets and quotes are
        // turned back into markup, and non-breaking spaces into spaces, before searching.
        String text = httpResult.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"").replace("&nbsp;", " ");

        k = text.indexOf("You have no earnings to pay out at the moment", 0);
        // The no-earnings notice is checked first and maps to $0 even if an amount is also
        // present.
        if (k >= 0) return "$0";

        k = text.indexOf("g_price css-vppksv", 0);
        if (k < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";

        // 18 skips the marker itself, and 6 later skips the span tag. The amount runs to the next
        // tag, so g_price css-vppksv"><span>$12.34</span> yields $12.34.
        k = k + 18;
        k = text.indexOf("<span>", k);
        if (k < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";

        k = k + 6;
        a = text.indexOf("<", k);
        if (a < 0) return "::VoPERR::" + "E3" + ";;ERRD;;";

        return text.substring(k, a);
    }

    @Override
    public String fetchInBackground(String... params) {

        synchronized(this) {
            int cnt = 0;
            // Waits in 1 s steps and gives T1 after about 181 s. An interrupt (a cancel) ends the
            // wait.
            while (!finished) {
                if (cnt > 180) return "::VoPERR::" + "T1 " + cnt + ";;ERRD;;";
                try {
                    Thread.sleep(1000);
                    cnt++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // On interrupt the loop breaks and the current result is returned even if polling has
            // not finished; this may be the empty string set by reset.
            return result;
        }
    }

    @Override
    public void reset() {

        if (loginUrl.isEmpty()) {
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            accountName = AssetUtils.decodeString(settings.getProperty("b"));
            scriptSource = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();

        // Cleared before loadUrl so that the wait and polling belong to this load. active lets
        // onPageFinished start polling.
        finished = false;
        result = "";
        active = true;
        webView.loadUrl(loginUrl);
    }

    @Override
    public String getTag() {
        // The tag is kept encoded and decoded on every call.
        return AssetUtils.decodeString(
                "0558FC04EA5C04A2EA04CBF00478F801DC9C041F1603FF48036306017DA803561E02E8E002BA52030CD4025D3600FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    @Override
    public String getSecondaryText() {
        return accountName;
    }

    @Override
    public WebView getWebView() {
        // Creates the WebView if reset has not run yet, so callers never get null.
        initWebView();
        return webView;
    }


    /**
     * Creates the shared WebView and its client only on the first call. JavaScript must be on for
     * the polling script.
     */
    public final void initWebView() {
        if (webView == null) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings settings = webView.getSettings();
            settings.setSaveFormData(true);
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Every finished page drops a queued poll and restarts the attempt count and the
                    // match flag. A page whose error already ended the wait is not polled.
                    handler.removeCallbacks(pollTask);
                    attempts = 0;
                    foundResult = false;
                    if (active && !finished)
                        pollTask.run();
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(webView, handler, error);
                    // These error results are only produced on API 23 and above. On older devices
                    // an error page is polled like any other, and the wait ends by polling or
                    // timeout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result = "::VoPERR::" + SslErrorFormatter.formatSslError(
                                error, new StringBuilder("RE2: "), " ") + ";;ERRD;;";
                        finished = true;
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only a failed main document ends the wait; errors for sub-resources are
                        // ignored.
                        if (request.isForMainFrame()) {
                            result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(
                                    errorResponse, new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                            finished = true;
                        }
                    }
                }
            });
        }
    }
}
