/*
 * Signs in with a plain form POST and returns an account summary page. On first use
 * fetchInBackground() decodes five settings. It then GETs the login page, posts username and
 * password, GETs the redirect URL and then summaryUrl, and returns the last body. loadExtraData()
 * GETs balanceUrl, parseResult() pulls the open amount out of a page, and exceptions become
 * encodeError() strings.
 */
package com.dorrotia.stockagent2.agencies;

import app.accounts.NetworkTask;
import app.core.AssetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Pitopia extends NetworkTask {

    public static String loginPageUrl = "";
    public static String signInUrl = "";
    public static String redirectUrl = "";
    public static String summaryUrl = "";
    public static String balanceUrl = "";

    @Override
    public String parseResult(String html) {
        final String needle0 = "\">offen";
        final String needle1 = "<td class=\"rightalign\">";
        final String needle2 = "</td>";
        int i1, i2, ie;

        // The amount sits in the last right-aligned cell that starts before the "offen" status,
        // e.g. <td class="rightalign">12,00 €</td><td class="s">offen gives "12,00 €".
        i1 = html.indexOf(needle0);
        if (i1 < 0) {
            // With no open item but an invoice heading present, the balance counts as zero rather
            // than as an error.
            i1 = html.indexOf("-Rechnungen<", 0);
            if (i1 >= 0)
                return "$0,00"; // No balance
            else
                return "::VoPERR::" + "E1" + ";;ERRD;;";
        }
        ie = html.lastIndexOf(needle1, i1);
        if (ie < 0)
            return "::VoPERR::" + "E2" + ";;ERRD;;";
        i1 = ie + needle1.length();
        i2 = html.indexOf(needle2, i1);
        if (i2 < 0)
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        return html.substring(i1, i2);
    }

    @Override
    public String fetchInBackground(String... queryArgs) {
        if (loginPageUrl.isEmpty()) {
            loginPageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            signInUrl = AssetUtils.decodeString(settings.getProperty("b"));
            redirectUrl = AssetUtils.decodeString(settings.getProperty("c"));
            summaryUrl = AssetUtils.decodeString(settings.getProperty("d"));
            balanceUrl = AssetUtils.decodeString(settings.getProperty("e"));
        }
        try {
            // The login page body is never used; only the request itself happens before the POST.
            String html = httpGet(loginPageUrl, true);

            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            postData.add(new BasicNameValuePair("username", username));
            postData.add(new BasicNameValuePair("password", password));
            postData.add(new BasicNameValuePair("autoLogin", "checked"));
            // Image-button forms submit click coordinates as name.x and name.y, so fixed values
            // are sent for them.
            postData.add(new BasicNameValuePair("btn_login.x", "7"));
            postData.add(new BasicNameValuePair("btn_login.y", "10"));

            httpPost(signInUrl, postData, false);
            html = httpGet(redirectUrl, true);

            html = httpGet(summaryUrl, true);

            return html;
        } catch (Exception e) {
            return encodeError(e);
        }
    }

    @Override
    public String loadExtraData() {
        // balanceUrl is set only in fetchInBackground(), so this must run after it.
        String html;
        try {
            html = httpGet(balanceUrl, true);
        } catch (Exception e) {
            return encodeError(e);
        }

        return html;
    }
}
