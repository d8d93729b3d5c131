/*
 * Reads current earnings by loading a page in one shared hidden WebView and rerunning a configured
 * script until the earnings element shows a real amount instead of "-.--" or "-,--". reset starts
 * the load, and each finished load starts pollTask on the handler's thread; the script callback
 * cuts the amount out of the returned markup into the static result. The end of pollTask, or an
 * HTTP or SSL error, sets done, which fetchInBackground waits for on another thread before
 * parseResult checks the value.
 */
package com.dorrotia.stockagent2.agencies;

import app.accounts.NetworkTask;
import app.core.AssetUtils;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Shutterstock extends NetworkTask
{
	public static String pageUrl = "", userName = "", script = "";

	// Ein WebView, in dem die JavaScript-Ausführung in der akutellen Seite möglich ist.
	public static WebView webView;
	// Anzahl der Versuche, den WebView-Inhalt zu bekommen.
	public int count = 0;
	public Handler handler = new Handler();
	public static volatile String result;
	public static volatile boolean done;

	@Override
	public String fetchInBackground(String... params) {
		// Allows up to 121 one-second waits for done; an interrupt stops the wait early and
		// returns result unchanged.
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

	@Override
	public String parseResult(String extractedText)
	{
		// Rejects output that was never reduced to an amount: empty, still a whole page with
		// </html>, or still a placeholder; anything else is returned as it is.
		if (extractedText.isEmpty() || extractedText.contains("</html>") || extractedText.contains("-.--") || extractedText.contains("-,--"))
			return "::VoPERR::" + "E1" + ";;ERRD;;";
		return extractedText;
	}

	@Override
	public String getTag() {
		return AssetUtils.decodeString("0A19DC0973EC09165A0997E00923B803E48C08D4E608CB3807AA36037A8807E62207215007CB6607EFD007A94A0763B0065D6A0719F006E47806BDC005CE1006363C0266E405CC3805A3A805264805443E04CBF004198E03EBEC03AAEE019ED803E6640398F4038CF8035EE002A59402A59402AB1C0281A0022DBC01FFA4019AB200AD500097A600A06801090A00CE8000A068006AF0002FF076");
	}

	@Override
	public String getSecondaryText() {
		return userName;
	}

	/**
	 * Cleared on each finished load; once it is true, the callback keeps result and pollTask
	 * stops.
	 */
	public boolean balanceFound = false;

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
		// Resetting done and result before loadUrl makes the new load's callbacks decide the
		// outcome, and active lets onPageFinished start polling.
		done = false;
		result = "";
		active = true;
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
			 webSettings.setDomStorageEnabled(true);
			 // Wide viewport and overview mode lay the page out at desktop width, zoomed out to
			 // fit.
			 webSettings.setUseWideViewPort(true);
			 webSettings.setLoadWithOverviewMode(true);
			webSettings.setBuiltInZoomControls(true);

			webView.setWebViewClient(new WebViewClient() {

				public void onPageFinished(WebView view, String url) {
					// Each finished page load drops a queued run and starts a new polling round with
					// a fresh attempt count, unless an error already ended the wait.
					handler.removeCallbacks(pollTask);
					count = 0;
					balanceFound = false;
					if (active && !done)
						pollTask.run();
				}

				@Override
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					super.onReceivedHttpError(view, request, errorResponse);
					// Only an HTTP error of the main document ends the wait with RE3.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
						result = "::VoPERR::" + HttpResponseFormatter.formatHttpResponse(errorResponse, new StringBuilder("RE3: "), " ") + ";;ERRD;;";
						done = true;
					}
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					super.onReceivedSslError(view, handler, error);
					// The load is cancelled on any SSL error; before API 23 nothing is reported,
					// so the wait runs until its timeout.
					handler.cancel();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						result = "::VoPERR::" + SslErrorFormatter.formatSslError(error, new StringBuilder("RE2: "), " ") + ";;ERRD;;";
						done = true;
					}
				}
			});
		}
	}

	public Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			try {
				webView.evaluateJavascript(script, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						if (!balanceFound)
							result = value.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
						// Abbruch, wenn irgendein Wert anderes als "-.--" oder "-,--" angezeigt wird.
						if (!result.isEmpty() && result.contains("data-earnings-loaded=\"\">")) {
							int idx = result.indexOf("data-earnings-loaded=\"\">");
							if (idx >= 0) {
								int idx2 = result.indexOf("<", idx + "data-earnings-loaded=\"\">".length());
								if (idx2 >= 0) {
									result = result.substring(idx + "data-earnings-loaded=\"\">".length(), idx2);
									if (!result.contains("-.--") && !result.contains("-,--"))
										balanceFound = true;
								}
							}
						}
					}
				});
			} finally {
				// Runs every two seconds, up to 30 times. The check sees balanceFound only from
				// callbacks already delivered, because evaluateJavascript answers later, and
				// silent mode ends polling after the first run.
				++count;
				if (!silent && !balanceFound && count < 30)
					handler.postDelayed(pollTask, 2000);
				else {
					handler.removeCallbacks(pollTask);
					done = true;
				}
			}
		}
	};
}
