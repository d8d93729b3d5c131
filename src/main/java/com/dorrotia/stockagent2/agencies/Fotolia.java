/*
 * Reads a credit balance by loading a start URL in a shared WebView and running a page script each
 * time a page finishes loading. reset reads the URLs and script from settings once, clears result,
 * finished and the callback count and starts the load. The first script result after that, or an
 * SSL or main-frame HTTP error, sets finished. fetchInBackground waits on a worker thread for that
 * flag and returns the raw result. parseResult cuts the amount out of that result and adds a
 * currency sign chosen by a per-agency preference. All this state is static and shared by every
 * instance.
 */
package com.dorrotia.stockagent2.agencies;

import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.accounts.NetworkTask;
import app.core.AssetUtils;
import app.core.PreferencesHelper;
import com.dorrotia.stockagent2.StockAgency;

public class Fotolia extends NetworkTask {
    public static String startUrl = "";
    public static String scriptSource = "";
    public static String referenceUrl = "";
    public static WebView webView;
    public static volatile String result;
    public static volatile boolean finished;
    /**
     * Counts script results since the last reset; only the one that makes it 1 is stored.
     */
    public static int callbackCount;

    @Override
    public String parseResult(String httpResult) {

        String dollar;
        String euro;

        int a;
        int k;

        // Only the angle brackets are unescaped, so quotes in the JSON-escaped output still carry
        // a backslash, and the search pattern below includes it.
        String text = httpResult.replace("\\u003C", "<").replace("\\u003E", ">");

        k = text.indexOf("/Member/MyCredits");
        if (k < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";

        // Both skips are 17: first the length of /Member/MyCredits, then of the escaped
        // amount-details\"> marker. The amount runs to the next </span>.
        k = k + 17;
        k = text.indexOf("amount-details\\\">", k);
        if (k < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";

        k = k + 17;
        a = text.indexOf("</span>", k);
        if (a < 0) return "::VoPERR::" + "E3" + ";;ERRD;;";

        euro = text.substring(k, a);
        dollar = "$" ;

        // The user can mark the amount shown on the website as a fixed dollar value.
        String suffix = StockAgency.getPackageSuffix(account.agencyId);
        // With the preference set to 1, 12,40 becomes $12,40. The default 0 appends the euro sign
        // and gives 12,40€.
        if (PreferencesHelper.getPrefs().getInt(suffix + "_fixedCurrencyOnWebsite", 0) == 1)
            return dollar + euro;
        else
            return euro + "\u20AC";
    }

    @Override
    public String fetchInBackground(String... params) {

        synchronized(this) {
            int cnt = 0;
            // Waits in 1 s steps and gives T1 after about 121 s. An interrupt (a cancel) ends the
            // wait.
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
            // On interrupt the current result is returned; this is the empty string set by reset
            // if no page has finished yet.
            return result;
        }
    }

    @Override
    public String getTag() {
        // The tag is kept encoded and decoded on every call.
        return AssetUtils.decodeString(
                "063A2405C634057F6605BEC003CF880247D40558E40492F804479C04957404158202FD3001BF9A03E0EC03C52E0333D80169E402D2F402E31A02CB8002B16A02A07002557E01FAD000D18401C778017862009BB000883A00901800EE1600B980009018006010002B106A");
    }

    @Override
    public String getSecondaryText() {
        return referenceUrl;
    }

    @Override
    public WebView getWebView() {
        // Creates the WebView if reset has not run yet, so callers never get null.
        initWebView();
        return webView;
    }

    @Override
    public void reset() {

        // An empty startUrl means the static settings have not been read yet.
        if (startUrl.isEmpty()) {
            startUrl = AssetUtils.decodeString(settings.getProperty("a"));
            referenceUrl = AssetUtils.decodeString(settings.getProperty("b"));
            scriptSource = AssetUtils.decodeString(settings.getProperty("c"));
        }

        initWebView();

        // Reset before loadUrl so that the next script result or error after this load decides the
        // outcome.
        finished = false;
        result = "";
        callbackCount = 0;

        webView.loadUrl(startUrl);
    }

    /**
     * Creates the WebView and its client only on the first call. Later calls keep the existing
     * ones. JavaScript is enabled so the script can run.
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
                    // Only the first script result after a reset is kept.
                    webView.evaluateJavascript(scriptSource, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            String s = (String) value;
                            callbackCount++;
                            // An error handler that has already set finished keeps its error text,
                            // even against the first callback.
                            if (!finished) {
                                if (callbackCount == 1) {
                                    result = s;
                                    finished = true;
                                }
                            }
                        }
                    });
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(webView, handler, error);
                    // Errors only end the wait on API 23 and above. Before that, the wait ends
                    // with a script result or after the timeout.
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
                        // Sub-resource failures are ignored; only a failed main document ends the
                        // wait.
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
