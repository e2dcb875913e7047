package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.waitUntil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.epaste.printer.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import db.SettingDao;
import utils.PrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class PrintSettingsTest {
    private static final byte[] STANDBY_QUERY = {0x1f, 0x1b, 0x1f, 0x54, 0x49, 0x54};
    private static final byte[] STANDBY_SET = {0x1f, 0x1b, 0x1f, 0x53, 0x49, 0x54};

    /**
     * The settings tab: the printer's standby time is read and shown; width, copies and standby set here are kept
     * in escSetting, where the editor reads them, and the standby time is sent to the printer on leaving.
     */
    @Test
    public void settingsAreKeptAndStandbyIsSent() throws Exception {
        final PrintTestPrinter printer = new PrintTestPrinter();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        new PrinterConnection.Builder().setMacAddress(PrintTestPrinter.ADDRESS).build().connect();
        main.get().findViewById(R.id.custom).performClick();
        ActivityController<CustomActivity> custom =
                Robolectric.buildActivity(CustomActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        final CustomActivity screen = custom.get();

        waitUntil(5000, () -> Arrays.equals(STANDBY_QUERY, Arrays.copyOf(printer.written(), 6)));
        printer.reply((byte) 0x2c, (byte) 0x01, (byte) 0x00);
        waitUntil(3000, () -> text(screen, R.id.tv_standby).equals("5 min"));

        screen.findViewById(R.id.label_width).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ((EditText) screen.findViewById(R.id.et_copy)).setText("3");
        setStandby(screen, "10");
        assertEquals("10 min", text(screen, R.id.tv_standby));
        int before = printer.written().length;
        custom.pause().stop().destroy();
        Context context = RuntimeEnvironment.getApplication();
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

    /**
     * Standby: the reply's two bytes before the last are seconds, low byte first, shown in whole minutes; a reply
     * under three bytes is ignored; the dialog refuses 0; minutes go out as seconds in two bytes.
     */
    @Test
    public void standbySeconds() throws Exception {
        ActivityController<CustomActivity> custom = Robolectric.buildActivity(CustomActivity.class).setup();
        CustomActivity screen = custom.get();
        standbyReply(0x2c, 0x01, 0x00);
        assertEquals("5 min", text(screen, R.id.tv_standby));
        standbyReply(0x07, 0x20, 0x1c, 0x55);
        assertEquals("120 min", text(screen, R.id.tv_standby));
        standbyReply(0xb3, 0x00, 0x00);
        assertEquals("2 min", text(screen, R.id.tv_standby));
        standbyReply(0x3c, 0x00);
        assertEquals("2 min", text(screen, R.id.tv_standby));

        setStandby(screen, "0");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2 min", text(screen, R.id.tv_standby));
        ShadowDialog.getLatestDialog().dismiss();

        // Sent when the screen goes, to the connected printer.
        assertEquals("1f1b1f5349543c00", sentOnLeaving(custom, "1"));
        assertEquals("1f1b1f534954201c", sentOnLeaving(Robolectric.buildActivity(CustomActivity.class).setup(), "120"));
    }

    private static String sentOnLeaving(ActivityController<CustomActivity> custom, String minutes) throws Exception {
        ShadowBluetoothDevice.reset();
        final PrintTestPrinter printer = new PrintTestPrinter();
        new PrinterConnection.Builder().setMacAddress(PrintTestPrinter.ADDRESS).build().connect();
        setStandby(custom.get(), minutes);
        custom.pause().stop().destroy();
        waitUntil(3000, () -> printer.written().length >= STANDBY_SET.length + 2);
        printer.off();
        StringBuilder hex = new StringBuilder();
        for (byte b : printer.written()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void setStandby(CustomActivity screen, String minutes) {
        screen.findViewById(R.id.ll_standby).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_standby)).setText(minutes);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void standbyReply(int... bytes) {
        byte[] buffer = new byte[1024];
        for (int i = 0; i < bytes.length; i++) {
            buffer[i] = (byte) bytes[i];
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action_query_printer_standby")
                .putExtra("content", buffer).putExtra("cnt", bytes.length));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(CustomActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
