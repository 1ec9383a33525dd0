/*
 * Shows a vehicle dashboard fed either by polling a server or by a Bluetooth LE link, as selected
 * by the stored "isBlur" setting. Server polling runs as pollRunnable on the shared handler, and
 * replies reach statusCallback, which feeds updateDashboard; BLE events arrive as broadcasts in
 * bleReceiver, which sets connState and passes raw packets to BluetoothConnector. Lock and start
 * taps go through onClick and a confirmation dialog to either a server API call or a BLE write. In
 * Bluetooth-only mode a data packet can start a location request, whose result uploadLocation
 * sends or saves for syncData to upload later.
 */
package com.galsazo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.galsazo.DatabaseBuilder;
import com.galsazo.R;
import com.galsazo.activity.MainActivity;
import com.galsazo.activity.MyData;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.AlertDialogs;
import com.galsazo.util.BdwTable;
import com.galsazo.util.BluetoothConnector;
import com.galsazo.util.BluetoothLeService;
import com.galsazo.util.GuardService;
import com.galsazo.util.CodeUtil;
import com.galsazo.util.CoordinateUtils;
import com.galsazo.util.DialogHolder;
import com.galsazo.util.JsonFileWriter;
import com.galsazo.util.LocationHelper;
import com.galsazo.util.MessageCallback;
import com.galsazo.util.ResultCallback;
import com.galsazo.util.SoundPlayer;
import com.galsazo.util.TimeToken;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

/**
 * Acts as the click listener for the dashboard buttons and popup items, and as the change listener
 * for the server/BLE mode radio group.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	private MainActivity mainActivity;
	private TextView gprsText, startText, unlockText, bleText, rangeText,
			mileageText,compassText,lockStateText;

	private SimpleDateFormat dateFormat;
	private RadioGroup menuGroup;
	private RadioButton bleRadio;
	private AlertDialog confirmDialog, percentDialog;
	public String deviceAddress;
	public BluetoothConnector bleManager;
	private ImageView compassImg, speedImg, electricImg;
	/**
	 * hidden mirrors the last onHiddenChanged value and gates polling in onResume and onPause;
	 * when pushEnabled is true every sound cue in this class is skipped.
	 */
	private boolean supportsBle, hidden, pushEnabled, resetFlag;
	private Dialog scanDialog;
	private PopupWindow popup;
	private MyData myData;
	private String blurState;
	private BluetoothLeService bleService;
	private BluetoothAdapter bluetoothAdapter;
	private LocationClient locationClient;
	private Typeface typeface;
	private List<Location> locations;
	private LocationHelper locationHelper;
	private boolean locationStopped;
	private DialogHolder dialogManager;
	private View rootView;
	/**
	 * Gate for fault alarm sounds in checkAlarms: set false while a sound queue plays and restored
	 * five minutes later.
	 */
	private boolean alarmShown = true;
	private List<Integer> alarmIds;
	/**
	 * dhType holds R.raw.ycms in server mode or R.raw.ble_ms in BLE mode; besides naming the mode
	 * sound, it is the flag onClick and updateDashboard test to pick the BLE path. gprsState and
	 * bleState hold the last icon state so drawables are only swapped on a change.
	 */
	private int dhType, gprsState,bleState;
	public int counter = 0;
	private NotificationManager notificationManager;
	private LinearLayout bleLayout;
	private String deviceNo;
	/**
	 * Shared request map, cleared and refilled with deviceNo before each server call by polling,
	 * inspection and the confirmation dialog.
	 */
	private HashMap<String, String> params;
	/**
	 * 0 means disconnected, 2 means GATT connected but no data yet, 1 means data has arrived; the
	 * BLE command paths act only on 1.
	 */
	private int connState;
	private JsonFileWriter timeWriter;
	private SoundPlayer soundPlayer;
	private DbManager dbManager;
	private RelativeLayout container;
	/**
	 * Last speed drawn on the needle; starting at 0 means a first reading of 0 leaves the needle
	 * image as laid out.
	 */
	private int lastSpeed;
	/**
	 * Distinct from request code 1, which this class uses for both the location permission and the
	 * enable-Bluetooth activity, so onRequestPermissionsResult can tell the storage grant apart.
	 */
	private int permissionRequestCode = 2;
	/**
	 * Every delayed task in this class posts here, so removeCallbacks on this one handler is what
	 * stops polling.
	 */
	private Handler handler = new Handler();
	/**
	 * Handles api/vehicleHealth replies: code 0 with an online first record fills the dashboard,
	 * an offline or empty result blanks it, code 1 also shows the server message and code 102 asks
	 * the user to log in again.
	 */
	private MessageCallback statusCallback = new MessageCallback() {

		@Override
		public void onMessage(Object msg) {
			Json json = (Json) msg;
			if (json != null) {
				if (json.getCode() == 0) {
					List<Location> result = (List<Location>) json
							.getReturnData();
					if (result != null && result.size() > 0) {
						if (result.get(0).getOnLineStates() == 1) {
							updateDashboard(result);
							locations=result;
							setGprsIcon(1);
						} else{
							updateDashboard(null);
							// The offline list is still kept so the online check in onClick
							// rejects server commands while the vehicle is offline.
							locations=result;
							setGprsIcon(0);
						}
					} else {
						setGprsIcon(0);
						updateDashboard(null);
					}
				} else if (json.getCode() == 1) {
					setGprsIcon(0);
					updateDashboard(null);
					ToastUtil.show(json.getMessage());
				} else if (json.getCode() == 102) {
					showReloginDialog();
				}
			}
		}

		@Override
		public void onMessage(String msg) {
			ToastUtil.show(msg);
			resetDashboard();
		}
	};
	/**
	 * Handles api/bdwRoutingInspection replies; any non-zero code marks the server link as down
	 * and shows the reconnect message.
	 */
	private MessageCallback inspectCallback = new MessageCallback() {

		@Override
		public void onMessage(Object msg) {
			Json json = (Json) msg;
			if (json.getCode() == 0) {
				gprsText.setText("");
			}else{
				setGprsIcon(0);
				ToastUtil.show(mainActivity.getString(R.string.reconnect));
			}
		}

		@Override
		public void onMessage(String msg) {
			ToastUtil.show(msg);
			setGprsIcon(0);
		}
	};
	/**
	 * Id 0 carries the address found by a BluetoothConnector scan; every other id, in this class
	 * id 2 from a confirmed server command, is a server reply passed to handleResult. Errors are
	 * ignored.
	 */
	private ResultCallback scanCallback = new ResultCallback() {
		@Override
		public void onResult(Object response, int id) {
			switch (id) {
			case 0:
				deviceAddress = (String) response;
				break;
			default:
				handleResult((Json) response,id);
				break;
			}
		}

		@Override
		public void onResult(String error, int id) {

		}
	};
	/**
	 * Id 1 delivers a BDLocation from LocationHelper; the realTimeUpload request also reports here
	 * with id 5, which the switch ignores.
	 */
	private ResultCallback locationCallback = new ResultCallback() {
		@SuppressWarnings("incomplete-switch")
		@Override
		public void onResult(Object response, int id) {
			switch (id) {
			case 1:
				BDLocation location = (BDLocation) response;
				onLocation(location);
				break;
			}
		}

		@Override
		public void onResult(String error, int id) {

		}
	};
	/**
	 * While true, the next updateDashboard applies lock and start states directly, without
	 * comparing with stored values or playing sounds; mode switches, resets and reshowing the
	 * fragment set it again.
	 */
	private boolean firstLoad=true;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the
	 * fragment is hidden or paused.
	 */
	private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					// Adapter off closes the GATT service; turning off stops reconnect attempts
					// first; adapter on, including after the enable prompt from startScan, starts
					// a new scan.
					getBleService().close();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					resetBleConnection();
					break;
				case BluetoothAdapter.STATE_ON:
					startScan();
					break;
				}
			}

			if ("com.galsazo.ACTION_GATT_CONNECTED".equals(action)) {
				setBleIcon(1);
				// State 2 makes the command paths show a wait message instead of acting until data
				// arrives.
				connState=2;
				if (scanDialog != null)
					scanDialog.dismiss();

			} else if ("com.galsazo.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				connState=0;
				setBleIcon(0);
				if (scanDialog != null)
					scanDialog.dismiss();
			} else if ("com.galsazo.ACTION_GATT_DISCONNECTED1"
					.equals(action)) {
				setBleIcon(0);
				connState=0;
				if (scanDialog != null)
					scanDialog.dismiss();
			} else if ("com.galsazo.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Enabling notifications is what lets the service emit the data broadcasts handled
				// below.
				bleService.enableNotifications();
			} else if ("com.galsazo.ACTION_DATA_AVAILABLE".equals(action)) {
				// In Bluetooth-only mode each packet starts or restarts the location client;
				// onLocation stops it again after one result, so location readings follow the
				// packets rather than running continuously.
				connState=1;
				String data = intent
						.getStringExtra("com.galsazo.EXTRA_DATA");
				sendBleData(data);
				if(TimeToken.bluetoothOnly){
					if(locationClient == null){
						locationClient= locationHelper.startLocation(mainActivity,locationCallback,1);
					}else{
						if(locationStopped){
							locationStopped=false;
							locationClient.start();
						}
					}
				}
			}
		}
	};
	/**
	 * Appends the current time through JsonFileWriter and reposts itself every 60000 ms until
	 * removed from the handler.
	 */
	Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			String currentTime = dateFormat.format(new Date());
			if (timeWriter == null)
				timeWriter = new JsonFileWriter();
			timeWriter.saveLine(mainActivity, currentTime);
			handler.postDelayed(this, 60000);
		}
	};
	/**
	 * Poll interval in milliseconds; handleResult drops it to 1000 for five seconds after a server
	 * command.
	 */
	private long refreshDelay = 3000L;
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			pollVehicleHealth();
			// refreshDelay is read at each reschedule, so a change takes effect from the next
			// tick.
			handler.postDelayed(this, refreshDelay);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateFormat = new SimpleDateFormat("");
		// Registered here rather than in onCreateView so one registration spans the whole fragment
		// lifetime and matches the single unregister in onDestroy.
		getActivity().registerReceiver(bleReceiver, buildIntentFilter());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity = (MainActivity) getActivity();
		// myData is the application object holding settings, the shared BluetoothLeService and the
		// database manager; everything below reads from it.
		myData = (MyData) mainActivity.getApplication();
		deviceNo = myData.getString("deviceNo");
		soundPlayer = new SoundPlayer(getActivity());
		rootView = inflater.inflate(R.layout.home_fragment_new, null);
		Intent gattServiceIntent = new Intent(mainActivity.getApplicationContext(), BluetoothLeService.class);
		// Starts the GATT service whose broadcasts bleReceiver handles; the fragment later reads
		// the running instance from myData.bluetoothService.
		mainActivity.startService(gattServiceIntent);
		mainActivity.startService(new Intent(mainActivity.getApplicationContext(), GuardService.class));
		//增加对Android 6.0动态申请权限的支持
		if (android.support.v4.content.ContextCompat.checkSelfPermission(mainActivity,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// asked by the fragment, so that onRequestPermissionsResult creates the database on a grant
			requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
		} else {
			// Without the permission the database is created later in onRequestPermissionsResult;
			// until then dbManager stays null and uploadLocation and syncData skip storage.
			dbManager = new DatabaseBuilder().getDbManager();
			myData.dbManager=dbManager;
		}
		// Must run before the checks below, since it sets blurState, which they compare.
		initViews(rootView);
		// In Bluetooth-only mode stored offline records are uploaded once at startup; in other
		// modes the server link is checked instead.
		if(myData.isReady()){
			if(blurState.equals("2")){
				syncData();
			}
		}
		if(!blurState.equals("2")){
            queryInspection();
        }
		locationHelper=new LocationHelper();
		// The service reference comes from the application; several methods re-read it before use.
		if(bleService==null)
			bleService= myData.bluetoothService;

		return rootView;
	}

	/**
	 * Handle result received from the server
	 * @param result
	 */
	public void handleResult(Json result, int type) {
			// Types 1 and 2 are the only success cases that show a message; any other type returns
			// silently on code 0. Code 102 shows the message and asks for a new login, while other
			// failures show the server message.
			if (result != null) {
				String message;
			if (result.getCode() == 0) {
				switch (type) {
				case 1:
					message = myData
							.getString(R.string.zhiling);
					break;
				case 2:
					// After a server command (type 2) the status is re-queried 3 s later and
					// polling speeds up: at 3 s refreshDelay becomes 1000, at 8 s it returns to
					// 3000, so for about five seconds the dashboard refreshes every second.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
						refreshDelay=1000;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshDelay=3000;
							}
						}, 5000);
						queryInspection();
						}
					}, 3000);
					message = "指令已发出，请等待！";
					break;
				default:
					return;
				}
			} else {
				if (result.getCode() == 102) {
					ToastUtil.show(result.getMessage());
					showReloginDialog();
					return;
				}
				message = result.getMessage();
			}
				ToastUtil.show(message);
		}
	}

	/**
	 * Send notification
	 * @param nManager
	 * @param title
	 * @param content
	 * @param id
	 */
	public void sendNotification(NotificationManager nManager,String title,String content,int id){
		// The notification id also serves as the PendingIntent request code, so each alarm kind
		// (7, 8 and 10 to 15 in checkAlarms) replaces its own earlier notification instead of
		// stacking. FLAG_AUTO_CANCEL removes it when tapped.
		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), id, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n  = new NotificationCompat.Builder(getActivity())
		.setSmallIcon(R.mipmap.icon)
		.setContentTitle(title)
		.setContentText(content)
		.setContentIntent(contentIntent)
		.build();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		nManager.notify(id, n);
	}
	/**
	 * Rotate a drawable by pivotX * (degrees / pivotY) and show it in the image view
	 * @param drawable
     * @param pivotX
	 * @param pivotY
	 * @param degrees
	 */
	public void rotateImage(int drawable,float pivotX,float pivotY,float degrees,ImageView imageView){
		// The angle is pivotX * degrees / pivotY and no pivot point is used: (135, 120, speed 40)
		// gives 45 degrees for the speed needle, (220, 100, -50) gives -110 for the charge needle
		// and (360, 360, d) keeps d for the compass. A new rotated bitmap, sized to the rotated
		// bounds, is created on every call.
		float rotate;
		Matrix matrix = new Matrix();
		Resources res = getResources();
		Drawable toRotate = res.getDrawable(drawable);
		Bitmap toRotateBitmap = ((BitmapDrawable) toRotate).getBitmap();
		rotate=pivotX*(degrees/pivotY);
		matrix.setRotate(rotate);
		Bitmap rotateImg = Bitmap.createBitmap(toRotateBitmap, 0, 0,
				toRotateBitmap.getWidth(), toRotateBitmap.getHeight(), matrix,
				true);
		imageView.setImageBitmap(rotateImg);
	}
	/**
	 * Maps the eight direction names to angles 45 degrees apart; any other text, including an
	 * empty one, gives 0. The switch needs a non-null string.
	 */
	public void rotateCompass(String direction){
		float degrees;
		switch (direction) {
		case "北":
			degrees=45;
			break;
		case "东":
			degrees=135;
			break;
		case "西":
			degrees=-45;
			break;
		case "南":
			degrees=225;
			break;
		case "东北":
			degrees=90;
			break;
		case "西北":
			degrees=0;
			break;
		case "西南":
			degrees=-90;
			break;
		case "东南":
			degrees=180;
			break;
		default:
			degrees=0;
			break;
		}
		rotateImage(R.mipmap.znzz, 360, 360, degrees, compassImg);
	}
	/**
	 * Upload location data to server
	 */
	public void uploadLocation(double lat,double lon){
		// Runs only while BLE data is flowing (connState 1) and a server status list exists; the
		// first record supplies alarms, speed and mileage, and the coordinates pass through
		// CoordinateUtils.correctCoordinate first.
		if (getConnState()==1) {
			List<Location> results=getLocations();
			LatLng latLng=CoordinateUtils.correctCoordinate(new LatLng(lat,lon));
			BluetoothConnector bleManager = getBleManager();
			if (bleManager != null) {
				if (results!=null) {
					// Fault flags are read from the right: last character undervoltage, then turn,
					// control, motor and brake, while the first character is cruise. If
					// toBitString returned "100101", undervoltage is 1, turn 0, control 1, motor
					// 0, brake 0 and cruise 1. The string needs at least five characters.
					String malfunctionCode=CodeUtil.toBitString(results.get(0).getMalfunction());
					String bleOrigMsg = bleManager.rawData;
					String model=myData.getString("model");
					// Drops the last character of the stored model, so a model of "48V" yields a
					// voltage of "48".
					String voltage=model.substring(0, model.length()-1);
					String uploadMessage="ORIGINALMSG:"+bleOrigMsg+myData.getString("qidong")+",SPEED:"+results.get(0).getSpeed()+",MILEAGE:"
							+results.get(0).getDriveMileage()+",VOLTAGE:"+voltage
							+",BURGLAR_ALARM:"+results.get(0).getLockAlarm()+",ACC_ALARM:"+results.get(0).getAccAlarm()+",VIBRATION_ALARM:"+results.get(0).getShakeAlarm()
							+",PHASE_ALARM:"+results.get(0).getLockAlarm()+",DID:"+myData.getString("deviceNo")
							+",MOVE_ALARM:"+results.get(0).getLockAlarm()+",OUTAGE_ALARM:"+results.get(0).getAccAlarm()
							+",UNDERVOLTAGE_FAULT:"+malfunctionCode.substring(malfunctionCode.length()-1, malfunctionCode.length())
							+",TURN_FAULT:"+malfunctionCode.substring(malfunctionCode.length()-2, malfunctionCode.length()-1)
							+",CONTROL_FAULT:"+malfunctionCode.substring(malfunctionCode.length()-3, malfunctionCode.length()-2)
							+",EMACHINE_FAULT:"+malfunctionCode.substring(malfunctionCode.length()-4, malfunctionCode.length()-3)
							+",BRAKE_FALUT:"+malfunctionCode.substring(malfunctionCode.length()-5, malfunctionCode.length()-4)
							+",CRUISE_FALUT:"+malfunctionCode.substring(0, 1)
							+",LON:"+latLng.longitude+",LAT:"+latLng.latitude+",CURRTIME:"+dateFormat.format(new Date())
							+",NETWORK_STATE:"+results.get(0).getNetwork();
					// When isBusy() is true, the same check pollVehicleHealth makes before
					// contacting the server, the record is posted at once and nothing is stored;
					// otherwise it is saved as a BdwTable row for syncData.
					if (myData.isBusy()) {
						Map<String,String> params=new HashMap<String, String>();
						params.put("message",uploadMessage);
						// Id 5 routes the reply to locationCallback, whose switch ignores it.
						HttpRequests.sendRequest(false,mainActivity, "post", params, myData, "api/realTimeUpload", locationCallback,5);
						return;
					}
					BdwTable bdwTable=new BdwTable();
					bdwTable.setOriginalMsg(bleOrigMsg);
					bdwTable.setAccAlarm(results.get(0).getAccAlarm());
					bdwTable.setAccOpen(myData.getString("qidong"));
					bdwTable.setSpeed(results.get(0).getSpeed());
					bdwTable.setVoltage(voltage);
					bdwTable.setCurrTime(dateFormat.format(new Date()));
					bdwTable.setVibrationAlarm(results.get(0).getShakeAlarm());
					bdwTable.setPhaseAlarm(results.get(0).getLockAlarm());
					bdwTable.setBrakeFault(malfunctionCode.substring(malfunctionCode.length()-5, malfunctionCode.length()-4));
					bdwTable.setOutageAlarm(results.get(0).getAccAlarm());
					bdwTable.setBurglarAlarm(results.get(0).getLockAlarm());
					bdwTable.setControlFault(malfunctionCode.substring(malfunctionCode.length()-3, malfunctionCode.length()-2));
					bdwTable.setCruiseFault(malfunctionCode.substring(0, 1));
					bdwTable.setDid(myData.getString("deviceNo"));
					bdwTable.setEmachineFault(malfunctionCode.substring(malfunctionCode.length()-4, malfunctionCode.length()-3));
					bdwTable.setLat(latLng.latitude);
					bdwTable.setLon(latLng.longitude);
					bdwTable.setUndervoltageFault(malfunctionCode.substring(malfunctionCode.length()-1, malfunctionCode.length()));
					bdwTable.setTurnFault(malfunctionCode.substring(malfunctionCode.length()-2, malfunctionCode.length()-1));
					bdwTable.setMileage(results.get(0).getDriveMileage());
					bdwTable.setMoveAlarm(results.get(0).getLockAlarm());
					bdwTable.setNetworkState(results.get(0).getNetwork());
					try {
						// without storage permission there is no database to keep the record in
						if (dbManager != null) dbManager.save(bdwTable);
					} catch (DbException e) {
						LogUtil.e(e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Change GPRS icon
	 */
	public void setGprsIcon(int state) {
		// Acts only on a change to 0 or 1; repeated or other values return without touching the
		// view. gprsState starts at 0, so an initial 0 leaves the layout's own drawable in place.
		if (state == 1 && gprsState != state) {
			gprsState = state;
			gprsText.setText("");
			gprsText.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.mipmap.shape_1), null, null, null);
		} else if (state == 0 && gprsState != state) {
			gprsState = state;
			gprsText.setText("");
			gprsText.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.mipmap.shape), null, null,
					null);
		} else{
			return;
		}
	}

	/**
	 * Update BLE icon to show the state of BLE connection
	 */
	public void setBleIcon(int state) {
		// Same change-only rule as setGprsIcon; R.mipmap.ble marks connected and R.mipmap.ble_1
		// disconnected.
		if (state == 1 && bleState != state) {
			bleState = state;
			bleText.setText("");
			bleText.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.mipmap.ble), null, null, null);
		} else if (state == 0 && bleState != state) {
			bleState = state;
			bleText.setText("");
			bleText.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.mipmap.ble_1), null, null,
					null);
		}else{
			return;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the enable-Bluetooth prompt from startScan; on RESULT_OK nothing else is
		// needed here because the adapter's STATE_ON broadcast restarts scanning in bleReceiver.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				return;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews(View rootView) {
		// The connector is built here from the system adapter; startScan rebuilds it only if it is
		// null.
		bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(
				Context.BLUETOOTH_SERVICE)).getAdapter();
		bleManager = new BluetoothConnector(mainActivity,this,bluetoothAdapter);

		pushEnabled = myData.getBoolean("push");

		typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"www/fonts/DISPLAY FREE TFB.ttf");

		blurState = myData.getString("isBlur");
		// TimeToken.bluetoothOnly is a static flag read by the receiver, onLocation and
		// updateDashboard; it is recomputed here, in applyState and in onHiddenChanged whenever
		// blurState is reloaded.
		TimeToken.bluetoothOnly=blurState.equals("2");

		bleRadio = (RadioButton) rootView.findViewById(R.id.dh_ble);
		notificationManager =(NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		electricImg = (ImageView) rootView.findViewById(R.id.electricimg);
		speedImg = (ImageView) rootView.findViewById(R.id.seedimg);
		compassImg = (ImageView) rootView.findViewById(R.id.znzzImg);
		compassText = (TextView) rootView.findViewById(R.id.compass);
		lockStateText = (TextView) rootView.findViewById(R.id.suoState);
		container = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);
		supportsBle = myData.isBluetoothSupported();
		bleLayout = (LinearLayout) rootView.findViewById(R.id.ble_dh);
		menuGroup = (RadioGroup) rootView.findViewById(R.id.dh_menu);
		menuGroup.setOnCheckedChangeListener(this);

		gprsText = (TextView) rootView.findViewById(R.id.carStateGprs);
		gprsText.setOnClickListener(this);
		bleText = (TextView) rootView.findViewById(R.id.carStateBle);
		bleText.setOnClickListener(this);

		rangeText = (TextView) rootView.findViewById(R.id.xuhang);
		rangeText.setTypeface(typeface);
		unlockText = (TextView) rootView.findViewById(R.id.fandao);
		startText = (TextView) rootView.findViewById(R.id.qidong);
		mileageText = (TextView) rootView.findViewById(R.id.licheng);
		mileageText.setTypeface(typeface);

		unlockText.setOnClickListener(this);
		startText.setOnClickListener(this);

		// Must come last, after menuGroup, bleLayout and the text views exist; the radio checks it
		// makes can fire onCheckedChanged, which starts polling or a scan.
		applyState(blurState);
	}

	/**
	 * Apply settings for various functions
	 * @param state
	 */
	public void applyState(String state) {
		// Reads the blurState field, not state; both callers pass blurState, so they agree. "0" or
		// "3", or no BLE support, gives server only: BLE radio hidden and server radio checked.
		// "1" shows both radios. "2" hides the server radio and checks BLE. Any other value with
		// BLE support changes nothing.
		TimeToken.bluetoothOnly=blurState.equals("2");
		RadioButton gprsRadio = (RadioButton) menuGroup.getChildAt(0);
		if (supportsBle
				&& (!state.equals("0") && !state.equals("3"))) {
			if (state.equals("1")) {
				bleLayout.setVisibility(View.VISIBLE);
				gprsRadio.setVisibility(View.VISIBLE);
				menuGroup.setBackground(getResources().getDrawable(
						R.drawable.home_bgcolor));
				menuGroup.getChildAt(1).setVisibility(View.VISIBLE);
			} else if (state.equals("2") || !supportsBle) {
				bleLayout.setVisibility(View.VISIBLE);
				gprsRadio.setVisibility(View.GONE);
				((RadioButton) menuGroup.getChildAt(1))
						.setChecked(true);
				menuGroup.setBackgroundResource(R.color.transparent);
				menuGroup.getChildAt(1).setVisibility(View.VISIBLE);
			}
		} else {
			((RadioButton) menuGroup.getChildAt(0)).setChecked(true);
			bleLayout.setVisibility(View.VISIBLE);
			menuGroup.setBackgroundResource(R.color.transparent);
			gprsRadio.setVisibility(View.VISIBLE);
			((RadioButton) menuGroup.getChildAt(0)).setChecked(true);
			menuGroup.getChildAt(1).setVisibility(View.GONE);
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.dh_gprs:
			dhType = R.raw.ycms;
			gprsText.setVisibility(View.VISIBLE);
			bleText.setVisibility(View.GONE);
			container.setVisibility(View.VISIBLE);
			compassText.setVisibility(View.VISIBLE);

			firstLoad=true;
			if(!blurState.equals("2")){
				handler.removeCallbacks(pollRunnable);
				handler.postDelayed(pollRunnable, 1000);
			}
			resetBleConnection();
			break;
		case R.id.dh_ble:
			firstLoad=true;
			dhType = R.raw.ble_ms;
			gprsText.setVisibility(View.GONE);
			bleText.setVisibility(View.VISIBLE);
			container.setVisibility(View.INVISIBLE);
			compassText.setVisibility(View.INVISIBLE);
			handler.removeCallbacks(pollRunnable);
			if (connState==0) {
					startScan();
				}else if(connState==2){
					ToastUtil.show("蓝牙正在验证身份，请稍后！");
				}
			break;
		}
	// The mode sound plays after either branch, using dhType as set just above.
	if (!pushEnabled) {
		soundPlayer.playResource(dhType);
	}
}


	public void onLocation(BDLocation location) {
		// Null locations are ignored. In Bluetooth-only mode the client is stopped after one
		// result, and locationStopped lets bleReceiver restart it on the next packet.
		if (location != null) {
			Log.e("", location.getLongitude() + "-----" + location.getLatitude());
			uploadLocation(location.getLatitude(),location.getLongitude());
			if(TimeToken.bluetoothOnly&&locationClient!=null){
				if(!locationStopped){
					locationStopped=true;
					locationClient.stop();
				}
			}
		}
	}



	public boolean sendRawCommand(String address, String rawData) {
		// Re-reads the service from the application on each call, dismisses the scan dialog and
		// returns whatever connect reports.
		bleService = myData.bluetoothService;
		if(scanDialog!=null&&scanDialog.isShowing())
			scanDialog.dismiss();
		return bleService.connect(address, rawData);
	}

	/**
	 * Reset dashboard
	 */
	public void resetDashboard(){
		// Setting firstLoad makes the next real update apply states without sounds.
		firstLoad=true;
		startText.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
				.getDrawable(R.mipmap.icon_guan), null, null);
		unlockText.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
				.getDrawable(R.mipmap.icon_suo), null, null);
		startText.setText("--");
		unlockText.setText("--");
	}
	/**
	 * Update UI interface elements
	 */
	public void updateDashboard(List<Location> results) {
		if (results!=null) {
			// The compass is updated from server data only while no BLE data is flowing.
			if (connState!=1) {
				String direction=results.get(0).getDirection();
				compassText.setText(direction);
				rotateCompass(direction);
			}
			// 电量
			int electric = (int) Math.round(results.get(0).getElectric());

			// Clamps to 0..100: 130 becomes 100, -5 becomes 0 and 0 stays 0.
			if (electric > 100 || electric <= 0) {
				if (electric > 100)
					electric = 100;
				else if (electric < 0)
					electric = 0;
			}

			int speed = results.get(0).getSpeed();
			// Skips the bitmap rebuild when the speed has not changed.
			if (speed != lastSpeed) {
				lastSpeed = speed;
				rotateImage(R.mipmap.zhizhen1, 135, 120, speed, speedImg);
			}

			int range = myData.getIntDefaultOne("drivingRange");

			// In BLE mode the range is estimated from the stored driving range: 60 with 75 percent
			// charge shows 45. In server mode the server's continuation value is shown instead.
			// The charge needle turns by -2.2 degrees per percent in both modes.
			if (dhType == R.raw.ble_ms) {
				double xuhangValue = range * (electric / 100.0f);
				if (electric > 0)
					rangeText.setText("" + (int) xuhangValue);
				else
					rangeText.setText("0");
				rotateImage(R.mipmap.zhizhen2, 220, 100, -electric, electricImg);
			} else {
				rotateImage(R.mipmap.zhizhen2, 220, 100, -electric, electricImg);
				rangeText.setText("" + (int) results.get(0).getContinuation());
			}
			mileageText.setText("" + (int) results.get(0).getDriveMileage()); //里程

			int fanghu   = results.get(0).getGuardStatus();
			int startFlag=results.get(0).getLockStatus();
			//根据传输上来的状态，进行处理：
			if(TimeToken.bluetoothOnly){
				// Alarm notifications are raised only in Bluetooth-only mode.
				checkAlarms(results);
			}
			// On the first update after a reset both states are applied silently and the change
			// checks below are skipped.
			if (firstLoad) {
				firstLoad=false;
				updateStartState(startFlag);
				updateLockState(fanghu);
				return;
			}
			//开关锁的状态比较,判断是否相等
			int checkFlag    = 0;
			// Compares with the value updateLockState last stored: a change plays the lock sound
			// unless pushEnabled and updates the view, an empty stored value updates silently, and
			// fanghu values other than 0 and 1 are ignored. updateLockState stores a decimal
			// integer, which parseInt needs.
			String fanghuStr = myData.getString("fangdao");
			if(fanghu==1){
				if (!fanghuStr.equals("")) {
					checkFlag = Integer.parseInt(fanghuStr);
					if (checkFlag != fanghu) {
						if (!pushEnabled)
							soundPlayer.playResource(R.raw.lock_on);
						updateLockState(1);
					}
				} else {
					updateLockState(1);
				}
			}else if(fanghu==0){
				if (!fanghuStr.equals("")) {
					checkFlag = Integer.parseInt(fanghuStr);
					if (checkFlag != fanghu) {
						//开关锁的声音做提示
						if (!pushEnabled)
							soundPlayer.playResource(R.raw.lock_off);
						updateLockState(0);
					}
				} else {
					updateLockState(0);
				}
			}
			//一键启动的状态
			String startStr = myData.getString("qidong");
			// Same comparison for the start state, but an unchanged value returns early and ends
			// the update.
			if(startFlag==1){
				if (!startStr.equals("")) {
					int kestart = Integer.parseInt(startStr);
					if (kestart == startFlag)
						return;
					if (!pushEnabled)
						soundPlayer.playResource(R.raw.acc_on);
				}
				updateStartState(1);
			}else if(startFlag==0){
				if (!startStr.equals("")) {
					int kestart = Integer.parseInt(startStr);
					if (kestart == startFlag)
						return;
					if (!pushEnabled)
						soundPlayer.playResource(R.raw.acc_off);
				}
				updateStartState(0);
			}
		}else{
			resetDashboard();
		}
	}
	/**
	 * Show and store the parking protection state
	 *
	 */
	public void updateLockState(int value){
		// Stores the value for later comparisons and commands; 0 shows the opened texts and icons,
		// any other value the locked ones.
		myData.saveString("fangdao", ""+value);
		unlockText.setText(value==0?R.string.hasopened:R.string.haslocked);
		lockStateText.setText(value==0?R.string.hasopened:R.string.haslocked);
		unlockText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(value==0?R.mipmap.icon_jiesuo:R.mipmap.icon_suo), null, null);
		lockStateText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(value==0?R.mipmap.jiesuo:R.mipmap.shangsuo), null, null, null);
	}
	/**
	 * Show alarms in foreground
	 * @param results
     */
	public void checkAlarms(List<Location> results) {
		// Acc (id 7) and lock (id 8) notifications go out on every call, while fault alarms are
		// held back by alarmShown. Each set fault bit queues its sound and notification (ids 10 to
		// 14); the cruise bit only notifies (15). If any sound was queued, the queue plays and
		// fault alarms pause for 300000 ms, five minutes, before alarmIds is cleared and they
		// re-arm. With no faults alarmShown stays true and the next update checks again.
		String appName = getResources().getString(R.string.app_name);
		//细化告警字符串规程，并显示相应的通知
		if(results.get(0).getAccAlarm()==1){
			sendNotification(notificationManager, appName, "", 7);
		}
	    if(results.get(0).getLockAlarm()==1){
	    	sendNotification(notificationManager, appName, "", 8);
	    }
	    if(alarmShown){
            if(alarmIds == null){
                alarmIds = new ArrayList<>();
            }
	         String faultBits=CodeUtil.toBitString(results.get(0).getMalfunction());

	         if(faultBits!=null&&!faultBits.equals("")){

	        	 if (faultBits.substring(faultBits.length()-1, faultBits.length()).equals("1")) {
                     alarmIds.add(R.raw.undervoltage);
	         		 sendNotification(notificationManager, appName, "", 10);
	             }
	             if (faultBits.substring(faultBits.length()-2, faultBits.length()-1).equals("1")) {
                     alarmIds.add(R.raw.turn_fault);
	         		 sendNotification(notificationManager, appName, "", 11);
	             }
	             if (faultBits.substring(faultBits.length()-3, faultBits.length()-2).equals("1")) {
                     alarmIds.add(R.raw.controller);
	         		 sendNotification(notificationManager, appName, "", 12);
	             }
	             if (faultBits.substring(faultBits.length()-4, faultBits.length()-3).equals("1")) {
                     alarmIds.add(R.raw.motor_fault);
	         		 sendNotification(notificationManager, appName, "", 13);
	             }
	             if (faultBits.substring(faultBits.length()-5, faultBits.length()-4).equals("1")) {
                     alarmIds.add(R.raw.fault_brakes);
	         		sendNotification(notificationManager, appName, "", 14);
	             }
	             if (faultBits.substring(0, 1).equals("1")) {
	         		sendNotification(notificationManager, appName, "", 15);
	             }

	         }
			if(alarmIds.size()>0){
                alarmShown = false;
                soundPlayer.playQueue(alarmIds);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						alarmIds.clear();
						alarmShown =true;
					}
				}, 300000);
			}

		}
	}/**
	 * Turn quick start on or off
	 */
	public void updateStartState(int value){
		// Stores the value read by the start comparison, uploadLocation and sendStartCommand; 0
		// shows the off text and icon, any other value the on ones.
		myData.saveString("qidong", ""+value);
		startText.setText(value==0?R.string.onekey_close:R.string.onkey_open);
		startText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(value==0?R.mipmap.icon_guan:R.mipmap.icon_kai), null, null);
	}

	/**
	 * Send bytes to BLE gateway
	 *
	 * @param command
	 *            the command to send
	 */
	public void sendBytes(String command) {
		// Writes only while BLE data is flowing; the string is encoded with the platform default
		// charset.
		if (getConnState()==1) {
			if (bleService == null)
				bleService= myData.bluetoothService;
			bleService.writeBytes(command.getBytes());
		}
	}

	/**
	 * Send data obtained from over BLE to BluetoothConnector
	 * @param rawData
     */
	private void sendBleData(String rawData) {
		// Null packets, or packets before bleManager exists, are dropped.
		if(rawData!=null&&bleManager!=null)
			bleManager.onDataReceived(rawData);
	}
	/**
	 * Poll server to get vehicle info
	 */
	public void pollVehicleHealth() {
		// Runs on every pollRunnable tick; the shared params map is cleared first so only deviceNo
		// is sent. When isBusy() is false it shows the bad-network message and resets the
		// dashboard instead of requesting.
		if (myData.isBusy()) {
			if (params == null)
				params = new HashMap<>();
			params.clear();
			params.put("deviceNo", deviceNo);
			HttpRequests.sendRequest(false,mainActivity, "post", params, myData, "api/vehicleHealth", statusCallback);
		} else {
			ToastUtil.show(mainActivity.getString(R.string.networkbad));
			resetDashboard();
		}
	}
	/**
	 * Set connection state
	 * @param i
     */
	public void setConnState(int i) {
		// Lets other code override the state the broadcast receiver keeps.
		this.connState=i;
	}

	/**
	 * Get connection state
	 *
	 * @return
	 */
	public int getConnState() {
		return this.connState;
	}

	/**
	 * Checks the server-side link for the device; replies go to inspectCallback, and when isBusy()
	 * is false the GPRS icon simply shows disconnected.
	 */
	public void queryInspection() {
		if (myData.isBusy()) {
			if (params == null)
				params = new HashMap<>();
			params.clear();
			params.put("deviceNo", deviceNo);
			HttpRequests.sendRequest(false,mainActivity, "post", params, myData, "api/bdwRoutingInspection", inspectCallback);
		}else{
			setGprsIcon(0);
		}
	}

	/**
	 * Disconnect BLE
	 */
	public void disconnectBle() {
		if (bleService != null) {
			bleService.close();
		}
	}

	/**
	 * Check if the deviceNo has changed
	 *
	 * @return true if the deviceNo is unchanged
	 */
	public boolean checkDeviceUnchanged() {
		// Updates deviceNo when the setting has changed, so only the first call after a change
		// returns false; onResume uses that to drop the old BLE link.
		boolean result;
		if (deviceNo.equals(myData.getString("deviceNo"))) {
			result = true;
		} else {
			deviceNo = myData.getString("deviceNo");
			result = false;
		}
		return result;
	}

	/**
	 * Send command to lock the vehicle
	 */
	public void sendLockCommand() {
		// A stored "fangdao" other than "0" leads to a dialog with state "0", while "0" leads to
		// state "1". A per-device "zhiling" record whose first field is this device and whose
		// second is EROOTLOCK1 shows a toast instead of the dialog. Without flowing data,
		// connState 2 and 0 each give a toast on the UI thread.
		String currentDeviceNo = myData.getString("deviceNo");
		if (!myData.getString("fangdao").equals("0")) {
			if (getConnState() == 1) {
				String msg = myData.getString("zhiling" + currentDeviceNo);
				String[] arr = msg.split(",");
				if (arr[0] != null && !arr[0].equals("") && arr[0].equals(currentDeviceNo)
						&& (arr[1] == null || arr[1].equals("EROOTLOCK1"))) {
					ToastUtil.show("");
				} else {
					showConfirmDialog("", 0, "0",
							mainActivity.getString(R.string.isopenedcar));
				}
			}else if (getConnState() == 2) {
				showToastOnUi("");
			}else {
				showToastOnUi(mainActivity.getString(R.string.bluetooth_disconnect));
			}
		} else {
			if (getConnState() == 1) {
				String msg = myData.getString("zhiling" + currentDeviceNo);
				String[] arr = msg.split(",");
				if (arr[0] != null && !arr[0].equals("") && arr[0].equals(currentDeviceNo)
						&& (arr[1] == null || arr[1].equals("EROOTLOCK1"))) {
					ToastUtil.show("");
				} else {
					showConfirmDialog("", 0, "1",
							mainActivity.getString(R.string.islockedcar));
				}

			}else if (getConnState() == 2) {
				showToastOnUi("");
			}else {
				showToastOnUi(mainActivity.getString(R.string.bluetooth_disconnect));
			}
		}
	}

	/**
	 * Send command to start the vehicle
	 */
	public void sendStartCommand() {
		// Same structure as sendLockCommand for the start state. The type passed is a sound
		// resource id, never 1 for a generated resource id, so the dialog's OK button takes the
		// BLE write path.
		String currentDeviceNo = myData.getString("deviceNo");
		if (myData.getString("qidong").equals("0")) {
			if (getConnState() == 1) {
				String msg = myData.getString("zhiling" + currentDeviceNo);
				String arr[] = msg.split(",");
				if (arr[0] != null && !arr[0].equals("") && arr[0].equals(currentDeviceNo)
						&& (arr[1] == null || arr[1].equals("EROOTLOCK1"))) {
					ToastUtil.show("");
				} else {
					showConfirmDialog("", R.raw.acc_on, "1",
							 mainActivity.getString(R.string.isstartcar));
				}
			}
			else if (getConnState() == 2) {
				showToastOnUi("");
			}
			else {
				showToastOnUi(mainActivity.getString(R.string.bluetooth_disconnect));
			}
		} else {
			if (getConnState() == 1) {
				String msg = myData.getString("zhiling" + currentDeviceNo);
				String arr[] = msg.split(",");

				if (arr[0] != null && !arr[0].equals("") && arr[0].equals(currentDeviceNo)
						&& (arr[1] == null || arr[1].equals("EROOTLOCK1"))) {
					ToastUtil.show("");
				} else {
					showConfirmDialog("", R.raw.acc_off, "0",
							mainActivity.getString(R.string.isstopcar));
				}

			}else if (getConnState() == 2) {
				showToastOnUi("");
			}else {
				showToastOnUi(mainActivity.getString(R.string.bluetooth_disconnect));
			}
		}
	}

	/**
	 * Show confirmation dialog before sending command
	 *
	 * @param command
	 *            the BLE command, or the server API path when type is 1
	 * @param type
	 *            1 sends the command to the server, anything else over BLE
	 * @param state
	 *            the requested state, "1" or "0"
	 * @param confirmMessage
	 *            the text shown in the dialog
	 */
	private void showConfirmDialog(final String command, final int type,
			final String state, final String confirmMessage) {
		// When BLE data is not flowing and simPromptStatus exceeds 1, an expiry warning replaces
		// the dialog. OK with type 1 posts command as an API path with scanCallback id 2, so the
		// reply reaches handleResult as type 2; any other type writes command over BLE. Both
		// buttons dismiss through the confirmDialog field, which is assigned at the end, before
		// any click can occur.
		if (getConnState() != 1) {
			int smsRemaining = myData.getIntDefaultZero("simPromptStatus");
			if (smsRemaining > 1) {
				AlertDialogs.showExpiryWarning(getActivity(), 2, smsRemaining);
				return;
			}
		}
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.customdialog, null);
		TextView tView = (TextView) view.findViewById(R.id.cus_title);
		tView.setTextColor(mainActivity.getResources().getColor(R.color.themeTextColor));
		tView.setText(confirmMessage);
		view.findViewById(R.id.l_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (type != 1) {
							if (bleService == null)
								bleService= myData.bluetoothService;
							bleService.writeBytes(command.getBytes());
						} else {
							if (params == null)
								params = new HashMap<>();
							params.clear();
							params.put("deviceNo", deviceNo);
							HttpRequests.sendRequest(false,mainActivity, "post", params,
									myData, command, scanCallback, 2);
						}
						confirmDialog.dismiss();

					}
				});
		view.findViewById(R.id.l_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmDialog.dismiss();
					}
				});
		if (dialogManager == null) {
			dialogManager = new DialogHolder();
		}
		confirmDialog = dialogManager.showDialog(getActivity(), view);
	}

	public void startScan() {
		// Scanning waits for location permission; if it is missing, checkLocationPermission starts
		// the request and onRequestPermissionsResult calls back here on a grant.
		if (checkLocationPermission()){
			// With Bluetooth off the system enable prompt is shown, and scanning resumes from the
			// STATE_ON broadcast instead of here.
			if (!bluetoothAdapter.isEnabled()) {
				startActivityForResult(new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
				return;
			}

			scanDialog = myData.showMessageDialog(mainActivity,
					mainActivity.getString(R.string.scanbluetootn));
			if (bleService != null) {
				// A stored chip type other than 1 switches the service to its alternate protocol
				// before scanning.
				int chipType = myData.getIntDefaultOne("bluetoothChipType");
				bleService.useAltProtocol = (chipType != 1);
			}
			if (bleManager == null) {
				bleManager = new BluetoothConnector(mainActivity,this,bluetoothAdapter);
			}
			bleManager.startScan(true, scanCallback);
			handler.removeCallbacks(pollRunnable);
		}

	}

	public boolean checkLocationPermission() {
		// Below Android 6.0 no runtime check is needed and this returns true. Otherwise, without
		// coarse location it explains, requests the permission with code 1 once the dialog is
		// dismissed, and returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (android.support.v4.content.ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setTitle("");
				builder.setMessage("请允许位置访问，以便该应用能检测到蓝牙.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
						}
					}

				});
				builder.show();
				return false;
			}
		}
		return true;
	}
	/**
	 * Reset ble connection
	 */
	public void resetBleConnection(){
		// Always re-reads the service from the application, then clears pending connects and
		// autoReconnect before closing.
		bleService = myData.bluetoothService;
		bleService.cancelScheduledConnect();
		bleService.autoReconnect=false;
		bleService.close();
	}

	@Override
	public void onClick(View v) {
		String apiPath;
		switch (v.getId()) {
		// Popup items: v_gprs drops the BLE link, v_ble scans unless data is already flowing.
		case R.id.v_gprs:
			resetBleConnection();
			popup.dismiss();
			break;
		case R.id.v_ble:
			if(connState!=1){
				startScan();
			}
			popup.dismiss();
			break;
		case R.id.percentBtn:
			if (percentDialog != null) {
				if (percentDialog.isShowing()) {
					percentDialog.dismiss();
				}
			}
			break;
		case R.id.l_close:
			confirmDialog.dismiss();
			break;
		case R.id.ble:
		case R.id.gprs:
			return;
		case R.id.carStateBle:
			showGprsPopup();
			break;
		case R.id.fandao:
			// Stored "fangdao" "0" selects api/antiTheft with state "1"; any other value selects
			// api/unAntiTheft with state "0".
			if (myData.getString("fangdao").equals("0")) {
				if (dhType != R.raw.ble_ms) {
					if (locations!=null&&locations.get(0).getOnLineStates()==1) {
						apiPath = "api/antiTheft";
						showConfirmDialog(apiPath, 1, "1",
								 mainActivity.getString(R.string.islockedcar));
					}else{
						ToastUtil.show(mainActivity.getString(R.string.disconnect_car));
					}
				} else {
					sendLockCommand();
				}
			} else {
				if (dhType != R.raw.ble_ms) {
					if (locations!=null&&locations.get(0).getOnLineStates()==1) {
						apiPath = "api/unAntiTheft";
						showConfirmDialog(apiPath, 1, "0",
								mainActivity.getString(R.string.isopenedcar));
					}else{
						ToastUtil.show(mainActivity.getString(R.string.disconnect_car));
					}
				} else {
					sendLockCommand();
				}
			}
			break;
		case R.id.qidong:
			// Stored "qidong" "0" selects api/startWithoutKey with state "1"; any other value
			// selects api/unStartWithoutKey with state "0".
			if (myData.getString("qidong").equals("0")) {

				if (dhType != R.raw.ble_ms) {
					if (locations!=null&&locations.get(0).getOnLineStates()==1) {
						apiPath = "api/startWithoutKey";
						showConfirmDialog(apiPath, 1, "1",
								mainActivity.getString(R.string.isstartcar));
					}else{
						ToastUtil.show(mainActivity.getString(R.string.disconnect_car));
					}
				} else {
					sendStartCommand();
				}
			} else {
				if (dhType != R.raw.ble_ms) {
					if (locations!=null&&locations.get(0).getOnLineStates()==1) {
						apiPath = "api/unStartWithoutKey";
						showConfirmDialog(apiPath, 1, "0",
								mainActivity.getString(R.string.isstopcar));
					}else{
						ToastUtil.show(mainActivity.getString(R.string.disconnect_car));
					}
				} else {
					sendStartCommand();
				}
			}
			break;
		case R.id.carStateGprs:
			if(!blurState.equals("2")){
				gprsText.setText("");
				queryInspection();
			}
			break;
		}
	}

	/**
	 * The popup window is created once and anchored under the BLE status text; its item taps come
	 * back to onClick.
	 */
	public void showGprsPopup() {
        LayoutInflater inflater = mainActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.ble_gprs_view, null);
        view.findViewById(R.id.v_ble).setOnClickListener(this);
        view.findViewById(R.id.v_gprs).setOnClickListener(this);
        if (popup == null) {
            popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.popwinAnim_title);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAsDropDown(bleText, 0, 0);
    }
	@Override
	public void onResume() {
		// Restarts polling one second after resuming when visible, not receiving BLE data and not
		// Bluetooth-only; removeCallbacks first keeps a single poll chain. A changed device number
		// drops the saved address and closes the BLE link.
		LogUtil.d("onResume"+HomeFragment.this);
		if(!hidden){
			if (connState!=1&&!blurState.equals("2")) {
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 1000);
            }
		}
		if(!checkDeviceUnchanged()){
			deviceAddress=null;
			resetFlag=false;
			disconnectBle();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops polling under the same conditions onResume starts it.
		super.onPause();
		if(!hidden){
			if (connState!=1&&!blurState.equals("2")) {
				handler.removeCallbacks(pollRunnable);
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Settings are re-read because they may have changed while the fragment was hidden. When
		// shown again, polling restarts only if the BLE radio is not checked, firstLoad is set so
		// the next update applies silently, and applyState re-lays out the mode controls.
		this.hidden=hidden;
		blurState = myData.getString("isBlur");
		pushEnabled = myData.getBoolean("push");
		TimeToken.bluetoothOnly=blurState.equals("2");
		if(hidden){

			if (connState!=1&&!blurState.equals("2")) {
                handler.removeCallbacks(pollRunnable);
            }
		}else{
			if (connState!=1&&!blurState.equals("2")) {
				if (!((RadioButton) menuGroup.getChildAt(1)).isChecked()) {
					handler.removeCallbacks(pollRunnable);
					handler.postDelayed(pollRunnable, 1000);
				}
    		}
            firstLoad = true;
    		deviceNo= myData.getString("deviceNo");
    		applyState(blurState);
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the location request from checkLocationPermission: a denial shows a message,
		// while a grant or an empty result retries startScan, which checks the permission again.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setTitle("");
				builder.setMessage("位置权限没有打开，无法扫描到车辆");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				});
				builder.show();
			}else{
				startScan();
			}
		}else if (requestCode == permissionRequestCode) {
			// The storage grant creates the database that uploadLocation and syncData need.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				dbManager = new DatabaseBuilder().getDbManager();
				myData.dbManager=dbManager;
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onDestroy() {
		// Removes the poll chain, the receiver, the connector's registrations and the location
		// client, then drops the service reference.
		super.onDestroy();
		handler.removeCallbacks(pollRunnable);//禁止Hanlder再次调用自己
		if(bleReceiver !=null)
			getActivity().unregisterReceiver(this.bleReceiver);
		if(bleManager !=null){
			bleManager.unregister();
		}
		if (locationClient != null)
			locationClient.stop();
		bleService = null;
	}

	/**
	 * Registers several actions to be received by the broadcast receiver
	 *
	 * @return
	 */
	private static IntentFilter buildIntentFilter() {
		// The custom actions must match those tested in bleReceiver; the adapter state action
		// drives the on and off handling there.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galsazo.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.galsazo.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.galsazo.ACTION_GATT_DISCONNECTED1");
		intentFilter.addAction("com.galsazo.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.galsazo.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * Posts to the UI thread so the BLE command paths can be called from any thread.
	 */
	public void showToastOnUi(final String message) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.show(message);
			}
		});
	}

	public int getDhType() {
		return dhType;
	}

	public BluetoothLeService getBleService() {
		// Lazy lookup, since bleService is nulled in onDestroy and may be unset before
		// onCreateView finishes.
		if(bleService==null)
			bleService= myData.bluetoothService;
		return bleService;
	}
	public MyData getAppData() {
		return myData;
	}

	public List<Location> getLocations() {
		return locations;
	}

	private void syncData() {
		// Runs on a new thread for the database and file work. Records are uploaded only if the
		// last row's time is within 1296000000 ms, 15 days, of now; older data is deleted
		// wholesale. An empty table or no database does nothing, and unparsable times are only
		// logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(dbManager!=null){
						List<BdwTable> bdwTables=dbManager.findAll(BdwTable.class);
						if(bdwTables!=null){
							if (bdwTables.size()<1) {
								return;
							}
							// The last row is taken as newest; currTime is parsed with the same
							// dateFormat that uploadLocation wrote it with.
							String time=bdwTables.get(bdwTables.size()-1).getCurrTime();
							Date date = dateFormat.parse(time);
							if((new Date().getTime())-date.getTime()<1296000000){
								Gson gson=new Gson();
								
								// Gson serializes the whole table as one JSON array, written out
								// by JsonFileWriter before the file is uploaded to
								// /api/dataComplement.
								String jsonStr=gson.toJson(bdwTables);
								//保存为文件
								JsonFileWriter jsonFileWriter=new JsonFileWriter();
								jsonFileWriter.saveLine(mainActivity, jsonStr);
								String uploadFile = Environment.getExternalStorageDirectory().toString()+File.separator+""+File.separator+"";
								 File jsonFile= new File(uploadFile);
								 HttpRequests.uploadAvatar("/api/dataComplement", jsonFile, myData, true);
                            }else{
                            	dbManager.delete(BdwTable.class);
                            }
						}
					}
				} catch (DbException e) {
					e.printStackTrace();
				}catch (ParseException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}

	public BluetoothConnector getBleManager() {
		return bleManager;
	}

}
