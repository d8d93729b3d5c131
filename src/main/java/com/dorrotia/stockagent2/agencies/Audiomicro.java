/*
 * Fetches earnings over plain HTTP rather than a WebView: fetchInBackground posts the login form
 * and returns the dashboard page, loadExtraData returns the royalty page, and parseResult cuts the
 * royalty total out of page text. The three URLs come from settings on first use and stay in
 * static fields.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;

public class Audiomicro extends NetworkTask {

    public static String loginUrl = "";
    public static String dashboardUrl = "";
    public static String royaltyUrl = "";

    /**
     * Example: ...Current Page = 4.50</strong> gives 4.50; no label gives E1, no closing tag after
     * it E2.
     */
    @Override
    public String parseResult(String content) {
        int pos;
        final String tag = "Total Royalty Amount Of Current Page = ";
        if( (pos = content.indexOf(tag))<0 ) {
            return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        int pos2 = pos+tag.length();
        int pos3 = content.indexOf("</strong>", pos2);
        if(pos3>=0) {
            return content.substring(pos2,pos3);
        }

        return "::VoPERR::" + "E2" + ";;ERRD;;";
    }

    @Override
    public String fetchInBackground(String... strings) {
        // Decoded only while loginUrl is still empty.
        if( loginUrl.isEmpty() ) {
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            dashboardUrl = AssetUtils.decodeString(settings.getProperty("b"));
            royaltyUrl = AssetUtils.decodeString(settings.getProperty("c"));
        }
        try {
            final ArrayList postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("_method", "POST"));
            postParams.add(new BasicNameValuePair("data[User][email]", username));
            postParams.add(new BasicNameValuePair("data[User][password]", password));
            postParams.add(new BasicNameValuePair("data[User][remember_me]", "0"));
            postParams.add(new BasicNameValuePair("data[openIdProviderAdress]", ""));
            // The login response is discarded and the dashboard request follows it; an exception
            // from either becomes an encodeError string instead of propagating.
            httpPost(loginUrl,postParams,true);
            return httpGet(dashboardUrl,true);
        } catch (Exception e) {
            return encodeError(e);
        }
    }

    @Override
    public String loadExtraData() {
        try {
            return httpGet(royaltyUrl,true);
        } catch (Exception e) {
            return encodeError(e);
        }
    }

}
