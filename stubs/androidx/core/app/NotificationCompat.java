// Stands in for androidx.core.app.NotificationCompat: the Builder fields and methods
// NotificationHelper uses; build() hands on to the framework Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat {

    public static class Builder {
        public Context mContext;
        public String mChannelId;
        public Notification mNotification = new Notification();
        public Bitmap mLargeIcon;
        public PendingIntent mContentIntent;
        public CharSequence mContentTitle;
        public CharSequence mContentText;

        public Builder(Context context, String channelId) {
            mContext = context;
            mChannelId = channelId;
        }

        public Builder setContentTitle(CharSequence title) {
            mContentTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mContentText = text;
            return this;
        }

        // The small icon and sound are taken from mNotification, where the caller sets them.
        public Notification build() {
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(mContext, mChannelId) : new Notification.Builder(mContext);
            Notification notification = builder.setSmallIcon(mNotification.icon)
                    .setLargeIcon(mLargeIcon)
                    .setContentIntent(mContentIntent)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .build();
            // Only the sound fields are copied from mNotification; its flags, defaults, vibration
            // and lights are dropped, which the library's build keeps.
            notification.sound = mNotification.sound;
            notification.audioStreamType = mNotification.audioStreamType;
            notification.audioAttributes = mNotification.audioAttributes;
            return notification;
        }
    }
}
