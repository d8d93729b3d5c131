/*
 * Posts the login form and returns the login response itself as the earnings page, from which
 * parseResult takes the value that follows a stats marker. loadExtraData fetches a second URL.
 * Both static URLs are decoded from settings on the first fetchInBackground call while loginUrl is
 * empty.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;

public class Lifeographies extends NetworkTask {
    public static String loginUrl = "";
    public static String extraDataUrl = "";
		
    @Override
	public String parseResult(String buffer) {
        int ptr, end;
        String sUSDEarnings;
        ptr = buffer.indexOf("title_content_stats_1_blue\">");
        if(ptr < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";
        ptr += "title_content_stats_1_blue\">".length();
        // The value runs from the marker to the first space and is returned unchanged, so "12.50
        // USD" gives "12.50".
        end = buffer.indexOf(" ", ptr);
        if(end < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";
        sUSDEarnings = buffer.substring(ptr, end);
        return sUSDEarnings;
    }

    @Override
	public String fetchInBackground(String... params) {
        if(loginUrl.isEmpty()){
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            extraDataUrl = AssetUtils.decodeString(settings.getProperty("b"));
        }
        try {
                /* login */
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("l", username));
                nameValuePairs.add(new BasicNameValuePair("p",password));
                // There is no separate earnings request; the body of the login POST is the result.
                return httpPost(loginUrl,nameValuePairs,true);
            }
		    catch(Exception e) {
                return encodeError(e);
            }
    }
		
    @Override
	public String loadExtraData() {
            try {
                return httpGet(extraDataUrl, true);
            }
            catch(Exception e) {
                return encodeError(e);
            }
    }

}
