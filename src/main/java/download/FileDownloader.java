// Client of the template server (http://templates.example/): lists its folders and downloads template files.
package download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The server answers a GET of a folder URL (ending in "/") with one entry name per line, folder names
 * ending in "/"; a GET of a file URL returns the file. Paths here are server paths such as "/" or
 * "/shop/label.plist". All calls block: callers run them off the UI thread.
 */
public class FileDownloader {
    private static final HttpUrl SERVER = HttpUrl.parse("http://templates.example/");
    private static FileDownloader instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    /**
     * Rows of the folder dir, its sub-folders and .plist files: "key_path" the entry's name (what the
     * caller appends to the folder), "key_name" the name shown, without ".plist" (the thumbnail is named
     * after it). Below the top a ".." row comes first.
     */
    public List<Map<String, String>> listFiles(String dir) throws IOException {
        String relative = trimSlashes(dir);
        HttpUrl url = relative.isEmpty() ? SERVER : SERVER.newBuilder().addPathSegments(relative + "/").build();
        List<Map<String, String>> rows = new ArrayList<>();
        if (!relative.isEmpty()) {
            rows.add(row("..", ".."));
        }
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("listing " + url + " failed: " + response.code());
            }
            for (String line : response.body().string().split("\n")) {
                String name = line.trim();
                boolean folder = name.endsWith("/");
                if (folder) {
                    name = name.substring(0, name.length() - 1);
                }
                // the caller opens any row that is not a .plist as a folder
                if (name.isEmpty() || (!folder && !name.endsWith(".plist"))) {
                    continue;
                }
                String shown = folder ? name : name.substring(0, name.length() - ".plist".length());
                rows.add(row(name, shown));
            }
        }
        return rows;
    }

    /**
     * Saves the server file remotePath as getCacheDir()/<its file name>, where TemplateActivity reads it.
     * False when the server has no such file.
     */
    public boolean download(Context context, String remotePath) throws IOException {
        String relative = trimSlashes(remotePath);
        HttpUrl url = SERVER.newBuilder().addPathSegments(relative).build();
        File file = new File(context.getCacheDir(), new File(relative).getName());
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return true;
    }

    private static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    private static Map<String, String> row(String path, String name) {
        Map<String, String> row = new HashMap<>();
        row.put("key_path", path);
        row.put("key_name", name);
        return row;
    }
}
