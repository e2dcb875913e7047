package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.epaste.printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import db.SettingDao;
import utils.App;
import utils.PrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class PrintConnectTest {

    /** link_state, Bluetooth row, the bonded ePaste_ printer: connected, remembered, then disconnected. */
    @Test
    public void connectsRemembersAndDisconnects() throws Exception {
        final PrintTestPrinter printer = new PrintTestPrinter();
        final App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        ActivityController<PrinterConActivity> con = openPrinterScreen(main);
        con.get().findViewById(R.id.bluetooth).performClick();
        ShadowActivity.IntentForResult request = shadowOf(con.get()).getNextStartedActivityForResult();
        final ActivityController<BluetoothActivity> bluetooth =
                Robolectric.buildActivity(BluetoothActivity.class, request.intent).setup();
        final ListView list = bluetooth.get().findViewById(R.id.connectedAndDisConn);
        waitUntil(5000, () -> list.getAdapter().getCount() == 3);
        shadowOf(list).performItemClick(1);
        waitUntil(5000, () -> app.connectState == 2 && bluetooth.get().isFinishing());
        assertTrue(printer.socketConnected());
        assertEquals(PrintTestPrinter.NAME, app.printerName);
        assertEquals(Activity.RESULT_OK, shadowOf(bluetooth.get()).getResultCode());
        bluetooth.pause().stop().destroy();
        assertEquals(PrintTestPrinter.ADDRESS, SettingDao.getConnLastPrinterBleAddress(app));
        assertEquals(PrintTestPrinter.NAME, SettingDao.getConnLastPrinterBleName(app));
        shadowOf(con.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(con.get().isFinishing());
        con.pause().stop().destroy();

        // Back on the printer screen the link shows as connected; disconnect closes it.
        con = openPrinterScreen(main);
        assertEquals(PrintTestPrinter.NAME, ((TextView) con.get().findViewById(R.id.bluetooth_state)).getText().toString());
        con.get().findViewById(R.id.bluetooth).performClick();
        final ActivityController<BluetoothActivity> again = Robolectric.buildActivity(BluetoothActivity.class,
                shadowOf(con.get()).getNextStartedActivityForResult().intent).setup();
        again.get().findViewById(R.id.link_state).performClick();
        waitUntil(2000, () -> app.connectState == 0);
        assertFalse(printer.socketConnected());
        assertFalse(PrinterConnection.getCurrent().isConnected());
        again.pause().stop().destroy();
        con.pause().stop().destroy();
        main.pause().stop().destroy();
        printer.off();
    }

    private static ActivityController<PrinterConActivity> openPrinterScreen(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.link_state).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PrinterConActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrinterConActivity.class, intent).setup();
    }
}
