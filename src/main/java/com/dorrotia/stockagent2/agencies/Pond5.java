/*
 * Reads an account balance by loading a page in one shared hidden WebView and rerunning a
 * configured script there until the script's output contains "Kontostand: ". reset starts the
 * load, and each finished load starts pollTask. pollTask, or an HTTP or SSL error, fills the
 * static result and sets done. fetchInBackground only waits on another thread for done, and
 * parseResult cuts the amount out of result.
 */
package com.dorrotia.stockagent2.agencies;

import app.accounts.NetworkTask;
import app.core.AssetUtils;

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

public class Pond5 extends NetworkTask
{
	/**
	 * Shared by all instances; reset fills them from settings keys "a", "b" and "c" only while
	 * pageUrl is empty.
	 */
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
		// Counts seconds waited; after 121 one-second sleeps without done the call gives up and
		// returns "::VoPERR::T1 121;;ERRD;;".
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
					// Restores the interrupt flag and stops waiting, then returns result as it
					// stands.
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
		extractedText = extractedText.replace("\\u003C", "<").replace("\\u003E", ">").replace("\\\"", "\"");
		int idx = extractedText.indexOf("Kontostand: ");
		String error;

		if (idx >= 0) {
			idx += "Kontostand: ".length();
			// The amount runs from just after the 12-character label to the next tag, e.g.
			// "Kontostand: 12,34 €</b>" yields "12,34 €"; E1 means no label was found, E2 means no
			// closing tag.
			int idx2 = extractedText.indexOf("<", idx);
			if (idx2 >= 0)
				return extractedText.substring(idx, idx2);
			else
				error = "E2";
		}
		else
			error = "E1";

		return "::VoPERR::" + error + ";;ERRD;;";
	}

	@Override
	public String getTag() {
		return AssetUtils.decodeString("091BEA085F7A07E5C7082BA8079E54032BDA07053906CF0C05C4E1028A1C02C36D04E840050F8204C42204773001B1680403C503A6560348E701273801025101113C01C377015FC001113C00B6280051A8C9");
	}

	@Override
	public String getSecondaryText() {
		return userName;
	}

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
		// Clearing done and result before loadUrl lets the new load's callbacks decide the
		// outcome, and active lets onPageFinished start polling.
		done = false;
		result = "";
		active = true;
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
			 webSettings.setDomStorageEnabled(true);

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

	public Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			try {
				webView.evaluateJavascript(script, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						// Each value overwrites result until one contains the label; that value is
						// kept and later ones are ignored.
						if (!balanceFound)
							result = value;
						// Abbrechen, wenn irgendein Wert angezeigt wird.
						if (value.contains("Kontostand: "))
							balanceFound = true;
					}
				});
			} finally {
				// evaluateJavascript reports its value later, so this check sees only values from
				// earlier runs. Polling repeats every five seconds for at most 40 runs, and silent
				// mode, a found balance or the limit stops it and sets done.
				++count;
				if (!silent && !balanceFound && count < 40)
					handler.postDelayed(pollTask, 5000);
				else {
					handler.removeCallbacks(pollTask);
					done = true;
				}
			}
		}
	};
}
