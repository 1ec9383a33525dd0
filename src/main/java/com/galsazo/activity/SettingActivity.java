/*
 * Shows the settings screen: a push switch saved as an inverted "push" flag, logout, password
 * change, an About page and a manual version check. The version request's Json reply reaches
 * handleVersionResponse through updateCallback. When the server reports a higher version number,
 * the download URL is kept and an update dialog is shown, and its buttons come back into onClick.
 * Logout stops the Bluetooth service reached through the main screen's home fragment before it
 * clears login state. Both dialogs share one DialogHolder that is created lazily.
 */
package com.galsazo.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.galsazo.R;
import com.galsazo.fragment.HomeFragment;
import com.galsazo.http.HttpRequests;
import com.galsazo.http.UpdateTask;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.SwitchView;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.BluetoothLeService;
import com.galsazo.util.DialogHolder;
import com.galsazo.util.ResultCallback;
import com.galsazo.util.TimeToken;

import java.util.List;

public class SettingActivity extends BasActivity implements
        OnClickListener, SwitchView.SwitchStateListener {
    /**
     * Application object cast to MyData; it holds the saved strings and flags read and written
     * here, plus the running MainActivity.
     */
    private MyData appData;
    private SwitchView pushSwitch;
    private TextView versionView;
    private DialogHolder dialogHelper;
    private AlertDialog logoutDialog, updateDialog;
    /**
     * Set only when a newer version is reported, and read when the update dialog's confirm button
     * starts the download.
     */
    private String downloadUrl = "";
    /**
     * Only the Object overload acts, passing the parsed Json on; the String overload ignores its
     * argument.
     */
    private ResultCallback updateCallback = new ResultCallback() {
        @Override
        public void onResult(String result, int code) {
        }

        @Override
        public void onResult(Object result, int code) {
            Json json= (Json) result;
            handleVersionResponse(json);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        appData = (MyData) getApplication();
        ActivityCollector.addActivity(this);
        initViews();
    }

    /**
     * A null reply, a non-zero code or an empty list does nothing, and only the first Location is
     * used. Its lastVersion and mandatory values are saved first, then compared as decimal
     * integers with appVersionNo. With 12 installed and 13 on the server, the label becomes "new"
     * and the dialog opens; 13 against 13 shows the up-to-date toast.
     */
    private void handleVersionResponse(Json json) {
        if (json != null) {
            if (json.getCode() == 0) {
                List<Location> locations = json.getReturnData();
                if (locations != null && locations.size() > 0) {
                    appData.saveString("lastVersion", locations.get(0).getLastVersion());
                    appData.saveString("mandatory", locations.get(0).getMandatory());
                    if (Integer.parseInt(appData.getString("appVersionNo")) < Integer.parseInt(locations.get(0).getLastVersion())) {
                        versionView.setText("new");
                        versionView.setBackgroundResource(R.drawable.curversion_bg);
                        downloadUrl = locations.get(0).getUrl();
                        showUpdateDialog(locations.get(0).getMandatory());
                    } else {
                        ToastUtil.show("您的软件是最新版本");
                    }
                }
            }
        }
    }

    public void initViews() {
        boolean pushOn = appData.getBoolean("push");
        pushSwitch = (SwitchView) findViewById(R.id.push_btn);
        // The switch shows the opposite of the stored flag: a saved true appears as off.
        pushSwitch.setOpened(!pushOn);
        pushSwitch.setOnStateChangedListener(this);
        findViewById(R.id.zx).setOnClickListener(this);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText("");
        //版本号
        versionView = (TextView) findViewById(R.id.version);
        versionView.setText(""
                + appData.getString("versionName"));
        findViewById(R.id.alter_pwd_btn).setOnClickListener(this);
        findViewById(R.id.About).setOnClickListener(this);
        findViewById(R.id.Update).setOnClickListener(this);
    }

    /**
     * When mandatory is "1", the decline button is removed, so confirming is the only way out.
     * Both buttons route into onClick, which dismisses the dialog through updateDialog.
     */
    public void showUpdateDialog(String strMandatory) {
        final View dialogLayout = getLayoutInflater().inflate(
                R.layout.dialog_update, null);
        //强制更新
        if (strMandatory.equals("1")) {
            dialogLayout.findViewById(R.id.update_no).setVisibility(View.GONE);
        }
        dialogLayout.findViewById(R.id.update_ok).setOnClickListener(this);
        dialogLayout.findViewById(R.id.update_no).setOnClickListener(this);
        if (dialogHelper == null) {
            dialogHelper = new DialogHolder();
        }
        updateDialog = dialogHelper.showDialog(SettingActivity.this, dialogLayout);

    }

    /**
     * Confirm runs logout and then dismisses; close only dismisses.
     */
    public void showLogoutDialog() {
        final View dialogLayout = LayoutInflater.from(this).inflate(
                R.layout.customdialog, null);
        TextView title = (TextView) dialogLayout.findViewById(R.id.cus_title);
        title.setTextColor(getResources().getColor(R.color.bdw));
        title.setText(R.string.islogout);
        dialogLayout.findViewById(R.id.l_ok).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                        logoutDialog.dismiss();
                    }
                });
        dialogLayout.findViewById(R.id.l_close).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutDialog.dismiss();
                    }
                });
        if (dialogHelper == null) {
            dialogHelper = new DialogHolder();
        }
        logoutDialog = dialogHelper.showDialog(SettingActivity.this, dialogLayout);
    }

    /**
     * autoReconnect is cleared before disconnect so the service does not reconnect on its own, and
     * the saved device address and name are blanked. The service is stopped only when a
     * MainActivity is registered. After autoLogin is turned off and push is stopped, LoginActivity
     * starts and both the main screen and this one finish.
     */
    public void logout() {
        MainActivity mainActivity = appData.mainActivity;
        if (mainActivity != null) {
            HomeFragment homeFragment = mainActivity.getHomeFragment();
            if (homeFragment != null) {
                BluetoothLeService bluetoothLeService = homeFragment
                        .getBleService();
                if (bluetoothLeService != null) {
                    bluetoothLeService.autoReconnect = false;
                    bluetoothLeService.disconnect();
                    appData.saveString("address", "");
                    appData.saveString("name", "");
                }
            }
            stopService((new Intent(mainActivity,
                    BluetoothLeService.class)));
        }
        appData.saveBoolean("autoLogin",
                false);
        JPushInterface.stopPush(getApplicationContext());
        startActivity(new Intent(this, LoginActivity.class));
        appData.setLoggedIn(false);
        if (mainActivity != null) mainActivity.finish();
        finish();
    }

    /**
     * Request 18 is the password change started from onClick; RESULT_OK closes both the main
     * screen and this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 18) {
            appData.mainActivity.finish();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alter_pwd_btn:
                startActivityForResult(new Intent(this, AlterPwdActivity.class), 18);
                break;
            case R.id.About:
                // The asset page follows TimeToken.isDefaultLanguage and reaches AgreemenActivity
                // as the "type" extra.
                String linkStr = TimeToken.isDefaultLanguage ? "file:///android_asset/About.html" : "file:///android_asset/About1.html";
                startActivity(new Intent(this, AgreemenActivity.class).putExtra("type", linkStr)
                        .putExtra("title", ""));
                break;
            case R.id.Update:
                // 检测版本更新
                HttpRequests.sendRequest(false, this, "get", null, appData, "api/versionUpdate",
                        updateCallback, 1);
                break;
            // No break follows, so after the download starts with downloadUrl, execution continues
            // into update_no and dismisses the dialog.
            case R.id.update_ok:
                UpdateTask task = new UpdateTask(this);
                task.execute(new String[]{downloadUrl});
            case R.id.update_no:
                updateDialog.dismiss();
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.zx:
                showLogoutDialog();
                break;

            default:
                break;
        }
    }

    /**
     * On stores false and off stores true; the welcome screen plays its sound only while the flag
     * is false.
     */
    @Override
    public void toggleToOn(View view) {
        pushSwitch.setOpened(true);
        appData.saveBoolean(
                "push", false);
    }

    @Override
    public void toggleToOff(View view) {
        pushSwitch.setOpened(false);
        appData.saveBoolean("push", true);
    }
}
