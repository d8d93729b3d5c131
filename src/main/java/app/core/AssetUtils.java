/*
 * Static helpers around one shared Context: init stores the first Context it is given,
 * loadProperties reads asset files through it, and decodeString turns a string of hex groups into
 * text. init must run before loadProperties.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetUtils {

    public static Context appContext;

    /**
     * The last two hex digits are the key. The rest is read as six-digit hex groups from the
     * right, so the rightmost group becomes the first char. Each group is divided by its 1-based
     * position and then by the key: with key 2, a first group of 194 gives 194 / 1 / 2 = 97. The
     * remaining length must be a multiple of six.
     */
    public static String decodeString(String encoded) {
        StringBuilder result = new StringBuilder();
        Integer code = 0;
        Integer key = 0;
        Integer divisor = 0;

        String hexGroup = encoded.substring(encoded.length() - 2);
        try {
            key = Integer.parseInt(hexGroup, 16);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        encoded = encoded.substring(0, encoded.length() - 2);

        while (!encoded.isEmpty()) {
            hexGroup = encoded.substring(encoded.length() - 6);
            encoded = encoded.substring(0, encoded.length() - 6);
            try {
                code = Integer.parseInt(hexGroup, 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                code = 0;
            }
            divisor++;
            code /= divisor;
            code /= key;

            result.append(Character.toString((char) code.intValue()));
        }

        return result.toString();
    }

    public static Properties loadProperties(String filename) {

        Properties props = new Properties();
        InputStream inputStream;

        try {
            AssetManager assetManager = AssetUtils.appContext.getAssets();
            // The asset name gets ".p" appended. A failed open or load is only printed, and
            // whatever was loaded, possibly nothing, is returned.
            inputStream = assetManager.open(filename + ".p");
            props.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props;
    }

    public static void init(Context context) {
        if (appContext == null)
            appContext = context;
    }
}
