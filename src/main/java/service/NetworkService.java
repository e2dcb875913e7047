/*
 * Started service that listens for connectivity-change broadcasts through a ConnectivityReceiver
 * for as long as it runs. It registers the receiver on the first start command and unregisters it
 * on destroy.
 */
package service;

import receiver.ConnectivityReceiver;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

public class NetworkService extends Service {
	/**
	 * Static, so the one registered receiver is shared by every instance of this service.
	 */
	private static ConnectivityReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("=>", "NetworkService Startup");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			// Cleared so that a later start command registers a fresh receiver.
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("=>", "onStartCommand");
		// Repeated start commands reach this point again; the null check keeps the receiver from
		// being registered twice.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new ConnectivityReceiver();
			registerReceiver(receiver, filter);
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
