/*
 * Reads the pending and total payment amounts from a page loaded in one shared hidden WebView.
 * reset starts the load, and after each finished load the configured script runs; only its first
 * value after reset, or an HTTP or SSL error, goes into the static result and sets done.
 * fetchInBackground waits for done on another thread, and parseResult joins the two amounts taken
 * from the markup.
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

public class Redbubble extends NetworkTask
{
	public static String pageUrl = "", userName = "", script = "";

	// Ein WebView, in dem die JavaScript-Ausführung in der akutellen Seite möglich ist.
	public static WebView webView;
	// Anzahl der Versuche, den WebView-Inhalt zu bekommen.
	public static int count = 0;
	public static volatile String result;
	public static volatile boolean done;

	@Override
	public String fetchInBackground(String... params) {
		// Polls done once a second; if it is still unset after 121 seconds the timeout error T1 is
		// returned.
		int time = 0;

		synchronized (this) {
			while (!done) {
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
		// Turns the escaped < and > of script output back into tag characters; escaped quotes
		// stay, so the markers below include a backslash before the quote.
		extracted = extracted.replace("\\u003C", "<").replace("\\u003E", ">");
		int idx = extracted.indexOf("Earnings to be paid");
		int idx2;
		String error;
		String result;

		if (idx >= 0) {
			// Skips the 19-character label, then the 19-character marker currency-display\">, so
			// the first amount starts right after that marker and ends at the next </div>.
			idx += 19;
			idx = extracted.indexOf("currency-display\\\">", idx);
			if (idx >= 0) {
				idx += 19;
				idx2 = extracted.indexOf("</div>", idx);
				if (idx2 >= 0)
					result = extracted.substring(idx, idx2);
				else
					return "::VoPERR::" + "E3" + ";;ERRD;;";
			} else
				return "::VoPERR::" + "E2" + ";;ERRD;;";
		} else
			return "::VoPERR::" + "E1" + ";;ERRD;;";

		// The second search starts six characters past the first amount's start and skips the
		// 29-character payment-total-amount marker the same way.
		idx += 6;
		idx = extracted.indexOf("payment-total-amount value\\\">", idx);
		if (idx >= 0) {
			idx += 29;
			idx2 = extracted.indexOf("</div>", idx);
			// Both amounts are concatenated without a separator; E1 to E5 name which marker or
			// closing tag was missing, in search order.
			if (idx2 >= 0)
				result += extracted.substring(idx, idx2);
			else
				return "::VoPERR::" + "E5" + ";;ERRD;;";
		} else
			return "::VoPERR::" + "E4" + ";;ERRD;;";

		return result;
	}

	@Override
	public String getTag() {
		return AssetUtils.decodeString("0C44280B62290AD8FA0B58A50AB48004835B09AA100A6B8C0A25C4081CC903C9020870D7084078070D9703227C0691E306B0D005C4820576CC06293704DB6004A57404614204972E01B5B8040DFF03AFA2035145012A280104E30113F401C7F50163400113F400B7F8005278CB");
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
		// count is reset together with done so that the first script value of the new load is the
		// one accepted.
		count = 0;
		webView.loadUrl(pageUrl);
	}

	/**
	 * Setzt alle Webview-Einstellungen.
	 */
	public final void initWebView() {
		if (webView == null) {
			webView = new WebView(AssetUtils.appContext);
			final WebSettings webSettings = webView.getSettings();
			webSettings.setSaveFormData(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setDomStorageEnabled(true);

			webView.setWebViewClient(new WebViewClient() {

				public void onPageFinished(WebView view, String url) {
					// Runs after every finished load, but only the callback that brings count to 1
					// is stored; an earlier error that set done also blocks it.
					webView.evaluateJavascript(script, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							count++;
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
					// The load is cancelled on any SSL error, but only on API 23 and later is it
					// also reported as RE2; otherwise fetchInBackground waits until its timeout.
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
