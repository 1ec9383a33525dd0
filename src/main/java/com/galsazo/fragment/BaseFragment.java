/*
 * Gives fragments two shared dialogs, a relogin prompt and a prompt to turn on GPS, both built
 * from a layout and shown through one lazily created DialogHolder. showDialog stores the shown
 * dialog in a field that the button handlers dismiss, so it runs before any button can be tapped,
 * and each new dialog replaces the stored reference.
 */
package com.galsazo.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.activity.LoginActivity;
import com.galsazo.activity.MyData;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.BluetoothLeService;
import com.galsazo.util.DialogHolder;

/**
 * 基础Fragment
 */
public class BaseFragment extends Fragment {
    private DialogHolder dialogHelper;
    /**
     * Always the most recently shown dialog; the click handlers close whichever one this points
     * to.
     */
    private AlertDialog dialog;

    /**
     * 重新登陆
     */
    public void showReloginDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_view, null);
        ((TextView) dialogView.findViewById(R.id.content)).setText(R.string.relogintext);
        // The exit button is hidden, leaving OK as the only button.
        dialogView.findViewById(R.id.d_exit).setVisibility(View.GONE);
        //确定按钮点击事件
        dialogView.findViewById(R.id.d_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login screen is started first, before ActivityCollector.finishAll closes the
                // collected activities; the saved "address" and "name" are cleared and
                // BluetoothLeService stopped in between.
                startActivity(new Intent(getActivity(), LoginActivity.class));//跳转登陆界面
                dialog.dismiss();//关闭对话框
                MyData myData = (MyData) getActivity().getApplication();
                myData.saveString("address", "");
                myData.saveString("name", "");
                getActivity().stopService(new Intent(getActivity().getApplicationContext(), BluetoothLeService.class));
                ActivityCollector.finishAll();
            }
        });
        showDialog(dialogView);
    }

    /**
     * GPS是否打开
     */
    public boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider; network location alone still returns false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 提示打开GPS，确定跳转到定位设置
     */
    public void showGpsDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.customdialog, null);
        ((TextView) dialogView.findViewById(R.id.cus_title)).setText(R.string.opengps);
        dialogView.findViewById(R.id.l_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system location settings; this fragment does not check again when the
                // user returns.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.l_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showDialog(dialogView);
    }

    private void showDialog(View dialogView) {
        if (dialogHelper == null) {
            dialogHelper = new DialogHolder();
        }
        dialog = dialogHelper.showDialog(getActivity(), dialogView);
    }
}
