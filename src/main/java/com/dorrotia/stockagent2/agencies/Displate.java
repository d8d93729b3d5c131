/*
 * Loads a page in a shared WebView, runs the page script when loading finishes, and keeps the
 * first output after reset as the result. fetchInBackground waits up to about two minutes for it,
 * and parseResult turns the output's "toPay" field into a dollar amount. HTTP errors of the main
 * page and SSL errors end the wait with error strings on Android M and later. All fields are
 * static and shared by every instance.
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

public class Displate extends NetworkTask {

    public static String url = "";
    public static String name = "";
    public static String script = "";
    public static WebView webView;
    public static volatile boolean finished;
    public static volatile String result;
    /**
     * Script outputs since reset; only the one that brings it to 1 is stored.
     */
    public static int count = 0;

    @Override
    public String parseResult(String result) {
        // Unescapes angle brackets and quotes, so the key is matched as "toPay": with plain
        // quotes.
        result = result.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
        int ii = result.indexOf("\"toPay\":", 0);
        if (ii < 0)
            return "::VoPERR::E1" + ";;ERRD;;";
        // 8 is the length of "toPay": including both quotes and the colon.
        ii += 8;
        String value = "";
        // The value runs up to the next comma; example: "toPay":12.5, gives $12.5. The dollar sign
        // is added here, not read from the page.
        int jj = result.indexOf(",", ii);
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
            // After an interrupt this returns the current result, which may be the empty string
            // from reset.
            return result;
        }
    }

    @Override
    public String getTag() {
        return AssetUtils.decodeString("08254807DE4C06FEBE0784E0072F2405F02C02CAEA06568005DC5A05F1180560D2054B2805973602334404AE7005034004D86203D7A401C6F203ECD803CC1E03356401687402E8E00322080271F4028728026B8002471601E3FC019ED800AD500097A600A06801090A00CE8000A068006AF0002FF076");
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
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Evaluated after every page load, but count is cleared only by reset, so
                    // outputs from later loads are dropped.
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            count++;
                            // Not overwriting once finished keeps an earlier HTTP or SSL error as
                            // the result.
                            if (!finished && count == 1) {
                                result = s;
                                finished = true;
                            }
                        }
                    });
                }
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (request.isForMainFrame()) {
                            result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                            finished = true;
                        }
                    }
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    // Cancels the load on any SSL error; only on Android M and later does this
                    // also finish the fetch with RE2.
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
        // Settings keys a, b and c are decoded once, on the first reset while url is still empty.
        if (url.isEmpty()) {
            url = AssetUtils.decodeString(settings.getProperty("a"));
            name = AssetUtils.decodeString(settings.getProperty("b"));
            script = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();
        finished = false;
        result = "";
        // Cleared before loadUrl so the output of the coming load is the first one counted.
        count = 0;
        webView.loadUrl(url);
    }
}
