package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ui.PrintTestPrinter.commands;
import static ui.PrintTestPrinter.editorWithText;
import static ui.PrintTestPrinter.settings;
import static ui.PrintTestPrinter.waitUntil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.epaste.printer.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import utils.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class PrintLabelTest {

    /** main_tab prints the copies set, each after the printer's status reply, and keeps a history entry a copy. */
    @Test
    public void printsEachCopyAfterTheStatusReplyAndSavesHistory() throws Exception {
        PrintTestPrinter printer = new PrintTestPrinter();
        settings("copy", 2);
        ActivityController<MainActivity> main = editorWithText();
        PrintTestPrinter.connect();
        String[] old = new File(StoragePaths.APP_DIR, "history").list();
        List<String> before = Arrays.asList(old == null ? new String[0] : old);
        main.get().findViewById(R.id.main_tab).performClick();

        waitUntil(5000, () -> commands(printer.written()).startsWith("RQ"));
        printer.reply(0x12);
        waitUntil(5000, () -> commands(printer.written()).endsWith("FFF"));
        assertTrue(commands(printer.written()).matches("RQ+RFFF"));

        // APP_DIR keeps the class's first storage; content.plist goes to this test's (one folder on a device).
        File[] history = new File(StoragePaths.APP_DIR, "history").listFiles((dir, name) -> !before.contains(name));
        assertEquals(2, history.length);
        for (File entry : history) {
            assertTrue(new File(entry, "image.jpg").length() > 0);
            File storage = Environment.getExternalStorageDirectory();
            assertTrue(new File(storage, "epaste/history/" + entry.getName() + "/content.plist").length() > 0);
        }
        main.pause().stop().destroy();
        printer.off();
    }

    /** A second tap on main_tab while a copy waits for the status reply asks, then ends the job with the feed. */
    @Test
    public void printingCanBeCancelled() throws Exception {
        PrintTestPrinter printer = new PrintTestPrinter();
        settings("copy", 3);
        ActivityController<MainActivity> main = editorWithText();
        PrintTestPrinter.connect();
        main.get().findViewById(R.id.main_tab).performClick();
        waitUntil(5000, () -> commands(printer.written()).startsWith("RQ"));
        main.get().findViewById(R.id.main_tab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(5000, () -> commands(printer.written()).endsWith("FFF"));
        assertTrue(commands(printer.written()).matches("RQ+FFF"));
        main.pause().stop().destroy();
        printer.off();
    }

    /**
     * The label width setting picks the raster width (6 mm: 42 dots, 9 mm: 60, 12 mm: 64) in GS v 0 normal mode;
     * algorithm 1 sends the rows in blocks. The label's background prints white: its first row is blank.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rasterHeaderFollowsWidthAndAlgorithm() throws Exception {
        byte[] narrow = printOne(6, 0);
        assertEquals("RFFF", commands(narrow));
        assertHeader(narrow, 6);
        assertArrayEquals(new byte[6], Arrays.copyOfRange(narrow, 8, 14));

        byte[] middle = printOne(9, 0);
        assertEquals("RFFF", commands(middle));
        assertHeader(middle, 8);

        byte[] wide = printOne(12, 0);
        assertEquals("RFFF", commands(wide));
        assertHeader(wide, 8);

        byte[] banded = printOne(12, 1);
        assertTrue(commands(banded).matches("RR+FFF"));
        assertHeader(banded, 8);
    }

    private static void assertHeader(byte[] bytes, int bytesPerRow) {
        assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0, (byte) bytesPerRow, 0}, Arrays.copyOfRange(bytes, 0, 6));
    }

    /** One copy at the given width (mm) and algorithm, to a fresh printer (closing the editor closes the link). */
    private static byte[] printOne(int width, int algorithm) throws Exception {
        settings("width", width);
        RuntimeEnvironment.getApplication().getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE)
                .edit().putInt("algorithm", algorithm).commit();
        ShadowBluetoothDevice.reset();
        PrintTestPrinter printer = new PrintTestPrinter();
        ActivityController<MainActivity> main = editorWithText();
        PrintTestPrinter.connect();
        main.get().findViewById(R.id.main_tab).performClick();
        waitUntil(5000, () -> commands(printer.written()).endsWith("FFF"));
        main.pause().stop().destroy();
        printer.off();
        return printer.written();
    }

    /** ModelActivity, opened on a local ESC template (a text and an EAN-13), sends its ESC/POS commands to the printer. */
    @Test
    public void receiptTemplatePrintsOnThePrinter() throws Exception {
        PrintTestPrinter printer = new PrintTestPrinter();
        PrintTestPrinter.connect();
        File template = new File(RuntimeEnvironment.getApplication().getFilesDir(), "price_label.plist");
        Files.copy(new File("stubs/server-data/templates.example/price_label.plist").toPath(), template.toPath());
        Intent intent = new Intent().putExtra("type", "ESC").putExtra("fileName", template.getPath());
        ActivityController<ModelActivity> model = Robolectric.buildActivity(ModelActivity.class, intent).setup();
        model.get().findViewById(R.id.btn_print).performClick();
        waitUntil(3000, () -> new String(printer.written(), StandardCharsets.ISO_8859_1).endsWith("\u001bd\u0007"));

        // ESC @, GS w 1; the text, ESC d 0; HRI below (GS H 2), GS k EAN-13; ESC d 7; the template's one copy.
        String sent = new String(printer.written(), StandardCharsets.ISO_8859_1);
        assertTrue(sent.matches("(?s)\u001b@\u001dw\u0001Price 9\\.90\u001bd\u0000\u001dH\u0002\u001dkC.690123456789.*\u001bd\u0007"));
        assertEquals(1, sent.split("\u001b@", -1).length - 1);
        model.pause().stop().destroy();
        printer.off();
    }
}
