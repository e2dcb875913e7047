/*
 * Shows the printer's paper, charging and battery state, and offers navigation to the template,
 * custom and preview screens. When a connection exists and is connected, loadData starts a timer
 * that sends a paper query and an error query every second. stateReceiver updates the text from
 * the "action_query_printer_state" broadcasts that follow. releaseResources stops the timer and
 * unregisters the receiver, so those two calls must stay paired with loadData.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.epaste.printer.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import utils.DeviceInfo;
import utils.PrinterConnection;
import utils.StoragePaths;

public class StateActivity extends BaseActivity {
    private Timer refreshTimer;
    private TextView electricityView;
    private PrinterConnection connection;
    private TextView electricityText;
    private TextView cartonText;
    private ImageView stateImage;
    private TextView stateText;
    private TextView chargeText;
    private int lastIndex = -1;
    private int lastCount = -1;
    private LinearLayout templateLayout;
    private LinearLayout previewLayout;
    private LinearLayout customLayout;
    private RelativeLayout mainTabLayout;
    private Button backButton;
    /**
     * Decodes the printer's status bytes. Only "action_query_printer_state" changes the screen,
     * and the other two actions are accepted but ignored.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "action_query_printer_real_time_state":
                    break;

                case "action_query_printer_state":
                    // "cnt" is the number of valid bytes in the buffer. The battery check below
                    // uses it to find the last bytes.
                    byte[] buffer = intent.getByteArrayExtra("status");
                    int bufferSize = intent.getIntExtra("cnt", -1);
                    if (buffer != null) {
                        int statusByte = buffer[0];
                        // Bit 3 of the first byte is the paper flag: 0 shows normal and 1 shows
                        // error. For example, 0x48 has bit 3 set, so the screen shows error.
                        int paperState = (statusByte >> 3) & 1;
                        if (paperState == 0) {
                            cartonText.setText(getString(R.string.str_normal));


                        } else {
                            cartonText.setText(getString(R.string.error));
                        }
                        // Bit 6 of the first byte is the charge flag: 0 shows charging and 1 shows
                        // charge complete. With 0x48, bit 6 is set, so the screen shows charge
                        // complete.
                        int chargeState = (statusByte >> 6) & 1;
                        if (chargeState == 0) {
                            chargeText.setText(getString(R.string.charging));
                        } else {
                            chargeText.setText(getString(R.string.charge_complate));

                        }
                        // The battery level is read only when the reply is framed by 0x5f in the
                        // second byte and in the last valid byte. For example, {0x00, 0x5f, 0x4b,
                        // 0x5f} with cnt 4 shows "75%".
                        if (buffer[1] == 0x5f && buffer[bufferSize - 1] == 0x5f) {
                            electricityText.setText(buffer[bufferSize - 2] + "%");
                        }
                    }
                    break;

                case "action_query_printer_power":
                    break;
            }
        }
    };

    @Override
    public void initView() {
        // appContext is used by the navigation listeners in loadData to start the other screens.
        appContext = this;
        setContentView(R.layout.activity_state);

        stateImage = (ImageView) findViewById(R.id.state_image);
        stateImage.setImageResource(R.mipmap.state_click);
        stateText = (TextView) findViewById(R.id.state_text);
        stateText.setTextColor(Color.YELLOW);
        templateLayout = (LinearLayout) findViewById(R.id.template);
        previewLayout = (LinearLayout) findViewById(R.id.preview);
        customLayout = (LinearLayout) findViewById(R.id.custom);
        mainTabLayout = (RelativeLayout) findViewById(R.id.main_tab);
        electricityText = (TextView) findViewById(R.id.tv_electricity);
        cartonText = (TextView) findViewById(R.id.tv_carton);
        chargeText = (TextView) findViewById(R.id.tv_charge);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        electricityView = (TextView) findViewById(R.id.tv_electricity);

    }

    @Override
    public void loadData() {
        // Only two of the three actions that onReceive handles are registered here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_query_printer_real_time_state");
        intentFilter.addAction("action_query_printer_state");
        registerReceiver(stateReceiver, intentFilter);
        // Each navigation target finishes this screen after starting the next one, so the state
        // screen does not stay on the back stack.
        templateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, TemplateActivity.class);
                appContext.startActivity(intent);
                finish();
            }
        });
        customLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, CustomActivity.class);
                appContext.startActivity(intent);
                finish();
            }
        });
        mainTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, MainActivity.class);
                intent.putExtra("show_preview", true);
                appContext.startActivity(intent);
                finish();
            }
        });
        // Status polling starts only with a live connection. Otherwise the fields keep their
        // layout defaults and refreshTimer stays null.
        connection = PrinterConnection.getCurrent();
        if (connection != null && connection.isConnected()) {
            DeviceInfo.loadVector(DeviceInfo.concat(StoragePaths.QUERY_PAPER_STATUS, StoragePaths.QUERY_ERROR_STATUS));
            final Vector<Byte> paperQuery = DeviceInfo.loadVector(StoragePaths.QUERY_PAPER_STATUS);
            final Vector<Byte> errorQuery = DeviceInfo.loadVector(StoragePaths.QUERY_ERROR_STATUS);
            // query the printer state once a second
            refreshTimer = new Timer();
            // The timer runs on its own thread, first after one second and then once a second.
            // Replies come back through stateReceiver rather than from these calls.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    connection.queryStatus(paperQuery);
                    connection.queryStatus(errorQuery);
                }
            }, 1000, 1000);
        }
    }

    @Override
    public void releaseResources() {
        // The timer exists only if polling was started, hence the null check. The receiver is
        // always registered in loadData, so it is always unregistered here.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        unregisterReceiver(stateReceiver);
    }
}
