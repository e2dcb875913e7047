// Base of the app's screens: runs initView/loadData/releaseResources; a screen that follows the connect broadcasts shows the printer connect icon in the menu.
package ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.epaste.printer.R;

import utils.App;

public class BaseActivity extends AppCompatActivity {
    public static Activity activity;
    public static Context context;
    protected Context appContext;
    private MenuItem connectStatusItem;
    private BroadcastReceiver connectStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TemplatePreviewActivity reads context without setting it
        context = this;
        appContext = this;
        initView();
        loadData();
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        if (connectStateReceiver != null) {
            unregisterReceiver(connectStateReceiver);
            connectStateReceiver = null;
        }
        super.onDestroy();
    }

    // Looks up the views; subclasses call setContentView here.
    public void initView() {
    }

    // Fills the views and sets the listeners, after initView.
    public void loadData() {
    }

    // Undoes what loadData registered; runs in onDestroy.
    public void releaseResources() {
    }

    // Follows the printer's connect-state broadcasts on the menu icon until onDestroy.
    protected void registerBluetoothReceiver() {
        connectStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getIntExtra("state", -1)) {
                    // connected
                    case 1152:
                        setConnectIcon(true);
                        break;
                    // failed, closed
                    case 576:
                    case 144:
                        setConnectIcon(false);
                        break;
                    default:
                        break;
                }
            }
        };
        registerReceiver(connectStateReceiver, new IntentFilter("action_connect_state"));
    }

    private void setConnectIcon(boolean connected) {
        if (connectStatusItem != null) {
            connectStatusItem.setIcon(connected ? R.mipmap.conn : R.mipmap.disconn);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (connectStateReceiver == null) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_connect, menu);
        connectStatusItem = menu.findItem(R.id.action_connect_status);
        setConnectIcon(((App) getApplication()).connectState == 2);
        return true;
    }
}
