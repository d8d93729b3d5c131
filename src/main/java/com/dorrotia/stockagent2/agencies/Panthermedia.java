/*
 * Logs in with a form POST, visits the account page and returns the earnings page, where
 * parseResult reads the current remuneration text as shown. The three static URLs are decoded from
 * settings on the first fetchInBackground call while loginUrl is empty. loadExtraData requests the
 * earnings URL again instead of a separate page.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;

public class Panthermedia extends NetworkTask {
    public static String loginUrl = "";
		public static String accountUrl = "";
		public static String earningsUrl = "";
		
    @Override
	public String parseResult(String buffer) {
        int ptr, end;
        /* get the earnings */
        ptr = buffer.indexOf("Current remuneration:&nbsp;&nbsp;");
        if(ptr < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";
        ptr += "Current remuneration:&nbsp;&nbsp;".length();
        end = buffer.indexOf("</b>", ptr);
        if(end < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";
        return buffer.substring(ptr, end);
    }

    @Override
	public String fetchInBackground(String... params) {
			if(loginUrl.isEmpty()){
					loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
					accountUrl = AssetUtils.decodeString(settings.getProperty("b"));
					earningsUrl = AssetUtils.decodeString(settings.getProperty("c"));
			}
        try {
            /* login */
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The password field is added before the username. The login and account responses are
            // discarded; only the earnings page body is returned.
            nameValuePairs.add(new BasicNameValuePair("edtPasswordS", password));
            nameValuePairs.add(new BasicNameValuePair("edtUsernameS",username));
            httpPost(loginUrl,nameValuePairs,true);
            httpGet(accountUrl, true);
            return httpGet(earningsUrl, true);
        }
		    catch(Exception e) {
                return encodeError(e);
            }
    }
		
    @Override
	public String loadExtraData() {
        try {
            // Uses the same earnings URL as fetchInBackground, so it returns null-free results
            // only after that call has decoded the URLs.
            return httpGet(earningsUrl, true);
        }
        catch(Exception e) {
            return encodeError(e);
        }
    }
}
