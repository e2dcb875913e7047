/*
 * Checks how the app links to a printer: choosing a bonded Bluetooth printer from the device list,
 * reconnecting on a later start to the printer saved in settings, and choosing an attached USB
 * printer. Each Bluetooth test creates a PrintTestPrinter, reads its socketConnected, and turns it
 * off at the end. Connection work finishes after the click returns, so the tests wait on the
 * application's connectState with waitUntil, treating 2 as connected and 0 as closed. Screens are
 * chained by taking each intent an activity started from its shadow and building the next activity
 * from it.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import com.epaste.printer.R;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import db.SettingDao;
import utils.App;
import utils.PreferenceHelper;
import utils.PrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class PrintConnectTest {

    /** link_state, Bluetooth row, the bonded ePaste_ printer (a nameless bonded device aside): connected, remembered, then disconnected. */
    @Test
    public void connectsRemembersAndDisconnects() throws Exception {
        PrintTestPrinter printer = new PrintTestPrinter();
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // first among the bonded devices: one whose name is not known
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A LinkedHashSet keeps insertion order, so the nameless device comes before the bonded
        // devices the shadow already held.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(Collections.singleton(adapter.getRemoteDevice("66:77:88:99:AA:BB")));
        bonded.addAll(adapter.getBondedDevices());
        shadowOf(adapter).setBondedDevices(bonded);
        ActivityController<MainActivity> main = PrintTestPrinter.startApp();

        ActivityController<PrinterConActivity> con = openPrinterScreen(main);
        con.get().findViewById(R.id.bluetooth).performClick();
        ShadowActivity.IntentForResult request = shadowOf(con.get()).getNextStartedActivityForResult();
        ActivityController<BluetoothActivity> bluetooth = Robolectric.buildActivity(BluetoothActivity.class, request.intent).setup();
        ListView list = bluetooth.get().findViewById(R.id.connectedAndDisConn);
        // The row count is waited for, not asserted at once, because the list may fill after setup
        // returns; the click only makes sense once three rows exist.
        waitUntil(5000, () -> list.getAdapter().getCount() == 3);
        shadowOf(list).performItemClick(1);
        // Both conditions are awaited together: the link is up and the list screen has finished
        // itself.
        waitUntil(5000, () -> app.connectState == 2 && bluetooth.get().isFinishing());
        assertTrue(printer.socketConnected());
        assertEquals(PrintTestPrinter.NAME, app.printerName);
        // This is the result the printer screen gets back from the list screen it started for a
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(bluetooth.get()).getResultCode());
        bluetooth.pause().stop().destroy();
        // The chosen printer's address and name are saved through SettingDao as the last printer.
        assertEquals(PrintTestPrinter.ADDRESS, SettingDao.getConnLastPrinterBleAddress(app));
        assertEquals(PrintTestPrinter.NAME, SettingDao.getConnLastPrinterBleName(app));
        con.pause().stop().destroy();

        // Back on the printer screen the link shows as connected; disconnect closes it.
        con = openPrinterScreen(main);
        // On a fresh printer screen the state text shows the printer's name, read from the link
        // that is already open.
        assertEquals(PrintTestPrinter.NAME, ((TextView) con.get().findViewById(R.id.bluetooth_state)).getText().toString());
        con.get().findViewById(R.id.bluetooth).performClick();
        ActivityController<BluetoothActivity> again = Robolectric.buildActivity(BluetoothActivity.class,
                shadowOf(con.get()).getNextStartedActivityForResult().intent).setup();
        // With a link open, link_state on the list screen closes it. The close is checked both in
        // the application's state and in the shared PrinterConnection.
        again.get().findViewById(R.id.link_state).performClick();
        waitUntil(2000, () -> app.connectState == 0);
        assertFalse(printer.socketConnected());
        assertFalse(PrinterConnection.getCurrent().isConnected());
        again.pause().stop().destroy();
        con.pause().stop().destroy();
        main.pause().stop().destroy();
        printer.off();
    }

    /** A later start of the app reconnects, unasked, to the printer remembered in escSetting; losing it disconnects. */
    @Test
    public void laterStartReconnectsTheRememberedPrinter() throws Exception {
        PrintTestPrinter printer = new PrintTestPrinter();
        App app = (App) RuntimeEnvironment.getApplication();
        // The remembered printer goes into settings before onCreate runs again, so start-up finds
        // it there.
        PrintTestPrinter.settings("conn_last_printer_ble_address", PrintTestPrinter.ADDRESS);
        PrintTestPrinter.settings("conn_last_printer_ble_name", PrintTestPrinter.NAME);
        // The application's start-up runs again, as on the next launch.
        app.onCreate();
        // Once onCreate has run, first_use_app reads false, so this start counts as a later launch
        // and not the first one.
        assertFalse(PreferenceHelper.getInstance(app).getBoolean("first_use_app", true));

        ActivityController<MainActivity> main = PrintTestPrinter.startApp();
        // No screen is touched here: the link must come up on its own within eight seconds.
        waitUntil(8000, () -> app.connectState == 2);
        assertTrue(printer.socketConnected());
        assertEquals(PrintTestPrinter.NAME, app.printerName);
        // The printer goes away: the link closes (144) and the editor shows it.
        printer.off();
        // Turning the printer off is enough for the app to see the link drop. The toast is checked
        // only after both states read closed.
        waitUntil(3000, () -> app.connectState == 0 && !PrinterConnection.getCurrent().isConnected());
        assertEquals(app.getString(R.string.disconn), ShadowToast.getTextOfLatestToast());
        main.pause().stop().destroy();
    }

    private static ActivityController<PrinterConActivity> openPrinterScreen(ActivityController<MainActivity> main) {
        // link_state on the editor opens the printer screen, which is built from the intent taken
        // from the editor's shadow.
        main.get().findViewById(R.id.link_state).performClick();
        return Robolectric.buildActivity(PrinterConActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    /** The usb row lists the attached USB printer; choosing it connects through the printer link. */
    @Test
    public void choosingAnAttachedUsbPrinterConnects() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The device is registered with permission granted before the editor starts, so it is
        // already attached when the USB screen is set up.
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), true);
        ActivityController<MainActivity> main = PrintTestPrinter.startApp();
        ActivityController<PrinterConActivity> con = openPrinterScreen(main);
        con.get().findViewById(R.id.usb).performClick();
        ActivityController<UsbActivity> screen =
                Robolectric.buildActivity(UsbActivity.class, shadowOf(con.get()).getNextStartedActivity()).setup();
        ListView list = screen.get().findViewById(R.id.lv_usb_devices);
        // Unlike the Bluetooth list, the count is asserted at once, so the USB list must be filled
        // during setup.
        assertEquals(1, list.getAdapter().getCount());
        // The row's own view is clicked, not an item click on the list, so the connect must be
        // wired to the row view.
        list.getAdapter().getView(0, null, list).performClick();
        waitUntil(3000, () -> app.connectState == 2);
        assertTrue(PrinterConnection.getCurrent().isConnected());
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        con.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** A printer-class device with one interface holding a bulk OUT endpoint. */
    private static UsbDevice usbPrinter() {
        // The interface carries the standard USB printer class.
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Endpoint address 0x01 has the direction bit clear, which makes it an OUT endpoint; it
        // uses bulk transfers with 64-byte packets.
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "ePaste", "ePaste_U1", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // build needs a serial reader; this one returns the same serial the builder
                    // was given.
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }
}
