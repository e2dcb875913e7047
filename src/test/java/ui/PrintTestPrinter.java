// Test helper: the Bluetooth printer (Robolectric's Bluetooth shadows) and the steps the tests share.
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.epaste.printer.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import db.DBOpenHelper;
import server.StubServer;
import utils.PrinterConnection;

class PrintTestPrinter {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String NAME = "ePaste_P1";

    private final BluetoothSocket socket;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /** A bonded, named printer on an enabled adapter; what the app writes to it is kept. */
    PrintTestPrinter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands the app this same socket; its writes land here at once (a pipe would stall a raster).
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (written) {
                    written.write(b, off, len);
                }
            }
        });
    }

    byte[] written() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    /** The printer's reply, written from the test thread, which stays alive while the app reads. */
    void reply(int... bytes) throws IOException {
        PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        for (int b : bytes) {
            feeder.write(b);
        }
        feeder.flush();
    }

    /** Ends the printer's side, so the app's reader stops. */
    void off() throws IOException {
        shadowOf(socket).getInputStreamFeeder().close();
    }

    boolean socketConnected() {
        return socket.isConnected();
    }

    static void connect() {
        new PrinterConnection.Builder().setMacAddress(ADDRESS).build().connect();
    }

    /** Writes the escSetting row, as the settings screen and the printer list do. */
    static void settings(String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, value.toString());
        SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.update("escSetting", values, null, null);
        db.close();
    }

    /** The app's start: the manifest's launcher intent. */
    static ActivityController<MainActivity> startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The text button, then EditTextActivity's answer handed back. */
    static void addText(MainActivity editor, String text) {
        editor.findViewById(R.id.main_option_text_button).performClick();
        Intent asked = shadowOf(editor).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("text", text).putExtra("size", 15).putExtra("type", "Default"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor, with one line of text added through the text editor's result. */
    static ActivityController<MainActivity> editorWithText() {
        ActivityController<MainActivity> main = startApp();
        addText(main.get(), "PRICE 42");
        return main;
    }

    /** A reply as PrinterConnection broadcasts it: bytes at the start of a buffer, and their count. */
    static void broadcast(String action, String extra, int... bytes) {
        byte[] buffer = new byte[1024];
        for (int i = 0; i < bytes.length; i++) {
            buffer[i] = (byte) bytes[i];
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(extra, buffer).putExtra("cnt", bytes.length));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in server on this data folder, as the JVM's HTTP proxy. */
    static HttpServer proxy(File data) throws Exception {
        HttpServer server = StubServer.start(0, data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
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
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    /** A letter a command written: R a GS v 0 raster block, Q DLE EOT 1, F a line feed, ? other. */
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
                out.append(bytes[p++] == 0x0a ? 'F' : '?');
            }
        }
        return out.toString();
    }
}
