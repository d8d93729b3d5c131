/*
 * Posts the login form, then returns the earnings page, where parseResult reads the royalties
 * since the last payout in pounds. loadExtraData returns another page unparsed. The four static
 * URLs are decoded from settings once, on the first fetchInBackground call while loginUrl is
 * empty, and loadExtraData relies on that.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;

public class Ingram extends NetworkTask {
    public static String loginUrl = "";
    public static String loginFailUrl = "";
    public static String earningsUrl = "";
    public static String extraDataUrl = "";

		
    /**
     * The amount must come after the payout label, directly after "£&nbsp;". The result puts back
     * a plain £ sign, so "12.50" gives "£12.50".
     */
    @Override
	public String parseResult(String buffer) {
        int ptr, end;
        String sEarnings;
        ptr = buffer.indexOf("Royalties since last pay-out");
        if(ptr < 0) {
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        } else ptr+= "Royalties since last pay-out".length();
        // Because the search starts at the end of the label, any pound amount earlier in the page
        // is skipped. The amount runs to the next '<'.
        ptr = buffer.indexOf("infovalue\">\u00a3&nbsp;",ptr);
        if(ptr < 0) {
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        } else ptr+= "infovalue\">\u00a3&nbsp;".length();
        end = buffer.indexOf("<",ptr);
        if(end < 0) {
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        }
        sEarnings = buffer.substring(ptr, end);
        return "\u00a3" + sEarnings;
    }

    @Override
	public String fetchInBackground(String... params) {
        // Only loginUrl is checked, so all four URLs are decoded together on the first call.
        if(loginUrl.isEmpty()){
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            loginFailUrl = AssetUtils.decodeString(settings.getProperty("b"));
            earningsUrl = AssetUtils.decodeString(settings.getProperty("c"));
            extraDataUrl = AssetUtils.decodeString(settings.getProperty("d"));
        }
        try {
                /* login */
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("password",password));
                nameValuePairs.add(new BasicNameValuePair("keeploggedin", "1"));
                nameValuePairs.add(new BasicNameValuePair("forceCurpage", "1"));
                nameValuePairs.add(new BasicNameValuePair("loginact", "login"));
                // The decoded fail URL is sent as the form's urlfail field. The login response
                // itself is not checked; the earnings page is requested either way.
                nameValuePairs.add(new BasicNameValuePair("urlfail", loginFailUrl));
                httpPost(loginUrl,nameValuePairs,true);
                /* get data */
                return httpGet(earningsUrl, true);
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
