// The app's link to the printer: a Bluetooth SPP socket to a MAC address, or a USB device's bulk endpoints.
package utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

import log.LogUtil;

/**
 * One link is kept per process: build() makes the new connection the current one (getCurrent) and
 * closes the one before. connect() blocks, so callers run it off the UI thread. The outcome and every
 * printer reply are broadcast:
 * "action_connect_state" with int "state": 288 connecting, 1152 connected, 576 failed, 144 closed;
 * "action_query_printer_standby" ("content" byte[], "cnt" int) for the reply to a standby time command;
 * "action_query_printer_state" ("status" byte[], "cnt" int) for any other reply (status queries).
 * "cnt" is the number of bytes of the reply at the start of the array.
 */
public class PrinterConnection {
    private static final String TAG = PrinterConnection.class.getSimpleName();
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_CONNECTING = 288;
    private static final int STATE_CONNECTED = 1152;
    private static final int STATE_FAILED = 576;
    private static final int STATE_CLOSED = 144;
    // Standby time query and set (EscSettingFragment); the printer answers both with its standby time.
    private static final byte[] STANDBY_QUERY = {0x1f, 0x1b, 0x1f, 0x54, 0x49, 0x54};
    private static final byte[] STANDBY_SET = {0x1f, 0x1b, 0x1f, 0x53, 0x49, 0x54};
    private static final int REPLY_SIZE = 1024;
    // Largest single USB bulk transfer before API 28.
    private static final int USB_CHUNK = 16384;
    private static final int USB_WRITE_TIMEOUT = 5000;

    public enum ConnectMethod {
        BLUETOOTH, USB
    }

    private static volatile PrinterConnection current;

    private final ConnectMethod connectMethod;
    private final String macAddress;
    private final UsbDevice usbDevice;
    private final Object writeLock = new Object();

    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;

    private volatile boolean connected;
    // Set by the last command written: the next reply is a standby reply rather than a status reply.
    private volatile boolean standbyReplyPending;

    private PrinterConnection(Builder builder) {
        connectMethod = builder.connectMethod;
        macAddress = builder.macAddress;
        usbDevice = builder.usbDevice;
    }

    public static PrinterConnection getCurrent() {
        return current;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Opens the link; blocks until it is up or has failed.
     */
    public void connect() {
        broadcastState(STATE_CONNECTING);
        try {
            if (connectMethod == ConnectMethod.USB) {
                openUsb();
            } else {
                openBluetooth();
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            LogUtil.logError(TAG, "connect failed: " + e);
            release();
            broadcastState(STATE_FAILED);
            return;
        }
        connected = true;
        broadcastState(STATE_CONNECTED);
        if (input != null || endpointIn != null) {
            new Thread(new ReplyReader(), "PrinterReplyReader").start();
        }
    }

    private void openBluetooth() throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
                .createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    // The first interface with a bulk OUT endpoint; its bulk IN endpoint, if any, carries the replies.
    private void openUsb() throws IOException {
        UsbManager manager = (UsbManager) App.getContext().getSystemService(Context.USB_SERVICE);
        usbConnection = manager.openDevice(usbDevice);
        if (usbConnection == null) {
            throw new IOException("cannot open " + usbDevice.getDeviceName());
        }
        for (int i = 0; i < usbDevice.getInterfaceCount() && endpointOut == null; i++) {
            UsbInterface candidate = usbDevice.getInterface(i);
            UsbEndpoint in = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endpoint;
                } else {
                    in = endpoint;
                }
            }
            if (endpointOut != null) {
                usbInterface = candidate;
                endpointIn = in;
            }
        }
        if (endpointOut == null || !usbConnection.claimInterface(usbInterface, true)) {
            throw new IOException("no usable bulk interface on " + usbDevice.getDeviceName());
        }
    }

    public synchronized void close() {
        boolean wasConnected = connected;
        connected = false;
        release();
        if (wasConnected) {
            broadcastState(STATE_CLOSED);
        }
    }

    private synchronized void release() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil.logError(TAG, "close failed: " + e);
            }
            socket = null;
        }
        if (usbConnection != null) {
            if (usbInterface != null) {
                usbConnection.releaseInterface(usbInterface);
            }
            usbConnection.close();
            usbConnection = null;
        }
    }

    /**
     * Writes a command; the printer's answer to a standby time command comes back as a standby reply,
     * to anything else as a status reply.
     */
    public void sendData(Vector<Byte> data) {
        write(data, startsWith(data, STANDBY_QUERY) || startsWith(data, STANDBY_SET));
    }

    /**
     * Writes a status query; the answer comes back as "action_query_printer_state".
     */
    public void queryStatus(Vector<Byte> data) {
        write(data, false);
    }

    private void write(Vector<Byte> data, boolean standbyReply) {
        if (!connected) {
            return;
        }
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        synchronized (writeLock) {
            standbyReplyPending = standbyReply;
            UsbDeviceConnection usb = usbConnection;
            try {
                if (connectMethod == ConnectMethod.USB) {
                    if (usb == null) {
                        throw new IOException("USB link closed");
                    }
                    for (int offset = 0; offset < bytes.length; offset += USB_CHUNK) {
                        int length = Math.min(USB_CHUNK, bytes.length - offset);
                        if (usb.bulkTransfer(endpointOut, bytes, offset, length, USB_WRITE_TIMEOUT) < 0) {
                            throw new IOException("USB write failed");
                        }
                    }
                } else {
                    output.write(bytes);
                    output.flush();
                }
            } catch (IOException e) {
                LogUtil.logError(TAG, "write failed: " + e);
                close();
            }
        }
    }

    private static boolean startsWith(Vector<Byte> data, byte[] prefix) {
        if (data.size() < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data.get(i) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private void broadcastState(int state) {
        Intent intent = new Intent("action_connect_state");
        intent.putExtra("state", state);
        App.getContext().sendBroadcast(intent);
    }

    private void broadcastReply(byte[] reply, int count) {
        Intent intent;
        if (standbyReplyPending) {
            standbyReplyPending = false;
            intent = new Intent("action_query_printer_standby");
            intent.putExtra("content", reply);
        } else {
            intent = new Intent("action_query_printer_state");
            intent.putExtra("status", reply);
        }
        intent.putExtra("cnt", count);
        App.getContext().sendBroadcast(intent);
    }

    /**
     * Reads the printer's replies until the link ends; a link lost on the printer's side is closed
     * (broadcast 144).
     */
    private class ReplyReader implements Runnable {
        @Override
        public void run() {
            InputStream in = input;
            UsbDeviceConnection usb = usbConnection;
            UsbEndpoint usbIn = endpointIn;
            while (connected) {
                byte[] buffer = new byte[REPLY_SIZE];
                int count;
                try {
                    count = in != null ? in.read(buffer) : usb.bulkTransfer(usbIn, buffer, buffer.length, 0);
                } catch (IOException e) {
                    count = -1;
                }
                if (count < 0) {
                    break;
                }
                if (count > 0 && connected) {
                    broadcastReply(buffer, count);
                }
            }
            close();
        }
    }

    public static class Builder {
        private ConnectMethod connectMethod = ConnectMethod.BLUETOOTH;
        private String macAddress;
        private UsbDevice usbDevice;

        public Builder setConnectMethod(ConnectMethod connectMethod) {
            this.connectMethod = connectMethod;
            return this;
        }

        public Builder setMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public Builder setUsbDevice(UsbDevice usbDevice) {
            this.usbDevice = usbDevice;
            return this;
        }

        /**
         * The new connection becomes the current one; the one before is closed.
         */
        public PrinterConnection build() {
            PrinterConnection connection = new PrinterConnection(this);
            synchronized (PrinterConnection.class) {
                if (current != null) {
                    current.close();
                }
                current = connection;
            }
            return connection;
        }
    }
}
