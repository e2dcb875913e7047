package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** A refused connect ends in 576; a link the printer drops ends in 144. */
    @Test
    public void failedAndLostLinksAreBroadcast() throws Exception {
        final List<Integer> states = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getIntExtra("state", -1));
            }
        }, new IntentFilter("action_connect_state"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The shadow socket refuses to connect once closed.
        device.createRfcommSocketToServiceRecord(SPP).close();
        PrinterConnection refused = new PrinterConnection.Builder().setMacAddress(ADDRESS).build();
        refused.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refused.isConnected());
        assertEquals("[288, 576]", states.toString());
        states.clear();

        ShadowBluetoothDevice.reset();
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SPP));
        PrinterConnection link = new PrinterConnection.Builder().setMacAddress(ADDRESS).build();
        link.connect();
        assertTrue(link.isConnected());
        socket.getInputStreamFeeder().close();
        long end = System.currentTimeMillis() + 3000;
        while (link.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(link.isConnected());
        assertEquals("[288, 1152, 144]", states.toString());
    }
}
