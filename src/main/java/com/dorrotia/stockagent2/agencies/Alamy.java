/*
 * Reads a balance figure by loading a page in a single static WebView, running a configured script
 * when each page finishes and keeping the first value it returns. reset decodes the URLs and
 * script from settings once, clears the shared flags and starts the load; the callbacks store
 * either the script value or an error for a failing main page or an SSL problem. fetchInBackground
 * blocks until that value is ready or time runs out, and parseResult pulls the balance out of the
 * returned markup.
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

public class Alamy extends NetworkTask {

    /**
     * Static, so every instance shares one view and one set of flags.
     */
    public static WebView webView;
    public static String startUrl = "";
    public static String resultUrl = "";
    public static String extractScript = "";

    public static volatile boolean resultReady;
    public static int callbackCount;
    public static volatile String result;

    @Override
    public String parseResult(String content) {
        int pos;
        int pos2;
        int pos3;
        String text = content.replace("\\u003C","<");
        text = text.replace("\\u003E",">");

        final String tag = "Balance carried forward:</td>";
        if( (pos = text.indexOf(tag))<0 ) {
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        pos2 = pos+tag.length();
        final String tag2 = "nowrap=\\\"1\\\">";
        if( (pos3 = text.indexOf(tag2, pos2))<0 ) {
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        }
        pos2 = pos3 + tag2.length();
        if( (pos3 = text.indexOf("</td>", pos2))<0 ) {
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        }
        final String income = text.substring(pos2,pos3);

        return income;
    }

    /**
     * Checks once a second; after 151 counted sleeps t is 151, above 150, and it returns an error
     * carrying T1 151, about two and a half minutes in. An interrupt breaks the wait and returns
     * result as it stands.
     */
    @Override
    public String fetchInBackground(String... strings) {
        synchronized (this) {
            int t = 0;
            while( !resultReady ) {
                if( t>150 ) {
                    final String msg = "T1 "+t;
                    return "::VoPERR::"+msg+";;ERRD;;";
                }
                try { Thread.sleep(1000); ++t; } catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); break; }
            }
            return result;
        }
    }

    @Override
    public String getTag() {
        return AssetUtils.decodeString("091FD71EEA601C82D01CEC061818F90B49601C1B2C19D6281BA179169C2C17767216EC421663A40F75300AE34E07F18E17112917265C1457F1094FBC181F4115654012BE171489681225C5087708158895152B2614CDB70C05D0086F2E0620BE0B60EE07F96805C99709F7C207AA1B057270102510105D981002840E08E0080B770DE9780E55D20E5A880D28520D494C0D46F10CCED00AD7870BE3440660570BC7000AA6100A94CA08A0A503F348091BEA08D9F607E5C7082BA8055C74032BDA07053906CF0C05C4E1028A1C064F1105595004766704A32803DE1501B1680403C503A6560348E701273801025101113C01C377015FC001113C00B6280051A8C9");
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
     * Settings are decoded only while startUrl is empty, so normally on the first call.
     */
    @Override
    public void reset() {
        if( startUrl.isEmpty() ) {
            startUrl = AssetUtils.decodeString(settings.getProperty("a"));
            resultUrl = AssetUtils.decodeString(settings.getProperty("b"));
            extractScript = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();

        // Reset before loadUrl so an old result or callback count cannot end the new wait.
        resultReady = false;
        result = "";
        callbackCount = 0;
        webView.loadUrl(startUrl);
    }

    public final void initWebView() {
        // Only the first call builds the view; JavaScript is needed for the extraction script.
        if( webView==null ) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webView.setWebViewClient(new WebViewClient() {
                // Each finished page runs the script; only the callback that raises callbackCount
                // to 1 stores its value.
                @Override
                public void onPageFinished(WebView view, String url) {
                    webView.evaluateJavascript(extractScript, new ValueCallback() {
                        public void onReceiveValue(Object j) {
                            final String result = (String)j;
                            ++callbackCount;
                            if( !resultReady && callbackCount==1 ) {
                                Alamy.result = result;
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
                    super.onReceivedSslError(view, handler, error);
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        final String err = SslErrorFormatter.formatSslError(error, new StringBuilder("RE2: "), " ");
                        Alamy.result = "::VoPERR::" + err + ";;ERRD;;";
                        Alamy.resultReady = true;
                    }
                }
            } );
        }
    }
}
