/*
 * Shows the printer connection screen, with one row that opens Bluetooth pairing and another that
 * opens USB setup. It shows the Bluetooth state and a linked or unlinked button image, taken from
 * the App's connectState and printerName on resume. A receiver registered in loadData keeps these
 * up to date, and releaseResources unregisters it. When the Bluetooth screen returns RESULT_OK,
 * this screen closes as well.
 */
package ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.epaste.printer.R;

import utils.App;

public class PrinterConActivity extends BaseActivity {
    private static final String TAG = PrinterConActivity.class.getSimpleName();
    private LinearLayout bluetoothLayout;
    private LinearLayout usbLayout;
    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    private TextView bluetoothStateText;
    private ConnectionStateReceiver stateReceiver;
    private App app;
    private Button backButton;
    private Button linkStateButton;

    @Override
    public void initView() {
        // appContext is shared with the row click listeners below, which use it to start the next
        // activities.
        appContext = this;
        app = (App) getApplication();
        setContentView(R.layout.activity_printer_con);
        bluetoothLayout = (LinearLayout) findViewById(R.id.bluetooth);
        usbLayout = (LinearLayout) findViewById(R.id.usb);
        bluetoothStateText = (TextView) findViewById(R.id.bluetooth_state);
        backButton = (Button) findViewById(R.id.back);
        linkStateButton = (Button) findViewById(R.id.link_state);
    }

    @Override
    public void loadData() {
        bluetoothLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, BluetoothActivity.class);
                // Started for a result so that a successful pick in BluetoothActivity can close
                // this screen too. The USB screen is started without a result.
                startActivityForResult(intent, 100);
            }
        });
        usbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, UsbActivity.class);
                appContext.startActivity(intent);
            }
        });

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The receiver is registered for Wi-Fi state changes as well, but it has no case for that
        // action, so those broadcasts change nothing.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        stateReceiver = new ConnectionStateReceiver();
        // Must be balanced by releaseResources, which unregisters this same receiver instance.
        registerReceiver(stateReceiver, intentFilter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void releaseResources() {
        unregisterReceiver(stateReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result of RESULT_OK closes the screen. The request code is not checked.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A connectState of 2 is treated as connected. With no printer name the Bluetooth text
        // falls back to the "open" string.
        if (app.connectState == 2) {
            linkStateButton.setBackgroundResource(R.mipmap.conn);
            if(app.printerName.isEmpty()){
                bluetoothStateText.setText(R.string.open);
            }else{
                bluetoothStateText.setText(app.printerName);
            }
        } else {
            linkStateButton.setBackgroundResource(R.mipmap.disconn);
            bluetoothStateText.setText(R.string.close);
        }
    }

    class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE gives 0, which matches no case. STATE_TURNING_OFF is
                    // not handled either, so the text stays as it was.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            bluetoothStateText.setText(R.string.close);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            bluetoothStateText.setText(R.string.open);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            bluetoothStateText.setText(R.string.open);
                            break;

                    }
                    break;

                // Both a disconnect and a disconnect request reset the App's connectState to 0 and
                // show the unlinked image. onResume will then show the closed state as well.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    app.connectState = 0;
                    linkStateButton.setBackgroundResource(R.mipmap.disconn);
                    break;
            }


        }
    }

}
