/*
 * Logs into an account with one form post and reads a balance cell from the page that comes back.
 * fetchInBackground decodes two URLs once and returns the login response itself. parseResult takes
 * the value cell after the Guthaben label. loadExtraData fetches the balance page, with the same
 * conversion of exceptions into error strings.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;

public class Whitelife extends NetworkTask {

    public static String loginUrl   = "",
                         balanceUrl = "";



    @Override
    public String parseResult(String response) {
        final String BALANCE_MARKER  = "Guthaben:</td>",
                     VALUE_MARKER    = "align=\"right\">",
                     END_MARKER      = "</td>";

        // Finds the label cell, then the next right-aligned cell, and returns its contents up to
        // </td>; e.g. 'Guthaben:</td><td align="right">3,75 EUR</td>' gives '3,75 EUR'. A missing
        // marker gives E1 to E3.
        int i1 = response.indexOf(BALANCE_MARKER);
        if (i1 < 0) { return "::VoPERR::" + "E1" + ";;ERRD;;"; }
        else i1 += BALANCE_MARKER.length();

        i1 = response.indexOf(VALUE_MARKER, i1);
        if (i1 < 0) { return "::VoPERR::" + "E2" + ";;ERRD;;"; }
        else i1 += VALUE_MARKER.length();

        int i2 = response.indexOf(END_MARKER, i1);
        if (i2 < 0) { return "::VoPERR::" + "E3" + ";;ERRD;;"; }

        return response.substring(i1, i2);
    }


    @Override
    public String fetchInBackground(String... params) {
        // An empty loginUrl means settings a and b are still undecoded, so they are read on the
        // first fetch only.
        if (loginUrl.isEmpty()) {
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            balanceUrl = AssetUtils.decodeString(settings.getProperty("b"));
        }

        try {
            ArrayList<NameValuePair> loginParams = new ArrayList<NameValuePair>();
            loginParams.add(new BasicNameValuePair("email", username));
            loginParams.add(new BasicNameValuePair("password", password));
            loginParams.add(new BasicNameValuePair("submitlogin", "Anmelden"));
            loginParams.add(new BasicNameValuePair("email_fp", ""));

            // The body of the login post's own response is returned, and no second request is made
            // in this method.
            return httpPost(loginUrl, loginParams, true);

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
