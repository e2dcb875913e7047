package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ui.PrintTestPrinter.waitUntil;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import db.DBOpenHelper;
import utils.App;
import utils.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class PrintReconnectTest {

    /** A later start of the app reconnects, unasked, to the printer remembered in escSetting. */
    @Test
    public void laterStartReconnectsTheRememberedPrinter() throws Exception {
        PrintTestPrinter printer = new PrintTestPrinter();
        final App app = (App) RuntimeEnvironment.getApplication();
        ContentValues last = new ContentValues();
        last.put("conn_last_printer_ble_address", PrintTestPrinter.ADDRESS);
        last.put("conn_last_printer_ble_name", PrintTestPrinter.NAME);
        SQLiteDatabase db = new DBOpenHelper(app).getWritableDatabase();
        db.update("escSetting", last, null, null);
        db.close();
        // The application's start-up runs again, as on the next launch.
        app.onCreate();
        assertFalse(PreferenceHelper.getInstance(app).getBoolean("first_use_app", true));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(8000, () -> app.connectState == 2);
        assertTrue(printer.socketConnected());
        assertEquals(PrintTestPrinter.NAME, app.printerName);
        main.pause().stop().destroy();
        printer.off();
    }
}
