/*
 * Background service that holds a partial wake lock from creation until destruction. On every
 * start command it schedules a one-shot wakeup alarm 10 seconds ahead, aimed at AlarmReceiver, and
 * starts BluetoothLeService. Returning START_STICKY asks the system to recreate the service after
 * it is killed, so scheduling resumes on restart.
 */
package com.galsazo.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;

//守护服务
public class GuardService extends Service{
	private WakeLock wakeLock = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		acquireWakeLock();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseWakeLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		scheduleAlarm();
		return START_STICKY;
	}
	
	private void scheduleAlarm() {
		try {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			long firstTime = SystemClock.elapsedRealtime();
			// 10000 ms means the alarm fires 10 seconds from now on the elapsed-realtime clock,
			// which keeps counting during sleep. The WAKEUP type wakes the device when the alarm
			// fires.
			firstTime += 10000;

			Intent alarmIntent = new Intent(this, AlarmReceiver.class);
			// Request code 0 with no flags makes repeated calls reuse the same PendingIntent, so
			// each set replaces the earlier pending alarm instead of adding another one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, pendingIntent);
			startBluetoothService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void acquireWakeLock() {
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, getClass()
					.getCanonicalName());
			if (null != wakeLock) {
					wakeLock.acquire();
			}
		}
	}
	private void releaseWakeLock() {
		// Checking isHeld avoids calling release on a lock that is not held, which throws. The
		// field is cleared so that acquireWakeLock can create a new lock.
		if (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

	}
	
	private void startBluetoothService() {
		Intent i = new Intent();
		i.setClass(GuardService.this, BluetoothLeService.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GuardService.this.startService(i);
	}
}
