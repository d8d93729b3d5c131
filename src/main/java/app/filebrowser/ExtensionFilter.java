/*
 * Accepts only readable entries from a directory listing, passing every readable directory and
 * every readable file when the extension is empty.
 */
package app.filebrowser;

import com.dorrotia.stockagent2.filebrowser.FileBrowser;

import java.io.File;
import java.io.FilenameFilter;

public class ExtensionFilter implements FilenameFilter {
    public ExtensionFilter(FileBrowser fileBrowser, String extension) {
        this.extension = extension;
    }

    @Override
    public boolean accept(File dir, String name) {
        File file = new File(dir.getPath() + File.separator + name);

        if (!file.canRead())
            return false;

        if (file.isDirectory() || extension.isEmpty())
            return true;

        // Compares the name ending case-insensitively, so extension "txt" accepts "NOTES.TXT".
        return name.toLowerCase().endsWith(extension.toLowerCase());
    }

    public final String extension;
}
