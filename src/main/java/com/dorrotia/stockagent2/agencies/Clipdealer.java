/*
 * Signs in to an account with plain HTTP calls and returns the earnings page, from which
 * parseResult cuts the amount. On its first call fetchInBackground reads four URLs from settings.
 * It then fetches the login page for its hidden state value, posts that value with the username
 * and password, and fetches the result page. loadExtraData fetches one more page and relies on
 * fetchInBackground having filled extraDataUrl first.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;
import app.accounts.NetworkTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Clipdealer extends NetworkTask {
    /**
     * Static, so the URLs are decoded once per process; an empty loginSubmitUrl means they are not
     * loaded yet.
     */
    public static String loginPageUrl = "";
    public static String loginSubmitUrl = "";
    public static String resultPageUrl = "";
    public static String extraDataUrl = "";

    @Override
    public String parseResult(String resultToParse) {
        // the search runs on a lower-case copy, the amount is cut from the original text
        String lowerCaseResult = resultToParse.toLowerCase();

        // The code takes the third cell after the label: in Ready for
        // payment</td><td>A</td><td>B</td><td>$12,50</td> the <td> skips move past A and B, and
        // the text up to </td> gives "$12,50".
        String searchPattern = "Ready for payment";
        searchPattern = searchPattern.toLowerCase();
        String searchPattern2 = "<td>";
        String searchPattern3 = "</td>";
        int fromIndex = lowerCaseResult.indexOf(searchPattern);
        // With no payment row but the royalties heading present, the account is read as having
        // nothing due and "$0,00" is returned; with neither, E1.
        if (fromIndex < 0) {
            searchPattern = "<h2>Your royalties at a glance</h2>";
            searchPattern = searchPattern.toLowerCase();
            if (lowerCaseResult.indexOf(searchPattern, 0) >= 0) {
                return "$0,00";
            } else {
                return "::VoPERR::" + "E1" + ";;ERRD;;";
            }
        }
        fromIndex += searchPattern.length();

        fromIndex = lowerCaseResult.indexOf(searchPattern2, fromIndex);
        if (fromIndex < 0) {
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        }
        fromIndex += searchPattern2.length();

        fromIndex = lowerCaseResult.indexOf(searchPattern2, fromIndex);
        if (fromIndex < 0) {
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        }
        fromIndex += searchPattern2.length();

        fromIndex = lowerCaseResult.indexOf(searchPattern2, fromIndex);
        if (fromIndex < 0) {
            return "::VoPERR::" + "E4" + ";;ERRD;;";
        }
        fromIndex += searchPattern2.length();

        int toIndex = lowerCaseResult.indexOf(searchPattern3, fromIndex);
        if (toIndex < 0) {
            return "::VoPERR::" + "E5" + ";;ERRD;;";
        }

        return resultToParse.substring(fromIndex, toIndex);
    }

    @Override
    public String fetchInBackground(String... args) {
        if (loginSubmitUrl.isEmpty()) {
            loginPageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            loginSubmitUrl = AssetUtils.decodeString(settings.getProperty("b"));
            resultPageUrl = AssetUtils.decodeString(settings.getProperty("c"));
            extraDataUrl = AssetUtils.decodeString(settings.getProperty("d"));
        }
        try {
            // Get the state parameter
            String page = httpGet(loginPageUrl, true);
            // The offsets 12 and 7 are the lengths of name="state" and value=", so <input
            // name="state" value="abc"> yields abc; any missing piece returns an empty string, not
            // an error code.
            int fromIndex = page.indexOf("name=\"state\"");
            if (fromIndex < 0) return "";
            fromIndex = page.indexOf("value=\"", fromIndex + 12);
            if (fromIndex < 0) return "";
            int toIndex = page.indexOf("\"", fromIndex + 7);
            if (toIndex < 0) return "";
            String state = page.substring(fromIndex + 7, toIndex);

            ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("state", state));
            postParams.add(new BasicNameValuePair("ACTION", "login"));
            postParams.add(new BasicNameValuePair("username", this.username));
            postParams.add(new BasicNameValuePair("password", this.password));
            // These are fixed coordinates of the kind an image submit button sends with its form.
            postParams.add(new BasicNameValuePair("login_button.x", "17"));
            postParams.add(new BasicNameValuePair("login_button.y", "16"));
            // The login response is ignored; whether it worked shows only in what the result page
            // holds when parseResult reads it.
            httpPost(loginSubmitUrl, postParams, true);

            return httpGet(resultPageUrl, true);
        } catch (Exception e) {
            // Any exception from the requests becomes the error string built by encodeError.
            return encodeError(e);
        }
    }

    @Override
    public String loadExtraData() {
        try {
            return httpGet(extraDataUrl, true);
        } catch (Exception e) {
            return encodeError(e);
        }
    }
}
