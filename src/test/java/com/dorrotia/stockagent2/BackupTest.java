/*
 * Drives the app's two backup screens and its file browser through Robolectric, checking that a
 * backup writes the settings and three tables and that a restore brings them back. Each round-trip
 * test fills the database and preferences with fill, snapshots them with rows and getAll,
 * overwrites both with spoil, restores, and compares against the snapshot. Restores finish off the
 * main thread, so waitFor idles the main looper until the static log text shows the final step's
 * message. Both activities keep their log text and dialogs in static fields shared by every test,
 * which is why the logs are cleared before each one.
 */
package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.core.DatabaseHolder;
import app.core.PreferencesHelper;
import app.filebrowser.FileItem;

import com.dorrotia.stockagent2.filebrowser.FileBrowser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Backup and restore through BackupActivity (files + FileBrowser) and BackupActivityNew (documents), and the FileBrowser. */
public class BackupTest extends AppTestCase {

    /**
     * Gives each test a fresh folder for hand-written backup parts and picked documents, deleted
     * afterwards so files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both activities keep their log in static fields that outlive any activity instance; without
     * this reset, a waitFor on a log substring could succeed on an earlier test's text.
     */
    @Before
    public void clearLogs() {
        BackupActivity.logText = "";
        BackupActivityNew.logText = "";
    }

    /** Two logins (user with a backslash and a quote; encrypted passwords end in a newline), a daily amount, prefs of each type and a string set. */
    private void fill() {
        // The backslash and quotes in the user name test that the CSV escaping survives the round
        // trip; the restored password is later compared exactly.
        addAgency("Shotshop", "me\\you \"q\"", "pa\\ss", true);
        addAgency("Alamy", "al", "secret", true);
        // One stock_amount row, so the backup log must report exactly one entry for that table.
        DatabaseHolder.database.saveDailyAmount(3, 1.5, "2024-01-02");
        // One preference of each stored type, including a string set, so the restored map can
        // equal the snapshot only if every type is written and read back with its own type.
        PreferencesHelper.prefs.edit().putString("ShotshopmCurrentAmount", "$12.34").putString("dir", "C:\\x\\")
                .putInt("ShotshopmSortIndex", 2).putBoolean("loginShowPassword", true)
                .putLong("dateOfLastUpdateLong", 123L).putFloat("rate", 1.5f).putStringSet("set", Set.of("a", "b")).commit();
    }

    /** Replaces the tables' rows and the prefs with others. */
    private void spoil() {
        // Emptying the tables lets the test tell a restore that writes rows apart from one that
        // leaves the old ones in place.
        DatabaseHolder.database.agencyDb.getWritableDatabase().delete("agency", null, null);
        DatabaseHolder.database.agencyDb.getWritableDatabase().delete("stock_amount", null, null);
        // A different row under an agency name that was backed up forces the restore to replace
        // it, not just add alongside it.
        addAgency("Shotshop", "other", "other", false);
        // Clearing everything but one changed key means a restore must both add the missing prefs
        // and overwrite an existing one.
        PreferencesHelper.prefs.edit().clear().putString("dir", "y").commit();
    }

    /** All rows of the three tables; null shows as "" (the CSV has one empty field for both), global_id is left out (the restore syncs it). */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // The agency query names its columns so that global_id is skipped; the other two tables
        // are taken whole.
        for (String sql : new String[] {"SELECT _id, classname, user, pwd, state FROM agency",
                "SELECT * FROM stock_amount", "SELECT * FROM stock_agencies"}) {
            Cursor c = DatabaseHolder.database.agencyDb.getReadableDatabase().rawQuery(sql, null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Each row becomes its fields joined with a trailing bar; for example, an agency
                // whose encrypted password ends in a newline and whose state is 1 ends in a
                // newline followed by |1|.
                for (int i = 0; i < c.getColumnCount(); i++) row.append(c.isNull(i) ? "" : c.getString(i)).append('|');
                rows.add(row.toString());
            }
            c.close();
        }
        return rows;
    }

    /**
     * Reads global_id for one agency by class name; the result of moveToFirst is not checked, so a
     * missing agency makes getString fail rather than return a value.
     */
    private String globalId(String classname) {
        Cursor c = DatabaseHolder.database.agencyDb.getReadableDatabase()
                .rawQuery("SELECT global_id FROM agency WHERE classname = ?", new String[] {classname});
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    /**
     * Polls for up to 20 seconds, running queued main-thread work on each pass so that results
     * posted by a background backup or restore reach the log; the final assertion fails the test
     * if the condition never held.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Clicks a button on the most recently shown AlertDialog, then runs whatever the click posted
     * to the main looper, so its effects are visible once this returns.
     */
    private void confirm(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a menu item on the main screen, then builds the started activity from the very intent
     * that click produced and takes it through create, start and resume.
     */
    private <T extends Activity> T openFromMenu(MainActivity main, int item, Class<T> type) {
        shadowOf(main).clickMenuItem(item);
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.textViewLog)).getText().toString();
    }

    @Test
    public void oldBackupWritesPrefsAndTablesToExternalFilesWithCounts() {
        fill();
        BackupActivity backup = openFromMenu(startApp(), R.id.action_backup, BackupActivity.class);

        backup.findViewById(R.id.buttonPrefsSave).performClick();

        // The old screen writes into the app's external files folder; the filter keeps the
        // settings file and its three numbered table parts, hence four names.
        File dir = context.getExternalFilesDir(null);
        String[] names = dir.list((d, n) -> n.contains(".SAbak"));
        assertEquals(4, names.length);
        // Any of the four names yields the base, because the regex drops whatever follows .SAbak;
        // a name ending in .SAbak.1 becomes the one ending in .SAbak.
        String base = names[0].replaceAll("\\.SAbak.*", ".SAbak");
        assertTrue(base.endsWith("_" + context.getString(R.string.app_name).replace(" ", "") + ".SAbak"));
        int prefs = PreferencesHelper.prefs.getAll().size();
        String log = text(backup);
        // The counts follow what fill stored: every pref in the settings file, two agencies in
        // part 0, one daily amount and no empty rows in part 1, and one stock_agencies row per
        // StockAgency value in part 2.
        assertTrue(log, log.contains(base + " (" + prefs + " entries)"));
        assertTrue(log, log.contains(base + ".0 (2 entries)"));
        assertTrue(log, log.contains(base + ".1 (1 entries / empty: 0)"));
        assertTrue(log, log.contains(base + ".2 (" + StockAgency.values().length + " entries)"));
    }

    @Test
    public void oldRestoreFromFileBrowserGivesBackRowsAndPrefs() throws Exception {
        fill();
        MainActivity main = startApp();
        BackupActivity backup = openFromMenu(main, R.id.action_backup, BackupActivity.class);
        backup.findViewById(R.id.buttonPrefsSave).performClick();
        List<String> rows = rows();
        Map<String, ?> prefs = new HashMap<>(PreferencesHelper.prefs.getAll());
        // The first agency row's password field ends in a newline just before state 1, so the
        // encrypted value, trailing newline included, is what gets backed up and later compared.
        assertTrue(rows.get(0).endsWith("\n|1|"));
        spoil();

        backup.findViewById(R.id.buttonPrefsRestore).performClick();
        Intent browse = shadowOf(backup).getNextStartedActivity();
        // Restore opens the FileBrowser on the same folder with the backup extension; only the
        // base file is listed, because the numbered parts do not end in that extension.
        assertEquals(context.getExternalFilesDir(null).getPath(), browse.getStringExtra("path"));
        assertEquals(".SAbak", browse.getStringExtra("ext"));
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, browse).setup().get();
        ListView list = browser.getListView();
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        // Picking a file finishes the browser with result code 2, and that result is handed back
        // to the backup screen.
        assertEquals(2, shadowOf(browser).getResultCode());
        shadowOf(backup).receiveResult(browse, 2, shadowOf(browser).getResultIntent());
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The progress dialog's maximum is the total number of rows across the three tables, the
        // same count the snapshot holds.
        assertEquals(rows.size(), BackupActivity.restoreDialog.getMax());
        // The settings step is logged last, so its message marks the end of the whole restore.
        waitFor(() -> BackupActivity.logText.contains(context.getString(R.string.restore_settings)));

        assertFalse(BackupActivity.restoreDialog.isShowing());
        assertEquals(rows, rows());
        // global_id must come out as 3 after the restore, even though the rows comparison leaves
        // that column out.
        assertEquals("3", globalId("Shotshop"));
        // The plain password is read back through findAgency, so the stored ciphertext with its
        // backslash must still decrypt to the original value.
        assertEquals("pa\\ss", DatabaseHolder.database.findAgency("Shotshop").pwd);
        assertEquals(prefs, PreferencesHelper.prefs.getAll());
        // Both agencies are back in the main list, so the restore also refreshed the main screen.
        assertEquals(2, MainActivityBase.agencyListView.getCount());
        assertTrue(text(backup), text(backup).contains(".SAbak.0 (2 entries)"));
    }

    /** Picks this backup in the old screen's FileBrowser and confirms the restore. */
    private void restoreOld(BackupActivity backup, File base) throws Exception {
        // Capturing the log before the restore lets the wait end on any new output, whether
        // success or error.
        String before = BackupActivity.logText;
        // Calls the result handler directly with request code 1 and the browser's result code 2,
        // bypassing the browser itself.
        backup.onActivityResult(1, 2, new Intent().putExtra("path", base.getPath()));
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !BackupActivity.logText.equals(before));
        assertFalse(BackupActivity.restoreDialog.isShowing());
    }

    @Test
    public void oldRestoreCountsOnlyStoredRowsAndADamagedPartEndsWithItsError() throws Exception {
        addAgency("Shotshop", "me", "secret", true);
        BackupActivity backup = openFromMenu(startApp(), R.id.action_backup, BackupActivity.class);
        // The settings file is created empty and only part 0 is written beside it; the other two
        // parts do not exist.
        File base = folder.newFile("x.SAbak");
        File part = new File(folder.getRoot(), "x.SAbak.0");
        // Two rows share _id 1, so only one can be stored, and the log must count the one row
        // actually written, not the two lines read.
        java.nio.file.Files.writeString(part.toPath(), "stock_amount\n_id,agency_id,daily_amount,agency_unit,daily_date\n"
                + "1,3,1.5,,2024-01-02\n1,3,2.5,,2024-01-03\n");
        restoreOld(backup, base);
        assertTrue(text(backup), text(backup).contains("x.SAbak.0 (1 entries)"));

        // A row with two fields under five named columns makes the parser index past the end of
        // the row, and that part's log line ends with the exception's name.
        java.nio.file.Files.writeString(part.toPath(), "stock_amount\n_id,agency_id,daily_amount,agency_unit,daily_date\n1,3\n");
        restoreOld(backup, base);
        assertTrue(text(backup), text(backup).contains("ArrayIndexOutOfBoundsException"));
        // The failed part leaves the agency list unchanged, with its one agency.
        assertEquals(1, MainActivityBase.agencies.size());
    }

    @Test
    public void fileBrowserListsFoldersFirstOpensThemAndDeletesWithParts() throws Exception {
        File dir = folder.getRoot();
        // Two backups, two numbered parts of one of them, a hidden backup and a file with another
        // extension, plus a visible and a hidden folder below.
        for (String name : new String[] {"b.SAbak", "A.SAbak", "A.SAbak.0", "A.SAbak.1", ".h.SAbak", "notes.txt"})
            new File(dir, name).createNewFile();
        new File(dir, "sub").mkdir();
        new File(dir, ".hidden").mkdir();
        Intent start = new Intent(context, FileBrowser.class).putExtra("path", dir.getPath()).putExtra("ext", ".SAbak");
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, start).setup().get();

        ListView list = browser.getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) shown.add(((FileItem) list.getItemAtPosition(i)).fileName);
        // Folders come first, then backup files in name order; hidden entries, numbered parts and
        // files with other extensions are not listed.
        assertEquals(List.of("sub", "A.SAbak", "b.SAbak"), shown);

        // Tapping a folder opens a new browser on it with the same extension filter instead of
        // returning a result.
        list.performItemClick(null, 0, 0);
        Intent sub = shadowOf(browser).getNextStartedActivity();
        assertEquals(new File(dir, "sub").getPath(), sub.getStringExtra("path"));
        assertEquals(".SAbak", sub.getStringExtra("ext"));
        // A pick made in the nested browser is passed on unchanged with its result code, and this
        // browser then finishes too, so a chain of browsers collapses back to the caller.
        shadowOf(browser).receiveResult(sub, 2, new Intent().putExtra("path", "picked"));
        assertEquals("picked", shadowOf(browser).getResultIntent().getStringExtra("path"));
        assertEquals(2, shadowOf(browser).getResultCode());
        assertTrue(browser.isFinishing());

        // Position 1 is A.SAbak; its delete button asks for confirmation before doing anything.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageButtonDelete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Deleting a backup also removes its numbered parts and leaves the other backup alone; the
        // adapter shrinks from three entries to two.
        assertFalse(new File(dir, "A.SAbak").exists());
        assertFalse(new File(dir, "A.SAbak.0").exists());
        assertFalse(new File(dir, "A.SAbak.1").exists());
        assertTrue(new File(dir, "b.SAbak").exists());
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Answers the next four document pickers the activity starts with these files. */
    private List<Intent> pick(Activity a, File... files) {
        // Answers each started picker in turn with RESULT_OK and a file URI, in the order the
        // files are given, and keeps the intents so the test can check their actions and titles.
        List<Intent> pickers = new ArrayList<>();
        for (File file : files) {
            Intent picker = shadowOf(a).getNextStartedActivity();
            pickers.add(picker);
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        return pickers;
    }

    /**
     * Paths for the settings document and its three parts in the temporary folder; none of them is
     * created here.
     */
    private File[] documents() {
        File dir = folder.getRoot();
        return new File[] {new File(dir, "x.SAbak"), new File(dir, "x.SAbak.0"), new File(dir, "x.SAbak.1"), new File(dir, "x.SAbak.2")};
    }

    @Test
    public void newBackupAndRestoreThroughDocumentsGiveBackRowsAndPrefs() throws Exception {
        fill();
        MainActivity main = startApp();
        BackupActivityNew backup = openFromMenu(main, R.id.action_backup_new, BackupActivityNew.class);
        File[] docs = documents();

        backup.findViewById(R.id.buttonPrefsSave).performClick();
        // Backup asks for one document per file: the first is a create request titled with the
        // .SAbak base name, and the fourth is titled with the part 2 name.
        List<Intent> pickers = pick(backup, docs);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pickers.get(0).getAction());
        assertTrue(pickers.get(0).getStringExtra(Intent.EXTRA_TITLE).endsWith(".SAbak"));
        assertEquals("x.SAbak.2", pickers.get(3).getStringExtra(Intent.EXTRA_TITLE));
        List<String> rows = rows();
        Map<String, ?> prefs = new HashMap<>(PreferencesHelper.prefs.getAll());
        // Nothing is written until the confirmation dialog is accepted.
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Part 2 is written last, so its name appearing in the log marks the end of the backup.
        waitFor(() -> BackupActivityNew.logText.contains("x.SAbak.2"));
        // The log is matched after collapsing double spaces to single ones.
        String log = text(backup).replace("  ", " ");
        assertTrue(log, log.contains("x.SAbak (" + prefs.size() + " entries)"));
        assertTrue(log, log.contains(" (2 entries)"));
        assertTrue(log, log.contains("x.SAbak.2 (" + StockAgency.values().length + " entries)"));
        spoil();

        backup.findViewById(R.id.buttonPrefsRestore).performClick();
        // Restore asks for the same four documents, this time with open requests.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(backup, docs).get(0).getAction());
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> BackupActivityNew.logText.contains(context.getString(R.string.restore_settings)));

        // As on the old screen, the progress maximum equals the snapshot's row count, and the
        // dialog is gone once the settings step has been logged.
        assertEquals(rows.size(), BackupActivityNew.progressDialog.getMax());
        assertFalse(BackupActivityNew.progressDialog.isShowing());
        assertEquals(rows, rows());
        assertEquals("3", globalId("Shotshop"));
        assertEquals(prefs, PreferencesHelper.prefs.getAll());
        assertEquals(2, MainActivityBase.agencyListView.getCount());
        assertTrue(text(backup), text(backup).replace("  ", " ").contains("x.SAbak.0 (2 entries)"));
    }

    @Test
    public void newBackupOrRestoreThatCannotOpenItsFilesEndsWithTheError() throws Exception {
        addAgency("Shotshop", "me", "secret", true);
        BackupActivityNew backup = openFromMenu(startApp(), R.id.action_backup_new, BackupActivityNew.class);
        // The parent folder does not exist, so every document opened for writing or reading fails
        // with FileNotFoundException.
        File missing = new File(folder.getRoot(), "missing/x.SAbak");
        File[] docs = {missing, missing, missing, missing};

        backup.findViewById(R.id.buttonPrefsSave).performClick();
        pick(backup, docs);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> BackupActivityNew.logText.contains("FileNotFoundException"));
        assertFalse(BackupActivityNew.progressDialog.isShowing());

        // Clearing the log keeps the second wait from matching the backup's error.
        BackupActivityNew.logText = "";
        backup.findViewById(R.id.buttonPrefsRestore).performClick();
        pick(backup, docs);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> BackupActivityNew.logText.contains("FileNotFoundException"));
        assertFalse(BackupActivityNew.progressDialog.isShowing());
        // The failed restore leaves the single agency in place.
        assertEquals(1, MainActivityBase.agencies.size());
    }

    @Test
    public void newBackupOrRestoreCancelledLogsDash() {
        BackupActivityNew backup = openFromMenu(startApp(), R.id.action_backup_new, BackupActivityNew.class);
        File[] docs = documents();

        backup.findViewById(R.id.buttonPrefsSave).performClick();
        pick(backup, docs);
        // Declining the confirmation after all four picks logs the operation name followed by a
        // dash, once for backup and once for restore.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        backup.findViewById(R.id.buttonPrefsRestore).performClick();
        pick(backup, docs);
        confirm(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(context.getString(R.string.backup) + " -\n" + context.getString(R.string.restore) + " -\n", text(backup));
        // A declined backup writes nothing, so the first document is never created.
        assertFalse(docs[0].exists());
    }
}
