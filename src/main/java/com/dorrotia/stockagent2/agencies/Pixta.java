/*
 * Reads an account balance through a WebView that every instance shares, since the WebView, the
 * decoded settings and the result fields are static. Each finished page runs scriptCode, and only
 * the first script result after reset() is kept in resultText. On API 23 and later, a main-frame
 * HTTP error or an SSL error stores a formatted error instead; either outcome sets resultReady.
 * parseResult() finds the balance in the script text and rescales it with
 * CurrencyFormatter.yenRate into a dollar string.
 */
package com.dorrotia.stockagent2.agencies;

import app.accounts.NetworkTask;
import app.core.AssetUtils;
import app.core.CurrencyFormatter;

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
 * WebView-based: reset() loads the page, the script runs on every page finish, and fetchInBackground() waits
 * for the first result or error.
 */
public class Pixta extends NetworkTask {

    /**
     * Empty until the first reset() decodes settings "a", "b" and "c"; later resets reuse them.
     */
    public static String pageUrl = "";
    public static String resultUrl = "";
    public static String scriptCode = "";

    /**
     * Counts script callbacks since the last reset(); only the first one is kept, so the result of
     * any later finished page is dropped.
     */
    public static int callbackCount=0;

    public static WebView webView;
    /**
     * Volatile because WebView callbacks write these while fetchInBackground() polls them from
     * another thread.
     */
    public static volatile String resultText;
    public static volatile boolean resultReady;

    @Override
    public String parseResult(String html) {
        // Only angle brackets are unescaped here; quotes stay as backslash-quote, which is why
        // needle1 contains a backslash before its quote.
        String decodedHtml = html.replace("\\u003C", "<").replace("\\u003E", ">");
        final String needle0 = "Your Account Balance";
        final String needle1 = "usr-box-13\\\">".toLowerCase();
        int i1, ie;

        i1 = decodedHtml.indexOf(needle0);
        if (i1 < 0)
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        i1 = i1 + needle0.length();
        // Searching from the end of the heading skips any usr-box-13 element that appears earlier
        // in the page.
        int i2 = decodedHtml.indexOf(needle1, i1);
        if (i2 < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";
        i2 = i2 + needle1.length();
        ie = decodedHtml.indexOf("</span>", i2);
        if (ie >= 0) {
            // The span text is parsed by CurrencyFormatter.parseAmount and multiplied by 100 and
            // yenRate. A parsed 10 with a rate of 0.0067 gives 6.7, formatted as "$6.70", with the
            // decimal separator following the default locale.
            double amount = CurrencyFormatter.parseAmount(decodedHtml.substring(i2, ie)) * 100.0 * CurrencyFormatter.yenRate;
            return String.format("$%.2f", amount);
        }
        else
            return "::VoPERR::" + "E3" + ";;ERRD;;";
    }

    @Override
    public String fetchInBackground(String... queryArgs) {
        // The counter is tested before each 1 s sleep and has to pass 120, so a result that never
        // comes ends the wait after about 121 s as "T1 121"; an interrupt ends it early.
        int t = 0;
        // The lock only stops two fetches on one instance from waiting at once; none of the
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
        // After an interrupt this may return the "" that reset() stored, if nothing has arrived
        // yet.
        return resultText;
    }

    @Override
    public String getTag() {
        return AssetUtils.decodeString("08843C07F0BC079A8A07FE9007957803373C07540406CE58067DAE06CB94066AC8057940065CF40574A406013A05E6080248EE051A4C04FF1A04473001E7AC043D0C03BE4A03FF4803F7E803BA2402F816035780033DB002A594029F2000FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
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
     * Builds the WebView once and reuses it for every later call; its client touches only static
     * fields, so it does not matter which instance created it. JavaScript must be enabled for
     * scriptCode to run.
     */
    public final void ensureWebView() {
        if (webView == null) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            // no dom
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String urlpath) {

                    // Runs on every finished page, and each run's callback raises callbackCount.
                    webView.evaluateJavascript(scriptCode, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {

                            String s = (String) result;

                            callbackCount++;
                            // The resultReady check also keeps a late script result from replacing
                            // an error already stored by the error handlers below.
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
                    // error is recorded; subresource errors are ignored.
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
                    // Cancelled on every certificate error; below M nothing is recorded, so
                    // fetchInBackground() waits until timeout.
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
        if (pageUrl.isEmpty()) {
            pageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            resultUrl = AssetUtils.decodeString(settings.getProperty("b"));
            scriptCode = AssetUtils.decodeString(settings.getProperty("c"));
        }

        ensureWebView();
        // Cleared before loadUrl, so the wait in fetchInBackground() cannot end on the previous
        // run's flag or text.
        resultReady = false;
        resultText = "";
        // Reset so that the first callback of this load is the one that is kept.
        callbackCount=0;
        webView.loadUrl(pageUrl);
    }
}
