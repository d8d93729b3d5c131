/*
 * Starts the app under Robolectric the way the launcher does, follows at most one activity that
 * the first screen starts, and lets queued main-looper work run. It then prints the visible texts
 * of the reached activity and of any shown dialogs, depth first. Finally it measures, lays out and
 * draws the activity's decor view into a 1080x1920 bitmap and writes it as a PNG named after the
 * activity. The default uncaught exception handler is saved at the start and put back in finally,
 * so a handler set during the run does not outlive it.
 */
package com.dorrotia.stockagent2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (mvn -q test -Dtest=StartApp), prints the texts of the screen it reaches
 * and writes its picture to target/screens/<Activity>.png. -Dscreen=<activity class> opens that screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty property means the default start at SplashActivity.
        String screen = System.getProperty("screen", "");
        // A name without a dot is taken as a simple class name in the app package, e.g.
        // "SettingsActivity" becomes com.dorrotia.stockagent2.SettingsActivity; asSubclass throws
        // if the class is not an Activity.
        Class<? extends Activity> first = screen.isEmpty() ? SplashActivity.class
                : Class.forName(screen.contains(".") ? screen : "com.dorrotia.stockagent2." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(first, intent).setup().get();
        // Only an explicit component is followed, and only one hop; the same intent is passed on
        // so the next screen gets its extras.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Lets posted work such as delayed dialogs or list fills finish before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
            View root = activity.getWindow().getDecorView();
            // EXACTLY specs force a 1080x1920 size whatever the content wants; layout must follow
            // measure before draw renders anything.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
            // Creates target/screens when it does not exist yet.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + file.getAbsolutePath());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so only labels with content are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
