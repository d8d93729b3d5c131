/*
 * Builds and posts one notification per call for a payment or an earning event; tapping it opens
 * MainActivity for a given agency. showNotification reads the sound and quiet-hour settings from
 * PreferencesHelper, so its init must run first. It then fills the builder, registers and picks a
 * channel on Android O and later, and posts under an id from a static counter. During quiet hours
 * the notification's own sound is dropped, and on O and later it goes to the silent update
 * channel.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorrotia.stockagent2.MainActivity;
import com.dorrotia.stockagent2.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class NotificationHelper {

    public static NotificationHelper instance;

    public static NotificationHelper getInstance() {
        if (instance == null)
            instance = new NotificationHelper();

        return instance;
    }

    @SuppressWarnings("ConstantConditions")
    public void showNotification(Context context, String title, String text, boolean isPaymentNotification, int agencyId) {

        Uri sound = null;

        // With the default-sound switch on (its default), the bundled raw sound is used. Otherwise
        // the user's ringtone URI is used, and an empty value means no sound. Payment and earning
        // events read separate keys.
        if (PreferencesHelper.getPrefs().getBoolean(isPaymentNotification ? "new_payment_notification_use_default_sound" :
                "new_earning_notification_use_default_sound", true)) {
            String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.cashmeta;
            sound = Uri.parse(uri);
        } else {
            String uri = PreferencesHelper.getPrefs().getString(isPaymentNotification ?
                    "new_payment_notification_ringtone" : "new_earning_notification_ringtone", "");
            if (uri.isEmpty()) {
                sound = null;
            } else {
                sound = Uri.parse(uri);
            }
        }

        boolean isSilent = false;
        // Quiet hours are compared in minutes since midnight. The stored start and end are epoch
        // millis, and only their hour and minute in the default time zone are used.
        if (PreferencesHelper.getPrefs().getBoolean("notification_silence_activate", false)) {

            int silenceStart, silenceEnd, timeCurrent;
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(PreferencesHelper.getPrefs().getLong("notification_silence_start", 0));
            silenceStart = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

            calendar.setTimeInMillis(PreferencesHelper.getPrefs().getLong("notification_silence_end", 0));
            silenceEnd = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

            calendar.setTimeInMillis(new Date().getTime());
            timeCurrent = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

            // A window within one day is inclusive at both ends; 9:00 to 17:00 is 540 to 1020.
            // Equal start and end never silence.
            if(silenceEnd > silenceStart) {

                if ((timeCurrent >= silenceStart) && (timeCurrent <= silenceEnd))
                    isSilent = true;

            } else if (silenceEnd < silenceStart) {

                // For a window that crosses midnight, the test reduces to current >= start or
                // current <= end. With start 22:00 (1320) and end 06:00 (360), 23:30 (1410) and
                // 05:00 (300) are silent, while 12:00 (720) is not.
                if(timeCurrent >= silenceStart && timeCurrent >= silenceEnd
                        || timeCurrent <= silenceStart && timeCurrent <= silenceEnd)
                    isSilent = true;
            }
        }

        // main activity
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("AgencyID", agencyId);
        // The agency id is both an extra for MainActivity and the request code, so each agency
        // gets its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one
        // for the same agency.
        PendingIntent contentIntent = PendingIntent.getActivity(context, agencyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // resize icon
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "wird_spaeter_gesetzt");
        builder.mNotification.icon = R.drawable.ic_stat_notify;

        // Below O_MR1, a large icon bigger than the compat maximum is scaled by the smaller of the
        // two ratios, keeping its aspect ratio. A 192x192 icon with a 64x64 limit gets scale 1/3
        // and becomes 64x64. Math.max(1, …) keeps a zero dimension from being a divisor, and
        // Math.ceil rounds the new size up.
        if (icon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            Resources resources = builder.mContext.getResources();
            int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
            int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
            if (icon.getWidth() > maxWidth || icon.getHeight() > maxHeight) {
                double scale = Math.min((double) maxWidth / Math.max(1, icon.getWidth()),
                        (double) maxHeight / Math.max(1, icon.getHeight()));
                icon = Bitmap.createScaledBitmap(icon, (int) Math.ceil(icon.getWidth() * scale),
                        (int) Math.ceil(icon.getHeight() * scale), true);
            }
        }
        builder.mLargeIcon = icon;
        builder.mContentIntent = contentIntent;

        // Channels are registered on every call before one is picked by id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            createNotificationChannels(context);

            // Must match the ids created in createNotificationChannels. Inside quiet hours the
            // silent update channel is used, since the channel's sound overrides the notification's.
            builder.mChannelId = isSilent ? "com.pixel-nest.channel.update" : isPaymentNotification ? "com.pixel-nest.channel.payment" :
                    "com.pixel-nest.channel.sale";

            // The title is prefixed with the current time in brackets, time only, e.g. [2:05 PM]
            // for an English locale.
            title = "[" + DateUtils.formatLocalized(context, new Date(), false, true) + "] " + title;

            builder.setContentTitle(title);
            builder.setContentText(text);

        } else {

            // Before O, the title is the app name and the caller's title and text are joined with
            // a space.
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(title + " " + text);
        }
        // Outside quiet hours, the chosen sound, possibly null, goes on the notification together
        // with notification-usage audio attributes from Lollipop on. Inside quiet hours nothing is
        // set, so the notification carries no sound of its own.
        if (!isSilent) {
            Notification base = builder.mNotification;
            base.sound = sound;
            base.audioStreamType = Notification.STREAM_DEFAULT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                base.audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
        }
        Notification notification = builder.build();

        NotificationManagerCompat nMgr = new NotificationManagerCompat(context);
        // Ids come from a static in-memory counter starting at 0, so each call adds a new
        // notification instead of replacing the last one. The counter restarts with the process.
        int id = NotificationHelper.nextNotificationId++;
        Bundle extras = notification.extras;
        if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
            // deliver through the side channel and drop any regular notification with this id
            NotificationManagerCompat.NotifyTask task = new NotificationManagerCompat.NotifyTask(
                    context.getPackageName(), id, null, notification);
            // The shared side-channel manager is created lazily under the library's lock, and the
            // task is then queued on its handler.
            synchronized (NotificationManagerCompat.sLock) {
                if (NotificationManagerCompat.sSideChannelManager == null)
                    NotificationManagerCompat.sSideChannelManager =
                            new NotificationManagerCompat.SideChannelManager(context.getApplicationContext());
                NotificationManagerCompat.sSideChannelManager.mHandler.obtainMessage(0, task).sendToTarget();
            }
            nMgr.mNotificationManager.cancel(null, id);
        } else {
            nMgr.mNotificationManager.notify(null, id, notification);
        }
    }

    public static int nextNotificationId;

    /**
     * On O and later, registers three channels. The update channel has default importance and no
     * sound. The sale and payment channels have high importance and play the bundled raw sound
     * with notification-event usage. None vibrate, all light up in the same colour, and all show
     * publicly on the lock screen.
     */
    public void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("com.pixel-nest.channel.update", "Notify Update", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.argb(255, 255, 187, 51));
            channel.setSound(null, null);
            channel.setVibrationPattern(null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Throws NullPointerException here if the system service is missing, before any
            // channel is registered.
            Objects.requireNonNull(notificationManager);
            notificationManager.createNotificationChannel(channel);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build();

            channel = new NotificationChannel("com.pixel-nest.channel.sale", "Notify Sale", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.argb(255, 255, 187, 51));
            channel.setVibrationPattern(null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cashmeta), audioAttributes);
            notificationManager.createNotificationChannel(channel);

            // The payment channel gets its own attributes object, built the same way as the sale
            // channel's.
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build();

            channel = new NotificationChannel("com.pixel-nest.channel.payment", "Notify Payment", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.argb(255, 255, 187, 51));
            channel.setVibrationPattern(null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cashmeta), audioAttributes);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
