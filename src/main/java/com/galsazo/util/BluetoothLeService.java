/*
 * Keeps one GATT client to a BLE device found by address and relays the values it reports as
 * hex-string broadcasts. Once a connection is made, the callback starts service discovery, and
 * enableNotifications then subscribes to a notify characteristic and later writes part of an MD5
 * of the device name. The first notification sends a fixed command and starts a heartbeat that
 * writes a timestamped command each second and, unless useAltProtocol is set, disconnects after
 * more than five ticks with no notification. A disconnect resets the session flags and the RSSI
 * history and, with autoReconnect set, reconnects at once or through a two-second retry loop,
 * depending on useAltProtocol. The flags, timers and client are shared by the public methods, the
 * GATT callback and the Runnables posted to the Handler made in onCreate.
 */
package com.galsazo.util;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.galsazo.activity.MyData;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Address of the last client made by connect; without useAltProtocol, a matching address lets
	 * connect reuse that client instead of building a new one.
	 */
	public String deviceAddress;
	/**
	 * Kept across calls because connect replaces it only for a non-null name; enableNotifications
	 * hashes it.
	 */
	public String deviceName;
	public BluetoothGatt bluetoothGatt;
	private BluetoothDevice bluetoothDevice;

	private BluetoothGattService gattService;
	private BluetoothGattCharacteristic writeCharacteristic;

	private int connectionState = STATE_DISCONNECTED;

	private Handler handler;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private MyData appData;

	private MotionSensorListener motionListener;
	private SensorManager sensorManager;
	private int stepCount;

	/**
	 * Positive RSSI: the raw reading for the first five reads, and from the sixth read on, the
	 * mean of the five newest.
	 */
	private int rssi = 0;
	private int rssiReadCount = 0;

	public boolean autoReconnect = true;
	private boolean needsSync = true;
	public int rssiThreshold = 70;
	/**
	 * Newest reading first, because each one is inserted at index 0; cleared together with the
	 * counter.
	 */
	private List<Integer> rssiHistory = new ArrayList<Integer>();

	/**
	 * Produces the heartbeat timestamp as 14 digits, from the year down to the seconds.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Selects the FFB0/FFB2 service and characteristic for writes and notifications instead of
	 * AA/AB and FE/FF, turns reconnects into the timed retry loop, keeps the heartbeat from
	 * disconnecting and enables level parsing.
	 */
	public boolean useAltProtocol = false;

	private final static String ACTION_GATT_CONNECTED = "com.galsazo.ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_DISCONNECTED = "com.galsazo.ACTION_GATT_DISCONNECTED";
	/**
	 * Sent instead of the plain disconnect action for a disconnect with status 133 and whenever
	 * close drops a client.
	 */
	private final static String ACTION_GATT_DISCONNECTED1 = "com.galsazo.ACTION_GATT_DISCONNECTED1";
	private final static String ACTION_DATA_AVAILABLE = "com.galsazo.ACTION_DATA_AVAILABLE";
	private final static String EXTRA_DATA = "com.galsazo.EXTRA_DATA";

	private static final String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * The fields down to parsedLevel are working state of broadcastCharacteristic and are
	 * overwritten by each value.
	 */
	private StringBuilder hexBuffer;
	private byte[] rawValue;
	private String[] hexParts;
	private String decodedValue;
	private int parsedLevel;

	/**
	 * Bytes 0x0A and 0xFF become "0A FF ", which is broadcast under EXTRA_DATA; a null or empty
	 * value sends nothing.
	 */
	private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
		rawValue = characteristic.getValue();
		if (rawValue != null && rawValue.length > 0) {
			hexBuffer = new StringBuilder(rawValue.length);
			for (byte value : rawValue) {
				hexBuffer.append(String.format("%02X ", value));
			}
			final Intent intentOut = new Intent(action);
			intentOut.putExtra(EXTRA_DATA, hexBuffer.toString());
			sendBroadcast(intentOut);
			// More than 15 characters means at least six bytes, at three characters each, so
			// hexParts[5] exists; that byte is turned to binary, and with useAltProtocol the
			// seventh character from its end becomes parsedLevel.
			if (hexBuffer.length() > 15) {
				hexParts = hexBuffer.toString().split(" ");
					decodedValue = CodeUtil.hexToBinary(hexParts[5]);
					if (useAltProtocol) {
						parsedLevel = Integer.parseInt(decodedValue.substring(decodedValue.length() - 7, decodedValue.length() - 6));
					}
			}
		}
	}

	/**
	 * Ticks since the last notification; onCharacteristicChanged zeroes it and heartbeatRunnable
	 * counts it up.
	 */
	private int heartbeatCount = 0;

	/**
	 * Makes the handshake command and heartbeat start once per connection; both the disconnect
	 * callback and close clear it.
	 */
	private boolean handshakeDone = false;
	private boolean sessionReady = false;
	/**
	 * The counter is reset with the list; otherwise averaging in onReadRemoteRssi could index past
	 * an emptied list.
	 */
	private void clearRssiHistory() {
		rssiHistory.clear();
		rssiReadCount = 0;
	}

	// 广播消息
	private void broadcastAction(final String action) {
		sendBroadcast(new Intent(action));
	}

	// GattCallback
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = STATE_CONNECTED;
				broadcastAction(ACTION_GATT_CONNECTED);
				// The discovery result arrives in onServicesDiscovered, which starts the
				// notification setup.
				Log.e(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
				LogUtil.e("连接成功.");
				// Stops the two-second retry loop now that a link exists.
				cancelScheduledConnect();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				LogUtil.e("断开.");
				// Flags, the sensor listener, the RSSI history and both timers are cleared so the
				// next connection runs its handshake and heartbeat afresh.
				handshakeDone = false;
				sessionReady = false;
				notifyEnabled = false;
				needsSync = true;
				stepCount = 0;
				if (motionListener != null) {
					sensorManager.unregisterListener(motionListener);
				}
				clearRssiHistory();
				handler.removeCallbacks(rssiRunnable);
				handler.removeCallbacks(heartbeatRunnable);
				// Status 133 gets a refresh of the stored client's cache and the separate
				// DISCONNECTED1 action; other statuses get the plain action.
				if (status == 133) {
					refreshGattCache(bluetoothGatt);
					broadcastAction(ACTION_GATT_DISCONNECTED1);
				} else {
					broadcastAction(ACTION_GATT_DISCONNECTED);
				}
				// Without useAltProtocol the same client reconnects; with it, connectRunnable
				// builds a new client after two seconds.
				if (!useAltProtocol && autoReconnect) {
					bluetoothGatt.connect();
				} else if (useAltProtocol && autoReconnect) {
					scheduleConnect();
				}
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Runs only after discovery succeeds, because the service lookups there rely on
				// the discovered services.
				enableNotifications();
			} else {
				LogUtil.w("onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
			// Any notification counts as a reply and restarts the missed-tick count.
			heartbeatCount = 0;
			if (!handshakeDone) {
				// On the first notification of a connection, autoReconnect is switched back on,
				// the ADJBLE8 bytes are written and the heartbeat starts one second later.
				autoReconnect = true;
				handshakeDone = true;
				writeBytes("ADJBLE8".getBytes());
				handler.postDelayed(heartbeatRunnable, 1000);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int reading, int status) {
			super.onReadRemoteRssi(gatt, reading, status);
			rssiReadCount++;
			// If 60, 62, 64, 66 and 68 are the five newest readings on the sixth read, rssi
			// becomes 320 / 5 = 64.
			rssiHistory.add(0, Math.abs(reading));
			rssi = Math.abs(reading);
			if (rssiReadCount > 5) {
				rssi = (rssiHistory.get(0) + rssiHistory.get(1) + rssiHistory.get(2) + rssiHistory.get(3) + rssiHistory.get(4)) / 5;
			}
			LogUtil.e("zchRssi:" + rssi);
		}
	};

	/**
	 * Reads RSSI every 500 ms and reposts itself each time; removeCallbacks in the disconnect
	 * callback and in close stops it.
	 */
	private Runnable rssiRunnable = new Runnable() {
		@Override
		public void run() {
			if (bluetoothGatt != null) {
				bluetoothGatt.readRemoteRssi();// 得到RSSI
			}
			handler.postDelayed(rssiRunnable, 500);
		}
	};

	private Runnable heartbeatRunnable = new Runnable() {
		@Override
		public void run() {
			heartbeatCount++;
			// The next tick is posted before the check, so on the sixth missed tick the
			// removeCallbacks below cancels it; that tick's heartbeat write is still attempted.
			handler.postDelayed(heartbeatRunnable, 1000);
			if (heartbeatCount > 5 && !useAltProtocol) {
				disconnect();
				handler.removeCallbacks(heartbeatRunnable);
			}
			String cmd = "ZWQ" + dateFormat.format(new Date());
			writeBytes(cmd.getBytes());
			LogUtil.e(heartbeatCount + "心跳");
		}
	};

	/**
	 * Each run closes the old client, opens a new one and reposts itself after two seconds, so
	 * attempts repeat until the connect callback cancels the loop.
	 */
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			if (bluetoothDevice != null) {
				LogUtil.e("尝试连接");
				if (bluetoothGatt != null) {
					refreshGattCache(bluetoothGatt);
				}
				// close also nulls the client, resets session state and broadcasts DISCONNECTED1
				// on each retry that finds a client.
				close();
				bluetoothGatt = bluetoothDevice.connectGatt(BluetoothLeService.this, false, gattCallback);
				// Removing before posting leaves only one pending attempt.
				cancelScheduledConnect();
				handler.postDelayed(connectRunnable, 2000);
			}
		}
	};

	/**
	 * Removing first keeps a single pending attempt however often this is called.
	 */
	public void scheduleConnect() {
		cancelScheduledConnect();
		handler.postDelayed(connectRunnable, 2000);
		LogUtil.e("尝试连接===");
	}

	private boolean notifyEnabled = false;

	/**
	 * Looks up the service and characteristic of the active protocol on every write and sends
	 * without waiting for a response; with no client, nothing is sent.
	 */
	public void writeBytes(byte[] bytes) {
		if (bluetoothGatt != null) {
			gattService = bluetoothGatt.getService(useAltProtocol ? (BleUuids.serviceFfb0Uuid) : BleUuids.serviceAaUuid);
			writeCharacteristic = gattService.getCharacteristic(useAltProtocol ? BleUuids.serviceFfb2Uuid : BleUuids.serviceAbUuid);
			writeCharacteristic.setValue(bytes);
			writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			bluetoothGatt.writeCharacteristic(writeCharacteristic);
		}
	}

	/**
	 * The refresh method is found by name through reflection; a null client or any exception,
	 * including a missing method, gives false.
	 */
	public boolean refreshGattCache(BluetoothGatt gatt) {
		if (gatt != null) {
			try {
				Method refreshMethod = gatt.getClass().getMethod("refresh");
				if (refreshMethod != null) {
					return ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}


	/**
	 * Returns false for a missing adapter or address, or a null device. Otherwise the old client
	 * is refreshed and closed, and a new one is opened before the name and address are saved to
	 * the application object.
	 */
	public boolean connect(final String address, String name) {
		// A null name leaves deviceName as it was.
		if (name != null) {
			deviceName = name;
		}
		if (bluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		if (!useAltProtocol) {
			// Reuse applies only without useAltProtocol, and only for the same address with a
			// client still held.
			if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
				if (bluetoothGatt != null) {
					if (bluetoothGatt.connect()) {
						connectionState = STATE_CONNECTING;
						return true;
					} else {
						return false;
					}
				}
			}
		}

		bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
		if (bluetoothDevice == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		if (bluetoothGatt != null) {
			refreshGattCache(bluetoothGatt);
			// the replaced client is closed, so it keeps no connection or client slot
			bluetoothGatt.close();
		}
		bluetoothGatt = bluetoothDevice.connectGatt(this, false, gattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		deviceAddress = address;
		appData.saveString("name", name);
		appData.saveString("address", address);
		connectionState = STATE_CONNECTING;
		return true;
	}

	public void cancelScheduledConnect() {
		handler.removeCallbacks(connectRunnable);
	}

	/**
	 * Carries no members; in onCreate the service also registers itself on the application object.
	 */
	public class LocalBinder extends Binder {
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding closes the client, which also broadcasts DISCONNECTED1.
		close();
		Log.e("onUnbind", "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.e("onStartCommand");
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.e("onCreate");
		// The cast requires MyData to be the app's Application class.
		appData = (MyData) getApplicationContext();
		appData.bluetoothService = this;
		initialize();
		// The handler is bound to the looper of the thread running onCreate, and all posted
		// Runnables run there.
		handler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (motionListener != null) {
			sensorManager.unregisterListener(motionListener);
		}
		close();
		stopForeground(true);
		Log.e(TAG, "onDestroy");
	}

	/**
	 * Looks the manager up once and the adapter on every call; false leaves bluetoothAdapter null,
	 * and connect then refuses.
	 */
	public boolean initialize() {

		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Only asks the link to drop and keeps the client; the state cleanup runs when the connect
	 * callback reports the disconnect.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.disconnect();
		handler.removeCallbacks(heartbeatRunnable);
	}

	/**
	 * Unlike disconnect, releases the client and resets state here without waiting for a callback;
	 * once the client is null, a further call returns at once.
	 */
	public void close() {
		if (bluetoothGatt == null) {
			return;
		}
		handler.removeCallbacks(heartbeatRunnable);
		bluetoothGatt.close();
		refreshGattCache(bluetoothGatt);
		bluetoothGatt = null;
		broadcastAction(ACTION_GATT_DISCONNECTED1);
		handshakeDone = false;
		sessionReady = false;
		notifyEnabled = false;
		needsSync = true;
		stepCount = 0;
		clearRssiHistory();
		if (motionListener != null) {
			sensorManager.unregisterListener(motionListener);
		}
		handler.removeCallbacks(rssiRunnable);
	}

	public void enableNotifications() {
		if (bluetoothGatt == null) {
			return;
		}
		// A missing service skips the whole setup, including the delayed name write.
		BluetoothGattService notifyService = bluetoothGatt.getService(useAltProtocol ? (BleUuids.serviceFfb0Uuid) : BleUuids.serviceFeUuid);
		if (notifyService != null) {
			final BluetoothGattCharacteristic characteristic = notifyService.getCharacteristic(useAltProtocol ?
					BleUuids.serviceFfb2Uuid : BleUuids.serviceFfUuid);
			bluetoothGatt.setCharacteristicNotification(characteristic, true);
			// the peripheral notifies only once its client configuration descriptor says so
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.clientConfigUuid);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				bluetoothGatt.writeDescriptor(descriptor);
			}
			// 500ms 后发送设备名 MD5 的第 8~24 位
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					String data = PasswordEncoder.md5(deviceName);
					// Takes 16 characters, indexes 8 to 23.
					data = data.substring(8, 24);

					byte[] command = data.getBytes();
					Log.e("MD5", data);
					writeBytes(command);
				}
			}, 500);

		}
	}

}
