/*
 * Reads a payout figure by driving a shared WebView through two pages and running a configured
 * script after each load. reset() decodes four settings once, clears the shared state and loads
 * the start page. The first script result must hold a data-user-id, which is put into the user URL
 * template to load a second page. The script result from that second page becomes the final
 * result. fetchInBackground blocks a background thread until the static finished flag is set, by
 * that result or by an HTTP or SSL error, and parseResult pulls the netPayout number out of the
 * text.
 */
package com.dorrotia.stockagent2.agencies;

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

import app.accounts.NetworkTask;

public class Videoblocks extends NetworkTask {

    public static String startUrl = "",
                         userUrlTemplate = "",
                         statsUrl = "",
                         scriptJs = "";

    /**
     * Shared by all instances: one WebView, the result text, the finished flag that
     * fetchInBackground waits on, and callbackCount, which tells the script callbacks of the
     * current run apart.
     */
    public static WebView webView;
    public static volatile String result;
    public static volatile boolean finished;
    public static int callbackCount;

    @Override
    public String parseResult(String response) {
        // Script results are JSON string literals, so escaped angle brackets and quotes are undone
        // before searching.
        response = response.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
        final String START_MARKER = "\"netPayout\":",
                     END_MARKER   = ",";

        // Takes the text after "netPayout": up to the next comma and prefixes a dollar sign; e.g.
        // '{"netPayout":12.5,...}' gives '$12.5'. Without netPayout, a text containing "ok":true
        // gives '$0', and anything else gives E1.
        int i1 = response.indexOf(START_MARKER);
        if (i1 < 0) {
            int i3 = response.indexOf("\"ok\":true");
            if (i3 >= 0) {
                return "$0";
            } else return "::VoPERR::" + "E1" + ";;ERRD;;";
        } else {
            i1 += START_MARKER.length();
        }

        int i2 = response.indexOf(END_MARKER,  i1);
        if (i2 < 0) { return "::VoPERR::" + "E2" + ";;ERRD;;"; }

        return "$" + response.substring(i1, i2);
    }

    @Override
    public String fetchInBackground(String... params) {
        synchronized (this) {
            int waited = 0;
            while (!finished) {
                if (waited > 120) { return "::VoPERR::" + "T1 " + waited + ";;ERRD;;"; }
                try {
                    // Gives up once waited passes 120 with a T1 error. An interrupt (a cancel) is
                    // printed and ends the wait.
                    Thread.sleep(1000); // 1 seconds
                    waited++;
                } catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); break; }
            }
        } return result;
    }

    @Override
    public String getTag() {
        return AssetUtils.decodeString("07EC20075F8A070C1C07651207002002F63E06AC3C06986A05B44002914C06363C05964A04FDB805656E050E5004694C053A9004B89404659C0462D80424280192DC0345FC038CF8035EE002A59402A59402AB1C0281A0022DBC01FFA4019AB200AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    /**
     * Returns the decoded setting c, which this class uses nowhere else; it stays empty until the
     * first reset.
     */
    @Override
    public String getSecondaryText() {
        return statsUrl;
    }

    @Override
    public void reset() {
        if (startUrl.isEmpty()) {
            startUrl = AssetUtils.decodeString(settings.getProperty("a"));
            userUrlTemplate = AssetUtils.decodeString(settings.getProperty("b"));
            statsUrl = AssetUtils.decodeString(settings.getProperty("c"));
            scriptJs = AssetUtils.decodeString(settings.getProperty("d"));
        }
        initWebView();
        finished = false;
        result = "";
        // Resetting the count makes the first script result after this load take the user-id step
        // again.
        callbackCount = 0;
        webView.loadUrl(startUrl);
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

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The script runs after every page load, so the user page loaded from the
                    // first callback triggers the second callback.
                    webView.evaluateJavascript(scriptJs, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object _value) {
                            String value = (String) _value;
                            // The count rises even when finished is already set, so callbacks
                            // after an error or beyond the second change nothing.
                            callbackCount++;
                            if (!finished) {
                                if (callbackCount == 1) {
                                    result = value;

                                    // Next need to retrieve the userId.
                                    final String START_MARKER = "data-user-id=\\\"",
                                                 END_MARKER = "\\\"";

                                    int i1 = result.indexOf(START_MARKER);
                                    // If the id or its closing quote is missing, the callback
                                    // returns without loading the user page, and finished stays
                                    // false.
                                    if (i1 < 0) { return; }
                                    else i1 += START_MARKER.length();

                                    int i2 = result.indexOf(END_MARKER,  i1);
                                    if (i2 < 0) { return; }

                                    String userId = result.substring(i1, i2);
                                    String userUrl = userUrlTemplate;
                                    // Both placeholders are replaced literally; e.g. a template
                                    // ending '/##mediatype##/##userid##' with id 42 gives
                                    // '/video/42'.
                                    userUrl = userUrl.replace("##mediatype##", "video");
                                    userUrl = userUrl.replace("##userid##", userId);

                                    webView.loadUrl(userUrl);

                                }
                                else if (callbackCount == 2) {
                                    // The second result is stored as returned, still JSON-escaped,
                                    // and setting finished releases the waiting thread.
                                    result = value;
                                    finished = true;
                                }
                            }
                        }
                    });
                }


                @Override
                public void onReceivedHttpError(WebView webView,
                                                WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(webView, request, errorResponse);
                    // An HTTP error of the main page, not of a subresource, ends the fetch with an
                    // RE3 result. This hook only exists from API 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                        result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse,
                                new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                        finished = true;
                    }
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                    super.onReceivedSslError(webView, sslErrorHandler, sslError);
                    // The load is cancelled on any certificate error; from API 23 the error is
                    // also stored as an RE2 result and ends the wait, while lower levels leave
                    // finished unchanged.
                    sslErrorHandler.cancel();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result = "::VoPERR::" + SslErrorFormatter.formatSslError(sslError,
                                new StringBuilder("RE2: "), " ") + ";;ERRD;;";
                        finished = true;
                    }
                }

            });
        }
    }

}
