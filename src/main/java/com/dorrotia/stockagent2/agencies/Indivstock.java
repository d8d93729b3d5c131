/*
 * Logs in with a form POST, visits the account page and returns the earnings page. From that page,
 * parseResult computes a dollar value by multiplying the credit balance by the per-credit dollar
 * rate shown on the same page. loadExtraData returns one more page unparsed. The four static URLs
 * are decoded from settings on the first fetchInBackground call, so loadExtraData depends on that
 * call having run.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;
import app.core.CurrencyFormatter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;

public class Indivstock extends NetworkTask {
    public static String loginUrl = "";
    public static String earningsUrl = "";
    public static String accountUrl = "";
    public static String extraDataUrl = "";
		
    @Override
	public String parseResult(String buffer) {
        int ptr, end;
        String sCreditsInfo, sDollarUsRate;
        // The credit count is the text between the header markup and the word "credits"; the rate
        // is the text after "1 Credit = $" up to the next '<', searched for after the header. If
        // the helpers read 10 credits and a rate of 1.5, the result is "$15.00".
        ptr = buffer.indexOf("<div class=\"stockfoto-information-resolution\"><h1 class=\"uppercase gross\">");
        if(ptr < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";
        ptr += "<div class=\"stockfoto-information-resolution\"><h1 class=\"uppercase gross\">".length();
        end = buffer.indexOf("credits", ptr);
        if(end < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";
        sCreditsInfo = buffer.substring(ptr, end);
        ptr = buffer.indexOf("1 Credit = $", ptr);
        if(ptr < 0) return "::VoPERR::" + "E3" + ";;ERRD;;";
        ptr += "1 Credit = $".length();
        end = buffer.indexOf("<", ptr);
        if(end < 0) return "::VoPERR::" + "E4" + ";;ERRD;;";
        sDollarUsRate = buffer.substring(ptr, end);
        double dDollarRate = CurrencyFormatter.toDollars(sDollarUsRate);
        double dCreditsEarnings = CurrencyFormatter.parseAmount(sCreditsInfo) * dDollarRate;
        return String.format("$%.2f", dCreditsEarnings);
    }

    @Override
	public String fetchInBackground(String... params) {
        // Only loginUrl is checked, so the four URLs are decoded together, once, while it is
        // empty.
        if(loginUrl.isEmpty()){
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            earningsUrl = AssetUtils.decodeString(settings.getProperty("b"));
            accountUrl = AssetUtils.decodeString(settings.getProperty("c"));
            extraDataUrl = AssetUtils.decodeString(settings.getProperty("d"));
        }
		    try {
                /* login */
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("l", username));
                nameValuePairs.add(new BasicNameValuePair("p", password));
                // The login and account responses are discarded; only the earnings page body is
                // returned.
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
                return httpGet(extraDataUrl, true);
            }
            catch(Exception e) {
                return encodeError(e);
            }
    }    
}
