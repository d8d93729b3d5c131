/*
 * Fetches an account balance over plain HTTP. fetchInBackground posts the login form and returns
 * the orders page, which parseResult searches for the balance text. loadExtraData fetches one more
 * page in the same way. The three URLs are read from settings on the first fetch and kept in
 * static fields, so loadExtraData relies on a fetch having run before it.
 */
package com.dorrotia.stockagent2.agencies;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;
import app.core.AssetUtils;

public class Fineartamerica extends NetworkTask {

    public static String loginUrl = "";
    public static String ordersUrl = "";
    public static String dataUrl = "";

    @Override
    public String parseResult(String httpResult) {

        int a;
        int k;

        String text = httpResult;

        k = text.indexOf("Current Balance: ");
        if(k < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";

        // 17 is the length of "Current Balance: ", so "Current Balance: $5.00</p>" yields $5.00.
        k = k + 17;
        a = text.indexOf("</p>", k);
        if (a < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";

        return text.substring(k, a);
    }

    @Override
    public String fetchInBackground(String... params) {

        if (loginUrl.isEmpty()) {
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            ordersUrl = AssetUtils.decodeString(settings.getProperty("b"));
            dataUrl = AssetUtils.decodeString(settings.getProperty("c"));
        }

        try {

            ArrayList<NameValuePair> formParameters = new ArrayList<NameValuePair>();
            formParameters.add(new BasicNameValuePair("sourcepage", "loginartist.php"));
            formParameters.add(new BasicNameValuePair("targetpage", ""));
            formParameters.add(new BasicNameValuePair("username", username));
            formParameters.add(new BasicNameValuePair("password", password));
            // The login response is not used; only its effect on the following request matters.
            httpPost(loginUrl, formParameters, true);

            return httpGet(ordersUrl, true);

        } catch (Exception e) {
            // Any failure in either request is turned into an error string instead of being
            // thrown.
            return encodeError(e);
        }
    }

    @Override
    public String loadExtraData() {
        try {
            return httpGet(dataUrl, true);
        } catch (Exception e) {
            return encodeError(e);
        }
    }
}
