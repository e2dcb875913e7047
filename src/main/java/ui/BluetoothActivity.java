/*
 * Lists Bluetooth devices whose names contain "ePaste_", both bonded and found by scanning,
 * connects to the one tapped, and keeps the connection state in the shared App object. loadData
 * registers two receivers and then checks the location permission and app-op on a background
 * executor. Only when both allow it does it call checkBluetoothEnabled, which either asks the user
 * to turn Bluetooth on or loads bonded devices and starts scanning. Scan results pass from
 * discoveryReceiver to the handler, which adds new addresses to foundDevices. A tap opens a
 * PrinterConnection. connectStateReceiver then maps "action_connect_state" broadcasts to
 * App.connectState (0 idle, 1 connecting, 2 connected) and closes the screen after a successful
 * connect.
 */
package ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.epaste.printer.R;

import db.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import log.LogUtil;
import ui.adapter.BluetoothDeviceAdapter;
import ui.dialog.DialogUtil;
import utils.App;
import utils.DeviceInfo;
import utils.NamedThreadFactory;
import utils.PrinterConnection;
import utils.SerialExecutor;
import utils.ToastUtils;

@SuppressLint("MissingPermission")
public class BluetoothActivity extends BaseActivity {
    private static final String TAG = BluetoothActivity.class.getSimpleName();
    private ListView deviceList;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDeviceAdapter deviceAdapter;
    private Button backButton, linkStateButton;
    private LinearLayout stateLayout;
    /**
     * Both lists are shared by reference with deviceAdapter. The list shows a header row at
     * position 0, then the paired devices, then a second header, then the found devices.
     */
    private List<BluetoothDevice> pairedDevices = new ArrayList<>();
    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Set on tap and read by connectStateReceiver when the connection succeeds, to record the
     * printer's address and name.
     */
    private BluetoothDevice selectedDevice;
    private App app;
    /**
     * Checked both as a runtime permission and as an app-op before scanning starts.
     */
    private String locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
    private AppOpsManager appOpsManager;
    /**
     * The connection last opened from this screen; it is replaced on every tap that connects.
     */
    private PrinterConnection connector;
    private NamedThreadFactory threadFactory;
    private SerialExecutor executor;

    /**
     * 连接打印机
     */
    private void connectDevice(String address) {
        if (connector != null) {
            // The previous connection is closed first, so at most one connection opened here is
            // live at a time.
            connector.close();
        }
        connector = new PrinterConnection.Builder().setConnectMethod(PrinterConnection.ConnectMethod.BLUETOOTH).setMacAddress(address).build();
        // connect runs on the executor thread, not the UI thread; the result arrives later as an
        // "action_connect_state" broadcast.
        executor.execute(threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                connector.connect();
            }
        }));
    }

    private void saveLastPrinter() {
        DBOpenHelper helper = new DBOpenHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("conn_last_printer_ble_address", app.printerAddress);
        values.put("conn_last_printer_ble_name", app.printerName);
        // With a null where-clause this updates every row of escSetting; if the table has no rows,
        // nothing is saved.
        db.update("escSetting", values, null, null);
        db.close();
    }

    /**
     * 注册搜索广播
     */
    private void registerDiscoveryReceiver() {
        IntentFilter filter = new IntentFilter();
        // 发现设备
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // 搜索结束
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction("action.cancel.discovery");
        // 注册广播
        registerReceiver(discoveryReceiver, filter);
    }

    /**
     * 开始搜索
     */
    private void startDiscovery() {
        // 开始搜索
        bluetoothAdapter.startDiscovery();
    }

    /**
     * 取消搜索
     */
    private void cancelDiscovery() {
        // Only cancels a scan that is running.
        if (bluetoothAdapter.isDiscovering()) {
            // 关闭搜索
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * 加载已配对的蓝牙设备
     */
    @SuppressLint("MissingPermission")
    private void loadPairedDevices() {
        Set<BluetoothDevice> pairedDeviceSet = bluetoothAdapter.getBondedDevices();
        // Collected apart from the list the adapter shows, which is only changed on the UI thread.
        final List<BluetoothDevice> bondedPrinters = new ArrayList<>();
        // Only bonded devices whose names contain "ePaste_" are kept; other bonded devices never
        // appear in the list.
        if (pairedDeviceSet.size() > 0) {
            for (BluetoothDevice device : pairedDeviceSet) {
                // getName can return null for a bonded device; as on the discovery path, empty
                // names are skipped.
                if (!TextUtils.isEmpty(device.getName()) && device.getName().indexOf("ePaste_") != -1) {
                    bondedPrinters.add(device);
                }
            }
        }
        // Runs from the background permission thread, so the list and the adapter are changed on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pairedDevices.clear();
                pairedDevices.addAll(bondedPrinters);
                deviceAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void initView() {
        activity = this;
        setContentView(R.layout.activity_bluetooth_a);
        threadFactory = new NamedThreadFactory(BluetoothActivity.class.getSimpleName());
        executor = SerialExecutor.getInstance();
        deviceList = (ListView) findViewById(R.id.connectedAndDisConn);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        stateLayout = (LinearLayout) findViewById(R.id.state);
        linkStateButton = (Button) findViewById(R.id.link_state);
        backButton = (Button) findViewById(R.id.back);
        // The adapter reads the two lists directly, so changes show once notifyDataSetChanged is
        // called.
        deviceAdapter = new BluetoothDeviceAdapter(pairedDevices, foundDevices, this);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops the scan, which otherwise restarts every time it finishes, before any
                // connection attempt.
                cancelDiscovery();
                // Header rows do nothing. Example: with two paired devices, positions 0 and 3 are
                // headers, positions 1 and 2 are paired devices, and position 4 is foundDevices
                // index 0.
                if (position == 0 || position == pairedDevices.size() + 1) {

                } else if (position < pairedDevices.size() + 1) {
                    selectedDevice = pairedDevices.get(position - 1);
                    // Tapping the printer already recorded in app.printerAddress only shows a
                    // toast; no new connection is made.
                    if (!TextUtils.isEmpty(app.printerAddress) && selectedDevice.getAddress().equals(app.printerAddress)) {
                        Toast.makeText(BluetoothActivity.this, getString(R.string.str_already_conn), Toast.LENGTH_SHORT).show();
                    } else {
                        stateLayout.setVisibility(View.VISIBLE);
                        // The address is recorded before the connection succeeds. A failure
                        // broadcast clears it again.
                        app.printerAddress = selectedDevice.getAddress();
                        connectDevice(selectedDevice.getAddress());
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE);
                        // The tapped device's name is stored under "blu_name" as soon as the
                        // connect starts, whatever the outcome.
                        sharedPreferences.edit().putString("blu_name", pairedDevices.get(position - 1).getName()).apply();
                    }
                } else {
                    // The offset skips the first header, the paired rows and the second header.
                    // Example: with two paired devices, position 5 maps to index 5-2-2 = 1.
                    selectedDevice = foundDevices.get(position - pairedDevices.size() - 2);

                    if (!TextUtils.isEmpty(app.printerAddress) && selectedDevice.getAddress().equals(app.printerAddress)) {
                        Toast.makeText(BluetoothActivity.this, getString(R.string.str_already_conn), Toast.LENGTH_SHORT).show();
                    } else {
                        stateLayout.setVisibility(View.VISIBLE);
                        connectDevice(selectedDevice.getAddress());
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString("blu_name", foundDevices.get(position - pairedDevices.size() - 2).getName()).apply();
                    }
                }

            }
        });
        linkStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2：已连接
                if (app.connectState == 2) {
                    // Disconnect closes the app's current connection, whichever screen opened it.
                    connector = PrinterConnection.getCurrent();
                    // PrinterConnection.getCurrent is dereferenced directly, so the state 2 check
                    // is what lets this run without a live connection from this screen.
                    connector.close();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void loadData() {
        // app is assigned here, and onResume, the click handlers and releaseResources all
        // dereference it.
        app = (App) getApplication();
        // 注册搜索广播
        registerDiscoveryReceiver();
        // Both receivers are registered before the background check, so broadcasts from a quick
        // connect are not missed.
        registerConnectReceiver();
        // The permission check runs off the UI thread; the dialog is posted back through
        // runOnUiThread.
        executor.execute(threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    // noteOp returns the app-op mode for coarse location; MODE_IGNORED means the
                    // op is blocked even when the runtime permission is granted.
                    int mode = appOpsManager.noteOp(AppOpsManager.OPSTR_COARSE_LOCATION, android.os.Process.myUid(), getPackageName());
                    List<String> deniedPermissions = DeviceInfo.deniedPermissions(BluetoothActivity.this, new String[]{locationPermission});
                    boolean hasDeniedPermissions = deniedPermissions != null && deniedPermissions.size() > 0;
                    // A denied runtime permission triggers the request with code 1000, and the
                    // answer arrives in onRequestPermissionsResult.
                    if (hasDeniedPermissions) {
                        DeviceInfo.requestPermissions(BluetoothActivity.this, 1000, new String[]{locationPermission});
                    } else {
                        // Permission granted but op ignored: a settings dialog is shown with
                        // request code 1001, handled in onActivityResult.
                        if (deniedPermissions != null && deniedPermissions.size() >= 0 && mode == AppOpsManager.MODE_IGNORED) {
                            BluetoothActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.showPermissionDialog(BluetoothActivity.this, getString(R.string.str_bluetooth), 1001);
                                }
                            });
                        } else {
                            checkBluetoothEnabled();
                        }
                    }
                } else {
                    checkBluetoothEnabled();
                }
            }
        }));

    }

    @Override
    public void releaseResources() {
        // Both receivers were registered in loadData, so this assumes loadData ran first.
        unregisterReceiver(discoveryReceiver);
        unregisterReceiver(connectStateReceiver);
        // 关闭搜索蓝牙
        bluetoothAdapter.cancelDiscovery();
        // The printer is saved to the database only when there is an address and the state is
        // connected.
        if (!TextUtils.isEmpty(app.printerAddress) && app.connectState == 2) {
            // 蓝牙连接正常，保存最后一次使用的蓝牙地址
            saveLastPrinter();
        }
    }

    public void checkBluetoothEnabled() {
        // When Bluetooth is off, the system enable prompt is shown with request code 2; scanning
        // starts only after a RESULT_OK.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2);
        } else {
            loadPairedDevices();
            startDiscovery();
        }
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 获取设备对象
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.logDebug(TAG, "address = " + device.getAddress() + "\tname -> " + device.getName());
                // Only unbonded devices with a non-empty name containing "ePaste_" are forwarded,
                // since bonded ones are already listed by loadPairedDevices. The device travels as
                // the obj of message 1010.
                if ((device.getBondState() != BluetoothDevice.BOND_BONDED) && (device != null) && (device.getAddress() != null)
                        && !TextUtils.isEmpty(device.getName()) && device.getName().indexOf("ePaste_") != -1) {
                    handler.obtainMessage(1010, device).sendToTarget();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 搜索结束后重新开始搜索
                startDiscovery();
            }
        }
    };

    /**
     * Created with the thread's looper when the activity is built, so handleMessage runs on the
     * main thread and may change foundDevices and the adapter.
     */
    private Handler handler = new Handler() {
        // A per-message flag, reset to true after each message so the next device starts out as
        // new.
        private boolean isNewDevice = true;

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1010:
                    synchronized (this) {
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        // A linear search by address drops repeats. A printer reported again by a
                        // later scan is added only once.
                        for (int i = 0; i < foundDevices.size(); i++) {
                            if (foundDevices.get(i).getAddress().equals(device.getAddress())) {
                                isNewDevice = false;
                            }
                        }
                        if (isNewDevice) {
                            System.out.println("device name = " + device.getName());
                            foundDevices.add(device);
                            deviceAdapter.notifyDataSetChanged();
                        }
                        isNewDevice = true;
                        break;
                    }
                default:
                    break;
            }
        }

        ;
    };


    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            // This is the return from the permission settings dialog: if the permission is still
            // denied, the screen closes; otherwise the Bluetooth check continues.
            case 1001:
                List<String> deniedPermission = DeviceInfo.deniedPermissions(this, new String[]{locationPermission});
                if (deniedPermission != null && deniedPermission.size() > 0) {
                    finish();
                } else {
                    checkBluetoothEnabled();
                }
                break;
            case 2:
                // Bluetooth was turned on, so bonded devices are loaded and scanning starts; on
                // refusal only a toast is shown.
                if (resultCode == RESULT_OK) {
                    loadPairedDevices();
                    startDiscovery();
                } else {
                    ToastUtils.show(this, getString(R.string.please_open_bluetooth));
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1000) {
            boolean isAllGranted = DeviceInfo.allGranted(grantResults);
            if (!isAllGranted) {
                // A refused request opens the settings dialog, whose return comes back as 1001.
                DialogUtil.showPermissionDialog(BluetoothActivity.this, getString(R.string.str_bluetooth), 1001);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // appOpsManager was assigned on the background thread under the same version
                    // check, which must have run before this callback.
                    int mode = appOpsManager.noteOp(AppOpsManager.OPSTR_COARSE_LOCATION, android.os.Process.myUid(), getPackageName());
                    // A blocked location op ends the screen here instead of showing the dialog
                    // again.
                    if (mode == AppOpsManager.MODE_IGNORED) {
                        BluetoothActivity.this.finish();
                    } else {
                        checkBluetoothEnabled();
                    }
                } else {
                    checkBluetoothEnabled();
                }
            }
        }
    }

    protected void registerConnectReceiver() {
        // The ACL disconnect action comes from the system; "action_connect_state" carries the
        // state codes handled below.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("action_connect_state");
        registerReceiver(connectStateReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connected icon is restored on resume; the disconnected icon is not set here.
        if (app.connectState == 2) {
            linkStateButton.setBackgroundResource(R.mipmap.conn);
        }
    }

    protected BroadcastReceiver connectStateReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // A disconnect of any device marks the app as disconnected; the address and name are
            // kept.
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                linkStateButton.setBackgroundResource(R.mipmap.disconn);
                app.connectState = 0;
            } else if (action.equals("action_connect_state")) {
                // A missing extra gives -1, which matches no case and is ignored.
                final int state = intent.getIntExtra("state", -1);
                switch (state) {
                    // 正在连接
                    case 288:
                        app.connectState = 1;
                        break;
                    // 已连接
                    case 1152:
                        stateLayout.setVisibility(View.GONE);
                        // With no device tapped on this screen, the state still becomes connected,
                        // but the address and name are left unchanged and no toast appears.
                        if (selectedDevice != null) {
                            app.printerAddress = selectedDevice.getAddress();
                            app.printerName = selectedDevice.getName();
                            Toast.makeText(context, String.format(getString(R.string.connect_success), app.printerName), Toast.LENGTH_SHORT).show();
                        }
                        linkStateButton.setBackgroundResource(R.mipmap.conn);
                        app.connectState = 2;
                        deviceAdapter.notifyDataSetChanged();
                        // Waits 800 ms so the toast and icon are seen, then returns RESULT_OK and
                        // closes.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothActivity.this.setResult(RESULT_OK);
                                BluetoothActivity.this.finish();
                            }
                        }, 800);
                        break;
                    // 连接失败
                    case 576:
                        stateLayout.setVisibility(View.GONE);
                        Toast.makeText(context, getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
                        linkStateButton.setBackgroundResource(R.mipmap.disconn);
                        app.connectState = 0;
                        // Clearing these undoes the address set when a paired device was tapped,
                        // so the next tap on it connects again instead of showing "already
                        // connected".
                        app.printerAddress = "";
                        app.printerName = "";
                        break;
                    // 连接断开
                    case 144:
                        linkStateButton.setBackgroundResource(R.mipmap.disconn);
                        app.connectState = 0;
                        app.printerAddress = "";
                        app.printerName = "";
                        // Unlike the ACL disconnect path, this also clears the stored address and
                        // name, and the list is refreshed.
                        deviceAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    };
}
