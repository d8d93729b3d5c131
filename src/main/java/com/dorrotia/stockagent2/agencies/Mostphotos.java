/*
 * Drives a shared WebView instead of the HTTP client. reset loads the login page, and on each
 * finished page the WebView client evaluates a script; the first value the script returns becomes
 * the result. fetchInBackground blocks, polling a volatile flag until a WebView callback sets it,
 * then returns that value or an error string. parseResult unescapes the script's JSON-encoded
 * string and extracts the currency and the amount. All state is static, so every instance shares
 * one WebView and one result slot, and reset must run before fetchInBackground so that the flag
 * starts false.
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

public class Mostphotos extends NetworkTask {
    /**
     * Created lazily by initWebView from the application context and reused by all instances.
     */
    public static WebView webView;
    public static String loginUrl = "";
    public static String secondaryText = "";
    public static String script = "";
    /**
     * Volatile because the WebView callbacks write these two fields while fetchInBackground reads
     * them on another thread.
     */
    public static volatile String   scriptResult;
    public static volatile boolean    resultReady;
    // only the first script result is used
    public static int      callbackCount;
		
    @Override
	public String parseResult(String buffer) {
        int ptr, end;
        String currency, amount, text;
        text = buffer.replace("\\u003C", "<");
        text = text.replace("\\u003E", ">");
        text = text.replace("\\\"", "\"");
        ptr = text.indexOf("<span class=\"currency\">");
        if(ptr < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";
        ptr += "<span class=\"currency\">".length();
        ptr = text.indexOf("<em>", ptr);
        if(ptr < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";
        ptr += "<em>".length();
        end = text.indexOf("</em>", ptr);
        if(end < 0) return "::VoPERR::" + "E3" + ";;ERRD;;";
        currency = text.substring(ptr, end);
        ptr = text.indexOf("<span class=\"price-amount\">", end);
        if(ptr < 0) return "::VoPERR::" + "E4" + ";;ERRD;;";
        ptr += "<span class=\"price-amount\">".length();
        end = text.indexOf("</span>", ptr);
        if(end < 0) return "::VoPERR::" + "E5" + ";;ERRD;;";
        amount = text.substring(ptr, end);
        return currency + amount;
    }

    @Override
	public String fetchInBackground(String... params) {
        // Checks once a second. After more than 120 checks it returns T1 with the count. An
        // interrupt (a cancel) ends the wait.
        synchronized(this) {
            // After an interrupt, the loop exits with the interrupt flag restored and returns
            // whatever scriptResult holds. That is "" if reset ran and no result has arrived.
            int count = 0;
            while(resultReady == false) {
                if(count > 120) {
                    String message = "T1 " + count;
                    return "::VoPERR::" + message + ";;ERRD;;";
                }
                try {
                    Thread.sleep(1000);
                    ++count;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return scriptResult;
        }
    }
		
    @Override
	public String getTag() {
        return AssetUtils.decodeString("0786B806FEBE06AD2806FEBE069C9002CAEA06A0400687D2026E4405BE640517880248EE051A4C04FF1A04473001E7AC048E2C043272042D6003CC1E035EE0036DA0035780031B1E02CC4C028D2600FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    @Override
	public String getSecondaryText() {
        return secondaryText;
    }

    @Override
	public WebView getWebView() {
        // Makes sure the WebView exists before handing it out.
        initWebView();
        return webView;
    }

    @Override
	public void reset() {
        // Only loginUrl is checked, so the URL, secondary text and script are decoded together,
        // once.
        if(loginUrl.isEmpty()){
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            secondaryText = AssetUtils.decodeString(settings.getProperty("b"));
            script = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();
        // The flag, result and counter are cleared before loadUrl. This keeps a result from an
        // earlier run from ending the new wait, and it makes the next script value count as the
        // first.
        resultReady = false;
        scriptResult = "";
        callbackCount = 0;
        webView.loadUrl(loginUrl);             
    }

    /**
     * Builds and configures the WebView only once; later calls keep the existing settings and
     * client. JavaScript and DOM storage are enabled so that the page and the injected script can
     * run.
     */
    public final void initWebView() {
        if(webView == null) { 
            webView = new WebView(AssetUtils.appContext);
            final WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(true);
            final WebViewClient webViewClient;
            webViewClient = new WebViewClient() {

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                    super.onReceivedHttpError(view, request, error);
                    // Fires for any failing resource; only the main page's error ends the wait
                    // with RE3.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                        scriptResult = "::VoPERR::";
                        scriptResult = scriptResult +
                                HttpResponseFormatter.formatHttpResponse(error, new StringBuilder("RE3: "), " ");
                        scriptResult = scriptResult + ";;ERRD;;";
                        resultReady = true;
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    // Cancels the load of the page with the SSL error. Below API 23 no result is
                    // recorded here, so fetchInBackground keeps waiting unless another callback
                    // sets one.
                    handler.cancel();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        scriptResult = "::VoPERR::";
                        scriptResult = scriptResult + SslErrorFormatter.formatSslError(error, new StringBuilder("RE2: "), " ");
                        scriptResult = scriptResult + ";;ERRD;;";
                        resultReady = true;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The script runs on every finished page, including any page loaded after the
                    // first one.
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            ++callbackCount;
                            // keep only the first result, if none was set yet
                            if(resultReady == false && callbackCount == 1) {
                                scriptResult = s;
                                resultReady = true;
                            }
                        }
                    });
                }
            };
            webView.setWebViewClient(webViewClient);
        }
    }
}
