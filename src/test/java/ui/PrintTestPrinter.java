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

    /** Index of the sequence in the bytes from start, or -1. */
    static int indexOf(byte[] bytes, int start, byte... sequence) {
        outer:
        for (int i = start; i <= bytes.length - sequence.length; i++) {
            for (int j = 0; j < sequence.length; j++) {
                if (bytes[i + j] != sequence[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
