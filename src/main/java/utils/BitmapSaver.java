// Writes a bitmap to a file: JPEG for .jpg/.jpeg names, PNG otherwise.
package utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {

    // No bitmap (a failed decode) writes nothing and returns false.
    public static boolean save(Context context, Bitmap bitmap, String path) throws IOException {
        if (bitmap == null) {
            return false;
        }
        String name = path.toLowerCase();
        Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        FileOutputStream out = new FileOutputStream(path);
        try {
            return bitmap.compress(format, 100, out);
        } finally {
            out.close();
        }
    }
}
