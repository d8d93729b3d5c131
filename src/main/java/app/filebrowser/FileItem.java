/*
 * Plain holder for one listing entry: display name, full path and a directory flag.
 */
package app.filebrowser;

public class FileItem {
    public FileItem(String fileName, String filePath, boolean isDirectory) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.isDirectory = isDirectory;
    }

    public String fileName;
    public String filePath;
    public boolean isDirectory;
}
