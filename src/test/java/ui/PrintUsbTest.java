package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.waitUntil;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.epaste.printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import utils.App;
import utils.PrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class PrintUsbTest {

    /** The usb row lists the attached USB printer; choosing it connects through the printer link. */
    @Test
    public void choosingAnAttachedUsbPrinterConnects() throws Exception {
        final App app = (App) RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.link_state).performClick();
        ActivityController<PrinterConActivity> con = Robolectric.buildActivity(PrinterConActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        con.get().findViewById(R.id.usb).performClick();
        Intent intent = shadowOf(con.get()).getNextStartedActivity();
        final ActivityController<UsbActivity> screen = Robolectric.buildActivity(UsbActivity.class, intent).setup();

        ListView list = screen.get().findViewById(R.id.lv_usb_devices);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        waitUntil(3000, () -> app.connectState == 2);
        assertTrue(PrinterConnection.getCurrent().isConnected());
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        con.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** A printer-class device with one interface holding a bulk OUT endpoint. */
    private static UsbDevice usbPrinter() {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "ePaste", "ePaste_U1", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
    }
}
