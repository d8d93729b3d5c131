/*
 * Logs into an account using tokens taken from its login page, then extracts an earnings figure
 * together with a data-value text. fetchInBackground decodes four configured URLs once and fetches
 * the login page. It pulls the csrf name and value out of that page, posts them with the
 * credentials under an XMLHttpRequest header, and returns the dashboard page. parseResult reads
 * the figure from that page. loadExtraData fetches the earnings URL on its own.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;

public class Vectorstock extends NetworkTask {

    public static String loginPageUrl   = "",
                         loginSubmitUrl = "",
                         dashboardUrl   = "",
                         earningsUrl    = "";


    @Override
    public String parseResult(String response) {
        final String START_MARKER1  = "Earnings</span>",
                     START_MARKER2  = "<span class=\"value\">",
                     END_MARKER     = "<",
                     START_MARKER3  = "data-value=\"",
                     END_MARKER2    = "\"";

        // Finds "Earnings</span>", then the next value span, and takes the text up to '<'; an
        // empty figure gives E3. The search then resumes one past that '<' for a data-value
        // attribute whose quoted text is appended; e.g. 'Earnings</span><span
        // class="value">12.40</span> data-value="USD"' gives '12.40 USD'.
        int i1 = response.indexOf(START_MARKER1);
        if (i1 < 0) { return "::VoPERR::" + "E0" + ";;ERRD;;"; }
        else i1 += START_MARKER1.length();

        i1 = response.indexOf(START_MARKER2, i1);
        if (i1 < 0) { return "::VoPERR::" + "E1" + ";;ERRD;;"; }
        else i1 += START_MARKER2.length();

        int i2 = response.indexOf(END_MARKER,  i1);
        if (i2 < 0) { return "::VoPERR::" + "E2" + ";;ERRD;;"; }

        String value = response.substring(i1, i2);
        if (value.isEmpty()) {
            return "::VoPERR::" + "E3" + ";;ERRD;;";
        }

        i1 = i2 + 1;
        i1 = response.indexOf(START_MARKER3, i1);
        if (i1 < 0) { return "::VoPERR::" + "E4" + ";;ERRD;;"; }
        else i1 += START_MARKER3.length();

        i2 = response.indexOf(END_MARKER2,  i1);
        if (i2 < 0) { return "::VoPERR::" + "E5" + ";;ERRD;;"; }

        String currency = response.substring(i1, i2);
        if (currency.isEmpty()) {
            return "::VoPERR::" + "E6" + ";;ERRD;;";
        }

        return value + " " + currency;
    }

    
    @Override
    public String fetchInBackground(String... params) {

        // The four URLs are decoded only while loginSubmitUrl is empty, so the settings are read
        // once and then kept in the static fields.
        if (loginSubmitUrl.isEmpty()) {
            loginPageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            loginSubmitUrl = AssetUtils.decodeString(settings.getProperty("b"));
            dashboardUrl = AssetUtils.decodeString(settings.getProperty("c"));
            earningsUrl = AssetUtils.decodeString(settings.getProperty("d"));
        }
        
        try {
            String loginPage = httpGet(loginPageUrl, true);
            
            final String RESPONSE_IS_EMPTY  = "",
                         STARTNAME_MARKER   = "name=\"csrf-name\" content=\"",
                         STARTVALUE_MARKER  = "name=\"csrf-value\" content=\"",
                         ENDVALUE_MARKER    = "\"";
            
            int i0,i1,i2, i3;
            // Takes the text between the quotes of the csrf-name content attribute; a missing
            // start marker or closing quote gives R1 or R2.
            i1 = loginPage.indexOf(STARTNAME_MARKER);
            if (i1 < 0) { return ("::VoPERR::" + "R1" + ";;ERRD;;" + RESPONSE_IS_EMPTY); }
            else i1 += STARTNAME_MARKER.length();
            
            i0 = i1;
            i1 = loginPage.indexOf(ENDVALUE_MARKER, i1);
            if (i1 < 0) { return ("::VoPERR::" + "R2" + ";;ERRD;;" + RESPONSE_IS_EMPTY); }
            
            String csrfName = loginPage.substring(i0, i1);
            
            // The value search starts where the name's content begins (i0), so the csrf-value tag
            // must come after the csrf-name tag; otherwise R3 is returned.
            i2 = loginPage.indexOf(STARTVALUE_MARKER, i0);
            if (i2 < 0) { return ("::VoPERR::" + "R3" + ";;ERRD;;" + RESPONSE_IS_EMPTY); }
            else i2 += STARTVALUE_MARKER.length();
            
            i3 = i2;
            i2 = loginPage.indexOf(ENDVALUE_MARKER, i2);
            if (i2 < 0) { return ("::VoPERR::" + "R4" + ";;ERRD;;" + RESPONSE_IS_EMPTY); }
            
            String csrfValue = loginPage.substring(i3, i2);
            
            ArrayList<NameValuePair> loginParams = new ArrayList<NameValuePair>();
            loginParams.add(new BasicNameValuePair("login_user", username));
            loginParams.add(new BasicNameValuePair("login_password", password));
            loginParams.add(new BasicNameValuePair("login_remember", "1"));
            loginParams.add(new BasicNameValuePair("csrf_name", csrfName));
            loginParams.add(new BasicNameValuePair("csrf_value", csrfValue));

            ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
            headers.add(new BasicNameValuePair("X-Requested-With", "XMLHttpRequest"));

            // The header goes into the inherited headers list instead of being passed per call,
            // and this method does not remove it afterwards.
            this.headers.addAll(headers);
            httpPost(loginSubmitUrl, loginParams, true);
            // The body returned by the login post is not used; only the dashboard page is
            // returned.
            return httpGet(dashboardUrl, true);
        }
        catch (Exception e) {
            return encodeError(e);
        }
    }

    @Override
    public String loadExtraData() {
        try {
            return httpGet(earningsUrl, true);
        } catch (Exception e) {
            return encodeError(e);
        }
    }
    
}
