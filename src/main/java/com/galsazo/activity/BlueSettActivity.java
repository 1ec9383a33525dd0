/*
 * Lets the user set a device's vibration level, frequency and a timed setting with three seek
 * bars, and turn a feature on or off with a switch. Each change goes either over the home
 * fragment's Bluetooth link or, for the first two bars only, to the server. initViews restores the
 * stored values from the application object MyData, and onStopTrackingTouch sends the chosen level
 * and saves it under the same key. With link state 1, commands go out through sendBytes; otherwise
 * setVibrationSensitivity or setBluetoothPower posts to the server, and requestCallback shows the
 * replies. Turning the switch off needs confirmation in a dialog before the off command is sent.
 */
package com.galsazo.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.fragment.HomeFragment;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.myView.SwitchView;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.AlertDialogs;
import com.galsazo.util.DialogHolder;
import com.galsazo.util.MessageCallback;
import com.galsazo.util.SoundPlayer;
import com.galsazo.util.TimeToken;
import com.galsazo.view.discreteseekbar.DiscreteSeekBar;

import java.util.HashMap;
import java.util.Map;

/**
 * 蓝牙设置类
 */
public class BlueSettActivity extends BasActivity implements
		View.OnClickListener, SwitchView.SwitchStateListener, DiscreteSeekBar.OnProgressChangeListener {

	private DiscreteSeekBar seekBar, timeSeekBar;
	private DiscreteSeekBar freqSeekBar; // 频率seekBar
	/**
	 * Taken from myData.mainActivity in initViews and may be null; then the bars do nothing and
	 * the switch always springs back with a toast.
	 */
	private HomeFragment homeFragment;

	private String shakeValue;

	/**
	 * Application object cast in onCreate; it must be set before initViews, since every restored
	 * value is read from it.
	 */
	private MyData myData;

	private SoundPlayer soundPlayer;
	private String isBlur;
	private DialogHolder dialogHelper;
	/**
	 * Holds the dialog most recently shown by showConfirmDialog; its button listeners dismiss
	 * whatever this field holds when they run.
	 */
	private AlertDialog dialog;
	private SwitchView bleSwitch;
	private LinearLayout bleJlLayout;
	/**
	 * Progress of whichever bar was released last, so it may hold a frequency or time step, not
	 * only a vibration level.
	 */
	private int vibrationLevel;

	private int shakeProgress;
	private int freqProgress;

	/**
	 * 初始化控件
	 */
	private void initViews() {
		isBlur = myData.getString("isBlur");
		((TextView) findViewById(R.id.title_context)).setText(R.string.carset);
		findViewById(R.id.title_back).setOnClickListener(this);
		homeFragment = myData.mainActivity.getHomeFragment();
		bleSwitch = (SwitchView) findViewById(R.id.ble_on_off);
		bleSwitch.setOnStateChangedListener(this);
		bleJlLayout = (LinearLayout) findViewById(R.id.ble_jl);

		bleSwitch.setOpened(myData.getBoolean("blu_tiem_btn"));
		seekBar = (DiscreteSeekBar) findViewById(R.id.seekbar);

		freqSeekBar = (DiscreteSeekBar) findViewById(R.id.seekbar1);

		timeSeekBar = (DiscreteSeekBar) findViewById(R.id.seekbar2);

		timeSeekBar.setOnProgressChangeListener(this);

		seekBar.setOnProgressChangeListener(this);

		freqSeekBar.setOnProgressChangeListener(this);

		// Values "1" and "2" show the bleJlLayout row; any other value, including an empty string,
		// hides it.
		if (isBlur.equals("2") || isBlur.equals("1")) {
			bleJlLayout.setVisibility(View.VISIBLE);
		} else {
			bleJlLayout.setVisibility(View.GONE);
		}
		// The time bar is restored even when homeFragment is null, unlike the other two bars.
		int bluTime = myData.getIntDefaultOne("bluTime");
		timeSeekBar.setProgress(bluTime);
		shakeValue = myData.getString("bleseekBarShake");
		String freqValue = myData.getString("bleSeekBarFre");
		if (homeFragment != null) {
			// Only a non-null home fragment restores the saved shake and frequency levels; an
			// empty stored string becomes 0, but any other non-numeric text throws
			// NumberFormatException.
			shakeProgress = Integer.parseInt(shakeValue.equals("") ? "0"
					: shakeValue);
			freqProgress = Integer.parseInt(freqValue.equals("") ? "0"
					: freqValue);
			seekBar.setProgress(shakeProgress);
			freqSeekBar.setProgress(freqProgress);

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}

	}

	@Override
	public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

	}

	@Override
	public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser) {

	}

	@Override
	public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
		// Every bar needs the home fragment's connection state, so without it nothing is sent,
		// saved or toasted.
		if (homeFragment == null) {
			return;
		}
		// The released bar's progress becomes the value sent and saved in the branch chosen below.
		vibrationLevel = discreteSeekBar.getProgress();
		switch (discreteSeekBar.getId()) {
		case R.id.seekbar:
			shakeProgress = vibrationLevel;
			if (homeFragment.getConnState() == 1) {
				// The command is the prefix plus the decimal level, so level 5 sends "ADJVIB5";
				// the level is saved only after the send call.
				homeFragment.sendBytes("ADJVIB" + vibrationLevel);
				myData.saveString("bleseekBarShake", vibrationLevel + "");
				return;
			}
			// With no link, the online path is used only when bluetoothOnly is false; the server
			// request goes out only while state is below 3, otherwise an expiry warning is shown
			// and nothing is saved.
			if (!TimeToken.bluetoothOnly) {
				// 在线模式 控制震动器
				if (myData.state < 3) {
					setVibrationSensitivity(vibrationLevel);
					myData.saveString("bleseekBarShake", vibrationLevel + "");
				} else {
					AlertDialogs.showExpiryWarning(this, 2,myData.state);
				}
				return;
			}
			// Reached only when bluetoothOnly is true and there is no link; it falls to the
			// not-connected toast below.
			break;
		case R.id.seekbar1:
			if (homeFragment.getConnState() == 1) {
				homeFragment.sendBytes("ADJBLE" + vibrationLevel);
				myData.saveString("bleSeekBarFre", vibrationLevel + "");
				return;
			}
			if (!TimeToken.bluetoothOnly) {
				if (myData.state < 3) {
					setBluetoothPower(vibrationLevel);
					myData.saveString("bleSeekBarFre", vibrationLevel + "");
				} else {
					AlertDialogs.showExpiryWarning(this, 2,myData.state);
				}
				return;
			}
			break;
		case R.id.seekbar2:
			// The time bar has no server path, so with no link it always ends at the toast.
			if (homeFragment.getConnState() == 1) {
				// 档位对应的十六进制指令参数
				String command = "";
				// Levels 1 to 4 map to two hex digits; level 3, for example, sends "SCSJ0F". Any
				// other level leaves command empty and sends just "SCSJ", while the level is still
				// saved.
				switch (vibrationLevel) {
				case 1:
					command = "03";
					break;
				case 2:
					command = "05";
					break;
				case 3:
					command = "0F";
					break;
				case 4:
					command = "14";
					break;
				}
				homeFragment.sendBytes("SCSJ" + command);
				myData.saveInt("bluTime", vibrationLevel);
				return;
			}
			break;
		default:
			return;
		}
		ToastUtil.show("蓝牙未连接，指令无效");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_setting);
		myData = (MyData) getApplication();
		soundPlayer = new SoundPlayer(this);
		initViews();
	}


	/**
	 * Shared reply handler for both server requests. Code 0 toasts R.string.zhiling; code 102
	 * toasts the message and closes every activity through ActivityCollector.finishAll; any other
	 * code toasts the server message. A null Json shows nothing.
	 */
	private MessageCallback requestCallback = new MessageCallback() {

		@Override
		public void onMessage(Object obj) {
			Json json = (Json) obj;
			if (json != null) {
				String content = "";
				if (json.getCode() == 0) {
					content = getString(R.string.zhiling);
				} else {
					if (json.getCode() == 102) {
						ToastUtil.show(json.getMessage());
                        ActivityCollector.finishAll();
						return;
					} else {
						content = json.getMessage();
					}

				}
				ToastUtil.show(content);
			}
		}

		@Override
		public void onMessage(String ret) {
			ToastUtil.show(ret);
		}
	};

	/**
	 * 设置震动器震动强度等级
	 */
	public void setVibrationSensitivity(int vibrationLevel) {
		// Posts the stored "deviceNo" and the level as text to api/vibrationSensitivity; the reply
		// arrives in requestCallback.
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceNo", myData.getString("deviceNo"));
		params.put("vibrationSensitivity", "" + vibrationLevel);
		HttpRequests.sendRequest(true, this, "post", params, myData,
				"api/vibrationSensitivity", requestCallback);
	}

	/**
	 * 设置功率
	 */
	public void setBluetoothPower(int vibrationLevel) {
		// Same request shape as setVibrationSensitivity, but the level goes to api/bluetoothPower
		// as bluetoothPower.
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceNo", myData.getString("deviceNo"));
		params.put("bluetoothPower", "" + vibrationLevel);
		HttpRequests.sendRequest(true, this, "post", params, myData,
				"api/bluetoothPower", requestCallback);

	}

	@Override
	public void toggleToOn(View v) {
		// On is kept only with link state 1, which sends "EZDSC1" and saves true; otherwise the
		// switch is forced back off.
		if (homeFragment != null && homeFragment.getConnState() == 1) {
			bleSwitch.setOpened(true);
			homeFragment.sendBytes("EZDSC1");
			myData.saveBoolean("blu_tiem_btn", true);
		} else {
			bleSwitch.setOpened(false);
			ToastUtil.show("蓝牙未连接");
		}

	}

	@Override
	public void toggleToOff(View v) {
		if (homeFragment != null && homeFragment.getConnState() == 1) {
			// The switch moves off at once, but the saved flag and the "DZDSC1" command wait for
			// the dialog's confirm button.
			bleSwitch.toggleSwitch(false);
			showConfirmDialog("关闭此功能，导致车辆未设防被盗，不予理赔，请谨慎操作", "提示", "确定", "取消");
		} else {
			// Without a link the switch is held on, so the stored flag and the switch stay in
			// agreement.
			bleSwitch.setOpened(true);
			ToastUtil.show("蓝牙未连接");
		}

	}

	public void showConfirmDialog(String text, String title, String sureText,
								  String exitText) {
		View v = getLayoutInflater().inflate(R.layout.dialog_view, null);
		// 初始化弹窗内容
		((TextView) v.findViewById(R.id.content)).setText(title);
		((TextView) v.findViewById(R.id.content)).setText(text);
		Button exit = (Button) v.findViewById(R.id.d_exit);
		exit.setText(exitText);
		Button ok = (Button) v.findViewById(R.id.d_ok);
		ok.setText(sureText);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel turns the switch back on and sends nothing, leaving the stored true flag
				// unchanged.
				bleSwitch.toggleSwitch(true);
				dialog.dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// homeFragment is used without a null check here; this dialog is opened only from
				// toggleToOff after that check has passed.
				homeFragment.sendBytes("DZDSC1");
				myData.saveBoolean("blu_tiem_btn", false);
			}
		});

		// One DialogHolder is created lazily and reused; its returned dialog is stored for the
		// listeners above.
		if (dialogHelper == null) {
			dialogHelper = new DialogHolder();
		}
		dialog = dialogHelper.showDialog(this, v);
	}

}
