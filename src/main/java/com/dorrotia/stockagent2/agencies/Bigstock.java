/*
 * Reads a balance by loading a page in a single static WebView with a desktop browser identity,
 * running a configured script when pages finish and keeping the first value it returns. reset
 * decodes the URLs and script from settings once, clears the shared flags and starts the load,
 * while the callbacks store the script value or an error for a failing main page or an SSL
 * problem. fetchInBackground waits for that value, and parseResult finds the greeting and then the
 * button text after it.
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

public class Bigstock extends NetworkTask {

    /**
     * Static, shared by every instance together with the flags below.
     */
    public static WebView webView;
    public static String startUrl = "";
    public static String resultUrl = "";
    public static String extractScript = "";

    /**
     * volatile so the polling loop sees writes made from the WebView callbacks.
     */
    public static volatile boolean resultReady;
    public static int callbackCount;
    public static volatile String result;

    /**
     * Besides angle brackets, escaped quotes are restored here, so the class marker uses plain
     * quotes; tab escapes stay as backslash-t text, which is why the first marker spells them out.
     * Example: Hi, Ann ... <span class="btn btn-bsp-primary">12.34</span> gives 12.34. The span
     * search starts after the greeting, so an earlier matching span is skipped; failures give E1,
     * E2 or E3.
     */
    @Override
    public String parseResult(String content) {
        String text = content.replace("\\u003C","<");
        text = text.replace("\\u003E",">");
        text = text.replace("\\\"","\"");

        final String tag = "t\\t\\tHi, ";
        int pos;
        if( (pos = text.indexOf(tag))<0 ) {
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        int pos2 = pos+tag.length();

        final String tag2 = "<span class=\"btn btn-bsp-primary\">";
        if( (pos = text.indexOf(tag2, pos2))<0 ) {
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        }
        pos2 = pos+tag2.length();

        int pos3;
        if( (pos3 = text.indexOf("</span>", pos2))<0 ) {
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        }

        final String income = text.substring(pos2, pos3);

        return income;
    }

    @Override
    public String fetchInBackground(String... strings) {
        synchronized (this) {
            int t = 0;
            while( !resultReady ) {
                // Times out after 121 counted one-second sleeps with "T1 121"; an interrupt (a
                // cancel) ends the wait.
                if( t>120 ) {
                    final String msg = "T1 "+t;
                    return "::VoPERR::"+msg+";;ERRD;;";
                }
                try { Thread.sleep(1000); ++t; } catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); break; }
            }
            // After an interrupt this returns result as it stands, the empty string from reset if
            // nothing arrived.
            return result;
        }
    }

    @Override
    public String getTag() {
        return AssetUtils.decodeString("0C1E580B43660AC0080B43660AA550047F220A34800913CA04167C092A0E0902B807BFDE0377A8080B920812400766CE06A22006D1A006344805740E05CAE405B7980555A0047AAE04430403B18C0199B003CB86037334031AE201171000F42E01024801AAC2014C8001024800AC30004D30BE");
    }

    @Override
    public String getSecondaryText() {
        return resultUrl;
    }

    @Override
    public WebView getWebView() {
        initWebView();
        return webView;
    }

    /**
     * Settings are decoded only while startUrl is empty; flags are cleared before loadUrl so an
     * old result cannot end the new wait.
     */
    @Override
    public void reset() {
        if( startUrl.isEmpty() ) {
            startUrl = AssetUtils.decodeString(settings.getProperty("a"));
            resultUrl = AssetUtils.decodeString(settings.getProperty("b"));
            extractScript = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();

        resultReady = false;
        result = "";
        callbackCount = 0;
        webView.loadUrl(startUrl);
    }

    public final void initWebView() {
        // Only the first call builds and configures the view; later calls reuse it.
        if( webView==null ) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);
            // Replaces the WebView's default user agent with a desktop Firefox one, so the server
            // sees a desktop browser.
            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:77.0) Gecko/20100101 Firefox/77.0");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    webView.evaluateJavascript(extractScript, new ValueCallback() {
                        public void onReceiveValue(Object j) {
                            final String result = (String)j;
                            ++callbackCount;
                            if( !resultReady && callbackCount==1 ) {
                                Bigstock.result = result;
                                resultReady = true;
                            }
                        }
                    });
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // Below API 23 no HTTP error is recorded, so the wait ends only by timeout or
                    // a script result.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        if( request.isForMainFrame() ) {
                            final String err = HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder("RE3: "), " ");
                            result = "::VoPERR::" + err + ";;ERRD;;";
                            resultReady = true;
                        }
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The base handler cancels the load; on API 23 and up an RE2 error ends the
                    // wait.
                    super.onReceivedSslError(view, handler, error);
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        final String err = SslErrorFormatter.formatSslError(error, new StringBuilder("RE2: "), " ");
                        Bigstock.result = "::VoPERR::" + err + ";;ERRD;;";
                        Bigstock.resultReady = true;
                    }
                }
            } );
        }
    }
}
