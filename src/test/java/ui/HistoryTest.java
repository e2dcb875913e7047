/*
 * Saves three print-history entries through the editor, then opens the history screen to check
 * their order, reopening them and deleting them. printed uses reflection to reach the editor's
 * private uiHandler and posts the save message that a print sends. It then writes the entry's
 * image and idles the main looper so the message has run before any file is checked. Entries are
 * saved out of time order, so the order the list shows can only come from sorting, not from the
 * order of saving.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.epaste.printer.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Print history: entries saved as a print saves them, listed newest first, reopened and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as README's start runs: the rows decode their images from files
public class HistoryTest {

    /**
     * The count of three asserted below holds only if freshStorage leaves this folder without
     * entries from earlier runs.
     */
    private static final File HISTORY = new File(TemplateTest.APP_DIR, "history");

    /** What sendPrintData does for each print: message 1050 saves content.plist, then the image. */
    private static void printed(MainActivity editor, String time) throws Exception {
        // getDeclaredField finds the private field declared on MainActivity itself, and
        // setAccessible lifts the access check so the test can read it.
        Field field = MainActivity.class.getDeclaredField("uiHandler");
        field.setAccessible(true);
        ((Handler) field.get(editor)).obtainMessage(1050, time).sendToTarget();
        // A small 40 by 20 bitmap is enough for a non-empty image.jpg, which the loop in the test
        // checks for every entry.
        editor.saveHistoryImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), time);
        // Idling runs the posted message on the main thread; without it, content.plist might not
        // exist yet when the files are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowDate(ListView list, int row) {
        // Builds a fresh row view for the position, with no view to recycle, and reads its trimmed
        // date text.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.item_date)).getText().toString().trim();
    }

    @Test
    public void printsAreListedNewestFirstReopenedAndDeleted() throws Exception {
        TemplateTest.freshStorage();
        ActivityController<MainActivity> controller = PrintTestPrinter.startApp();
        MainActivity editor = controller.get();
        PrintTestPrinter.addText(editor, "one");
        printed(editor, "2026_12_18_10_00_00");
        PrintTestPrinter.addText(editor, "two");
        PrintTestPrinter.addText(editor, "three");
        // Texts build up on the editor, so this entry is saved with three of them. That is the
        // number the reopen check below counts.
        printed(editor, "2026_12_18_12_00_00");
        PrintTestPrinter.addText(editor, "four");
        // This entry is saved last but its time falls between the other two, so it must appear in
        // the middle of the list.
        printed(editor, "2026_12_18_11_00_00");
        for (String time : new String[]{"2026_12_18_10_00_00", "2026_12_18_11_00_00", "2026_12_18_12_00_00"}) {
            assertTrue(time, new File(HISTORY, time + "/image.jpg").length() > 0);
            assertTrue(time, new File(HISTORY, time + "/content.plist").isFile());
        }

        editor.findViewById(R.id.main_option_cloud_button).performClick();
        ActivityController<HistoryActivity> historyController =
                Robolectric.buildActivity(HistoryActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        HistoryActivity history = historyController.get();
        ListView list = history.findViewById(R.id.lv);
        assertEquals(3, list.getAdapter().getCount());
        // Folder names written with underscores are shown as dates with dashes and colons, with
        // the newest first.
        assertEquals("2026-12-18 12:00:00", rowDate(list, 0));
        assertEquals("2026-12-18 11:00:00", rowDate(list, 1));
        assertEquals("2026-12-18 10:00:00", rowDate(list, 2));

        // a tap shows the entry; its open button puts it back on the editor
        list.performItemClick(null, 0, 0);
        // ib1 is the open button. The intent it starts is passed to the editor, which is still
        // alive, as a new intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.ib1).performClick();
        controller.newIntent(shadowOf(history).getNextStartedActivity());
        // Three views on the canvas show that the newest entry, the one saved with three texts,
        // was put back.
        assertEquals(3, MainActivity.canvas.getChildCount());

        // the dialog's delete button, then a long press
        list.performItemClick(null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.ib2).performClick();
        assertFalse(new File(HISTORY, "2026_12_18_10_00_00").exists());
        // After that delete, position 0 is still the newest entry, and a long press removes its
        // folder as well.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertFalse(new File(HISTORY, "2026_12_18_12_00_00").exists());
        // Only the middle entry is left, now at the top of the list.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2026-12-18 11:00:00", rowDate(list, 0));
        historyController.pause().stop().destroy();
        controller.pause().stop().destroy();
    }
}
