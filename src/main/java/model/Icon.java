// One picture from the assets' Icons folders: its asset path (folder + "/" + file) and the decoded bitmap.
package model;

import android.graphics.Bitmap;

public class Icon {
    private String path;
    private Bitmap bitmap;

    public Icon(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
    }

    /**
     * The asset path, opened with AssetManager.open.
     */
    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
