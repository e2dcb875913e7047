// File system helpers.
package utils;

import java.io.File;

public class FileUtils {

    // Makes the folder and any missing parents; true when it exists afterwards.
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
