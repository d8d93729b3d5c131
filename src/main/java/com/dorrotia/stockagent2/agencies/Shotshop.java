/*
 * Reads the net balance over plain HTTP rather than a WebView: it fetches the login page, posts
 * the stored credentials, then fetches the balance page. The raw page is kept in the static result
 * and cut down by parseResult.
 */
package com.dorrotia.stockagent2.agencies;

import app.accounts.NetworkTask;
import app.core.AssetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Shotshop extends NetworkTask
{
	public static String result = "";
	public static String loginUrl = "", loginSubmitUrl = "", balanceUrl = "";

	@Override
	public String parseResult(String extracted) {
		String error;
		int idx = extracted.indexOf("Aktuelles Guthaben (netto)");

		if (idx < 0)
			error = "E1";
		else {
			// Each search starts past the previous marker, skipping 26 characters for the label
			// and 23 for the span tag, so the amount is the text inside that span; E1 to E3 name
			// the first missing piece.
			idx = extracted.indexOf("<span class=\"emphasis\">", idx + 26);
			if (idx < 0)
				error = "E2";
			else {
				int idx2 = extracted.indexOf("</span>", idx + 23);
				if (idx2 >= 0)
					return extracted.substring(idx + 23, idx2);
				else
					error = "E3";
			}
		}

		return "::VoPERR::" + error + ";;ERRD;;";
	}

	@Override
	public String fetchInBackground(String... params) {
		// The three URLs are decoded from settings keys "a", "b" and "c" on the first call, while
		// loginUrl is still empty.
		if (loginUrl.isEmpty()) {
			loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
			loginSubmitUrl = AssetUtils.decodeString(settings.getProperty("b"));
			balanceUrl = AssetUtils.decodeString(settings.getProperty("c"));
		}

		try {
			httpGet(loginUrl, true);

			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("email", username));
			pairs.add(new BasicNameValuePair("password", password));
			pairs.add(new BasicNameValuePair("anmelden", "Login"));
			httpPost(loginSubmitUrl, pairs, false);
			result = httpGet(balanceUrl, false);
			return result;
		} catch (Exception e) {
			return encodeError(e);
		}
	}

	@Override
	public String loadExtraData()
	{
		return result;
	}
}
