/*
 * Loads a page in a shared WebView, runs a script on it when the page finishes, and hands the
 * first script value to a background thread that waits for it. reset reads the URL, the secondary
 * text and the script from settings once, clears the flags and starts the load. The WebViewClient
 * callbacks set result and resultReady, and fetchInBackground polls for those. parseResult then
 * cuts the figure from the returned text. The WebView and result fields are static, so all
 * instances share one load and one result.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;
import app.accounts.NetworkTask;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Canstock extends NetworkTask {
    public static WebView webView = null;

    public static String pageUrl = "";
    public static String secondaryText = "";
    public static String resultScript = "";

    /**
     * Written on the WebView callback thread and read by the thread in fetchInBackground, hence
     * volatile; result is assigned before resultReady so the waiting thread sees it.
     */
    public static volatile String result;
    public static volatile boolean resultReady = false;
    /**
     * Counts script callbacks since the last reset; only the first one is kept.
     */
    public static int evalCount = 0;

    @Override
    public String getTag() {
        return AssetUtils.decodeString("03783A07EC20075F8A070C1C07651207002002F63E065DE006E47806BDC0056A0A0289EC05B10605989804D01602274804FF1A0503400498C6041EA0043C2003DA680363060398F4038CF803502002F88C0271F402513A00FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    @Override
    public String getSecondaryText() {
        return secondaryText;
    }

    @Override
    public WebView getWebView() {
        initWebView();
        return webView;
    }

    @Override
    public String parseResult(String resultToParse) {
        resultToParse = resultToParse.replace("\\u003C", "<").replace("\\u003E", ">");

        // Example: in contrib:sales:index">Sales: $12.34</span> the next ':' after the marker is
        // the one in "Sales:", so the text up to '<' gives " $12.34", with the leading space kept.
        String searchPattern = "contrib:sales:index";
        int fromIndex = resultToParse.indexOf(searchPattern);
        if (fromIndex < 0) {
            // Codes E1 to E3 tell which step failed, wrapped in the ::VoPERR:: and ;;ERRD;;
            // markers.
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        fromIndex += searchPattern.length();

        searchPattern = ":";
        fromIndex = resultToParse.indexOf(searchPattern, fromIndex);
        if (fromIndex < 0) {
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        }
        fromIndex++;

        String searchPattern2 = "<";
        int toIndex = resultToParse.indexOf(searchPattern2, fromIndex);
        if (toIndex < 0) {
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        }

        return resultToParse.substring(fromIndex, toIndex);
    }

    @Override
    public String fetchInBackground(String... args) {
        synchronized (this) {
            int timeout = 0;
            // This polls once a second and gives up after more than 180 checks, about three
            // minutes. An interrupt (a cancel) ends the wait.
            while (!resultReady) {
                if (timeout > 180) {
                    return "::VoPERR::" + "T1 " + timeout + ";;ERRD;;";
                }

                try {
                    Thread.sleep(1000);
                    timeout++;
                } catch (InterruptedException ex) {
                    // The restored flag lets the caller see the cancel; the break returns whatever
                    // result holds, which is empty after reset unless a callback already filled
                    // it.
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            return result;
        }
    }

    @Override
    public void reset() {
        // The fields are static and are filled only while pageUrl is empty, so the settings are
        // decoded once per process.
        if (pageUrl.isEmpty()) {
            pageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            secondaryText = AssetUtils.decodeString(settings.getProperty("b"));
            resultScript = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();
        // The flags are cleared before the load, so only a callback from this load can end
        // fetchInBackground.
        resultReady = false;
        result = "";
        evalCount = 0;
        // loadUrl returns at once; the result comes later through onPageFinished or
        // onReceivedHttpError.
        webView.loadUrl(pageUrl);
    }

    public final void initWebView() {
        if (webView == null) {
            webView = new WebView(AssetUtils.appContext);

            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // onPageFinished can fire more than once for one load, for example on a
                    // redirect, and each time the script runs again.
                    webView.evaluateJavascript(resultScript, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            String resultToParse = (String) value;

                            evalCount++;
                            // Only the first callback after reset is stored, and none once an HTTP
                            // error has already set resultReady.
                            if (!resultReady && evalCount == 1) {
                                result = resultToParse;
                                resultReady = true;
                            }
                        }
                    });
                }

                @Override
                public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(webView, request, errorResponse);

                    // The callback exists only from API 23 (M), so below that this branch records
                    // nothing.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return;
                    }

                    // Failures of images or scripts inside the page are ignored; only a failing
                    // main page ends the wait, with an RE3 error built from the response.
                    if (request.isForMainFrame()) {
                        result = "::VoPERR::" +
                                HttpResponseFormatter.formatHttpResponse(errorResponse,
                                new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                        resultReady = true;
                    }
                }
            });
        }
    }
}
