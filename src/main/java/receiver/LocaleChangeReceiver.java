// Tells the given handler (message 107) when the system language changes.
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class LocaleChangeReceiver extends BroadcastReceiver {
    private Handler handler;

    public LocaleChangeReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handler.sendEmptyMessage(107);
    }
}
