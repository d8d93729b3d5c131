// Stands in for a compat gesture detector (shrunk, renamed): impl holds a DetectorImpl whose
// framework GestureDetector the caller feeds its touch events.
package gesture;

import android.content.Context;
import android.view.GestureDetector;

public class FlingGestureDetector {
    public final Object impl;

    public FlingGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        impl = new DetectorImpl(context, listener);
    }

    public static class DetectorImpl {
        public final GestureDetector detector;

        public DetectorImpl(Context context, GestureDetector.OnGestureListener listener) {
            detector = new GestureDetector(context, listener);
        }
    }
}
