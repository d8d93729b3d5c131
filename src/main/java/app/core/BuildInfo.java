/*
 * Holds the device's Android release name, read once at class load, and a debug flag that starts
 * false.
 */
package app.core;

import android.os.Build;

public class BuildInfo {

    public static final String androidRelease = Build.VERSION.RELEASE;

    public static boolean debugEnabled = false;

}
