/*
 * Drives the printer-state and printer-settings screens against the Bluetooth printer that
 * PrintTestPrinter fakes, and checks both what the app writes to the socket and what the screens
 * show. Replies reach a screen in one of two ways. Some are written into the socket's input, where
 * the app's reader picks them up. Others are sent straight from the test through status and
 * standby as broadcasts, which needs no connection. Every wait goes through waitUntil, which keeps
 * the main looper running so that posted UI updates land before a text view is read.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.waitUntil;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.epaste.printer.R;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import db.SettingDao;

@RunWith(RobolectricTestRunner.class)
public class PrintStateTest {

    /** The state tab queries the connected printer and shows paper, charging and battery from its reply. */
    @Test
    public void stateScreenShowsThePrintersReply() throws Exception {
        // Built before connecting, so the bonded device and the recording output stream already
        // exist when connect opens the socket.
        final PrintTestPrinter printer = new PrintTestPrinter();
        ActivityController<MainActivity> main = PrintTestPrinter.startApp();
        PrintTestPrinter.connect();
        // Robolectric only records the activity the tab starts, so the test builds StateActivity
        // itself from the recorded intent.
        main.get().findViewById(R.id.state).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<StateActivity> state = Robolectric.buildActivity(StateActivity.class, intent).setup();

        // DLE EOT 4 then DLE EOT 2, once a second.
        final byte[] queries = {0x10, 0x04, 0x04, 0x10, 0x04, 0x02};
        // copyOf pads with zeros while fewer than six bytes have been written, so this check keeps
        // failing until both queries have gone out.
        waitUntil(3000, () -> Arrays.equals(queries, Arrays.copyOf(printer.written(), 6)));
        // 0x08 has bit 3 set and bit 6 clear, and 73 sits between 0x5f frames, so the screen
        // should read Error, Charging, 73%.
        printer.reply(0x08, 0x5f, 73, 0x5f);
        waitUntil(3000, () -> shown(state.get()).equals("Error Charging 73%"));
        state.pause().stop().destroy();
        main.pause().stop().destroy();
        printer.off();
    }

    /** Bit 3 of the first byte: paper; bit 6: charging done; battery only from a reply framed by 0x5f. */
    @Test
    public void statusAndBatteryParsing() {
        // Built with no intent and no connection; every reply below arrives through status as a
        // broadcast.
        ActivityController<StateActivity> state = Robolectric.buildActivity(StateActivity.class).setup();
        // 0x00 leaves bits 3 and 6 clear, giving Normal and Charging, and the 100 inside the frame
        // gives 100%.
        status(0x00, 0x5f, 100, 0x5f);
        assertEquals("Normal Charging 100%", shown(state.get()));

        // 0x48 is 8 + 64, so bits 3 and 6 are both set; with two bytes in the frame the expected
        // value is the last one, 0x20 = 32.
        status(0x48, 0x5f, 0x14, 0x20, 0x5f);
        assertEquals("Error Fully charged 32%", shown(state.get()));

        // 0x77: bit 3 clear, bit 6 set among other bits; no 0x5f frame, so the battery keeps its last value.
        status(0x77, 0x12);
        assertEquals("Normal Fully charged 32%", shown(state.get()));
        state.pause().stop().destroy();
    }

    /** Settings tab: standby read from the printer; width, copies, standby kept in escSetting; standby sent on leaving. */
    @Test
    public void settingsAreKeptAndStandbyIsSent() throws Exception {
        final PrintTestPrinter printer = new PrintTestPrinter();
        ActivityController<MainActivity> main = PrintTestPrinter.startApp();
        PrintTestPrinter.connect();
        main.get().findViewById(R.id.custom).performClick();
        ActivityController<CustomActivity> custom =
                Robolectric.buildActivity(CustomActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        final CustomActivity screen = custom.get();

        final byte[] query = {0x1f, 0x1b, 0x1f, 0x54, 0x49, 0x54};
        waitUntil(5000, () -> Arrays.equals(query, Arrays.copyOf(printer.written(), 6)));
        // 0x2c + 0x01 × 256 = 300 s, read low byte first, which the screen shows as 5 min.
        printer.reply(0x2c, 0x01, 0x00);
        waitUntil(3000, () -> text(screen, R.id.tv_standby).equals("5 min"));

        // The third item of the width dialog is the one stored as width 12, as the assertion after
        // leaving shows.
        screen.findViewById(R.id.label_width).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ((EditText) screen.findViewById(R.id.et_copy)).setText("3");
        // The label changes at once, but the new standby reaches the printer only when the screen
        // is left.
        setStandby(screen, "10");
        assertEquals("10 min", text(screen, R.id.tv_standby));
        // Byte count before leaving; the set command has to appear after these, so it is looked
        // for at the new tail.
        int before = printer.written().length;
        custom.pause().stop().destroy();
        Context context = RuntimeEnvironment.getApplication();
        // Width and copies are read back from the database, so destroying the screen must have
        // stored them.
        assertEquals(12, SettingDao.getWidth(context));
        assertEquals(3, SettingDao.getCopy(context));
        // 10 minutes = 600 s = 0x0258, low byte first.
        final byte[] set = {0x1f, 0x1b, 0x1f, 0x53, 0x49, 0x54, 0x58, 0x02};
        waitUntil(3000, () -> {
            byte[] all = printer.written();
            return all.length >= before + set.length && Arrays.equals(set, Arrays.copyOfRange(all, all.length - set.length, all.length));
        });
        main.pause().stop().destroy();
        printer.off();
    }

    /** A printer that never answers the standby query, and a cleared copies field: leaving keeps the copies and ends the queries. */
    @Test
    public void leavingSettingsKeepsAnEmptyFieldsValueAndEndsTheQueries() throws Exception {
        final PrintTestPrinter printer = new PrintTestPrinter();
        final Set<Thread> earlier = pollingThreads(); // of settings screens other tests left open
        PrintTestPrinter.connect();
        ActivityController<CustomActivity> custom = Robolectric.buildActivity(CustomActivity.class).setup();
        // Six written bytes mean the standby query went out; no reply ever follows it.
        waitUntil(5000, () -> printer.written().length >= 6);
        ((EditText) custom.get().findViewById(R.id.et_copy)).setText("");
        custom.pause().stop().destroy();
        // Leaving with an empty copies field leaves the stored copies at 1.
        assertEquals(1, SettingDao.getCopy(RuntimeEnvironment.getApplication()));
        // This screen's polling thread must be gone: every thread with the prefix that is still
        // alive has to be one that existed before the screen opened.
        waitUntil(3000, () -> earlier.containsAll(pollingThreads()));
        printer.off();
    }

    /**
     * A snapshot of the live threads, matched only by the EscSettingFragment name prefix.
     */
    private static Set<Thread> pollingThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("EscSettingFragment")).collect(Collectors.toSet());
    }

    /**
     * Standby: the reply's seconds are unsigned bytes, shown in whole minutes; a reply under three bytes is ignored;
     * the dialog refuses 0.
     */
    @Test
    public void standbySeconds() throws Exception {
        ActivityController<CustomActivity> custom = Robolectric.buildActivity(CustomActivity.class).setup();
        CustomActivity screen = custom.get();
        // 0xb3 is 179 as an unsigned byte, not -77; 179 s shows as 2 whole minutes, with the
        // remainder dropped.
        standby(0xb3, 0x00, 0x00);
        assertEquals("2 min", text(screen, R.id.tv_standby));
        // Two bytes is fewer than the three a reply needs, so the label keeps 2 min.
        standby(0x3c, 0x00);
        assertEquals("2 min", text(screen, R.id.tv_standby));

        // A 0 is refused: the dialog stays open and the label is unchanged, so the test closes the
        // dialog itself.
        setStandby(screen, "0");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2 min", text(screen, R.id.tv_standby));
        ShadowDialog.getLatestDialog().dismiss();

        custom.pause().stop().destroy();
    }

    /**
     * Joins the paper, charge and battery texts with single spaces, the form the assertions
     * compare against.
     */
    private static String shown(Activity screen) {
        return text(screen, R.id.tv_carton) + " " + text(screen, R.id.tv_charge) + " " + text(screen, R.id.tv_electricity);
    }

    private static void status(int... bytes) {
        PrintTestPrinter.broadcast("action_query_printer_state", "status", bytes);
    }

    private static void standby(int... bytes) {
        PrintTestPrinter.broadcast("action_query_printer_standby", "content", bytes);
    }

    /**
     * Opens the standby dialog, types the minutes and presses the negative button, which applies
     * the value on this dialog. Idling the looper afterwards lets the posted update reach the
     * label.
     */
    private static void setStandby(CustomActivity screen, String minutes) {
        screen.findViewById(R.id.ll_standby).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_standby)).setText(minutes);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
