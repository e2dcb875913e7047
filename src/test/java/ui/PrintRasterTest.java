package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.commands;
import static ui.PrintTestPrinter.waitUntil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.epaste.printer.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import db.DBOpenHelper;
import utils.PrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class PrintRasterTest {

    /**
     * The label width setting picks the raster width (6 mm: 42 dots, 9 mm: 60, 12 mm: 64) in GS v 0 normal mode;
     * algorithm 1 sends the same image in blocks of at most 255 lines.
     */
    @Test
    public void rasterHeaderFollowsWidthAndAlgorithm() throws Exception {
        byte[] narrow = printLabel(6, 0);
        assertEquals("RFFF", commands(narrow));
        assertHeader(narrow, 0, 6);

        byte[] middle = printLabel(9, 0);
        assertEquals("RFFF", commands(middle));
        assertHeader(middle, 0, 8);
        int lines = lines(middle, 0);
        for (int row = 0; row < lines; row++) {
            // 60 dots fill 7.5 bytes: the last four bits of every row stay white.
            assertEquals(0, middle[8 + row * 8 + 7] & 0x0f);
        }

        byte[] wide = printLabel(12, 0);
        assertEquals("RFFF", commands(wide));
        assertHeader(wide, 0, 8);
        int wideLines = lines(wide, 0);
        assertTrue(wideLines > 255);

        byte[] banded = printLabel(12, 1);
        assertTrue(commands(banded).matches("RR+FFF"));
        // Full blocks of 255 lines, then the rest; together the same rows as the single block.
        java.io.ByteArrayOutputStream rows = new java.io.ByteArrayOutputStream();
        int at = 0;
        int total = 0;
        while (banded[at] == 0x1d) {
            assertHeader(banded, at, 8);
            int count = lines(banded, at);
            total += count;
            assertTrue(count == 255 || total == wideLines);
            rows.write(banded, at + 8, 8 * count);
            at += 8 + 8 * count;
        }
        assertEquals(wideLines, total);
        assertTrue(Arrays.equals(Arrays.copyOfRange(wide, 8, 8 + 8 * wideLines), rows.toByteArray()));
    }

    private static void assertHeader(byte[] bytes, int at, int bytesPerRow) {
        assertEquals(Arrays.toString(new byte[]{0x1d, 0x76, 0x30, 0, (byte) bytesPerRow, 0}),
                Arrays.toString(Arrays.copyOfRange(bytes, at, at + 6)));
    }

    private static int lines(byte[] bytes, int at) {
        return (bytes[at + 6] & 0xff) + (bytes[at + 7] & 0xff) * 256;
    }

    /** One copy of a one-line label at the given width (mm) and algorithm; returns the bytes it sent. */
    private static byte[] printLabel(int width, int algorithm) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("width", width);
        SQLiteDatabase db = new DBOpenHelper(context).getWritableDatabase();
        db.update("escSetting", values, null, null);
        db.close();
        context.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE).edit().putInt("algorithm", algorithm).commit();
        // A fresh printer each time: closing the editor closes the link and its socket.
        ShadowBluetoothDevice.reset();
        PrintTestPrinter printer = new PrintTestPrinter();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        new PrinterConnection.Builder().setMacAddress(PrintTestPrinter.ADDRESS).build().connect();
        MainActivity editor = main.get();
        editor.findViewById(R.id.main_option_text_button).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("text", "PRICE 42").putExtra("size", 15).putExtra("type", "Default"));
        editor.findViewById(R.id.main_tab).performClick();
        waitUntil(5000, () -> commands(printer.written()).endsWith("FFF"));
        main.pause().stop().destroy();
        printer.off();
        return printer.written();
    }
}
