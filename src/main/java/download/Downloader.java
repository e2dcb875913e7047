// Downloads the update APK into the external Download folder, then hands its path to the caller's handler (message 135).
package download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import log.LogUtil;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Downloader {
    private static final String TAG = Downloader.class.getSimpleName();

    /**
     * Blocking: callers run it on their own thread. apkName is the update JSON's "apkname"; baseUrl is
     * the entry the caller picked from the JSON's "orientation" map: the URL of the folder holding the APK
     * (the JSON's own folder). The file is saved as <external storage>/Download/<apkName>, where the
     * callers look for an earlier download before fetching again.
     */
    public static void downloadApk(Context context, Handler handler, String apkName, String baseUrl) {
        HttpUrl url = HttpUrl.parse(baseUrl).newBuilder().addPathSegment(apkName).build();
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, apkName);
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            dir.mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            LogUtil.logError(TAG, "download failed: " + e);
            return;
        }
        handler.obtainMessage(135, file.getPath()).sendToTarget();
    }
}
