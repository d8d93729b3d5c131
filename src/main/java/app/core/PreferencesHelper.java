/*
 * Holds the app's default SharedPreferences and copies all of them to and from a file or stream
 * using Java serialization. init must run before the rest; the import and export methods return a
 * status text instead of throwing. Export writes the whole preference map as one object. Import
 * reads it back through a stream that resolves only an allowed set of classes, then clears the
 * preferences and re-adds each entry by its type.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorrotia.stockagent2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferencesHelper {

    public static SharedPreferences prefs = null;

    /**
     * Class names that resolveClass accepts. Number is needed because serialized Integer, Long and
     * Float objects also carry their Number superclass descriptor. Any other class, Double
     * included, makes readObject fail with InvalidClassException.
     */
    private static final Set<String> PREF_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.String",
            "java.lang.Boolean",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float")));

    /**
     * The constructor reads the stream header, so input that is not Java serialization data fails
     * here. Every class descriptor is then checked against PREF_CLASSES, and every dynamic proxy
     * is refused.
     */
    private static ObjectInputStream openPrefsInput(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!PREF_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "unexpected class in preferences data");
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("unexpected proxy class in preferences data");
            }
        };
    }

    /**
     * Throws AssertionError when init has not run, rather than returning null.
     */
    public static SharedPreferences getPrefs() {
        if (prefs == null)
            throw new AssertionError("prefs cannot be null 0");

        return prefs;
    }

    /**
     * Only the first call has effect. With readAgain false, the defaults from the two XML files
     * are written only if they have not been applied before, and they never overwrite existing
     * values.
     */
    public static void init(Context appContext) {
        if (prefs == null) {

            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

            PreferenceManager.setDefaultValues(appContext, R.xml.pref_general, false);
            PreferenceManager.setDefaultValues(appContext, R.xml.pref_widget, false);
        }
    }

    public static String importPrefs(File file) {
        String result;
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
        if (prefs == null) return "prefs invalid";
        try {
            input = openPrefsInput(fileInput = new FileInputStream(file));
            SharedPreferences.Editor prefEdit = prefs.edit();
            // The clear is only staged in the editor and takes effect at apply, so a failed read
            // leaves the stored preferences unchanged.
            prefEdit.clear();
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            int i = 0;
            // Each value is stored with the putter for its runtime type. A value of any other type
            // is skipped but still counted in i.
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                if (v instanceof Boolean)
                    prefEdit.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    prefEdit.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    prefEdit.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    prefEdit.putLong(key, (Long) v);
                else if (v instanceof String)
                    prefEdit.putString(key, ((String) v));
                else if (v instanceof Set)
                    prefEdit.putStringSet(key, (Set<String>) v);
                i++;
            }
            prefEdit.apply();
            result = "(" + i + " entries)";
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
            result = e.getMessage();
        } finally {
            // Closing the ObjectInputStream also closes the file. The file is closed directly only
            // when wrapping it failed, for example on a bad header. A close error replaces the
            // result text.
            try {
                if (input != null) {
                    input.close();
                } else if (fileInput != null) {
                    fileInput.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                result = ex.getMessage();
            }
        }
        return result;
    }

    /**
     * Works like importPrefs, but the caller's stream is closed only if the ObjectInputStream was
     * created around it.
     */
    public static String importPrefsFromStream(InputStream is) {
        String result;
        ObjectInputStream input = null;
        if (prefs == null) return "prefs invalid";
        try {
            input = openPrefsInput(is);
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.clear();
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            int i = 0;
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                if (v instanceof Boolean)
                    prefEdit.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    prefEdit.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    prefEdit.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    prefEdit.putLong(key, (Long) v);
                else if (v instanceof String)
                    prefEdit.putString(key, ((String) v));
                else if (v instanceof Set)
                    prefEdit.putStringSet(key, (Set<String>) v);
                i++;
            }
            prefEdit.apply();
            result = "(" + i + " entries)";
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
            result = e.getMessage();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                result = ex.getMessage();
            }
        }
        return result;
    }

    /**
     * Writes the whole getAll map as a single object, the form the import methods read back. The
     * status text starts with a space, unlike the import's.
     */
    public static String exportPrefs(File file) {
        String result;
        ObjectOutputStream output = null;
        if (prefs == null) return "prefs invalid";
        try {
            output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(prefs.getAll());
            result = " (" + prefs.getAll().size() + " entries)";
        } catch (IOException e) {
            e.printStackTrace();
            result = e.getMessage();
        } finally {
            try {
                if (output != null) {
                    // Flushing before close pushes buffered object data to the file. A failure
                    // here replaces the result text.
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                result = ex.getMessage();
            }
        }
        return result;
    }

    /**
     * Works like exportPrefs; closing the ObjectOutputStream also closes the caller's stream.
     */
    public static String exportPrefsToStream(FileOutputStream fs) {
        String result;
        ObjectOutputStream output = null;
        if (prefs == null) return "prefs invalid";
        try {
            output = new ObjectOutputStream(fs);
            output.writeObject(prefs.getAll());
            result = " (" + prefs.getAll().size() + " entries)";
        } catch (IOException e) {
            e.printStackTrace();
            result = e.getMessage();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                result = ex.getMessage();
            }
        }
        return result;
    }
}
