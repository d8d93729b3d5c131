/*
 * Logs into an account with a form post and reads a balance figure from a stats page.
 * fetchInBackground decodes three configured URLs on first use, posts the login fields and returns
 * the body of the stats page. parseResult pulls the figure from that body and adds a euro sign.
 * loadExtraData fetches the third URL through the same inherited helpers.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;

public class Swoozo extends NetworkTask {

    public static String loginUrl   = "",
                         statsUrl   = "",
                         balanceUrl = "";


    @Override
    public String parseResult(String response) {
        final String START_MARKER   = "All categories",
                     START_MARKER2  = "<div",
                     START_MARKER3  = "<div",
                     END_MARKER     = ">",
                     END_MARKER2    = "</div>";

        // Skips to the second "<div" after "All categories", moves past that tag's '>', and
        // returns the text up to the next </div> with a euro sign added; e.g. 'All
        // categories<div><div class="x">4,20</div>' yields '4,20€'. A missing step gives one of E1
        // to E5.
        int i1 = response.indexOf(START_MARKER);
        if (i1 < 0) { return "::VoPERR::" + "E1" + ";;ERRD;;"; }
        else i1 += START_MARKER.length();

        i1 = response.indexOf(START_MARKER2, i1);
        if (i1 < 0) { return "::VoPERR::" + "E2" + ";;ERRD;;"; }
        else i1 += START_MARKER2.length();

        i1 = response.indexOf(START_MARKER3, i1);
        if (i1 < 0) { return "::VoPERR::" + "E3" + ";;ERRD;;"; }
        else i1 += START_MARKER3.length();

        i1 = response.indexOf(END_MARKER, i1);
        if (i1 < 0) { return "::VoPERR::" + "E4" + ";;ERRD;;"; }
        else i1 += END_MARKER.length();

        int i2 = response.indexOf(END_MARKER2, i1);
        if (i2 < 0) { return "::VoPERR::" + "E5" + ";;ERRD;;"; }

        return response.substring(i1, i2) + '\u20ac'; // euro €
    }


    @Override
    public String fetchInBackground(String... params) {
        // An empty loginUrl means the settings are still undecoded, so a, b and c are read on the
        // first fetch only.
        if (loginUrl.isEmpty()) {
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            statsUrl = AssetUtils.decodeString(settings.getProperty("b"));
            balanceUrl = AssetUtils.decodeString(settings.getProperty("c"));
        }

        try {
            ArrayList<NameValuePair> loginParams = new ArrayList<NameValuePair>();
            loginParams.add(new BasicNameValuePair("username", username));
            loginParams.add(new BasicNameValuePair("passwort", password));
            loginParams.add(new BasicNameValuePair("id", ""));
            // The .x and .y fields are the click coordinates a browser sends for an image submit
            // button.
            loginParams.add(new BasicNameValuePair("submit_einloggen.x", "60"));
            loginParams.add(new BasicNameValuePair("submit_einloggen.y", "17"));

            // The login response body is not used; the stats page requested next is the one
            // returned.
            httpPost(loginUrl, loginParams, false);
            return httpGet(statsUrl, true);

        } catch (Exception e) {
            return encodeError(e);
        }
    }

    @Override
    public String loadExtraData() {
        try {
            return httpGet(balanceUrl, true);
        } catch (Exception e) {
            return encodeError(e);
        }
    }

}
