/*
 * Keeps a debug log as one HTML string under the key content in the StockAgentLogging preferences,
 * newest entry first. Callers share the getInstance object. init binds a Context, locale and
 * preferences. writeLog adds a timestamp and color, prepends the entry, mirrors it to an attached
 * listener and commits, and getLog returns the stored text cut to 1000 lines. When
 * BuildInfo.debugEnabled is false, init, writeLog, logEvent and getLog return at once.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.Html;

import com.dorrotia.stockagent2.LoggingActivity;
import com.dorrotia.stockagent2.StockAgency;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StockLogger {

    public static StockLogger instance;
    public SharedPreferences prefs = null;
    public Locale locale = null;
    public Context context = null;
    public boolean initialized = false;

    public LogListener listener = null;

    public void init(Context context, String message) {

        if (!BuildInfo.debugEnabled) {
            return;
        }

        // Only the first call binds; writeLog and getLog clear the flag to force a rebind while
        // prefs is still null.
        if (initialized) {
            return;
        }
        initialized = true;

        // A null context falls back to the one stored earlier, which is how writeLog and getLog
        // rebind.
        if (context == null && this.context != null) {
            context = this.context;
        }

        if (prefs == null) {
            this.prefs = context.getSharedPreferences("StockAgentLogging", Context.MODE_PRIVATE);
        }
        this.context = context;

        locale = context.getResources().getConfiguration().locale;

        writeLog(message + " -------------------------", true , "");
    }

    public final void writeLog(String message, boolean timeStamp, String color) {

        if (!BuildInfo.debugEnabled) {
            return;
        }

        if (prefs == null) {
            initialized = false;
            init(null, "ADD99");
        }

        String content = getLog();
        message += "<br>";
        if (timeStamp) {
            String timestamp = "<small>[";
            Date date = new Date();
            DateFormat df;
            df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            String datePattern = ((SimpleDateFormat) df).toPattern();
            String timeFormat = "HH:mm:ss";
            if (locale.toString().substring(0,2).compareToIgnoreCase("en") == 0) {
                timeFormat = "h:mm:ss a";
            }

            // Strips the year and month fields with their separators from the locale's short date
            // pattern, leaving the day: "dd.MM.yy" becomes "dd", and "M/d/yy" becomes "d".
            datePattern = datePattern.replaceAll("\\W?[YyM]+\\W?", "");

            if (locale.toString().substring(0,2).compareToIgnoreCase("de") == 0) {
                // German gets a trailing dot, so the stamp reads like "14:03:22 07.".
                datePattern += ".";
            }

            String format = timeFormat + " " + datePattern;
            SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
            timestamp += formatter.format(date);
            timestamp += "] </small>";
            timestamp += message;
            message = timestamp;
        }

        if (!color.isEmpty()) {
            if (color.compareToIgnoreCase("red") == 0) {
                color = "#f56d6d";
            }
            else if (color.compareToIgnoreCase("green") == 0) {
                color = "#6dd56d";
            }
            else if (color.compareToIgnoreCase("blue") == 0) {
                color = "#6d6de5";
            }
            else if (color.compareToIgnoreCase("orange") == 0) {
                color = "#ffbb33";
            }
            // Names other than the four above are put into the font tag unchanged.
            message = "<font color=\"" + color + "\">" + message + "</font>";
        }

        // Neueste Meldung steht oben
        content = message + content;

        // listener must be a LoggingActivity; the new entry is rendered and inserted at the top of
        // its logView.
        if (listener != null) {
            ((Editable) ((LoggingActivity)listener).logView.getText()).insert(0, Html.fromHtml(message));
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("content", content);
        // commit writes synchronously; the stored text is the trimmed previous log plus the new
        // entry.
        edit.commit();
    }

    public static StockLogger getInstance() {
        if (instance == null) {
            instance = new StockLogger();
        }
        return instance;
    }

    public void logEvent(int agencyId, String message, boolean isError) {

        if (!BuildInfo.debugEnabled) {
            return;
        }

        StringBuilder msg = new StringBuilder(StockAgency.getKey(agencyId));
        int length = msg.length();
        // Pads the agency key with dots to at least 18 characters so messages line up.
        while (length < 18) {
            msg.append(".");
            length = msg.length();
        }
        // Tabs are removed so the one added next is the only separator between key and text.
        message = message.replace("\t", "");
        message = msg + "\t" + message;
        writeLog(message, true , isError ? "red" : "");
    }

    public String getLog() {

        if (!BuildInfo.debugEnabled) {
            return "";
        }

        if (prefs == null) {
            initialized = false;
            init(null, "READ1");
        }

        String content = "";
        if (prefs.contains("content")) {
            content = prefs.getString("content", "");
        }

        // Auf die ersten 1000 Zeilen kürzen
        int pos = 0;
        int count = 0;
        // Counts <br> markers; after the 1000th, pos points just past it and the text is cut
        // there. With fewer markers pos ends at -1 and nothing is cut.
        while(pos != -1 && count < 1000) {
            pos = content.indexOf("<br>", pos);
            if (pos != -1) {
                count++;
                pos += 4;
            }
        }
        if (pos != -1) {
            content = content.substring(0, pos);
        }

        return content;
    }

    public interface LogListener {
    }

}
