/*
 * Builds HTTP error text by appending status code, separator and reason phrase to the given
 * builder and returning its whole contents, so "RE3: ", 404, " " and "Not Found" give "RE3: 404
 * Not Found".
 */
package com.dorrotia.stockagent2.agencies;

import android.webkit.WebResourceResponse;

public final class HttpResponseFormatter {

    // Appends "<status code><separator><reason phrase>" to the builder
    public static String formatHttpResponse(WebResourceResponse response, StringBuilder prefix, String separator) {
        prefix.append(response.getStatusCode());
        prefix.append(separator);
        prefix.append(response.getReasonPhrase());
        return prefix.toString();
    }
}
