/*
 * Reads a balance from a page by loading it in a shared WebView and running a page script once the
 * page finishes loading. The first script output after reset becomes the result and sets finished;
 * fetchInBackground waits for that flag, and parseResult extracts the balance text. Main-frame
 * HTTP errors and SSL errors end the wait early with error strings on Android M and later. All
 * state is static, so every instance shares the WebView, the settings-loaded page data and the
 * result.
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

public class Deviantart extends NetworkTask {

    public static String url = "";
    public static String name = "";
    public static String script = "";
    public static WebView webView;
    public static volatile boolean finished;
    public static volatile String result;
    /**
     * Counts script outputs since the last reset; only the first one is kept.
     */
    public static int counter = 0;

    @Override
    public String parseResult(String result) {
        // Newlines (escaped as \n in the script's value) are removed so the markers match even
        // when the page breaks lines between them.
        result = result.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\n", "");
        // 12 is the length of "Your Balance"; the balance tag is searched for only after that
        // label.
        int ii = result.indexOf("Your Balance");
        if (ii < 0)
            return "::VoPERR::E1" + ";;ERRD;;";
        ii += 12; String value = "";
        // Quotes in the script output are still escaped as \", so the marker is balance\"> with
        // its backslash, 10 characters, which the next step skips.
        ii = result.indexOf("balance\\\">", ii);
        if (ii < 0)
            return "::VoPERR::E2" + ";;ERRD;;";
        ii += 10;
        int jj = result.indexOf("</sup>", ii);
        if (jj < 0)
            return "::VoPERR::E3" + ";;ERRD;;";
        else {
            // Example: for balance\">$5<sup>.20</sup> the slice is $5<sup>.20, and removing <sup>
            // gives $5.20.
            value = result.substring(ii, jj);
            value = value.replace("<sup>", "");
        }
        return value;
    }

    @Override
    public String fetchInBackground(String... params) {
        // The lock is per instance; the finished flag it polls is shared by all instances.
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

    @Override
    public String getTag() {
        return AssetUtils.decodeString("05D6D20D58780D63FE0BC3C40562340D5E000CEE740AD4140CBD980BE2300A4DF20AF71C0C1C440A2F1009E7280478F80B5B220B24480AED6E043B3404258A050340097A60099B90096618083D4004B90A07B6A80774BE0835E0046C860786B806FEBE06AD2806FEBE069C9002CAEA06A040065CF40574A406013A05E6080248EE051A4C04FF1A04473001E7AC049850044F7C037E3803F7E80390A802F816030660032FDC028BC402573800FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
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

    /**
     * Created once per process and reused by later resets; only form saving, JavaScript and zoom
     * are changed from the defaults.
     */
    public final void initWebView() {
        if (webView == null) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after every page load, including later ones, but counter is cleared
                    // only in reset, so only the first output after reset is stored.
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            counter++;
                            // The finished check keeps a script output from replacing an HTTP or
                            // SSL error already recorded.
                            if (!finished && counter == 1) {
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
                    // The load is cancelled on any SSL error; below Android M finished stays false
                    // here and the poller may end with T1.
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
        // Page data comes from settings keys a, b and c only while url is empty; being static, it
        // is loaded once for all instances.
        if (url.isEmpty()) {
            url = AssetUtils.decodeString(settings.getProperty("a"));
            name = AssetUtils.decodeString(settings.getProperty("b"));
            script = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();
        finished = false;
        result = "";
        // Cleared before loadUrl so the coming page load's output counts as the first.
        counter = 0;
        webView.loadUrl(url);
    }
}
