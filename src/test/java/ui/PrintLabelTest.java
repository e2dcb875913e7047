package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.commands;
import static ui.PrintTestPrinter.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.epaste.printer.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import db.DBOpenHelper;
import utils.App;
import utils.PrinterConnection;
import utils.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class PrintLabelTest {
    private PrintTestPrinter printer;
    private ActivityController<MainActivity> main;

    /** A connected printer, the settings given, and the editor holding one line of text. */
    private MainActivity editorWithText(ContentValues settings) throws Exception {
        printer = new PrintTestPrinter();
        SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.update("escSetting", settings, null, null);
        db.close();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        new PrinterConnection.Builder().setMacAddress(PrintTestPrinter.ADDRESS).build().connect();
        waitUntil(2000, () -> App.getInstance().connectState == 2);
        MainActivity editor = main.get();
        editor.findViewById(R.id.main_option_text_button).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("text", "PRICE 42").putExtra("size", 15).putExtra("type", "Default"));
        return editor;
    }

    @After
    public void tearDown() throws Exception {
        main.pause().stop().destroy();
        printer.off();
    }

    /** main_tab prints the copies set, each after the printer's status reply, and keeps a history entry. */
    @Test
    public void printsEachCopyAfterTheStatusReplyAndSavesHistory() throws Exception {
        ContentValues settings = new ContentValues();
        settings.put("copy", 2);
        MainActivity editor = editorWithText(settings);
        String[] old = new File(StoragePaths.APP_DIR, "history").list();
        java.util.List<String> before = java.util.Arrays.asList(old == null ? new String[0] : old);
        editor.findViewById(R.id.main_tab).performClick();

        waitUntil(5000, () -> commands(printer.written()).startsWith("RQ"));
        printer.reply((byte) 0x12);
        waitUntil(5000, () -> commands(printer.written()).endsWith("FFF"));
        assertTrue(commands(printer.written()).matches("RQ+RFFF"));

        // One entry a printed copy. StoragePaths.APP_DIR keeps the first test's storage for the whole class, while
        // content.plist is written under this test's storage: the same folder on a device.
        File[] history = new File(StoragePaths.APP_DIR, "history").listFiles((dir, name) -> !before.contains(name));
        assertEquals(2, history.length);
        for (File entry : history) {
            assertTrue(new File(entry, "image.jpg").length() > 0);
            File storage = Environment.getExternalStorageDirectory();
            assertTrue(new File(storage, "epaste/history/" + entry.getName() + "/content.plist").length() > 0);
        }
    }

    /** A second tap on main_tab while a copy waits for the status reply asks, then ends the job with the feed. */
    @Test
    public void printingCanBeCancelled() throws Exception {
        ContentValues settings = new ContentValues();
        settings.put("copy", 3);
        MainActivity editor = editorWithText(settings);
        editor.findViewById(R.id.main_tab).performClick();
        waitUntil(5000, () -> commands(printer.written()).startsWith("RQ"));
        editor.findViewById(R.id.main_tab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(5000, () -> commands(printer.written()).endsWith("FFF"));
        assertTrue(commands(printer.written()).matches("RQ+FFF"));
    }
}
