/*
 * Handles an uncaught exception by building an HTML report of the stack trace plus device and
 * firmware details from Build, writing it to the StockLogger in red, and then ending the process.
 * Lines are joined with <br> so the report renders in the log view.
 */
package app.core;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    public CrashReporter() { }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        String report = "************ CAUSE OF ERROR ************<br><br>";

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        // Each newline becomes <br> so the trace keeps its line breaks when rendered as HTML.
        report += result.toString().replaceAll("\n", "<br>");

        String LINE_SEPARATOR = "<br>";
        report += LINE_SEPARATOR + "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR;
        report += "Brand: " + Build.BRAND + LINE_SEPARATOR;
        report += "Device: " + Build.DEVICE + LINE_SEPARATOR;
        report += "Model: " + Build.MODEL + LINE_SEPARATOR;
        report += "Id: " + Build.ID + LINE_SEPARATOR;
        report += "Product: " + Build.PRODUCT + LINE_SEPARATOR;

        report += LINE_SEPARATOR + "************ FIRMWARE ************" + LINE_SEPARATOR;
        report += "SDK: " + Build.VERSION.SDK + LINE_SEPARATOR;
        report += "Release: " + Build.VERSION.RELEASE + LINE_SEPARATOR;
        report += "Incremental: " + Build.VERSION.INCREMENTAL + LINE_SEPARATOR;

        // writeLog does nothing unless BuildInfo.debugEnabled is set, so with debugging off no
        // report is kept.
        StockLogger.getInstance().writeLog(report, true , "red");

        // Finish
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);

    }
}
