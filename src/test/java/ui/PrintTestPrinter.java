// Test helper: the Bluetooth label printer, made of Robolectric's Bluetooth shadows.
package ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowBluetoothSocket;

class PrintTestPrinter {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String NAME = "ePaste_P1";

    final BluetoothDevice device;
    private final BluetoothSocket bluetoothSocket;
    private final ShadowBluetoothSocket socket;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /** A bonded, named printer on an enabled adapter; everything the app writes to it is kept. */
    PrintTestPrinter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands the app this same socket for the device.
        BluetoothSocket s = bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket = shadowOf(s);
        // The app's writes land here at once (a plain pipe would stall a large raster).
        socket.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                synchronized (written) {
                    written.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (written) {
                    written.write(b, off, len);
                }
            }

            @Override
            public void flush() {
            }
        });
    }

    byte[] written() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    /** The printer's reply, written from the test thread, which stays alive while the app reads. */
    void reply(byte... bytes) throws IOException {
        PipedOutputStream feeder = socket.getInputStreamFeeder();
        feeder.write(bytes);
        feeder.flush();
    }

    /** Ends the printer's side, so the app's reader stops. */
    void off() throws IOException {
        socket.getInputStreamFeeder().close();
    }

    boolean socketConnected() {
        return bluetoothSocket.isConnected();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    static void waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Lets delayed main-thread messages (toasts, posted results) come due as time passes.
            shadowOf(Looper.getMainLooper()).idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * What was written, one letter a command: R a GS v 0 raster block (its data skipped), Q the status
     * query DLE EOT 1, F a line feed, ? anything else.
     */
    static String commands(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        int p = 0;
        while (p < bytes.length) {
            if (p + 8 <= bytes.length && bytes[p] == 0x1d && bytes[p + 1] == 0x76 && bytes[p + 2] == 0x30) {
                out.append('R');
                p += 8 + ((bytes[p + 4] & 0xff) + (bytes[p + 5] & 0xff) * 256) * ((bytes[p + 6] & 0xff) + (bytes[p + 7] & 0xff) * 256);
            } else if (p + 3 <= bytes.length && bytes[p] == 0x10 && bytes[p + 1] == 0x04 && bytes[p + 2] == 0x01) {
                out.append('Q');
                p += 3;
            } else {
                out.append(bytes[p] == 0x0a ? 'F' : '?');
                p++;
            }
        }
        return out.toString();
    }
}
