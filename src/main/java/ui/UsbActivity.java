// Lists the attached USB devices; choosing one connects the printer over USB and closes the screen.
package ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.epaste.printer.R;

import java.util.ArrayList;
import java.util.List;

import ui.adapter.UsbDeviceAdapter;
import utils.PrinterConnection;

public class UsbActivity extends BaseActivity {
    /**
     * The same action string goes into the PendingIntent of the permission request and into the
     * receiver's filter; the system's answer reaches permissionReceiver only while the two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.epaste.printer.USB_PERMISSION";
    private UsbManager usbManager;
    private ListView deviceList;
    private Button backButton;
    /**
     * Filled once in loadData from the devices attached at that moment; the adapter's position
     * indexes this list, so devices plugged in later never show up.
     */
    private List<UsbDevice> devices = new ArrayList<>();

    // The answer to the permission request for a chosen device.
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // When the user refuses, nothing happens and the screen stays open for another choice.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connect(device);
            }
        }
    };

    @Override
    public void initView() {
        setContentView(R.layout.activity_usb);
        deviceList = (ListView) findViewById(R.id.lv_usb_devices);
        backButton = (Button) findViewById(R.id.back);
    }

    @Override
    public void loadData() {
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        devices.addAll(usbManager.getDeviceList().values());
        UsbDeviceAdapter adapter = new UsbDeviceAdapter(this, devices);
        adapter.setOnItemClickListener(new UsbDeviceAdapter.OnUsbDeviceSelectedListener() {
            @Override
            public void onItemClick(int pos) {
                UsbDevice device = devices.get(pos);
                // A device that already has permission connects at once; otherwise the system asks
                // the user and the answer comes later to permissionReceiver.
                if (usbManager.hasPermission(device)) {
                    connect(device);
                } else {
                    Intent intent = new Intent(ACTION_USB_PERMISSION);
                    usbManager.requestPermission(device, PendingIntent.getBroadcast(UsbActivity.this, 0, intent, 0));
                }
            }
        });
        deviceList.setAdapter(adapter);
        // Registered here and unregistered in releaseResources, which BaseActivity runs from
        // onDestroy, so the two calls stay paired.
        registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void releaseResources() {
        unregisterReceiver(permissionReceiver);
    }

    // The new link replaces the current one; the outcome arrives as an "action_connect_state" broadcast.
    private void connect(UsbDevice device) {
        final PrinterConnection connection = new PrinterConnection.Builder()
                .setConnectMethod(PrinterConnection.ConnectMethod.USB)
                .setUsbDevice(device)
                .build();
        // connect runs on its own thread, and finish is called without waiting for it, so the
        // thread outlives this screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connection.connect();
            }
        }).start();
        finish();
    }
}
