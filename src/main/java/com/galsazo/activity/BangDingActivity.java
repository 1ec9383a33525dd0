/*
 * Binds a vehicle device to the user's account. The user enters a car name, a device number, a
 * verification code and a VIN; the device number and VIN can also be filled by scanning with
 * CaptureActivity, and request code 18 or 19 decides which field receives the result. Requesting a
 * code posts the device number to api/askIdentifyCodeBybindingNew; on success, a Handler-driven
 * countdown keeps that button disabled. Binding validates all four fields, posts them to
 * api/binding, and on code 0 finishes with RESULT_OK; onDestroy removes any pending countdown
 * ticks.
 */
package com.galsazo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.MessageCallback;
import com.galsazo.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

public class BangDingActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener{

    private EditText carNameInput, deviceNoInput, checkCodeInput,vinInput;      //用户输入的车名等
    private TextView bindButton, sendCodeButton, loginButton;
    /**
     * Seconds shown on the resend button; countdownRunnable decrements it and resets it to 59 when
     * the countdown ends.
     */
    private int countdownSeconds = 59;
    private MyData myData;

    // 绑定成功回调函数
    private MessageCallback bindCallback = new MessageCallback() {
        @Override
        public void onMessage(Object result) {
            Json json = (Json) result;
                if (json.getCode() == 0) {//绑定成功
                    ToastUtil.show(getString(R.string.bindsuccess));
                    Intent intent = new Intent();
                    intent.putExtra("", 18);
                    setResult(RESULT_OK,intent);
                    finish();
                } else if (json.getCode() == 102) {
                }else{
                    ToastUtil.show(json.getMessage());
                }
        }

        @Override
        public void onMessage(String error) {
            ToastUtil.show(error);
        }
    };
    /**
     * Created on the main thread, so the countdown runnable updates the button on the UI thread.
     */
    private Handler handler = new Handler();

    private void initViews() {
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText("");
        carNameInput = (EditText) findViewById(R.id.car_name);
        deviceNoInput = (EditText) findViewById(R.id.car_ma);
        checkCodeInput = (EditText) findViewById(R.id.car_phone_ma);
        vinInput = (EditText) findViewById(R.id.vin);
        bindButton = (TextView) findViewById(R.id.car_btn);
        loginButton = (TextView) findViewById(R.id.car_login);
        sendCodeButton = (TextView) findViewById(R.id.phone_btn);
        findViewById(R.id.zxing).setOnClickListener(this);
        findViewById(R.id.zxingvin).setOnClickListener(this);
        bindButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        carNameInput.setOnFocusChangeListener(this);
        deviceNoInput.setOnFocusChangeListener(this);
        checkCodeInput.setOnFocusChangeListener(this);
    }

    /**
     * 开始扫描二维码
     * @param scanCode
     */
    public void startScan(int scanCode){
        // 获取相机权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // After a permission prompt, onRequestPermissionsResult calls startScan again with the
            // same code, and the scanner launches once the permission is granted.
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, scanCode);
        }else {
            startActivityForResult(new Intent(this, CaptureActivity.class), scanCode);
        }
    }
    /**
     * 验证数据
     * @return
     */
    public boolean validateInput() {
        // Fields are checked in order: name, device number, code, VIN; the first empty one picks
        // the toast.
        int strId = R.string.carnameempty;
        if(TextUtils.isEmpty(carNameInput.getText().toString())){
            strId = R.string.carnameempty;
        }else if(TextUtils.isEmpty(deviceNoInput.getText().toString())) {
            strId = R.string.deviceempty;
        }else if(TextUtils.isEmpty(checkCodeInput.getText().toString())) {
            strId = R.string.inputverfycode;
        }else if(TextUtils.isEmpty(vinInput.getText().toString())) {
            strId = R.string.inputcarnum;
        }else {
            return true;
        }
        ToastUtil.show(getString(strId));
        return false;
    }


    // 获取验证码成功回调函数
    private MessageCallback sendCodeCallback = new MessageCallback() {
        @Override
        public void onMessage(Object result) {
            Json json = (Json) result;
            if (json != null) {
                if (json.getCode() == 0) {//获取验证码成功
                    // On code 0 the first countdown tick runs after 500 ms; every failure path
                    // below re-enables the button that onClick disabled.
                    handler.postDelayed(countdownRunnable, 500);//开始倒计时
                } else {
                    sendCodeButton.setEnabled(true);
                    ToastUtil.show(json.getMessage());
                }
            }else {
                ToastUtil.show(getString(R.string.vercodefail));
                sendCodeButton.setEnabled(true);
            }
        }

        @Override
        public void onMessage(String error) {
            ToastUtil.show(error);
            sendCodeButton.setEnabled(true);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked; any returned data with a "deviceNo" extra fills a field,
        // the device number for 18 and the VIN for 19.
        if(requestCode == 18  && data != null){
            String deviceNo = data.getStringExtra("deviceNo");
            if(deviceNo != null){
                deviceNoInput.setText(deviceNo);
            }
        }
        if(requestCode == 19  && data != null){
            String deviceNo = data.getStringExtra("deviceNo");
            if(deviceNo != null){
                vinInput.setText(deviceNo);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The device number is read once here for the empty check on the send-code button.
        String text = deviceNoInput.getText().toString();
        switch (view.getId()) {
            case R.id.zxing:
                startScan(18);
                break;
            case R.id.zxingvin:
                startScan(19);
                break;
            case R.id.phone_btn://发送验证码
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.show(getString(R.string.deviceempty));
                } else {
                    // Disabled before sending so repeated taps cannot request several codes; the
                    // callback re-enables it on failure, and the countdown does so when it ends.
                    sendCodeButton.setEnabled(false);
                    Map<String, String> data = new HashMap<>();
                    data.put("deviceNo", deviceNoInput.getText().toString());
                    HttpRequests.sendRequest(true, this, "post", data, myData, "api/askIdentifyCodeBybindingNew", sendCodeCallback);
                }
                break;
            case R.id.car_btn://绑定/登录
                if (validateInput()) {
                    Map<String, String> data = new HashMap<>();
                    // Values are trimmed for binding, while the code request sends the device
                    // number untrimmed.
                    data.put("name", carNameInput.getText().toString().trim());
                    data.put("deviceNo", deviceNoInput.getText().toString().trim());
                    data.put("checkCode", checkCodeInput.getText().toString().trim());
                    data.put("",vinInput.getText().toString().trim());
                    HttpRequests.sendRequest(true, this, "post", data, myData, "api/binding", bindCallback);
                }
                break;
            case R.id.title_back://关闭当前页面
            // Both the back arrow and the login link simply close this page.
            case R.id.car_login:
                finish();
                break;
        }
    }

    /**
     * Each tick decrements the counter, shows it, and reposts itself one second later while the
     * counter is above 1. From 59, the button shows 58 down to 1; the next tick resets the counter
     * to 59, re-enables the button and restores its label.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds > 1) {
                countdownSeconds--;
                sendCodeButton.setText(getString(R.string.sendSuccess) + countdownSeconds);
                sendCodeButton.setEnabled(false);
                handler.postDelayed(countdownRunnable, 1000);
            } else {
                handler.removeCallbacks(countdownRunnable);
                countdownSeconds = 59;
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.getVerfyCode);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_bindcar);
        myData = (MyData) getApplication();
        //将Activity存储到队列中，统一管理
        ActivityCollector.addActivity(this);
        //记录当前activity
        ActivityCollector.setTopActivity(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removes pending ticks so the runnable cannot touch this activity's views after it is
        // destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

    /**
     * 输入框获取焦点事件监听
     * @param view
     * @param b
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        myData.toggleEditHint(view,b);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the request code is the scan's own (18 or 19), so the result fills the field it was for
        if(requestCode==18 || requestCode==19) {
            // The length check covers an interrupted request, which returns empty results; on a
            // grant, startScan now launches the scanner with the same code.
            if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                startScan(requestCode);
            }else{
                ToastUtil.show("您拒绝使用相机,无法使用该功能");
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
