/*
 * Reads the figure shown after an "earned-money-icon" marker on a web page, using a shared
 * WebView. reset loads the page, and onPageFinished starts a runnable that re-runs the page script
 * every 3 seconds until the output holds that marker or the retry budget runs out; then it sets
 * finished. fetchInBackground blocks on that flag and returns the raw script output, which
 * parseResult cuts down to the figure. The WebView, page data, result and finished flag are
 * static, so all instances share them, while the retry count, stop flag and handler belong to each
 * instance.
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

public class Depositphotos extends NetworkTask {

    /**
     * Page address, display name and page script; reset fills all three from settings only while
     * url is still empty, so later resets reuse them.
     */
    public static String url = "";
    public static String name = "";
    public static String script = "";
    public static WebView webView;
    /**
     * Written by the WebView callbacks and read by the polling thread; volatile so the poller sees
     * the change without a lock.
     */
    public static volatile boolean finished;
    public static volatile String result;
    public int count = 0;

    /**
     * Created without a looper argument, so retries are posted to the looper of the thread that
     * constructed this instance.
     */
    public Handler handler = new Handler();
    public boolean stop = false;

    @Override
    public String parseResult(String result) {
        result = result.replace("\\u003C", "<").replace("\\u003E", ">");
        // Missing markers give E1, E2 or E3 in search order, framed by ::VoPERR:: and ;;ERRD;;
        // like every error string here.
        int ii = result.indexOf("earned-money-icon");
        if (ii < 0)
            return "::VoPERR::E1" + ";;ERRD;;";
        // 17 is the length of "earned-money-icon", so the "<p>" search starts past the marker.
        // Example: for earned-money-icon"><p>$12.34</p> the value is $12.34.
        ii += 17;
        ii = result.indexOf("<p>", ii);
        if (ii < 0)
            return "::VoPERR::E2" + ";;ERRD;;";
        ii += 3; String value = "";
        int jj = result.indexOf("<", ii);
        if (jj < 0)
            return "::VoPERR::E3" + ";;ERRD;;";
        else
            value = result.substring(ii, jj);
        return value;
    }

    @Override
    public String fetchInBackground(String... params) {
        // The lock is per instance, so it only stops two calls on the same object from polling
        // together; the flag it waits on is shared.
        synchronized (this) {
            int total = 0;
            // Polls once a second. After about 121 seconds without finished being set, it returns
            // a T1 timeout error instead of the result. An interrupt (a cancel) ends the wait.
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
            // After an interrupt this returns whatever result holds, possibly the empty string
            // reset stored if nothing has arrived yet.
            return result;
        }
    }

    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The output arrives asynchronously, so the finally block reads stop as set by an
                // earlier callback; finished is set on the run after the one whose output first
                // held the marker.
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // Once stop is set, later outputs no longer replace the one that held the
                        // marker.
                        if (!stop)
                            result = s.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
                        if (result.contains("earned-money-icon"))
                            stop = true;
                    }
                });
            }
            finally {
                count++;
                // Retries end when the task is silent, the marker was found, or 30 runs have
                // happened: one at once and up to 29 more 3 seconds apart, about 87 seconds per
                // page load. Either way finished is set and the poller returns the latest result.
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
        return AssetUtils.decodeString("0D07580CF3FC0D93780BFC000537CC0B46640BF8C60BFDD80B0C50074F680521AC03BB10060A72069C90050EC60376D809464A0945D4088ED609AE000595D40463C402FF76060560065944066D8C07E62207215006CFBA06B48804327207002006DE7A0719F0062DF002A6800623CC05ABF40560D205989805401802334404E80E04CBF004198E01D27804592A03FF4803F7E80398F4032EF0033A0003220802A59402B11A0265F80237E001D18C019ED800AD500097A600A06801090A00CE8000A068006AF0002FF076");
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
                        // An HTTP error of the main page ends the fetch with an RE3 error; one for
                        // a subresource is ignored. Below Android M this callback does nothing and
                        // polling continues.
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
