package ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.waitUntil;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.epaste.printer.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import utils.PrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class PrintStateTest {

    /** The state tab queries the connected printer and shows paper, charging and battery from its reply. */
    @Test
    public void stateScreenShowsThePrintersReply() throws Exception {
        final PrintTestPrinter printer = new PrintTestPrinter();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        new PrinterConnection.Builder().setMacAddress(PrintTestPrinter.ADDRESS).build().connect();
        main.get().findViewById(R.id.state).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<StateActivity> state = Robolectric.buildActivity(StateActivity.class, intent).setup();

        // DLE EOT 4 then DLE EOT 2, once a second.
        final byte[] queries = {0x10, 0x04, 0x04, 0x10, 0x04, 0x02};
        waitUntil(3000, () -> Arrays.equals(queries, Arrays.copyOf(printer.written(), 6)));
        printer.reply((byte) 0x08, (byte) 0x5f, (byte) 73, (byte) 0x5f);
        final TextView battery = state.get().findViewById(R.id.tv_electricity);
        waitUntil(3000, () -> "73%".equals(battery.getText().toString()));
        assertEquals("Error", text(state, R.id.tv_carton));
        assertEquals("Charging", text(state, R.id.tv_charge));
        state.pause().stop().destroy();
        main.pause().stop().destroy();
        printer.off();
    }

    /** Bit 3 of the first byte: paper; bit 6: charging done; battery only from a reply framed by 0x5f. */
    @Test
    public void statusAndBatteryParsing() {
        ActivityController<StateActivity> state = Robolectric.buildActivity(StateActivity.class).setup();
        reply(0x00, 0x5f, 100, 0x5f);
        assertEquals("Normal", text(state, R.id.tv_carton));
        assertEquals("Charging", text(state, R.id.tv_charge));
        assertEquals("100%", text(state, R.id.tv_electricity));

        reply(0x48, 0x5f, 0x14, 0x20, 0x5f);
        assertEquals("Error", text(state, R.id.tv_carton));
        assertEquals("Fully charged", text(state, R.id.tv_charge));
        assertEquals("32%", text(state, R.id.tv_electricity));

        // 0x77: bit 3 clear, bit 6 set among other bits; no 0x5f frame, so the battery keeps its last value.
        reply(0x77, 0x12);
        assertEquals("Normal", text(state, R.id.tv_carton));
        assertEquals("Fully charged", text(state, R.id.tv_charge));
        assertEquals("32%", text(state, R.id.tv_electricity));
        state.pause().stop().destroy();
    }

    /** A reply as the printer link broadcasts it: the bytes at the start of a larger buffer, and their count. */
    private static void reply(int... bytes) {
        byte[] buffer = new byte[1024];
        for (int i = 0; i < bytes.length; i++) {
            buffer[i] = (byte) bytes[i];
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action_query_printer_state")
                .putExtra("status", buffer).putExtra("cnt", bytes.length));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ActivityController<StateActivity> state, int id) {
        return ((TextView) state.get().findViewById(id)).getText().toString();
    }
}
