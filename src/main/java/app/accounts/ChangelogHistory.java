/*
 * Keeps the app's release notes in a map ordered by numeric version and shows them in a dialog
 * once per release. A comparator orders keys such as "1.5.10" by their integer parts, so the map's
 * descending view lists the newest release first. showNews joins every entry into one HTML string
 * and passes it to showOnce. showOnce uses a preference key, here the newest version string, to
 * decide whether the dialog has been seen, and records that key after showing. One shared instance
 * is built when the class is initialized.
 */
package app.accounts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import app.core.PreferencesHelper;

import com.dorrotia.stockagent2.R;

import java.util.Comparator;
import java.util.NavigableMap;
import java.util.TreeMap;

public class ChangelogHistory {
    /**
     * Orders version strings by their first three dot-separated integers, major, then minor, then
     * patch, rather than as text. After the suffixes are removed, each input must have at least
     * three numeric parts: fewer parts throw ArrayIndexOutOfBoundsException and a non-numeric part
     * throws NumberFormatException. Parts after the third are ignored, so two keys that differ
     * only there compare equal.
     */
    class decVersionComparator implements Comparator<String> {
        @Override public int compare(String val1, String val2) {
            // The suffixes are removed before splitting, so "3.5.0.beta" becomes "3.5.0" and
            // compares equal to "3.5.0". In the map, such a key would overwrite the value stored
            // under the plain one.
            val1 = val1.replace(".alpha", "");
            val1 = val1.replace(".beta", "");
            val2 = val2.replace(".alpha", "");
            val2 = val2.replace(".beta", "");

            // split takes a regular expression, so the dot is escaped; an unescaped "." would
            // match every character.
            String[] sVal1 = val1.split("\\.");
            String[] sVal2 = val2.split("\\.");

            // Major parts decide first: "2.7.1" against "3.0.0" compares 2 with 3 and returns -1
            // without reading further.
            int p1 = Integer.parseInt(sVal1[0]);
            int p2 = Integer.parseInt(sVal2[0]);

            if (p1 > p2)
                return 1;
            if (p1 < p2)
                return -1;

            p1 = Integer.parseInt(sVal1[1]);
            p2 = Integer.parseInt(sVal2[1]);

            if (p1 > p2)
                return 1;
            if (p1 < p2)
                return -1;

            // Patch parts break the last tie numerically: "1.5.10" against "1.5.9" compares 10
            // with 9 and returns 1, so 1.5.10 sorts after 1.5.9. Plain string order would put it
            // before.
            return Integer.compare(Integer.parseInt(sVal1[2]), Integer.parseInt(sVal2[2]));
        }
    }

    /**
     * Maps each version to its release notes as an HTML fragment that uses <br> for line breaks.
     * The initializer block fills the map on construction. The order of the put calls has no
     * effect on iteration, because the TreeMap sorts keys with the comparator, ascending from the
     * oldest release. The comparator is an inner class and needs this ChangelogHistory as its
     * enclosing instance, which exists because the field is an instance field.
     */
    public final NavigableMap<String, String> versions = new TreeMap<String, String>(new decVersionComparator()) {
        {
            // Every key must be parseable by the comparator. A malformed key throws while the map
            // is being filled, which fails construction of the static instance and so the
            // initialization of the class.
            put("3.5.2", "- Fixed Photocase<br>- Add Fotolia again :)");
            put("3.5.1", "- Fixed Eyeem<br>- Fixed Deviantart<br>- Removed many retired or not working agencies");
            put("3.5.0", "- Android 12 adaptions<br>- Fixed Photocase (please re-login)");
            put("3.4.1", "- Fixed Wirestock<br>- Fixed Eyeem");
            put("3.4.0", "- New agency Society6");
            put("3.3.3", "- Fixed widget update issues for some devices");
            put("3.3.2", "- Fixed Shutterstock<br>- Fixed Mostphotos (please re-login)");
            put("3.3.1", "- Internal optimizations");
            put("3.3.0", "- Tuning to overcome false payment notification.");
            put("3.2.9", "- Fixed Shutterstock");
            put("3.2.8", "- Fixed Shutterstock");
            put("3.2.7", "- Fixed EyeEm<br>- Fixed Dreamstime (please re-login)");
            put("3.2.6", "- Fixed 123RF<br>- Fixed Depositphotos");
            put("3.2.5", "- Fixed Wirestock");
            put("3.2.4", "- Fixed EyeEm");
            put("3.2.3", "- Fixed Wirestock");
            put("3.2.2", "- Fixed EyeEm<br>- Fixed Wirestock");
            put("3.2.1", "- Fixed Colourbox (please re-login)<br>- Fixed Wirestock");
            put("3.2.0", "- Fixed Freepik<br>- Fixed Displate<br>- New translation: Indonesian (in)");
            put("3.1.1", "- Fixed Featurepics (please re-login)<br>- Fixed Displate<br>- Better Google Drive support in New Backup & Restore (still experimental!)");
            put("3.1.0", "- Fixed Photodune (please re-login)<br>- Fixed Freepik<br>- Fixed Indivstock<br>- Fixed Picfair<br>- New Backup & Restore (still experimental!)");
            put("3.0.2", "- Fixed Pond5<br>- Fixed Cafepress (please re-login)");
            put("3.0.1", "- Fixed Pond5<br>- Fixed Crushpixel (please re-login)");
            put("3.0.0", "- Google Billing v3<br>- App bundle<br>- Bug fixing and restructuring<br>- Connection state in account list");

            put("2.7.1", "- Fixed Pond5");
            put("2.7.0", "- Fixed Storyblocks (please re-login)<br>- Fixed Crushpixel (please re-login)<br>- Styled navigation bar<br>- Changed backup file location (upcoming Android restrictions)");
            put("2.6.5", "- Fixed 123RF (please re-login)<br>- Fixed Mostphotos");
            put("2.6.4", "- Fixed Snapwire<br>- Fixed Wirestock");
            put("2.6.3", "- Removed Canva<br>- Removed Smugmug<br>- Fixed Indivstock<br>- Fixed Fineartamerica");
            put("2.6.2", "- Fixed missing sales in statistics (only for new sales)");
            put("2.6.1", "- Fixed 500px");
            put("2.6.0", "- New agency: Yayimages");
            put("2.5.3", "- Fixed Depositphotos");
            put("2.5.2", "- 2nd Hotfix Shutterstock (sorry!)");
            put("2.5.1", "- Hotfix Shutterstock<br>- Adjust gesture sensitivity");
            put("2.5.0", "- New feature: Show connection state in agency list. Please try to re-login if you don't see the orange dot for more than a day.<br>- Fixed Depositphotos for certain regions<br>- Fixed Shutterstock (please re-login)<br>- Fixed 500px<br>- Fixed Creative Market for certain regions<br>- Optimize internal handling of async. threads");
            put("2.4.0", "- New agency: Wirestock.io<br>- Fixed Depositphotos (please re-login)<br>- Fixed Cafepress");
            put("2.3.1", "- Fixed Picfair<br>- Stabilized Eyeem<br>- Stabilized 500px");
            put("2.3.0", "- New translations: Thai (th), Chinese (zh), Ukrainian (uk)<br>- Fixed Getty thumbnails<br>- Fixed Ingram unpaid royalties<br>- Fixed Alamy<br>- Fixed Displate<br>- Fixed Canstock<br>- Increased timeouts for bad connections");
            put("2.2.2", "- Fixed Adobe Stock<br>Known problem: 500px login (sorry!)");
            put("2.2.1", "- Fixed Bigstock (please re-login)<br>- Fixed 123RF<br>- Fixed Displate");
            put("2.2.0", "- New agency: Ingram<br>- Eyeem detail view fixed<br>- Adobe detail view reworked<br>- Improved backup (smaller files, more speed)<br>- Fixed default sale sound for higher APIs<br>- Tuned fling gesture in statistics view<br>- Fixes in statistics display");
            put("2.1.0", "- Introduce fling gestures in statistics view to change month and year<br>- Show statistics title in a text view");
            put("2.0.3", "- Fixed Adobe Stock<br>- Fixed Zazzle");
            put("2.0.2", "- Fixed 123RF");
            put("2.0.1", "- Re-activated Fotolia<br>- Fixed Vectorstock<br>- Fixed details of Solidstockart, Shotshop, Featurepics, Indivstock, Cutcaster, Cafepress, Lifeographies, GLStock");
            put("2.0.0", "- Use API 28 (Pie)<br>- Improve widget accuracy<br>- Improve security (http -> https)<br>- Fixed 500px (please re-login and don't worry if it shows red text after a successful login!)<br>- Fixed Fineartprint, Featurepics<br>- Removed Yaymicro, Stockphotomedia, OnePixel, Fotolia<br><br>Please report bugs to support@app-support.example");
            put("1.8.6", "- Improve stability");
            put("1.8.5", "- New agency: Pngtree");
            put("1.8.4", "- Fixed Zoonar (please re-login)<br>- Updated some agency logos");
            put("1.8.3", "- Fixed Indivstock");
            put("1.8.2", "- Fixed Storyblocks");
            put("1.8.1", "- Fixed Pond5 (please re-login)<br>- Fixed statistics (thanks Alex)");
            put("1.8.0", "- New agency: Crushpixel<br>- New agency: Displate");
            put("1.7.9", "- Fixed Adobe Stock");
            put("1.7.8", "- Fixed Shutterstock details");
            put("1.7.7", "- Fixed OnePixel (thanks Sam)");
            put("1.7.6", "- New agency: OnePixel<br>- Fixed Fineartamerica<br>- Removed Bildunion, Photospin, Aboutpixel, IStock");
            put("1.7.5", "- Fixed Pond5<br>- Fixed crash + optimizations");
            put("1.7.4", "- Remove test code (Sorry!)");
            put("1.7.3", "- Fixed Eyeem<br>- Internal optimizations");
            put("1.7.2", "- Fixed Adobe Stock");
            put("1.7.1", "- Fixes for Android 5<br>- Fixed SolidStockArt");
            put("1.7.0", "- Allow to choose account for subscription<br>- Fixed more Android 9 stuff<br>- Fixed Canstock (please login again because of a reCAPTCHA!)<br>- Fixed Colourbox");
            put("1.6.1", "- Fix subscription issue");
            put("1.6.0", "- API 26 changes<br>- New Agency: Freepik (thanks Robin)");
            put("1.5.10", "- Fixed Adobe Stock");
            put("1.5.9", "- Fixed Storyblocks (non-image accounts)");
            put("1.5.8", "- Fixed Mostphotos<br>- Fixed Eyeem");
            put("1.5.7", "- Fixed Storyblocks");
            put("1.5.6", "- Integrate Storyblocks photo sales");
            put("1.5.5", "- Fixed Adobe Stock");
            put("1.5.4", "- Fixed Shutterstock");
            put("1.5.3", "- Fixed Mostphotos");
            put("1.5.2", "- Eyeem fixed (please login again because of a reCAPTCHA!)");
            put("1.5.1", "- Fixed Mostphotos");
            put("1.5.0", "- Internal Optimizations/Fixes<br>- Design changes<br>- Fixed Eyeem<br>- Fixed Shutterstock<br>- Fixed LightStock");
            put("1.3.12", "- Fixed Featurepics");
            put("1.3.11", "- Optimizations");
            put("1.3.10", "- Fixed Pitopia");
            put("1.3.9", "- Fixed Getty ESP");
            put("1.3.8", "- Fixed Bigstock");
            put("1.3.7", "- Fixed Creative Market<br>- Fixed Bigstock details<br>- Stabilization");
            put("1.3.6", "Happy Holidays and thanks for using StockAgent!<br>- Fixed Freedigitalphotos details<br>- Descending order for Colourbox details");
            put("1.3.5", "- Dreamstime details fixed<br>- Getty ESP details sort descending<br>- GraphicLeftovers becomes GLStock");
            put("1.3.4", "- Snapwire fixed (please login again because of a reCAPTCHA!)");
            put("1.3.3", "- Graphicleftovers fixed");
            put("1.3.2", "- Crestock fixed (please login again because of a reCAPTCHA!)<br>- Minor internal improvements");
            put("1.3.1", "- Crash fixes from 1.3.0");
            put("1.3.0", "- New agency: Adobe Stock<br>- Widget displays income even if auto update is off");
            put("1.2.5", "- Pixta fixed (please login again because of a reCAPTCHA!)");
            put("1.2.4", "- Videoblocks/Storyblocks fixed");
            put("1.2.3", "- Stabilizing and crash fixes<br>- remove 5min interval");
            put("1.2.2", "- Runtime permission check");
            put("1.2.1", "- Videoblocks fixed");
            put("1.2.0", "- Integrate background service for reliable updates");
            put("1.1.2", "- VectorStock fixed<br>- Device slow down problem fixed<br>- Minor fixes");
            put("1.1.1", "- fix App startup");
            put("1.1.0", "- reworked AppWidget for ...<br>&nbsp;&nbsp;&nbsp;- less power consumption<br>&nbsp;&nbsp;&nbsp;- precise update times<br>&nbsp;&nbsp;&nbsp;- showing next update time<br>- Zazzle fixed (please re-login)<br>- Eyeem updates improved<br>- Picfair details fixed");
            put("1.0.5", "- fix Deviantart<br>- change Colourbox details<br>- update widget icon");
            put("1.0.4", "- improved internal message handling");
            put("1.0.3", "- improved error handling<br>- news splash screen<br>- minor bugfixes/cleanup");
            put("1.0.2", "- add Videoblocks<br>- minor bugfixes");
            put("1.0.1", "- Initial Production Version");
        }
    };

    /**
     * Built during class initialization, so the whole version map is filled on first use of the
     * class.
     */
    public static final ChangelogHistory instance = new ChangelogHistory();

    /**
     * Shows an OK-only dialog with the given HTML text when the preference key has never been
     * stored, or whenever show is true, then marks the key as seen. The return value reports only
     * whether the key was unseen before this call, not whether a dialog appeared. A forced show of
     * an already-seen key returns false, and a first call returns true.
     */
    public final boolean showOnce(Context context, boolean show, String key, String title, String text) {
        // Only the key's presence matters; the stored value 1 is never read here.
        boolean isNew = !PreferencesHelper.prefs.contains(key);
        if (isNew || show) {
            // The dialog can't be cancelled with back or a touch outside it, so the OK button,
            // whose null listener just dismisses it, is the way out. The message TextView exists
            // only after show(), which is why LinkMovementMethod is attached afterwards so that
            // anchors in the HTML become clickable.
            AlertDialog dlg = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(Html.fromHtml(text))
                    .setPositiveButton(context.getString(R.string.ok), null)
                    .setCancelable(false)
                    .show();
            ((TextView) dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

            // The key is written on every display, forced ones included, so later calls with show
            // false stay silent. apply() writes to disk asynchronously but updates the in-memory
            // preferences at once, so an immediate second call already sees the key.
            final SharedPreferences.Editor editor = PreferencesHelper.prefs.edit();
            editor.putInt(key, 1);
            editor.apply();
        }

        return isNew;
    }

    /**
     * Builds the whole changelog, newest first, and shows it through showOnce under the key in
     * topVersion, returning showOnce's result. Returns false without showing anything when
     * topVersion is not a key of the map, even if show is true.
     */
    public boolean showNews(Context context, boolean show) {
        // This value doubles as the preference key that marks the news as seen. For the dialog to
        // appear again to users who have seen it, it needs a new value that is also a key in the
        // map.
        final String topVersion = "3.5.2";
        if (!versions.containsKey(topVersion))
            return false;

        StringBuilder builder = new StringBuilder();
        // Each entry becomes the version, <br>, its notes, then <br><br> as a gap. For example,
        // "1.0.4" yields "1.0.4<br>- improved internal message handling<br><br>". The descending
        // key set runs from the highest version to the lowest.
        for (String key : versions.descendingKeySet()) {
            builder.append(key).append("<br>").append(versions.get(key)).append("<br><br>");
        }

        // The title is the app name and the news label joined by a space.
        return showOnce(context, show, topVersion, context.getString(R.string.app_name) + " " + context.getString(R.string.news), builder.toString());
    }
}
