// The application: the printer link state the screens share, and the program's start-up work.
package utils;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import db.SettingDao;
import service.ExceptionCollectService;
import service.NetworkService;

public class App extends Application {
    private static App instance;

    /**
     * 0 not connected, 1 connecting, 2 connected.
     */
    public int connectState = 0;
    public String printerAddress = "";
    public String printerName = "";
    /**
     * Title of the connect-status menu item.
     */
    public String statusTitle = "";

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        markFirstUse();
        ensureSettingRow();
        startService(new Intent(this, ExceptionCollectService.class));
        startService(new Intent(this, NetworkService.class));
    }

    // "first_use_app" is true during the first run only; MainActivity auto-connects on later runs.
    private void markFirstUse() {
        PreferenceHelper preferences = PreferenceHelper.getInstance(this);
        preferences.putBoolean("first_use_app", !preferences.contains("first_use_app"));
    }

    // Every SettingDao getter reads the single escSetting row; a new table has none.
    private void ensureSettingRow() {
        Cursor cursor = SettingDao.queryTable(this, "escSetting", new String[]{"_id"});
        boolean empty = cursor.getCount() == 0;
        cursor.close();
        if (empty) {
            // The key and the label width of EscSettingFragment's default row; every other column takes its default.
            ContentValues values = new ContentValues(2);
            values.put("_id", 1);
            values.put("width", 6);
            SettingDao.insertRow(this, "escSetting", values);
        }
    }
}
