/*
 * Logs in over HTTP and reads a commission balance. fetchInBackground posts the login form, pulls
 * user_id out of the response and returns the login page. loadExtraData then fetches the
 * commission page by appending that id to the result URL. parseResult extracts the amount between
 * two fixed phrases. loadExtraData depends on an earlier successful fetch on the same instance,
 * because user_id is empty until then.
 */
package com.dorrotia.stockagent2.agencies;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;
import app.core.AssetUtils;

public class Fineartprint extends NetworkTask {
    public static String loginUrl = "";
    public static String resultUrl = "";
    /**
     * Per instance and empty until fetchInBackground finds an id in the login response.
     */
    public String user_id = "";

    @Override
    public String parseResult(String httpResult) {

        int a;
        int k;

        String text = httpResult;

        k = text.indexOf("You have accumulated ");
        if(k < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";

        // 21 is the length of "You have accumulated ". The amount runs up to the closing phrase
        // and keeps the space before it, so "You have accumulated 12,50 EUR in your commission
        // account" yields "12,50 EUR ".
        k = k + 21;
        a = text.indexOf("in your commission account", k);
        if (a < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";

        return text.substring(k, a);
    }

    @Override
    public String fetchInBackground(String... params) {

        String text;
        int a;

        if (loginUrl.isEmpty()) {
            loginUrl = AssetUtils.decodeString(settings.getProperty("a"));
            resultUrl = AssetUtils.decodeString(settings.getProperty("b"));
        }

        try {

            ArrayList<NameValuePair> formParameters = new ArrayList<NameValuePair>();
            formParameters.add(new BasicNameValuePair("login_try", "anmelden"));
            formParameters.add(new BasicNameValuePair("login_final_url", "https://www.fineartprint.de/index2.php?page=loginarea.php&area=member"));
            formParameters.add(new BasicNameValuePair("username", username));
            formParameters.add(new BasicNameValuePair("password", password));
            text = httpPost(loginUrl, formParameters, true);

            // The user id from the login response is needed for the commission page URL.
            String find = "user_id=";
            a = text.indexOf(find);
            if (a < 0) return "::VoPERR::" + "R1" + ";;ERRD;;";
            // The id runs from after user_id= to the next double quote, so user_id=4711" gives
            // 4711. R1 and R2 report a response without a usable id.
            a += find.length();
            int b = text.indexOf("\"", a);
            if (b < 0) return "::VoPERR::" + "R2" + ";;ERRD;;";

            user_id = text.substring(a, b);

            return text;

        } catch (Exception e) {
            return encodeError(e);
        }
    }

    @Override
    public String loadExtraData() {
        try {
            return httpGet(resultUrl + user_id, true);
        } catch (Exception e) {
            return encodeError(e);
        }
    }

}
