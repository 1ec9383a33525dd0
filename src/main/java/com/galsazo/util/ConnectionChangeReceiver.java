/*
 * Mirrors the current connectivity into the application object: busy is set when an active network
 * is available, and ready is set only when the active network is Wi-Fi. When no network is
 * available, a toast reports it unless the stored isBlur value was "2". The context passed to the
 * constructor must be the MyData application, because it is cast to that type.
 */
package com.galsazo.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galsazo.R;
import com.galsazo.activity.MyData;
import com.galsazo.myView.ToastUtil;

@SuppressWarnings("deprecation")
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private final MyData myData;
	private Context context;
	private final NotificationManager nManager;
	private final String state;
	private final ConnectivityManager connMgr;

	public ConnectionChangeReceiver(Context context) {
		this.context = context;
		myData = (MyData) this.context;
		nManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Read once here, so later changes to the stored isBlur value are not seen by this
		// receiver.
		state = myData.getString("isBlur");
		connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (connMgr == null) {
			return;
		}
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

		if (activeInfo != null && activeInfo.isAvailable()) {
			myData.setBusy(true);
		}else{
			myData.setBusy(false);
			
			if(!state.equals("2")){
				ToastUtil.show(context.getString(R.string.networkbad));
			}
		}
		
		// This check is independent of availability, so an active Wi-Fi network that is not
		// available still sets ready.
		if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			myData.setReady(true);
		}else{
			myData.setReady(false);
		}
	}

}
