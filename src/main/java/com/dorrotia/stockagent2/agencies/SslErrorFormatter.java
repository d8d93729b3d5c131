/*
 * Builds SSL error text by appending the primary error code, the separator and the error's
 * toString to the builder, returning its whole contents.
 */
package com.dorrotia.stockagent2.agencies;

import android.net.http.SslError;

public final class SslErrorFormatter {

    // Appends "<primary error><separator><error details>" to the builder
    public static String formatSslError(SslError error, StringBuilder prefix, String separator) {
        prefix.append(error.getPrimaryError());
        prefix.append(separator);
        prefix.append(error.toString());
        return prefix.toString();
    }
}
