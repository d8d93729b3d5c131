/*
 * Drives Account.updateAmount on accounts whose balance was stored in preferences first, then
 * reads the posted notifications back through Robolectric's NotificationManager shadow. latest()
 * fetches the most recent post by the id just before NotificationHelper.nextNotificationId, so
 * each check sees the notification the preceding update produced. One test covers a sale's
 * channel, title, text, sound and tap intent. One covers the threshold and drops that post as
 * payments. One covers a chosen ringtone and how quiet hours remove the sound and move the post to
 * the update channel.
 */
package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import app.accounts.Account;
import app.core.NotificationHelper;
import app.core.PreferencesHelper;

import org.junit.Test;

import java.util.Set;
import java.util.TreeSet;

/** Sale and payment notifications, posted by Account.updateAmount when an update run finds a changed balance. */
public class NotificationTest extends AppTestCase {

    /**
     * Expected sound for both the sale notification and the sale channel, built from the app
     * package and the raw resource id.
     */
    private static final Uri BUNDLED_SOUND = Uri.parse("android.resource://com.dorrotia.stockagent2/" + R.raw.cashmeta);

    /**
     * Single-agency shortcut used by most tests: agency 3 under its package suffix.
     */
    private Account account(String stored) {
        return account(3, "Shotshop", stored);
    }

    /** An agency's account as the update service runs it, holding the stored balance. */
    private Account account(int agencyId, String packageSuffix, String stored) {
        // The key is the package suffix plus "mCurrentAmount"; commit writes synchronously, so the
        // stored balance is in place before the Account is built and becomes the base of the first
        // change (e.g. $10.00 stored, $12.34 found gives a $2.34 sale).
        PreferencesHelper.prefs.edit().putString(packageSuffix + "mCurrentAmount", stored).commit();
        Account account = new Account(agencyId, null, null, context);
        // The chained assignment sets all three flags to true, so no post is held back by the
        // account's own switches.
        account.notifyEnabled = account.notifySale = account.notifyPayment = true;
        return account;
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    private Notification latest() {
        // Relies on the helper having advanced nextNotificationId past the id it just used, so the
        // id one below it is the latest post.
        return shadowOf(notifications()).getNotification(NotificationHelper.nextNotificationId - 1);
    }

    @Test
    public void saleShowsTimeAgencyAndAmountAndOpensAgencyInMainActivity() {
        // 10.00 to 12.34 is a rise of 2.34, checked below as the sale amount.
        account("$10.00").updateAmount("$12.34");
        Notification sale = latest();
        // A second agency's sale leaves each tap on its own agency.
        account(29, "Whitelife", "$1.00").updateAmount("$2.00");
        // The second post's tap carries agency 29 while the first post, kept in sale, still
        // carries 3 at the later check, so the two pending intents do not overwrite each other's
        // extras.
        assertEquals(29, shadowOf(latest().contentIntent).getSavedIntent().getIntExtra("AgencyID", -1));

        assertEquals("com.pixel-nest.channel.sale", sale.getChannelId());
        // Title is a bracketed 12-hour time with AM/PM followed by the package suffix.
        assertTrue(shadowOf(sale).getContentTitle().toString().matches("\\[\\d+:\\d\\d [AP]M\\] Shotshop"));
        // Two spaces separate the sale amount from the bracketed new total.
        assertEquals("Sale $2.34  (total $12.34)", shadowOf(sale).getContentText());
        assertEquals(BUNDLED_SOUND, sale.sound);
        Intent tap = shadowOf(sale.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("AgencyID", -1));

        // Set equality compares contents only, so collecting into a TreeSet and comparing with
        // Set.of ignores channel order.
        Set<String> channels = new TreeSet<>();
        for (NotificationChannel channel : shadowOf(notifications()).getNotificationChannels()) channels.add(channel.getId());
        assertEquals(Set.of("com.pixel-nest.channel.update", "com.pixel-nest.channel.sale", "com.pixel-nest.channel.payment"), channels);
        assertEquals(BUNDLED_SOUND, notifications().getNotificationChannel("com.pixel-nest.channel.sale").getSound());
    }

    @Test
    public void onlyChangesBeyondThresholdNotifyAndDropIsPayment() {
        // The threshold is stored as a string, as a list or text preference would store it.
        PreferencesHelper.prefs.edit().putString("notification_threshold", "5.0").commit();
        Account account = account("$10.00");
        // A rise of 2.00 is under the 5.0 threshold, so nothing is posted at all.
        account.updateAmount("$12.00");
        assertEquals(0, shadowOf(notifications()).size());

        // A drop of 8.00 from 12.00 means the unposted update still stored its balance as the new
        // base; 12.00 minus 4.00 gives the "Payment $8.00" text.
        account.updateAmount("$4.00");
        assertEquals("com.pixel-nest.channel.payment", latest().getChannelId());
        assertEquals("Payment $8.00", shadowOf(latest()).getContentText());
    }

    @Test
    public void chosenSoundPlaysButNotInQuietHours() {
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        // Turning the default-sound flag off is what makes the stored ringtone URI used.
        PreferencesHelper.prefs.edit().putBoolean("new_earning_notification_use_default_sound", false)
                .putString("new_earning_notification_ringtone", chosen.toString()).commit();
        Account account = account("$10.00");
        // No threshold is set in this test, so a 1.00 rise still posts.
        account.updateAmount("$11.00");
        assertEquals(chosen, latest().sound);

        // The quiet window runs from one hour before to one hour after now, so the next update
        // falls inside it.
        long now = System.currentTimeMillis();
        PreferencesHelper.prefs.edit().putBoolean("notification_silence_activate", true)
                .putLong("notification_silence_start", now - 3600000).putLong("notification_silence_end", now + 3600000).commit();
        // Inside the window the post has no sound and goes to the update channel instead of the
        // sale channel.
        account.updateAmount("$12.00");
        assertNull(latest().sound);
        assertEquals("com.pixel-nest.channel.update", latest().getChannelId());
    }
}
