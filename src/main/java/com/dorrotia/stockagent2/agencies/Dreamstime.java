/*
 * Reads a figure from a page in a shared WebView. reset loads the page; each finished load
 * restarts a runnable that evaluates the page script every 3 seconds until the output contains
 * "var payvalue = ", up to 30 runs, and then sets finished. fetchInBackground waits for that flag
 * and returns the raw output, from which parseResult takes the number and prefixes a dollar sign.
 * The WebView, page data, result and finished flag are static and shared; the retry count, stop
 * flag and handler are per instance.
 */
package com.dorrotia.stockagent2.agencies;

import app.accounts.NetworkTask;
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

public class Dreamstime extends NetworkTask {

    public static String url = "";
    public static String name = "";
    public static String script = "";
    public static WebView webView;
    public static volatile boolean finished;
    public static volatile String result;
    /**
     * Script runs since the last page load; onPageFinished clears it.
     */
    public int count = 0;

    /**
     * Created without a looper argument, so retries are posted to the looper of the thread that
     * constructed this instance.
     */
    public Handler handler = new Handler();
    public boolean stop = false;

    @Override
    public String parseResult(String result) {
        result = result.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
        int ii = result.indexOf("var payvalue = ");
        if (ii < 0)
            return "::VoPERR::E1" + ";;ERRD;;";
        // 15 is the length of "var payvalue = ", so the value starts right after the equals sign
        // and space. Example: var payvalue = 3.75; gives $3.75.
        ii += 15;
        String value = "";
        int jj = result.indexOf(";", ii);
        if (jj < 0)
            return "::VoPERR::E2" + ";;ERRD;;";
        else
            value = "$" + result.substring(ii, jj);
        return value;
    }

    @Override
    public String fetchInBackground(String... params) {
        // The lock is per instance; the finished flag it polls is shared.
        synchronized (this) {
            int total = 0;
            // Polls once a second and returns a T1 timeout error after about 121 seconds. An
            // interrupt (a cancel) ends the wait.
            while (!finished) {
                if (total > 120) {
                    String errorMessage = "T1 " + total;
                    return "::VoPERR::" + errorMessage + ";;ERRD;;";
                }
                try {
                    Thread.sleep(1000);
                    total++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // After an interrupt this returns the current result, possibly the empty string from
            // reset.
            return result;
        }
    }

    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The output arrives asynchronously, so the finally block sees stop as set by an
                // earlier callback; finished is set on the run after the marker first showed up.
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // Once stop is set, later outputs no longer replace the one that held the
                        // marker.
                        if (!stop)
                            result = s.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
                        if (result.contains("var payvalue = "))
                            stop = true;
                    }
                });
            }
            finally {
                count++;
                // Retries end when the task is silent, the marker was found, or after 30 runs: one
                // at once and up to 29 more 3 seconds apart, about 87 seconds per page load.
                if (!silent && !stop && count < 30)
                    handler.postDelayed(runnable, 3000);
                else {
                    handler.removeCallbacks(runnable);
                    finished = true;
                }
            }
        }
    };

    @Override
    public String getTag() {
        return AssetUtils.decodeString("06568005DC5A05904C05CBC20571E00248EE051A4C04FF1A04473001E7AC040034041F1603C7F803F7E803BA2403561E02CB6002BA5202DFA802573800FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    @Override
    public String getSecondaryText() {
        return name;
    }

    @Override
    public WebView getWebView() {
        initWebView();
        return webView;
    }

    public final void initWebView() {
        // Built once per process with JavaScript, DOM storage, a desktop Firefox user agent and a
        // wide viewport; later calls reuse it.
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
            String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:77.0) Gecko/20100101 Firefox/77.0";
            webSettings.setUserAgentString(userAgent);
            webSettings.setUseWideViewPort(true);
            webView.setInitialScale(1);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each page load drops a queued retry and restarts the retry budget. The script
                    // runs only after reset has set active, and not once an error ended the fetch.
                    handler.removeCallbacks(runnable);
                    count = 0; stop = false;
                    if (active && !finished)
                        runnable.run();
                }
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                        // An HTTP error of the main page, not of a subresource, ends the fetch with
                        // an RE3 error on Android M and later.
                        result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                        finished = true;
                    }
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    // Any SSL error cancels the load; below Android M no result is set here, so
                    // the wait can run to the T1 timeout.
                    handler.cancel();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result = "::VoPERR::" + SslErrorFormatter.formatSslError(error, new StringBuilder("RE2: "), " ") + ";;ERRD;;";
                        finished = true;
                    }
                }
            });
        }
    }

    @Override
    public void reset() {
        // Page data from settings keys a, b and c is decoded only on the first reset, while url is
        // empty, and is shared by all instances.
        if (url.isEmpty()) {
            url = AssetUtils.decodeString(settings.getProperty("a"));
            name = AssetUtils.decodeString(settings.getProperty("b"));
            script = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();
        finished = false;
        result = "";
        // Set before loadUrl so the coming onPageFinished is allowed to run the script.
        active = true;
        webView.loadUrl(url);
    }
}
