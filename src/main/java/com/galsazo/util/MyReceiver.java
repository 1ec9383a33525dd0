/*
 * Handles JPush broadcasts. Most actions are only logged, but a custom message goes to
 * handleMessage, where a type field in the JSON extra selects the response. Type 1 turns off
 * auto-login, marks the user logged out and shows an alert. Type 2 stores the message per device
 * and sends it over BLE when the home fragment is ready. Type 4 posts a notification that opens
 * MainActivity. onReceive sets the fields that handleMessage uses, so it must run first.
 */
package com.galsazo.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galsazo.R;
import com.galsazo.activity.MainActivity;
import com.galsazo.activity.MyData;
import com.galsazo.fragment.HomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */

public class MyReceiver extends BroadcastReceiver {
	private MyData myData;

	private NotificationManager notificationManager;
	// 定义通知ID。
	private int notificationId = 0;
	private CharSequence from;

	private void handleMessage(Context context, Bundle bundle) {
		String message = bundle.getString("cn.jpush.android.MESSAGE");
		String extraStr = bundle.getString("cn.jpush.android.EXTRA");
		
		Intent intent = new Intent(context,MainActivity.class);
		
		// With a missing or empty extra nothing is done, and the broadcast below is not sent
		// either.
		if (!StringUtil.isEmpty(extraStr)) {
			try {
				MainActivity mainActivity = myData.mainActivity;
				JSONObject extraJson = new JSONObject(extraStr);

				// An empty JSON object skips all handling, but the broadcast is still sent. A
				// missing type key throws JSONException, which the empty catch swallows.
				if (extraJson.length() > 0) {
					String type  = extraJson.get("type").toString();
					switch (type) {
					case "1":
						break;
						
					case "2":
						String deviceNo = extraJson.get("deviceNo").toString();
						// For example, deviceNo "12" stores the text "12,<message>" under the key
						// zhiling12.
						myData.saveString("zhiling" + deviceNo, deviceNo + "," + message);
						
						if(mainActivity != null) {
							HomeFragment homeFragment = mainActivity.getHomeFragment();
							// The BLE send is skipped when there is no main activity, home
							// fragment or BLE manager. The stored copy is kept either way.
							if(homeFragment != null && homeFragment.getBleManager() != null){
								homeFragment.sendBytes(message);
							}
						}
						
						break;
					case "3":
						break;
						
					case "4":
						
						break;
					case "5":
						break;
					}
					if (type.equals("4")) {
						// Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
						// refreshes its extras. Tapping the notification opens MainActivity with
						// the extra type set to 2.
						PendingIntent contentIntent = PendingIntent.getActivity(
								context, 100,
								new Intent(context, MainActivity.class)
										.putExtra("type", 2)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
								PendingIntent.FLAG_UPDATE_CURRENT);
						from = context.getResources().getString(R.string.app_name);
						Notification notification = new NotificationCompat.Builder(context)
								.setSmallIcon(R.mipmap.icon).setContentTitle(from).setContentText(message)
								.setContentIntent(contentIntent).build();
						// 通知被用户点击后自动从通知栏消失。
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						// notificationId is always 0, so each new type-4 notification replaces the
						// previous one.
						notificationManager.notify(notificationId, notification);
					} else if (type.equals("1")) {
						myData.saveBoolean("autoLogin", false);
						myData.setLoggedIn(false);
						myData.showAlert(message);
					}
				}
			} catch (JSONException e) {
			}
			// Sent whether parsing succeeded or failed.
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application object must be MyData; the cast throws otherwise.
		myData = (MyData) context.getApplicationContext();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Bundle bundle = intent.getExtras();

		// Putting the constant first means a null action falls through to the final branch instead
		// of throwing.
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			Log.d("JPush", "[MyReceiver] 接收Registration Id : " + regId);

		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			String intentStr = bundle.getString("cn.jpush.android.MESSAGE");
			handleMessage(context, bundle);
		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			Log.d("JPush", "[MyReceiver] 接收到推送下来的通知");
			// getInt returns 0 when the key is absent.
			int pushNotificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
			Log.d("JPush", "[MyReceiver] 接收到推送下来的通知的ID: " + pushNotificationId);
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			Log.d("JPush", "[MyReceiver] 用户点击打开了通知");

		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent
				.getAction())) {
			Log.d("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

		} else if ("cn.jpush.android.intent.CONNECTION".equals(intent
				.getAction())) {
			boolean connected = intent.getBooleanExtra(
					"cn.jpush.android.CONNECTION_CHANGE", false);
			Log.w("JPush", "[MyReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else {
			Log.d("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}
}
