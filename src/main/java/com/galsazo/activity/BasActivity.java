/*
 * Base activity whose onCreate registers each subclass instance with ActivityCollector and marks
 * it as the top activity. It also offers shared helpers: two reflection-based methods that switch
 * vendor-specific dark status-bar icons, a relogin dialog, and a timestamp formatter. Subclasses
 * must call super.onCreate before showReloginDialog, because the dialog's OK handler uses the
 * MyData captured there.
 */
package com.galsazo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.BluetoothLeService;
import com.galsazo.util.DialogHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

/**
 * 基础Activity
 */

public class BasActivity extends Activity{
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("");
    private DialogHolder dialogHelper;
    private AlertDialog reloginDialog;
    private TextView contentText;
    private MyData myData;

    /**
     * 设置状态栏字体颜色为黑色（MIUI）
     *
     * @param activity
     * @param darkmode 是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public boolean setMiuiStatusBarDark(Activity activity, boolean darkmode) {
        // Looks up a vendor layout-params class and flag by name, then calls setExtraFlags on the
        // window's runtime class. Any missing class, field or method throws, and the method
        // returns false.
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            // The flag serves as the mask, so only that bit changes: it is set when darkmode is
            // true and cleared otherwise.
            setExtraFlags.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     *
     * @param activity 需要设置的Activity
     * @param dark   是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public boolean setMeizuStatusBarDark(Activity activity, boolean dark) {
        boolean result = false;
        // A null activity, or any reflection failure in the try block, leaves the result false.
        if (activity != null) {
            try {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("");

                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                // Sets or clears one bit and keeps the rest. For example, with value 0101 and bit
                // 0010, dark gives 0111 and light gives 0101.
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                // The value is written back into the layout params and applied with setAttributes,
                // because changing lp alone does not reach the window.
                meizuFlags.setInt(lp, value);
                activity.getWindow().setAttributes(lp);
                result = true;

            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 重新登陆
     */
    public void showReloginDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_view,null);
        contentText = (TextView) dialogView.findViewById(R.id.content);
        contentText.setText(R.string.relogintext);
        // The cancel button is hidden, so OK is the only button in the dialog.
        dialogView.findViewById(R.id.d_exit).setVisibility(View.GONE);
        //确定按钮点击事件
        dialogView.findViewById(R.id.d_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login screen is started before the saved address and name are cleared, the
                // BluetoothLeService is stopped and ActivityCollector.finishAll runs.
                startActivity(new Intent(BasActivity.this, LoginActivity.class));//跳转登陆界面
                reloginDialog.dismiss();//关闭对话框
                myData.saveString("address", "");
                myData.saveString("name", "");
                stopService(new Intent(getApplicationContext(), BluetoothLeService.class));
                ActivityCollector.finishAll();
            }
        });
        // A single DialogHolder is created per activity and reused on later calls.
        if (dialogHelper == null) {
            dialogHelper = new DialogHolder();
        }
        reloginDialog = dialogHelper.showDialog(BasActivity.this, dialogView);
    }

    public String getCurrentTime(){
        // Formats the current time in milliseconds with dateFormat.
        return dateFormat.format(System.currentTimeMillis());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached so the relogin dialog's OK handler can clear the saved strings.
        myData = (MyData) getApplication();
        //将Activity存储到队列中，统一管理
        ActivityCollector.addActivity(this);
        //记录当前activity
        ActivityCollector.setTopActivity(this);
    }
}
