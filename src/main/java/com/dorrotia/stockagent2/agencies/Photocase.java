/*
 * Reads an account balance through a WebView that every instance shares, since webView, resultText
 * and loadFinished are static. After reset() loads the login URL, pollTask runs jsScript every 2 s
 * and stores each string result in resultText. It stops and sets loadFinished once a result
 * carries the sign-in marker or 30 polls pass. On API 23 and later, a main-frame HTTP error or any
 * SSL error stores a formatted error string and sets loadFinished instead. parseResult() pulls the
 * income value out of such script text, or returns an E-coded error string.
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

/**
 * Balance is read from a page script in a WebView: reset() starts the load, every finished page
 * restarts pollTask, and fetchInBackground() blocks until loadFinished.
 */
public class Photocase extends NetworkTask {

    /**
     * Empty until the first reset() decodes settings "a", "b" and "c" into them; after that they
     * stay set for the life of the process and are shared by all instances.
     */
    public static String loginUrl = "";
    public static String returnUrl = "";
    public static String jsScript = "";

    /**
     * These are per instance, but the static WebView's client is created by whichever instance
     * first calls ensureWebView(), so page callbacks restart that instance's pollTask and reset
     * that instance's pollCount and signedIn.
     */
    public int pollCount = 0;
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
     * object, and pollTask's 2 s repeats run on that thread.
     */
    public Handler handler = new Handler();
    public boolean signedIn = false;
    public static WebView webView;
    /**
     * Volatile because WebView and Handler callbacks write these while fetchInBackground() reads
     * them from the waiting thread.
     */
    public static volatile String resultText;
    public static volatile boolean loadFinished;

    @Override
    public String parseResult(String html) {
        String decodedHtml;

        // Script results arrive JSON-encoded, so escaped angle brackets and backslash-quotes are
        // turned back into plain characters before any search.
        decodedHtml = html.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");

        String currentBalance = "";

        int i0, i1;

        // The marker is checked first, so text without it gives E1 even if it holds an income
        // value.
        if (!decodedHtml.contains("'userIsSignedIn': 'Yes'"))
        {
            return "::VoPERR::" + "E1" + ";;ERRD;;"; // not signed in
        }

        // The JSON-style key is preferred; only when it is absent is the label "einkommen:" tried,
        // and that matches only the lowercase spelling because decodedHtml keeps its case.
        i0 = decodedHtml.indexOf("\"income\":\"");

        if (i0 < 0) {
            final String income = "Einkommen:".toLowerCase();
            int iIncome = decodedHtml.indexOf(income);
            if (iIncome < 0)
                return "::VoPERR::" + "E2" + ";;ERRD;;";
            else {
                i0 = iIncome + income.length();
                i1 = decodedHtml.indexOf("</div>", i0);
                if (i1 < 0)
                    return "::VoPERR::" + "E3" + ";;ERRD;;";
                else {
                    // The fallback returns the raw text up to the next closing div, untrimmed and
                    // without a currency sign, e.g. "einkommen: 5,00 €</div>" gives " 5,00 €".
                    currentBalance = decodedHtml.substring(i0, i1);
                    return currentBalance;
                }
            }
        }

        final String income = "\"income\":\"";
        i0 = i0 + income.length();
        i1 = decodedHtml.indexOf("\"", i0);
        if (i1 < 0) return "::VoPERR::" + "E4" + ";;ERRD;;";

        // Example: "income":"12,34" moves i0 past the key, i1 stops at the closing quote, and the
        // result is "12,34€".
        currentBalance = decodedHtml.substring(i0, i1);
        return currentBalance + "€";
    }

    @Override
    public String getTag() {
        return AssetUtils.decodeString("07B96C072F2406DCA20731E806CE5802E09406E4780656800687D205FEEC052B5A04FDB804B73202334404E80E04CBF004198E01D27803D1A60424280351820335640365CA03578002FF76029F20029F2000FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    @Override
    public String getSecondaryText() {
        return returnUrl;
    }

    @Override
    public WebView getWebView() {
        ensureWebView();
        return webView;
    }

    /**
     * Builds the shared WebView once; later calls from any instance reuse it together with its
     * first client. JavaScript must be enabled for evaluateJavascript() to run jsScript.
     */
    public final void ensureWebView() {
        if (webView == null) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String urlpath) {
                    // Each finished page drops a queued poll, gets its own 30 polls and has to show
                    // the sign-in marker again.
                    handler.removeCallbacks(pollTask);
                    pollCount = 0;
                    signedIn = false;
                    // Polling starts only while active, and not once an error ended the wait;
                    // reset() sets active before loading.
                    if (active && !loadFinished) pollTask.run();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // onReceivedHttpError is called only from API 23 onward, and only a main-frame
                    // error is recorded; failures of images, scripts or other subresources are
                    // ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (request.isForMainFrame()) {
                            // The formatted response gets the "RE3: " prefix and the same error
                            // markers that parseResult() uses, so fetchInBackground() hands back
                            // an error string rather than page text.
                            resultText = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                            loadFinished = true;
                        }
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    // The load is always cancelled, but below M no message is stored and
                    // loadFinished stays false, so fetchInBackground() runs to its T1 timeout.
                    handler.cancel();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        resultText = "::VoPERR::" + SslErrorFormatter.formatSslError(error, new StringBuilder("RE2: "), " ") + ";;ERRD;;";
                        loadFinished = true;
                    }
                }
            });
        }
    }

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            try {
                // evaluateJavascript() returns before its callback runs, so the finally block sees
                // signedIn as set by earlier polls; polling stops at the earliest on the run after
                // the marker is seen.
                webView.evaluateJavascript(jsScript, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object result) {
                        String s = (String) result;
                        // Until signed in, each result replaces resultText, so after a 30-poll
                        // timeout it holds the latest result; the first result with the marker is
                        // kept until the next finished page clears signedIn.
                        if (!signedIn) resultText = s;
                        if (s.contains("'userIsSignedIn': 'Yes'"))
                            signedIn = true;
                    }
                });
            } finally {
                // Counted in finally, so a run whose evaluateJavascript() call throws still counts
                // toward the 30 and still re-posts or stops.
                pollCount++;
                // In silent mode polling ends after one run, and loadFinished is set before that
                // run's script result arrives, so resultText may still be empty when
                // fetchInBackground() returns.
                if (!silent ) {
                    if (signedIn || pollCount >= 30) // ca. 1 min
                    {
                        handler.removeCallbacks(pollTask);
                        loadFinished = true;  // set it again
                    } else
                        handler.postDelayed(pollTask, 2000);
                }
                else {
                    handler.removeCallbacks(pollTask);
                    loadFinished = true;
                }
            }
        }
    };

    @Override
    public void reset() {
        if (loginUrl.isEmpty()) {
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            returnUrl = AssetUtils.decodeString(settings.getProperty("b"));
            jsScript = AssetUtils.decodeString(settings.getProperty("c"));
        }

        ensureWebView();

        // Cleared before loadUrl so fetchInBackground() cannot return the previous run's result.
        loadFinished = false;
        resultText = "";
        // active is what lets onPageFinished start polling; setting it before loadUrl means the
        // first finished page already polls.
        active = true;
        webView.loadUrl(loginUrl); // triggers onPageFinished -> ...Runnable + delays ...

    }

    @Override
    public String fetchInBackground(String... queryArgs) {
        // t is checked before each 1 s sleep and must exceed 120, so the wait is about 121 s and
        // the error reads "T1 121"; an interrupt (a cancel) ends the wait.
        int t = 0;
        // The lock only keeps two fetches on one instance from waiting together; none of the
        // callbacks that set loadFinished take it.
        synchronized (this) {
            while (!loadFinished) {
                if (t > 120) {
                    return "::VoPERR::" + "T1 " + t + ";;ERRD;;";
                }
                try {
                    Thread.sleep(1000);
                    t = t + 1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
         // After an interrupt this returns whatever resultText holds at that moment, which may be
         // "" or a script result without the sign-in marker.
         return resultText;

    }


}
