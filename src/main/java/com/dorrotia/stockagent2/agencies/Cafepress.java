/*
 * Reads an available balance by loading a page in a single static WebView, running a configured
 * script when pages finish and keeping the first value it returns. reset decodes the URLs and
 * script from settings once, clears the shared flags and starts the load; the callbacks store the
 * script value or an error for a failing main page or an SSL problem. fetchInBackground blocks
 * until that value is ready or time runs out, and parseResult takes the bold text after a fixed
 * label.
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

public class Cafepress extends NetworkTask {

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
     * The JSON-escaped brackets and quotes are restored first. Example: AVAILABLE
     * CAFECASH</td><td><b>12.34</b> gives 12.34, since the value ends at the next '<'. Failures
     * give E1, E2 or E3.
     */
    @Override
    public String parseResult(String content) {
        String text = content.replace("\\u003C","<");
        text = text.replace("\\u003E",">");
        text = text.replace("\\\"","\"");

        final String tag = "AVAILABLE CAFECASH";
        int pos = text.indexOf(tag);
        if( pos<0 ) {
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        int pos2 = pos+tag.length();

        final String tag2 = "<b>";
        if( (pos = text.indexOf(tag2, pos2))<0 ) {
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        }
        pos2 = pos+tag2.length();

        int pos3;
        if( (pos3 = text.indexOf("<", pos2))<0 ) {
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        }
        final String income = text.substring(pos2,pos3);

        return income;
    }

    @Override
    public String fetchInBackground(String... strings) {
        synchronized (this) {
            int t = 0;
            while( !resultReady ) {
                // Gives up after 151 counted one-second sleeps with "T1 151"; an interrupt (a
                // cancel) ends the wait.
                if( t>150 ) {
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
        return AssetUtils.decodeString("068934060CC005BFC605FEEC05A3A8025E98054C8A02334404E80E04CBF004198E01D27804592A04242803748A03B1D8036DA002E8E002C13C0271F402513A00FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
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
     * old result or callback count cannot end the new wait.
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
        // Only the first call builds the view; JavaScript is needed for the extraction script.
        if( webView==null ) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    webView.evaluateJavascript(extractScript, new ValueCallback() {
                        public void onReceiveValue(Object j) {
                            final String result = (String)j;
                            ++callbackCount;
                            if( !resultReady && callbackCount==1 ) {
                                Cafepress.result = result;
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
                        Cafepress.result = "::VoPERR::" + err + ";;ERRD;;";
                        Cafepress.resultReady = true;
                    }
                }
            } );
        }
    }
}
