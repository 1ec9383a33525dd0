/*
 * Runs the splash screen. It shows the cached startup image, plays a welcome sound while push is
 * on, asks for storage permission and requests the startup page. The reply decides whether a
 * countdown runs, an update dialog appears or the app moves on at once. goToNextScreen picks the
 * next screen and finishes this one. The countdown runnable, the logo tap and the update buttons
 * share handler, startupPage and startupInfo, so the runnable is removed whenever another page or
 * dialog takes over.
 */
package com.galsazo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.http.UpdateTask;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.model.PageList;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.DeviceInfoCollector;
import com.galsazo.util.DialogHolder;
import com.galsazo.util.ImageLoader;
import com.galsazo.util.MessageCallback;
import com.galsazo.util.SoundPlayer;

import java.util.List;

public class WelcomeActivity extends Activity implements OnClickListener {
	private MyData appData;
	/**
	 * Seconds left before leaving, taken from the page's jump time and lowered by countdownTask.
	 */
	private int countdown;
	private TextView skipButton;
	private Location startupInfo;
	private PageList startupPage;
	private Handler handler = new Handler();
	private AlertDialog updateDialog;
	private ImageLoader imageLoader;
	private SoundPlayer soundPlayer;
	private DialogHolder dialogHelper;
	private ImageView logoView;
	private MessageCallback startupCallback = new MessageCallback() {

		@Override
		public void onMessage(String result) {
			ToastUtil.show(result);
			goToNextScreen();
		}

		@Override
		public void onMessage(Object result) {
			Log.e("TAG",result.toString());
			handleStartupResponse((Json) result);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		appData = (MyData) getApplication();
		logoView = (ImageView) findViewById(R.id.logo);
		logoView.setOnClickListener(this);
		imageLoader = ImageLoader.getInstance(this);
		// The image URL saved from the previous startup reply is shown before the new reply
		// arrives.
		String iconUrl = appData.getString("iconUrl");
		if (iconUrl != null && !iconUrl.equals("")) {
			loadLogo(iconUrl);
		}
		DeviceInfoCollector.collectDeviceInfo(appData);
		HttpRequests.sendRequest(false, this, "post", null, appData,
				"images/queryStartupPage", startupCallback);
		skipButton = (TextView) findViewById(R.id.come_start);
		skipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextScreen();
			}
		});
		soundPlayer = new SoundPlayer(this);
		// False is what the settings switch stores when push is on.
		if (appData.getBoolean("push")==false) {
			soundPlayer.playWelcome();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasWriteStoragePermission = ContextCompat.checkSelfPermission(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
				// Request code 1 is matched in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			ToastUtil.show("");
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * After the guard, the first Location and the first entry of its page list are used. A jump
	 * time of 0 falls back to 3. If appVersionNo is lower than lastVersion, the countdown is
	 * removed so the update dialog stays until a button is pressed.
	 */
	private void handleStartupResponse(Json json) {
		// without a startup page there is no countdown: go on at once
		if (json == null || json.getCode() != 0 || json.getReturnData() == null || json.getReturnData().isEmpty()) {
			goToNextScreen();
			return;
		}
		if (json != null) {
			if (json.getCode() == 0) {
				List<Location> locations = json.getReturnData();
				if (locations != null && locations.size() > 0) {
					startupInfo = locations.get(0);
					if (startupInfo != null) {
						startupPage = startupInfo.getPageList().get(0);
						appData.saveString("iconUrl",
								startupPage.getPicPath());
						loadLogo(startupPage.getPicPath());
						skipButton
								.setVisibility(startupPage.getIsButton() == 1 ? View.VISIBLE
										: View.INVISIBLE);
						countdown = (startupPage.getJumpTime() == 0 ? 3
								: startupPage.getJumpTime());
						// The task first runs after the label below is set, so "(3)" shows
						// briefly. It then lowers 3 to 2, and each following second gives 1 and
						// then 0. The run after that leaves, about three seconds after the first
						// run.
						handler.postDelayed(countdownTask, 0);
						skipButton
								.setText((startupPage.getJumpButton() == null || startupPage
										.getJumpButton().equals("")) ? "" : startupPage
										.getJumpButton() + "(" + countdown + ")");
					} else {
						appData.saveString("iconUrl", "");
					}
					appData.saveString("lastVersion",
							startupInfo.getLastVersion());
					appData.saveString("mandatory",
							startupInfo.getMandatory());
					if (Integer.parseInt(appData
							.getString("appVersionNo")) < Integer
							.parseInt(startupInfo.getLastVersion())) {
						showUpdateDialog(startupInfo.getMandatory());
						handler.removeCallbacks(countdownTask);
					}
				}
			}
		}
	}

	private Runnable countdownTask = new Runnable() {

		@Override
		public void run() {
			if (countdown > 0) {
				countdown--;
				skipButton.setText(TextUtils.isEmpty(startupPage.getJumpButton()) ? "" : startupPage.getJumpButton() + "("
						+ countdown + ")");
				handler.postDelayed(countdownTask, 1000);
			} else {
				goToNextScreen();
			}
		}
	};

	/**
	 * Logged in with autoLogin leads to MainActivity, logged in without it to CarActivity, and
	 * otherwise to LoginActivity. Finishing keeps the splash out of the back stack.
	 */
	public void goToNextScreen() {
		Intent intent = null;
		if (appData.isLoggedIn()) {
			if (appData.getBoolean("autoLogin")) {
				intent = new Intent(this, MainActivity.class);
			} else {
				intent = new Intent(this, CarActivity.class);
			}
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		finish();
	}

	public void loadLogo(String iconUrl) {
		if (iconUrl != null) {
			HttpRequests.loadImage(logoView, iconUrl, appData);
		}
	}

	public void showUpdateDialog(String strMandatory) {
		final View dialogLayout = getLayoutInflater().inflate(
				R.layout.dialog_update, null);
		// 强制更新
		if (strMandatory.equals("1")) {
			dialogLayout.findViewById(R.id.update_no).setVisibility(View.GONE);
		}
		dialogLayout.findViewById(R.id.update_ok).setOnClickListener(this);
		dialogLayout.findViewById(R.id.update_no).setOnClickListener(this);
		if (dialogHelper == null) {
			dialogHelper = new DialogHolder();
		}
		updateDialog = dialogHelper.showDialog(WelcomeActivity.this,
				dialogLayout);

	}

	/**
	 * Reached when the link page opened from the logo returns; the countdown was stopped at that
	 * tap, so this moves on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		goToNextScreen();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only a non-empty link path opens a page, and the countdown stops so the splash does not
		// leave underneath it.
		case R.id.logo:
			if (startupPage != null) {
				String linkUrl = startupPage.getLinkPath();
				if (linkUrl != null && !linkUrl.equals("")) {
					handler.removeCallbacks(countdownTask);
					startActivityForResult(
							new Intent(this, AgreemenActivity.class).putExtra(
									"type", startupPage.getLinkPath()).putExtra(
									"title", ""), 18);
				}
			}
			break;
		// Starts the download but does not navigate; only the decline button moves on.
		case R.id.update_ok:
			UpdateTask task = new UpdateTask(this);
			task.execute(new String[] { startupInfo.getUrl() });
			updateDialog.dismiss();
			break;
		case R.id.update_no:
			updateDialog.dismiss();
			goToNextScreen();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps a pending countdown step from calling goToNextScreen after the activity is gone.
		handler.removeCallbacks(countdownTask);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the splash cannot be left early; other keys return false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}
}
