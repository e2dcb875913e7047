// Logs the network state each time connectivity changes (registered by NetworkService).
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import log.LogUtil;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // getActiveNetworkInfo gives null when there is no default network, so the null check
        // sends that case to the disconnected log as well.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not yet usable (still connecting, or suspended) also logs
        // as disconnected, because isConnected is false for it.
        if (info != null && info.isConnected()) {
            LogUtil.logDebug(TAG, "network connected: " + info.getTypeName());
        } else {
            LogUtil.logDebug(TAG, "network disconnected");
        }
    }
}
