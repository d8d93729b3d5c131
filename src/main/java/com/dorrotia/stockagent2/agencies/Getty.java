/*
 * Logs in to an agency site, reads the account's currency settings and returns the raw earnings
 * response, which parseResult reduces to a currency symbol followed by an amount. loadExtraData
 * then exports a monthly TSV report and renders it as HTML rows with inline images. The static URL
 * fields are filled from settings on the first fetchInBackground call and are shared by all
 * instances. fetchInBackground must run before loadExtraData on the same instance, because it sets
 * currencyCode, and loadExtraData takes the report's year and month from that value.
 * fetchInBackground and loadExtraData report failures as strings: either a "::VoPERR::" code
 * wrapped in ";;ERRD;;" or the output of encodeError.
 */
package com.dorrotia.stockagent2.agencies;

import app.core.AssetUtils;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.accounts.NetworkTask;

public class Getty extends NetworkTask {
    public static String loginPageUrl = "";
    public static String startUrl = "";
    public static String sessionUrl = "";
    public static String accountUrl = "";
    public static String currencyUrl = "";
    public static String earningsUrlTemplate = "";
    public static String loginPostUrl = "";
    public static String exportUrl = "";
    public static String imageUrlTemplate = "";
    /**
     * Text searched for in the currency response to find where the part holding the selected
     * display currency begins.
     */
    public static String currencyMarker = "";
    /**
     * Set by fetchInBackground from the first "Value" in the currency response. It is used as the
     * ##p## earnings-URL parameter and as the source of loadExtraData's year and month.
     */
    public String currencyCode = "";
    /**
     * Base64 image bytes keyed by image id, kept per instance so that repeated loadExtraData calls
     * download each image only once.
     */
    public final Map<String, String> imageCache = new HashMap<>();

    @Override
    public String parseResult(String buffer) {
        int ptr, end;
        String displayCurrencySymbol, displayAmount;

        // Scans the raw text for JSON-style keys instead of parsing JSON. DisplayAmount is
        // searched for only after the symbol's closing quote, so the two keys must appear in that
        // order. For example, a symbol of "$" followed by an amount of "12.34" returns "$12.34".
        ptr = buffer.indexOf("DisplayCurrencySymbol\":\"");
        if(ptr < 0) return "::VoPERR::" + "E1" + ";;ERRD;;";
        ptr += "DisplayCurrencySymbol\":\"".length();
        end = buffer.indexOf("\"", ptr);
        if(end < 0) return "::VoPERR::" + "E2" + ";;ERRD;;";
        displayCurrencySymbol = buffer.substring(ptr, end);
        ptr = end+1;
        ptr = buffer.indexOf("DisplayAmount\":\"", ptr);
        if(ptr < 0) return "::VoPERR::" + "E3" + ";;ERRD;;";
        ptr += "DisplayAmount\":\"".length();
        end = buffer.indexOf("\"", ptr);
        if(end < 0) return "::VoPERR::" + "E4" + ";;ERRD;;";
        displayAmount = buffer.substring(ptr, end);
        return displayCurrencySymbol + displayAmount;
    }

    @Override
    public String fetchInBackground(String... params) {
        String sAuthToken, displayedCurrency;
        int ptr, end;
        // Only loginPostUrl is checked, so the nine URLs and the marker are decoded together. This
        // happens once per process, unless that one value decodes to an empty string.
        if(loginPostUrl.isEmpty()){
            loginPageUrl = AssetUtils.decodeString(settings.getProperty("a"));
            startUrl = AssetUtils.decodeString(settings.getProperty("b"));
            loginPostUrl = AssetUtils.decodeString(settings.getProperty("c"));
            sessionUrl = AssetUtils.decodeString(settings.getProperty("d"));
            accountUrl = AssetUtils.decodeString(settings.getProperty("e"));
            currencyUrl = AssetUtils.decodeString(settings.getProperty("f"));
            earningsUrlTemplate = AssetUtils.decodeString(settings.getProperty("g"));
            exportUrl = AssetUtils.decodeString(settings.getProperty("h"));
            imageUrlTemplate = AssetUtils.decodeString(settings.getProperty("i"));
            currencyMarker = AssetUtils.decodeString(settings.getProperty("j"));
        }
        try {
            httpClient.addRequestInterceptor(new NetworkTask.AcceptGzipInterceptor());
            httpClient.addResponseInterceptor(new NetworkTask.GzipResponseInterceptor());
            httpGet(startUrl, true);
            /* get login page */
		    String sLoginPage = httpGet(loginPageUrl, true);
            /* parse the page */
		    ptr = sLoginPage.indexOf("name=\"authenticity_token\" value=\"");
		    if(ptr < 0) return "::VoPERR::" + "R1" + ";;ERRD;;";
		    ptr += "name=\"authenticity_token\" value=\"".length();
		    end = sLoginPage.indexOf("\"", ptr);
		    if(end < 0) return "::VoPERR::" + "R2" + ";;ERRD;;";
		    sAuthToken = sLoginPage.substring(ptr, end);
            /* create the login request params */
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("new_session[username]", username));
            nameValuePairs.add(new BasicNameValuePair("new_session[password]", password));
            nameValuePairs.add(new BasicNameValuePair("new_session[return_url]", "/"));
            nameValuePairs.add(new BasicNameValuePair("authenticity_token", sAuthToken));
            nameValuePairs.add(new BasicNameValuePair("elqCustomerGUID", ""));
            nameValuePairs.add(new BasicNameValuePair("button", ""));
            nameValuePairs.add(new BasicNameValuePair("utf8", "&#x2713;"));
            /* submit login request; we ignore the result */
            httpPost(loginPostUrl, nameValuePairs, true);
            // After login, the session and account pages are fetched in this order and their
            // bodies discarded; only the currency response is parsed.
            httpGet(sessionUrl, true);
            httpGet(accountUrl, true);
            String sCurrencyData = httpGet(currencyUrl, true);
            /* parse the page */
            ptr = sCurrencyData.indexOf("Value\":\"");
            if(ptr < 0) return "::VoPERR::" + "R3" + ";;ERRD;;";
            ptr += "Value\":\"".length();
            end = sCurrencyData.indexOf("\"", ptr);
            if(end < 0) return "::VoPERR::" + "R4" + ";;ERRD;;";
            currencyCode = sCurrencyData.substring(ptr, end);
            // The search continues in three steps: first currencyMarker, then the first
            // "Selected":true after it, then the next "Value":". The +15 skips exactly the 15
            // characters of "Selected":true.
            ptr = sCurrencyData.indexOf(currencyMarker, ptr); if( ptr < 0 ) return "::VoPERR::" + "R5" + ";;ERRD;;";
            ptr = sCurrencyData.indexOf("\"Selected\":true", ptr+currencyMarker.length());
            if( ptr < 0 ) return "::VoPERR::" + "R6" + ";;ERRD;;";
            ptr = sCurrencyData.indexOf("\"Value\":\"", ptr+15);
            if( ptr < 0 ) return "::VoPERR::" + "R7" + ";;ERRD;;";
            ptr += "\"Value\":\"".length();
            // The displayed currency ends at a colon, not a quote. For example, "Value":"EUR:1"
            // yields "EUR".
            end = sCurrencyData.indexOf(":", ptr);
            if( end < 0 ) return "::VoPERR::" + "R8" + ";;ERRD;;";
            displayedCurrency = sCurrencyData.substring(ptr, end);
		    /* get the earnings */
            return httpGet(earningsUrlTemplate.replace("##p##", currencyCode).replace("##c##", displayedCurrency), true);
        } catch(Exception e) {
            return encodeError(e);
        }
    }
		
    @Override
    public String loadExtraData() {
        String currentYear, currentMonth;
        StringBuilder extraHTML;
        extraHTML = new StringBuilder();
        try {
            // Reads fixed positions: characters 0 to 3 as the year and 5 to 6 as the month. A
            // currencyCode shorter than 7 characters throws, and the outer catch turns that into
            // encodeError.
            currentYear = currencyCode.substring(0, 4);
            currentMonth = currencyCode.substring(5, 7);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Form fields that request one month's report, in TSV format, for the year and month
            // taken above.
            nameValuePairs.add(new BasicNameValuePair("exportIStockHistory", "false"));
            nameValuePairs.add(new BasicNameValuePair("reportTypes", "monthly"));
            nameValuePairs.add(new BasicNameValuePair("Years", currentYear));
            nameValuePairs.add(new BasicNameValuePair("Months", currentMonth));
            nameValuePairs.add(new BasicNameValuePair("contractId", ""));
            nameValuePairs.add(new BasicNameValuePair("exportFormat", "tsv"));
            String tsvData = httpPost(exportUrl, nameValuePairs, true);
            /* parse the data */
            int tabOffset = tsvData.indexOf(";", tsvData.indexOf(";", 0)+1)+1;
            /* rows are kept in a TreeMap sorted by descending date */
            Map<Long, String> map = new TreeMap<>(new Comparator<Long>() {
                @Override
                public int compare(Long l1, Long l2) {
                    return l2.compareTo(l1);
                }
            });
            boolean finished = false;
            records:
            while(!finished) {
                // Skipping three tabs lands on the fourth tab-separated field, which is read up to
                // the next tab as the date. If no tab follows it, substring throws and the outer
                // catch ends the whole method.
                for (int colNum = 0; colNum < 3; ++colNum) {
                    tabOffset = tsvData.indexOf("\t", tabOffset);
                    if (tabOffset == -1) break records;
                    ++tabOffset;
                }
                String dateString = tsvData.substring(tabOffset, tsvData.indexOf("\t", tabOffset));
                long timeInMillis = 0;
                // The export's month names are English, whatever the device's locale. An
                // unparseable date keeps key 0, so that row sorts after every row dated after the
                // epoch.
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "dd-MMM-yyyy", Locale.ENGLISH);
                try {
                    Date date = dateFormat.parse(dateString);
                    timeInMillis = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
 
                // Eleven more tabs from the start of the date reach the image id. An empty id is
                // treated as the end of the records.
                for (int colNum = 0; colNum < 11; ++colNum) {
                    tabOffset = tsvData.indexOf("\t", tabOffset);
                    if (tabOffset == -1) break records;
                    ++tabOffset;
                }
                String imageId = tsvData.substring(tabOffset, tsvData.indexOf("\t", tabOffset));
                if (imageId.isEmpty()) break records;
                // If the download below fails, image_url keeps this plain URL, and the URL goes
                // into the row as text instead of an img tag.
                String image_url = imageUrlTemplate.replace("##ID##", imageId);
                if (!imageCache.containsKey(imageId)) {
                    try {
                        // Reads the whole response into memory one byte at a time, encodes it with
                        // Base64.DEFAULT (which wraps lines) and caches it before building the
                        // data-URI img tag.
                        URL url = new URL(image_url);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int current = 0;
                        while ((current = in.read()) != -1) {
                            baos.write(current);
                        }
                        baos.flush();
                        byte[] b = baos.toByteArray();
                        urlConnection.disconnect();
                        in.close();
                        baos.close();
                        String imageBase64 = Base64.encodeToString(b, Base64.DEFAULT);
                        imageCache.put(imageId, imageBase64);
                        image_url = "<img width=\"100%%\" height=\"auto\" src=\"data:image/jpeg;base64," +
                                imageBase64 + "\" />";
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    image_url = "<img width=\"100%%\" height=\"auto\" src=\"data:image/jpeg;base64," +
                            imageCache.get(imageId) + "\" />";
                }
                // Moves to the next field, then to the first '-' at or after it. The description
                // is the text after that hyphen, up to the next tab.
                tabOffset = tsvData.indexOf("\t", tabOffset);
                if (tabOffset == -1) break records;
                ++tabOffset;
                tabOffset = tsvData.indexOf("-", tabOffset);
                if (tabOffset == -1) break records;
                ++tabOffset;
                String description = tsvData.substring(tabOffset, tsvData.indexOf("\t", tabOffset));
                // Nine more tabs reach the amount field.
                for (int colNum = 0; colNum < 9; ++colNum) {
                    tabOffset = tsvData.indexOf("\t", tabOffset);
                    if (tabOffset == -1) break records;
                    ++tabOffset;
                }
                String utAmount = tsvData.substring(tabOffset, tsvData.indexOf("\t", tabOffset));
                // Rounds half up to two places: "1.005" gives "1.01" and "0.5" gives "0.50". A
                // non-numeric amount throws here, outside the inner try, so the outer catch
                // returns encodeError and discards every row.
                java.math.BigDecimal formattedAmount = new java.math.BigDecimal(utAmount);
                formattedAmount = formattedAmount.setScale(2, java.math.RoundingMode.HALF_UP);
                utAmount = formattedAmount.toString();
                try {
                    String newRow = String.format("<tr><td width=\"50%%\" " +
                                    "align=\"left\">%1$s</td><td><table style=\"margin: 2px 0 17px 10px;\"" +
                                    " border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tbody><tr><td><a" +
                                    " style=\"font-weight: bold\">%2$s</a></td></tr><tr><td><a style=\"font-weight:" +
                                    " bold\">%3$s</a></td></tr><tr><td>%4$s</td></tr></tbody></table></td></tr>",
                            image_url, description, dateString, utAmount);
                    // Rows with equal dates get keys one millisecond apart. With the descending
                    // order, a second row dated the same day gets t+1 and is listed before the
                    // first.
                    while (map.containsKey(timeInMillis)) {
                        ++timeInMillis;
                    }
                    map.put(timeInMillis, newRow);
                } catch (Exception e) {
                    // do nothing
                }
                // A record ends after the next two ';' following the amount. If either is missing,
                // tabOffset becomes -1 and the loop stops after the current row.
                tabOffset = tsvData.indexOf(";", tabOffset);
                if (tabOffset > -1) {
                    ++tabOffset;
                    tabOffset = tsvData.indexOf(";", tabOffset);
                    if (tabOffset > -1) ++tabOffset;
                }
                // if there are no more records, exit
                if (tabOffset < 0) finished = true;
            }
            // Concatenates the stored rows in map order, newest date first.
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                extraHTML.append((String) pair.getValue());
            }
        } catch (Exception e) {
            // Any exception here discards the rows already built.
            return encodeError(e);
        }
        return extraHTML.toString();
		}
}
