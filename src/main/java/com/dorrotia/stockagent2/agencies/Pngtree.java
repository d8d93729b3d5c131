/*
 * Reads an earnings figure through a WebView shared by all instances, since the WebView, the
 * decoded settings and the result fields are static. reset() decodes three settings once, builds
 * the WebView, clears the result state and loads pageUrl. Each finished page then runs scriptCode,
 * and only the first callback after reset() stores its value and sets resultReady. On API 23 and
 * later, a main-frame HTTP error or an SSL error stores a formatted error and sets resultReady
 * instead. parseResult() assembles the label and value around the earnings span from that text.
 */
package com.dorrotia.stockagent2.agencies;

import app.accounts.NetworkTask;
import app.core.AssetUtils;

import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView-based: reset() loads the page, the script result of the first finished page is kept, and
 * fetchInBackground() waits for it or an error.
 */
public class Pngtree extends NetworkTask {

    public static String pageUrl = "";
    public static String resultUrl = "";
    public static String scriptCode = "";

    /**
     * Counts script callbacks since the last reset(); only the one that brings it to 1 is kept.
     */
    public static int callbackCount=0;

    public static WebView webView;
    /**
     * Volatile because WebView callbacks write these while fetchInBackground() reads them on the
     * waiting thread.
     */
    public static volatile String resultText;
    public static volatile boolean resultReady;


    @Override
    public String parseResult(String html) {
        // The script text arrives JSON-encoded, so escaped angle brackets and quotes are restored;
        // the earnings span search needs plain quotes.
        String decodedHtml = html.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
        String label;
        int i1;
        int iSpan;

        // Example: <p>Earnings: <span id="earnings">$3.20</span> gives the label "Earnings: ". The
        // span tag is then skipped to its '>', the value up to the next '<' is "$3.20", and the
        // result is "Earnings: $3.20".
        iSpan = decodedHtml.indexOf("span id=\"earnings\"", 0);
        if (iSpan < 0)
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        // The label comes from the last <p> that opens before the span; without one the result is
        // E2.
        i1 = decodedHtml.lastIndexOf("<p>", iSpan);
        if (i1 < 0)
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        i1 = i1 + "<p>".length();
        iSpan = decodedHtml.indexOf("<", i1);
        if (iSpan < 0)
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        // label text between <p> and the following tag
        label = decodedHtml.substring(i1, iSpan);
        // Searching for '>' from just after the '<' skips the rest of that tag, whatever
        // attributes it has.
        i1 = iSpan + 1;
        i1 = decodedHtml.indexOf(">", i1);
        if (i1 < 0)
            return "::VoPERR::" + "E4" + ";;ERRD;;";
        i1 = i1 + 1;
        iSpan = decodedHtml.indexOf("<", i1);
        if (iSpan < 0)
            return "::VoPERR::" + "E5" + ";;ERRD;;";

        return label + decodedHtml.substring(i1, iSpan);
    }

    @Override
    public String fetchInBackground(String... queryArgs) {
        // Waits about 121 s in 1 s steps; an interrupt (a cancel) ends the wait.
        int t = 0;
        // The lock only keeps two fetches on one instance from waiting together; none of the
        // callbacks that set resultReady take it.
        synchronized (this) {
            while (!resultReady) {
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

        // After an interrupt this may return the empty string that reset() stored, if no result
        // has come yet.
        return resultText;
    }

    @Override
    public String getTag() {
        return AssetUtils.decodeString("065A0F0620BE05296B0241E004A583045636048B9A0444F0037995035FAC03177001273801025101113C01C377015FC001113C00B6280051A8C9");

    }

    @Override
    public String getSecondaryText() {
        // Empty until reset() has decoded the settings.
        return resultUrl;
    }

    @Override
    public WebView getWebView() {
        ensureWebView();
        return webView;
    }

    /**
     * Creates the WebView once; later calls reuse it, and its client reads and writes only static
     * fields. JavaScript must be enabled for scriptCode to run, and DOM storage is turned on for
     * the pages it loads.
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

                    // Runs on every finished page, and each run's callback raises callbackCount,
                    // so only the first page to finish after reset() supplies resultText.
                    webView.evaluateJavascript(scriptCode, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {

                            String s = (String) result;

                            callbackCount++;
                            // The resultReady check also keeps a late script result from
                            // overwriting an error already stored by the handlers below.
                            if (!resultReady && callbackCount == 1) {
                                resultText = s;
                                resultReady = true;
                            }
                        }
                    });
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // onReceivedHttpError is called only from API 23 onward, and only a main-frame
                    // error is recorded; failures of images or scripts are ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (request.isForMainFrame()) {
                            resultText = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                            resultReady = true;
                        }
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    // The load is always cancelled, but below M no error is stored and fetchInBackground()
                    // ends with T1.
                    handler.cancel();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        resultText = "::VoPERR::" + SslErrorFormatter.formatSslError(error, new StringBuilder("RE2: "), " ") + ";;ERRD;;";
                        resultReady = true;
                    }
                }
            });
        }
    }

    @Override
    public void reset() {
        // Decoded only while pageUrl is empty, so later resets reuse the static values.
        if (pageUrl.isEmpty()) {
            pageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            resultUrl = AssetUtils.decodeString(settings.getProperty("b"));
            scriptCode = AssetUtils.decodeString(settings.getProperty("c"));
        }

        ensureWebView();
        // Cleared before loadUrl, otherwise a stale resultReady would let fetchInBackground() return at once
        // with an old result.
        resultReady = false;
        resultText = "";
        // Reset along with the flags so that the first callback of this load counts as 1.
        callbackCount=0;
        webView.loadUrl(pageUrl);
    }
}
