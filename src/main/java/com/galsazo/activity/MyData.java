/*
 * Holds app-wide state and helpers for the whole application. On startup it initializes the xUtils
 * library, the push and map SDKs, default SharedPreferences, a connectivity broadcast receiver and
 * a Bluetooth LE support flag, then stores itself in a static field. Screens reach it through
 * getApplication() or getInstance() and use its typed save/get wrappers over one shared
 * preferences editor. Login state is kept under the key "flge" and the user name under "userName".
 * It also provides dialogs, hint toggling for edit fields, input validators, and a logout path
 * that drops the BLE connection, finishes collected activities, stops push and opens the login
 * screen.
 */
package com.galsazo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.galsazo.R;
import com.galsazo.fragment.HomeFragment;
import com.galsazo.model.Location;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.BluetoothLeService;
import com.galsazo.util.ConnectionChangeReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.DbManager;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 全局数据
 */
 public class MyData extends Application{

    /**
     * Assigned in onCreate; getInstance returns it.
     */
    private static MyData instance=null;

    public BluetoothLeService bluetoothService;
    public List<Location> locations=new ArrayList<Location>();
    private boolean bluetoothSupported;
    private ImageOptions imageOptions;
    public DbManager dbManager;

    public int pageSize = 25;
    private AlertDialog.Builder builder;
    /**
     * Plain in-memory flags, set and read only through setReady/isReady and setBusy/isBusy; they
     * are not persisted.
     */
    private boolean ready,busy;
    /**
     * Only a copy of the persisted "flge" value; isLoggedIn rereads preferences on every call, so
     * this field never decides the result.
     */
    private boolean loggedIn;
    /**
     * Both are assigned in onCreate, so every save and get wrapper below works only after the
     * application has been created; all writes share this single editor.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Lazily loaded cache of the "userName" preference, updated by setUserName only when the
     * commit succeeds.
     */
    private String userName;
    private ConnectionChangeReceiver connectionChangeReceiver;
    public RenewActivity renewActivity;
    public MainActivity mainActivity;

    public int state;


    /**
     * 自定义对话框
     *
     * @param activity 上下文
     * @param message  弹窗提示
     * @return Dialog
     */
    public Dialog showMessageDialog(final Activity activity, final String message) {
        // The dialog is non-cancelable, so back presses and outside touches don't close it and the
        // caller must dismiss the returned object. It is shown before its content view is set, and
        // a null message leaves the layout's own text in place.
        Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
        dialog.setCancelable(false);
        dialog.show();
        View view = activity.getLayoutInflater().inflate(R.layout.dialogview, null);
        TextView messageText = (TextView) view.findViewById(R.id.dilogContext);
        if (message != null) {
            messageText.setText(message);
        }
        dialog.setContentView(view);

        return dialog;
    }

    /**
     * 头像图片加载配置
     */
    public  ImageOptions getImageOptions() {
        // Built once on first use and shared by every later caller: images are cropped and
        // stretched with FIT_XY, GIFs are not ignored, the app icon shows while loading and a
        // default avatar shows on failure.
        if (imageOptions == null) {
            imageOptions = new ImageOptions.Builder()
                    .setIgnoreGif(false)
                    .setCrop(true).setImageScaleType(ImageView.ScaleType.FIT_XY)
                    .setLoadingDrawableId(R.mipmap.icon)
                    .setFailureDrawableId(R.mipmap.touxiang)
                    .build();
        }
        return imageOptions;
    }


    /**
     * 退出登录
     * @param act
     */
    public void logout(Activity act) {

        // Each link of mainActivity, home fragment and BLE service is null-checked, so logout
        // still proceeds when no main screen, fragment or service exists; only an existing service
        // is disconnected.
        if (mainActivity != null) {
            HomeFragment fragment = mainActivity.getHomeFragment();
            if (fragment != null) {
                BluetoothLeService bluetoothLeService = fragment.getBleService();
                if (bluetoothLeService != null) {
                    bluetoothLeService.disconnect();
                }
            }
        }
        //结束所有activity
        ActivityCollector.finishAll();
        //停止推送
        JPushInterface.stopPush(this.getApplicationContext());
        // Started from the passed activity after the collected activities have been finished.
        Intent intent = new Intent(act, LoginActivity.class);
        act.startActivity(intent);
    }

    /**
     * @param v         控件
     * @param hasFocus 是否选中
     */
    public void toggleEditHint(View v, boolean hasFocus) {
        // Requires v to be an EditText. On focus gain the current hint is stashed in the view's
        // tag and the hint is cleared; on focus loss the stashed text is put back, so a loss must
        // follow a gain that set the tag.
        EditText e = (EditText) v;
        String hint = "";
        if (hasFocus) {
            e.setTag(e.getHint().toString());
        } else {
            hint = e.getTag().toString();
        }
        e.setHint(hint);
    }

    /**
     * 身份证验证
     *
     * @param IDNumber
     */
    public static boolean isValidIdCard(String IDNumber) {
        //判断是否满足身份证要求
        Pattern p = Pattern
                .compile("^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9]|X|x)$");
        // The pattern accepts exactly 18 characters: 1 + 5 region digits, a 4-digit year starting
        // 1-9, a 2-digit month (00-12), a 2-digit day (up to 31), 3 digits, and a final digit or
        // X/x. Only the form of the last character is checked, not its value.
        Matcher m = p.matcher(IDNumber);
        return m.matches();
    }


    /**
     * 中文验证
     *
     * @param name
     */
    public static boolean isChinese(String name) {
        //判断是中文
        Pattern p = Pattern
                .compile("^[\\u4e00-\\u9fa5]*$");
        // The * quantifier lets an empty string match, so "" returns true; any character outside
        // the range U+4E00–U+9FA5, spaces included, makes it return false.
        Matcher m = p.matcher(name);
        return m.matches();
    }

    /**
     * 弹窗，退出登录
     *
     * @param info
     */
    public void showAlert(String info) {
        // Nothing happens when no activity is on top or the top one is finishing. Otherwise
        // auto-login and the logged-in flag are cleared before the dialog appears, so the session
        // is dropped even if the user never confirms; the dialog can't be cancelled, and only its
        // confirm button runs logout.
        final Activity activity = ActivityCollector.getTopActivity();
        if (activity != null && !activity.isFinishing()) {
            saveBoolean("autoLogin", false);
            setLoggedIn(false);
            builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setMessage(info);
            builder.setTitle("提示");
            builder.setPositiveButton("确认",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout(activity);
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * int
     */
    public void saveInt(String key, int value) {
        // commit writes synchronously, and its boolean result is ignored here, unlike in
        // setLoggedIn and setUserName.
        prefsEditor.putInt(key, value).commit();
    }

    /**
     * long
     */
    public void saveLong(String key, long value) {
        prefsEditor.putLong(key, value).commit();
    }

    public void saveString(String key, String value) {
        prefsEditor.putString(key, value).commit();
    }

    public void saveBoolean(String key, boolean value) {
        prefsEditor.putBoolean(key, value).commit();
    }

    public void setLoggedIn(boolean isLoggedIn) {
        // The cached field changes only if the commit reports success.
        if (prefsEditor.putBoolean("flge", isLoggedIn).commit()) {
            loggedIn = isLoggedIn;
        }
    }

    public String getUserName() {
        if (userName == null) {
            // A missing key yields "", which is then cached, so a later change made without
            // setUserName is not seen.
            userName = prefs.getString("userName", "");
        }
        return userName;
    }

    public void setUserName(String name) {
        if (prefsEditor.putString("userName", name).commit()) {
            userName = name;
        }
    }

    public void setReady(boolean isReady) {
        ready = isReady;
    }
    public long getLong(String key) {
        // A missing key returns the current time instead of zero; for example, an unsaved key read
        // at time T yields T.
        return prefs.getLong(key, System.currentTimeMillis());
    }
    public void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    public boolean isLoggedIn() {
        // Rereads the stored flag on each call and defaults to false when it was never set.
        loggedIn = prefs.getBoolean("flge", false);
        return loggedIn;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public String getString(String key) {
        // A missing key yields an empty string, never null.
        return prefs.getString(key, "");
    }

    /**
     * 服务器地址：设置项 serverUrl
     */
    public String getServerUrl() {
        return prefs.getString("serverUrl", "https://api.service.example/");
    }

    public DbManager getDbManager() {
        return dbManager;
    }

    /**
     * 获取默认值为1的int
     */
    public int getIntDefaultOne(String key) {
        // A missing key yields 1, unlike getIntDefaultZero, which yields 0.
        return prefs.getInt(key, 1);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * 获取默认值为0的int
     */
    public int getIntDefaultZero(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean isBluetoothSupported() {
        return bluetoothSupported;
    }

    public boolean isBusy() {
        return busy;
    }


    public static MyData getInstance() {
        // onCreate overwrites this field with the running application, so after startup every call
        // returns that object.
        if (instance == null) {
            instance = new MyData();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The library is initialized first in onCreate and left in debug mode, as is the push SDK.
        x.Ext.init(this);
        x.Ext.setDebug(true);
        JPushInterface.setDebugMode(true);

        //极光推送初始化
        JPushInterface.init(this);
        //百度地图的初始化
        SDKInitializer.initialize(this);
        instance = this;
        // From here on the save/get wrappers can be used.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // 重置VmPolicy，允许对外暴露file://类型的Uri
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // 注册网络状态监听广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver gets this application as its context; it stays registered until onTerminate
        // or unregisterConnectionReceiver runs.
        connectionChangeReceiver = new ConnectionChangeReceiver(this);
        registerReceiver(connectionChangeReceiver, intentFilter);

        PackageManager packageManager=getPackageManager();
        // Records once whether the device has the Bluetooth LE feature; isBluetoothSupported only
        // returns this value.
        bluetoothSupported=packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    @Override
    public void onTerminate() {
        unregisterConnectionReceiver();
        super.onTerminate();
    }

    public void unregisterConnectionReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this must run at most once per registration.
        unregisterReceiver(connectionChangeReceiver);
    }
}
