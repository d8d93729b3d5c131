// Stands in for the shrunk billing library's logging helper: a(tag, message) logs a warning.
package u0;

import android.util.Log;

public class a_2 {

    public static void a(String tag, String message) {
        Log.w(tag, message);
    }
}
