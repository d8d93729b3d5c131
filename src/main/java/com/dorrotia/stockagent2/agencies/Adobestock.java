/*
 * Reads an account balance by loading a page in one shared WebView, running a configured script on
 * it and cutting the figure out of the script's return value. reset decodes the start URL, result
 * URL and script from settings once, clears the shared flags and starts the load. The WebView
 * callbacks then store the first script result, or an error for a failing main page or an SSL
 * problem, in static fields. fetchInBackground blocks its caller, checking those fields once a
 * second until a value is ready or it times out, and parseResult then takes the text after a fixed
 * marker. All state is static, so every instance shares one view and one result.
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

public class Adobestock extends NetworkTask {

    /**
     * Created once by initWebView and shared by every instance; getWebView and reset both go
     * through initWebView, so callers get this same view.
     */
    public static WebView webView;
    /**
     * Start as empty strings so reset can tell the settings have not been decoded yet; the three
     * are always decoded together.
     */
    public static String startUrl = "";
    public static String resultUrl = "";
    public static String extractScript = "";

    /**
     * Written by the WebView callbacks and read by the polling loop in fetchInBackground; volatile
     * so the loop sees a write made from the WebView's callback thread.
     */
    public static volatile boolean resultReady;
    /**
     * Counts script callbacks since the last reset; only the callback that raises it to 1 may
     * store a result.
     */
    public static int callbackCount;
    /**
     * Holds the raw script value or a ::VoPERR:: error string; reset sets it to the empty string.
     */
    public static volatile String result;

    @Override
    public String parseResult(String content) {
        int pos3;
        String text = content.replace("\\u003C","<");
        text = text.replace("\\u003E",">");

        final String tag = "user-dashboard-overview-link-cashout-available\\\"><span>";
        int pos = text.indexOf(tag);
        if( pos<0 ) {
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        int pos2 = pos+tag.length();
        if( (pos3 = text.indexOf("<", pos2))<0 ) {
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        }
        String income = text.substring(pos2, pos3);

        return income;
    }

    /**
     * Does no network work itself: the load started by reset fills result, and this only waits for
     * it, so reset must run first or the flags still hold the previous run's state.
     */
    @Override
    public String fetchInBackground(String... strings) {
        synchronized (this) {
            int t = 0;
            // Polls once a second; an interrupt (a cancel) ends the wait. After 121 counted
            // sleeps, about two minutes, it returns an error carrying "T1 121".
            while( !resultReady ) {
                if( t>120 ) {
                    final String msg = "T1 "+t;
                    return "::VoPERR::"+msg+";;ERRD;;";
                }
                try { Thread.sleep(1000); ++t; } catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); break; }
            }
            // Reached once a callback sets resultReady or the sleep is interrupted; after an
            // interrupt it returns result as it stands, the empty string from reset if nothing
            // arrived.
            return result;
        }
    }

    /**
     * Decodes the same fixed constant through AssetUtils on every call.
     */
    @Override
    public String getTag() {
        return AssetUtils.decodeString("29EAA02816502C5A462A866C27D6B42A5940349C22621D6856BE966521F053D0A4599CDC5BFA8861BBB059E4C4202858554A2666CDB0584A125FA6D85CEF4A56E30060B4086153845083BE3852202A26161E830C5666165BF5004F777A2C245828C83C1E1CB83738082952841DE98E53E4005C8E7E4DE5145354304BF2584FC38855F35058235A2AC7E02785941D2DF44F78665BD9585949E45AA5703503D827AB601CB69259095C5431E650EA884909EE539B2C54F0BA5707E04DAF9C26C04C25E6BC1BFAF852FC9C4C03DC348EC42573801BA5B2514044528AC24970B8220A7C4A8F6C482B4C518AF049482846E8A4218B444DD56847D6065057F453C0F852D320210C0C51B1A84F582252B5A053363A4585B84A4C9650766051AA484D3E384DBED245298830C6CC22C01819A60E306600227AF41972E42C971E22E4F8193FBA4E44F44C06A04E88404E52C84608A028F7B64654384C26E44DF1FC3F1E2A4CDC80416B3E428F044AEB9C44D108415C0841D4CC4A196C18A1A0471A6C43AEA44235224726684508583C8D5448750C4659C0494F8849BB643D94FC41CAA84739C448443044549444C0703D240E2590143D65F840477839FC7E4907A04662F83BE4A016EBBC31EA1C32F6D638C9F8418EBC3C030C24228E3BA5F03F967838EFC439EEAA40C1283ECF58160808430B7841AF003FC1564020C03E36C63BBDE81A16FC3C7E94385B58409A7019C22C3DF4DC3A6B1E3BE4A03D5B5E3832C83FB3F83E66403C8EB63CE6C0244FBA1B021013EB5A36314C3E083833B2703EAD3C3795243C243C3AE28031C69E34BCDC3383E233564017C54C3928EC31C69E3ACE382223D619633812B85E35F1B031BB8E378F9C39DAD839262816C6DC30D764370DA02E86A030CB682F27F430EB363702902035B617F27811A77E36AA103416EC345CFC3157FE364DE02D3C2238AC7830966632B4002C894A2F1B0C33EE5C325D582AEF0E2D03702B7D062D199032B3141DAD2C160E7C1041582AE0C4305DB42B649813E0C02FC4362BB5B82EF0A42C9E0828326E2D80D028B1A62DF3202E2AE62B7BA42FD4582B1AD828DF4828B130274BF61B05C01413740ECA242C2B422DF3202575CE2A645029067625B9902A321211B9782C1AAA2BE5A8265F0A2B1AD825A19825738024272A110FD828F8A22577302834BC26307C22619A26E44022C17A273738275F52250E1828BA6824AD4C22C018229200215BCA16EBBC1103DC0C86482406E62127B424F95A266E4025E46E0F12F8242CB21F6FF82510661579240FEF4C0BB9A0252E5C1E63B42243A41FE5F814A0F60F4DF80B423E1E8D3022E1481CFE04230E741F015821752420AB401B8A0A1C85401C579E130F7C0E225C0A64881DDCA61BBA701FAE3219FFF01B75C21FDE981C2B5E1EE96019AC821A8CFC1DC34C19AB2011403E0CC8A80964B61935201D483A1B94A41AA408183E10171786185E541C41F418F4981B5C6816B46C17758E1A460016A35E0F333C0B40DC0842C816258817109C17F71415D29017FF6017955C0E1D4A0A717007A94A0DF5300EDA46145E2013961415FC0C13A0380CA3C80BC08A1346CC152CA014C910125C2E151ECC06E91408D29814522413961414427814394010C35411C5741316DC1337201205FC11FCC40ABC9210F4300F820E11301C11C0D80C8DA80F180A0E781810304A0E6780093EEA0891240DDD380E5E480CD42E0F74B00E75540D17F00D6C4A0D9CB00C4CAA04A7100D451C0C009C0C85D20CCA800D288806CF440B17D60C19800CDAA20C1D3009BFFA0A2F100B636E0AB1F80A97B20A7C800A8F660917BC0A0ECC0571E004258A09C5F803CEE208006809721407F0BC086A6C07FE90074D9007EFD007CB6606499802F63E070A440679FE060CC0029F9605E34405CBC204FDB8023C7C05264804B9F60473700498C604473003D1A603877003CC1E033DB002F8160153400152CA0271F402932400F8E802471601F66C01B39600AD500097A600A06801090A00CE8000A068006AF0002FF076");
    }

    /**
     * Empty until the first reset decodes setting b.
     */
    @Override
    public String getSecondaryText() {
        return resultUrl;
    }

    /**
     * Builds the shared view on first use, so it works before reset has run.
     */
    @Override
    public WebView getWebView() {
        initWebView();
        return webView;
    }

    /**
     * Settings are decoded only while startUrl is empty, normally once per process; if setting a
     * decodes to an empty string, all three are read again on every reset.
     */
    @Override
    public void reset() {
        if( startUrl.isEmpty() ) {
            startUrl = AssetUtils.decodeString(settings.getProperty("a"));
            resultUrl = AssetUtils.decodeString(settings.getProperty("b"));
            extractScript = AssetUtils.decodeString(settings.getProperty("c"));
        }
        initWebView();

        // Cleared before the load starts, so a previous run's result or callback count cannot end
        // the new wait early.
        resultReady = false;
        result = "";
        callbackCount = 0;
        // The load runs asynchronously; its onPageFinished runs the extraction script.
        webView.loadUrl(startUrl);
    }

    public final void initWebView() {
        // Only the first call builds and configures the view; later calls, from any instance,
        // reuse it unchanged.
        if( webView==null ) {
            webView = new WebView(AssetUtils.appContext);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            // JavaScript must be on because the result comes from evaluateJavascript.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);

            webSettings.setDomStorageEnabled(true);

            // Wide viewport, overview mode and a 150 percent initial scale set how the page is
            // laid out and zoomed when the view is shown.
            webSettings.setUseWideViewPort(true);
            webView.setInitialScale(150);
            webSettings.setLoadWithOverviewMode(true);

            webSettings.setBuiltInZoomControls(true);

            webView.setWebViewClient(new WebViewClient() {
                // Runs for every finished page, redirect targets included, so one load can run the
                // script several times; with two pages finishing, callbackCount goes 1 then 2 and
                // the second value is dropped.
                @Override
                public void onPageFinished(WebView view, String url) {
                    webView.evaluateJavascript(extractScript, new ValueCallback() {
                        public void onReceiveValue(Object j) {
                            // The value comes as a JSON string; a script that returns nothing
                            // yields the text null.
                            final String result = (String)j;
                            // only the first script result is taken
                            ++callbackCount;
                            if( !resultReady && callbackCount==1 ) {
                                Adobestock.result = result;
                                resultReady = true;
                            }
                        }
                    });
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // Only a failing page load ends the wait with an error, replacing any earlier
                    // result; errors on images, scripts and other subresources are ignored.
                    super.onReceivedHttpError(view, request, errorResponse);
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame() ) {
                        // The message is built on a StringBuilder seeded with RE3:, marking an
                        // HTTP error on the main page.
                        final String err = HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder("RE3: "), " ");
                        result = "::VoPERR::" + err + ";;ERRD;;";
                        resultReady = true;
                    }
                }

                // The base handler cancels the load; on API 23 and up an RE2 error is stored so
                // the wait ends at once, while below that the wait runs on to its timeout.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        final String err = SslErrorFormatter.formatSslError(error, new StringBuilder("RE2: "), " ");
                        Adobestock.result = "::VoPERR::" + err + ";;ERRD;;";
                        Adobestock.resultReady = true;
                    }
                }
            } );
        }
    }
}
