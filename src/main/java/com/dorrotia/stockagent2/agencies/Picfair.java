/*
 * Fetches an account's stats page over HTTP by signing in with a token taken from the login page.
 * On first use fetchInBackground() decodes four settings. It then GETs the login page, reads the
 * authenticity_token value, posts it with username and password, and returns the body of statsUrl.
 * loadExtraData() GETs balanceUrl, parseResult() pulls the balance text out of a page, and
 * exceptions from the HTTP helpers become encodeError() strings.
 */
package com.dorrotia.stockagent2.agencies;

import app.accounts.NetworkTask;
import app.core.AssetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Picfair extends NetworkTask {
    public static String loginPageUrl = "";
    public static String signInUrl = "";
    public static String statsUrl = "";
    public static String balanceUrl = "";

    @Override
    public String parseResult(String html) {
        // Example: "class='balance-value'>$12.50<" gives "$12.50"; with no balance element, the
        // no-sale sentence, which uses a typographic apostrophe, yields "$0".
        final String needle = "class='balance-value'>";
        final String sale1 = "Once you\u2019ve made your first sale, this is where you can cash out!";
        int i1, i2;

        i1 = html.indexOf(needle);
        if (i1 < 0) {
            i2 = html.indexOf(sale1);
            if (i2 < 0)
                return "::VoPERR::" + "E1" + ";;ERRD;;";
            else
                return "$0";
        }
        i1 += needle.length();
        i2 = html.indexOf("<", i1);
        if (i2 >= 0)
            return html.substring(i1, i2);
        else
            return "::VoPERR::" + "E2" + ";;ERRD;;";
    }

    @Override
    public String fetchInBackground(String... queryArgs) {
        if (signInUrl.isEmpty()) {
            loginPageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            signInUrl = AssetUtils.decodeString(settings.getProperty("b"));
            statsUrl = AssetUtils.decodeString(settings.getProperty("c"));
            balanceUrl = AssetUtils.decodeString(settings.getProperty("d"));
        }
        String response;
        try {
            response = httpGet(loginPageUrl, true);
            String nl="";
            // The token is the first content="..." value after the first occurrence of its name,
            // e.g. name="authenticity_token" content="abc" gives "abc". If any step fails, an
            // empty string is returned, not an error marker.
            int i1 = response.indexOf("authenticity_token");
            if (i1<0) return nl;
            i1=i1+"authenticity_token".length();
            final String needle = "content=\"";
            int iNeeds = response.indexOf(needle, i1);
            if (iNeeds < 0) return nl;
            i1 = iNeeds + needle.length();
            final String end="\"";
            int iEnd = response.indexOf(end, i1);
            if (iEnd<0)return nl;
            String authToken = response.substring(i1,iEnd);
            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            postData.add(new BasicNameValuePair("utf8", "&#x2713;"));
            postData.add(new BasicNameValuePair("authenticity_token", authToken));
            postData.add(new BasicNameValuePair("sessions[username]", username));
            postData.add(new BasicNameValuePair("sessions[password]", password));
            postData.add(new BasicNameValuePair("commit", "Sign in"));

            // The sign-in response is not read, so a failed login shows up only in the stats page
            // that follows.
            httpPost(signInUrl, postData, false);

            response = httpGet(statsUrl, true);

            return response;
        } catch (Exception e) {
            return encodeError(e);
        }
    }

    /**
     * balanceUrl is filled only by fetchInBackground(), so this must run after it; until then
     * balanceUrl is still empty.
     */
    @Override
    public String loadExtraData() {
        String response = "";
        try {
            response = httpGet(balanceUrl, true);
            return response;
        } catch (Exception e) {
            return encodeError(e);
        }
    }
}
