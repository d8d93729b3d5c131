/*
 * Reads a balance by loading a login URL in a shared WebView and polling a page script every 3 s
 * until its output contains the green state marker. reset reads the URLs and script from settings
 * once, clears the static result and finished flag, sets active and starts the load; each finished
 * page restarts pollTask. fetchInBackground blocks a worker thread until polling, or an SSL or
 * main-frame HTTP error, sets finished. parseResult then cuts the amount that follows the marker
 * out of the stored script output. The WebView and result fields are static, while the handler,
 * attempt count and poll task belong to each instance.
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

public class Freepik extends NetworkTask {
    public static String scriptSource = "";
    public static String loginUrl = "";
    /**
     * Read from settings on the first reset only; an empty loginUrl means they are not loaded yet.
     */
    public static String accountName = "";
    public static WebView webView;
    /**
     * Written on the UI thread by callbacks and error handlers and read by the waiting worker
     * thread, hence volatile.
     */
    public static volatile String result;
    public static volatile boolean finished;
    public int attempts = 0;
    /**
     * Posts to the looper of the thread that constructed this task; pollTask and its reposts run
     * there.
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
                        // After a match the stored output is kept, so a later result without the
                        // marker cannot replace it.
                        if (!foundResult) result = s;
                        if (result.contains("text__state--green"))
                            foundResult = true;
                    }
                });
            } finally {
                attempts++;
                // The callback runs asynchronously, so a match from one run is only seen here on
                // the next run, about 3 s later. After 30 runs without a match, the last output
                // stays in result.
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

        // The output is a JSON string. Escaped brackets and quotes are restored, literal \n
        // escapes are dropped and span tags are removed, so the amount follows the marker
        // directly.
        String text = httpResult.replace("\\u003C", "<").replace("\\u003E", ">")
                .replace("\\n", "")
                .replace("<span>", "")
                .replace("\\\"", "\"");

        k = text.indexOf("text__state--green\">", 0);
        if (k < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";

        // 20 is the length of text__state--green">. With spans removed,
        // text__state--green"><span>$3.10</span> yields $3.10.
        k = k + 20;
        a = text.indexOf("<", k);
        if (a < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";

        return text.substring(k, a);
    }

    @Override
    public String fetchInBackground(String... params) {

        synchronized(this) {
            int cnt = 0;
            // Waits in 1 s steps and gives T1 after about 121 s. An interrupt breaks out and
            // returns whatever result holds, possibly the empty string from reset.
            while (!finished) {
                if (cnt > 120) return "::VoPERR::" + "T1 " + cnt + ";;ERRD;;";
                try {
                    Thread.sleep(1000);
                    cnt++;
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

        if (loginUrl.isEmpty()) {
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            accountName = AssetUtils.decodeString(settings.getProperty("b"));
            scriptSource = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();

        // Cleared before loadUrl so that this load starts a fresh wait. active lets onPageFinished
        // start polling.
        finished = false;
        result = "";
        active = true;
        webView.loadUrl(loginUrl);
    }

    @Override
    public String getTag() {
        // The tag is kept encoded and decoded on every call.
        return AssetUtils.decodeString(
                "0C7B960B97E40B0E7D0B932E0AEE4C049CE0099A5309EFE80956CD08C26809311D0917340896700375A807B063077D5A06605702D258063C3905CBF205D6F004F4D004A58304E51C04111E01B1680403C503A6560348E701273801025101113C01C377015FC001113C00B6280051A8C9");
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
     * Builds the WebView and its client only on the first call. JavaScript and DOM storage are
     * turned on for the page and its script.
     */
    public final void initWebView() {
        if (webView == null) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings settings = webView.getSettings();
            settings.setSaveFormData(true);
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);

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
                    // Errors only end the wait on API 23 and above. On older devices the wait ends
                    // by polling or timeout.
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
                        // Only a failed main document ends the wait; sub-resource errors are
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
