// Stands in for androidx.core.app.NotificationManagerCompat: the members NotificationHelper
// touches; posting goes through mNotificationManager, the framework NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NotificationManagerCompat {
    public static final Object sLock = new Object();
    public static SideChannelManager sSideChannelManager;

    public final NotificationManager mNotificationManager;

    public NotificationManagerCompat(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static class NotifyTask {
        /**
         * The arguments are dropped, unlike the library's NotifyTask, which keeps them to send
         * later.
         */
        public NotifyTask(String packageName, int id, String tag, Notification notif) {
        }
    }

    // No side-channel listener services exist here, so the tasks sent to mHandler are dropped.
    public static class SideChannelManager {
        public final Handler mHandler = new Handler(Looper.getMainLooper());

        public SideChannelManager(Context context) {
        }
    }
}
