/*
 * Loads a configured page in one shared, hidden WebView, runs a configured script once the page
 * finishes, and hands the script's value back to a background fetch. reset() decodes the settings
 * on first use, clears the shared result flags and starts the load. fetchInBackground() then polls
 * the volatile resultReady flag until one of the WebView callbacks sets it. Every field is static,
 * so all instances share a single page, script and result. parseResult() turns the script's
 * escaped text into the substring that starts at the last "$", and errors are returned as text
 * wrapped in "::VoPERR::" and ";;ERRD;;" with a short code.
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

public class rf123 extends NetworkTask
{
    /**
     * Created lazily by initWebView() and reused for every load; the page client below writes the
     * shared result fields.
     */
    public static WebView     webView;
    /**
     * Counts script callbacks since the last reset(); only the first one is taken as the result.
     */
    public static int callbackCount = 0;

    /**
     * Stays empty until the first reset() decodes it from settings, and that emptiness is what
     * triggers the decoding.
     */
    public static String startUrl    = "";
    public static String secondaryUrl = "";
    public static String jsScript    = "";

    @Override public String getTag() { return AssetUtils.decodeString("064060059E2005D9200251B00558FC04EA5C04A2EA04CBF00478F801DC9C041F1603FF48036306017DA8031F440348C001609E0142A801259E00FE70025B5E02248401EDAA00AD500097A600A06801090A00CE8000A068006AF0002FF076");}
    /**
     * Empty until reset() has run once.
     */
    @Override public String getSecondaryText() { return secondaryUrl; }

    @Override
    public String parseResult(String result) {
        // The script value comes back in JSON-escaped form, so escaped angle brackets, quotes and
        // whitespace escapes are undone before searching.
        String parsed =result;

        parsed = parsed
                .replace("\\u003C","<")
                .replace("\\u003E",">")
                .replace("\\n","")
                .replace("\\t","")
                .replace("\\\"","\"");

        // Example: the unescaped value <b>$12.50</b> gives begin at the "$" and end at the next
        // "<", so "$12.50" is returned with its dollar sign. E2 means no "<" follows the last "$",
        // and E1 means there is no "$" at all.
        int begin = parsed.lastIndexOf("$");
        String endToken = "<";


        if (begin >= 0)
        {
            int end = parsed.indexOf(endToken,begin);

            if (end >= 0)
                return parsed.substring(begin, end);
            else
                return "::VoPERR::" + "E2" + ";;ERRD;;";
        }
        else
            return "::VoPERR::" + "E1" + ";;ERRD;;";
    }

    @Override public void reset()
    {
        if (startUrl.isEmpty())
        {
            // Only the first three settings are kept in fields.
            startUrl    = AssetUtils.decodeString(settings.getProperty("a"));
            secondaryUrl= AssetUtils.decodeString(settings.getProperty("b"));
            jsScript    = AssetUtils.decodeString(settings.getProperty("c"));
            AssetUtils.decodeString(settings.getProperty("d"));
            AssetUtils.decodeString(settings.getProperty("e"));
            AssetUtils.decodeString(settings.getProperty("f"));
        }

        // The WebView must exist before loadUrl(), and the flags are cleared before the load so
        // that a callback from this load is the first one counted.
        initWebView();
        resultReady = false;
        result = "";
        callbackCount = 0;
        webView.loadUrl(startUrl);
    }

    public static volatile boolean resultReady;
    public static volatile String result;

    @Override
    public String fetchInBackground(String... params)
    {
        // Holding the instance lock keeps two fetches on the same object from polling at once.
        synchronized (this)
        {
            int time = 0;

            // Polls once a second and returns a T1 error after more than 120 checks, about two
            // minutes. An interrupt (a cancel) is logged and ends the wait.
            while (!resultReady)
            {
                // Because the check sits at the top of the loop, the timeout text reads "T1 121",
                // after about 121 seconds of waiting.
                if (time > 120)
                    return "::VoPERR::" + "T1 " + time + ";;ERRD;;";

                try
                {
                    Thread.sleep(1000); // wait while the page will be loaded
                    time++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag for the caller. The loop then ends and returns
                    // whatever result holds, which is "" if nothing has arrived since reset().
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            return result;
        }
    }

    @Override public WebView getWebView()
    {
        // Makes sure the shared view exists before a caller attaches or shows it.
        initWebView();
        return webView;
    }

    public final void initWebView()
    {
        if (webView==null)
        {
            // Created once and reused; AssetUtils.appContext must be set before the first call.
            webView = new WebView(AssetUtils.appContext);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // onPageFinished can run more than once per load, and each run evaluates the
                    // script again; the count below keeps only the first value.
                    webView.evaluateJavascript(jsScript,new ValueCallback()
                    {
                        @Override public void onReceiveValue(Object value)
                        {
                            String valS = (String) value;
                            callbackCount++;
                            if (!resultReady && callbackCount == 1)
                            {
                                result = valS;
                                resultReady = true;
                            }
                        }
                    });
                }


                @Override
                public void onReceivedHttpError(
                        WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
                {
                    super.onReceivedHttpError(view, request, errorResponse);

                    // onReceivedHttpError is only delivered on Android M and later, and only
                    // main-frame requests pass this check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame())
                    {
                        // Only an error of the main document counts; it replaces a result already
                        // stored.
                        result = "::VoPERR::" +
                                HttpResponseFormatter.formatHttpResponse(errorResponse,
                                        new StringBuilder("RE3: "), " ") + ";;ERRD;;";
                        resultReady = true;
                    }
                }

                // The default handling cancels the load; only the error is reported
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    super.onReceivedSslError(view, handler, error);

                    // Below Android M nothing is stored here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        result = "::VoPERR::" +
                                SslErrorFormatter.formatSslError(error,
                                        new StringBuilder("RE2: "), " ") + ";;ERRD;;";
                        resultReady = true;
                    }
                }
            });

        }
    }
}
