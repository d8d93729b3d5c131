/*
 * Reads the available balance from a page loaded in one shared hidden WebView that uses a fixed
 * desktop browser user agent. reset starts the load, and the configured script runs after each
 * finished load; only its first value after reset is stored in the static result, which ends the
 * wait. An HTTP error on the main page or an SSL error ends the wait with an error instead.
 * fetchInBackground waits for done on another thread, and parseResult then extracts the amount.
 */
package com.dorrotia.stockagent2.agencies;

import app.accounts.NetworkTask;
import app.core.AssetUtils;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Snapwire extends NetworkTask
{
	public static String pageUrl = "", userName = "", script = "";

	// Ein WebView, in dem die JavaScript-Ausführung in der akutellen Seite möglich ist.
	public static WebView webView;
	/**
	 * Set by the first script value or by an error report, and read by the waiting background
	 * thread; volatile keeps the write visible across threads.
	 */
	public static volatile boolean done;
	// Anzahl der Versuche, den WebView-Inhalt zu bekommen.
	public static int count = 0;
	public static volatile String result;

	@Override
	public String fetchInBackground(String... params) {
		int time = 0;

		synchronized (this) {
			while (!done) {
				// Gives up after 121 seconds with the T1 error; an interrupt returns result as it
				// stands.
				if (time > 120)	// 120 Sekunden warten
					return "::VoPERR::" + "T1 " + time + ";;ERRD;;";

				try {
					Thread.sleep(1000);
					time++;
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			return result;
		}
	}

	public String parseResult(String extracted) {
		String error;
		extracted = extracted.replace("\\u003C", "<").replace("\\u003E", ">");
		int idx = extracted.indexOf("Available Balance");

		if (idx >= 0) {
			idx = extracted.indexOf("<h3>", idx + 17);
			if (idx >= 0) {
				// Skips the 17-character label and the 4-character <h3>, so "Available
				// Balance</p><h3>$5.00</h3>" yields "$5.00"; E1 to E3 name the first missing
				// piece.
				int idx2 = extracted.indexOf("<", idx + 4);
				if (idx2 >= 0)
					return extracted.substring(idx + 4, idx2);
				else
					error = "E3";
			}
			else
				error = "E2";
		}
		else
			error = "E1";

		return "::VoPERR::" + error + ";;ERRD;;";
	}

	@Override
	public String getTag() {
		return AssetUtils.decodeString("08843C07F0BC079A8A07FE9007957803373C07BA58072150075F8A06CB9405E1E205B440056A0A0289EC05CBC204FDB8023C7C04BA6C0521AC04899004ED96046FC003AAEE03F61003EF26017DA803B42603578002D5FA02C5D802BD16025AE80228AA01FFA4019AB200AD500097A600A06801090A00CE8000A068006AF0002FF076");
	}

	@Override
	public String getSecondaryText() {
		return userName;
	}

	@Override
	public WebView getWebView() {
		initWebView();
		return webView;
	}

	@Override
	public void reset()
	{
		if (pageUrl.isEmpty()) {
			pageUrl = AssetUtils.decodeString(settings.getProperty("a"));
			userName = AssetUtils.decodeString(settings.getProperty("b"));
			script = AssetUtils.decodeString(settings.getProperty("c"));
		}

		initWebView();
		done = false;
		result = "";
		// Zeroing count together with done means the next first callback is accepted again.
		count = 0;
		webView.loadUrl(pageUrl);
	}

	/**
	 * Setzt alle Webview-Einstellungen.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public final void initWebView() {
		if (webView == null) {
			webView = new WebView(AssetUtils.appContext);
			final WebSettings webSettings = webView.getSettings();
			webSettings.setSaveFormData(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			// Replaces the WebView's default user agent, so the page is requested as if from that
			// desktop browser.
			webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:77.0) Gecko/20100101 Firefox/77.0");

			webView.setWebViewClient(new WebViewClient() {

				public void onPageFinished(WebView view, String url) {
					webView.evaluateJavascript(script, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							count++;
							// Only the callback that raises count to 1 is kept; later loads still
							// run the script but their values are dropped, and an error that
							// already set done blocks even the first.
							if (!done && count == 1) {	// Für den schnellsten Fall genügt 1 Versuch...
								result = value;
								done = true;
							}
						}
					});
				}

				@Override
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					super.onReceivedHttpError(view, request, errorResponse);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						if (request.isForMainFrame()) {
							result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder("RE3: "), " ") + ";;ERRD;;";
							done = true;
						}
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					super.onReceivedSslError(view, handler, error);
					handler.cancel();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						result = "::VoPERR::" + SslErrorFormatter.formatSslError(error, new StringBuilder("RE2: "), " ") + ";;ERRD;;";
						done = true;
					}
				}
			});
		}
	}
}
