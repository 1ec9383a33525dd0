/*
 * Runs a multi-step device replacement on one screen, sending each step to the server through
 * HttpRequests. A single next button walks the user through three checks: the currently bound
 * device, then a new device, then an SMS code. Four boolean step flags decide what the next button
 * does, and layout visibilities decide what the back action undoes. The response callbacks advance
 * both when the server returns code 0. Device numbers can be typed or filled from a
 * CaptureActivity scan returned through onActivityResult, and a successful final change logs the
 * user out entirely.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.galsazo.R;
import com.galsazo.fragment.HomeFragment;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.BluetoothLeService;
import com.galsazo.util.MessageCallback;
import com.galsazo.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles every click on the screen itself, and watches only the SMS code field as a TextWatcher
 * to gate the next button.
 */
public class DeviceChangeActivity extends BasActivity implements TextWatcher, View.OnClickListener {
    private EditText carPhoneCodeEdit;
    private TextView deviceTextView;
    private Handler handler;
    /**
     * True until the next button is pressed once; that first press only reveals the old-device
     * layout and sends nothing.
     */
    private boolean isFirstStep = true;
    private boolean isNewDeviceStep = true;
    /**
     * onClick checks this flag before the other two, so while it is true the next button always
     * checks the old device, whatever isNewDeviceStep and isPhoneCodeStep hold.
     */
    private boolean isOwnDeviceStep = true;
    private boolean isPhoneCodeStep = true;
    private MyData myData;
    private EditText newDeviceEdit;
    private LinearLayout newDeviceLayout;
    private LinearLayout ownDeviceLayout;
    private TextView phoneButton;
    private TextView phoneHintText;
    private LinearLayout phoneLayout;
    private TextView nextButton;
    private String userPhone;
    private EditText vinEdit;
    /**
     * Seconds left on the resend button; the countdown shows 58 down to 1 and then resets this to
     * 59.
     */
    private int times = 59;
    /**
     * A code of 0 means the old device passed, so the flow moves to scanning the new one.
     */
    private MessageCallback ownCodeCallback = new MessageCallback() {
        @Override
        public void onMessage(Object obj) {
            Json json = (Json) obj;
            if (json.getCode() == 0) {
                DeviceChangeActivity.this.isOwnDeviceStep = false;
                DeviceChangeActivity.this.isNewDeviceStep = true;
                // If the new-device layout is already showing, only the flags change. Otherwise
                // the layouts swap, and the next button stays disabled until a scan result fills
                // the new device field in onActivityResult.
                if (DeviceChangeActivity.this.newDeviceLayout.getVisibility() == View.GONE) {
                    DeviceChangeActivity.this.newDeviceLayout.setVisibility(View.VISIBLE);
                    DeviceChangeActivity.this.ownDeviceLayout.setVisibility(View.GONE);
                    DeviceChangeActivity.this.deviceTextView.setText("请扫描新设备号");
                    DeviceChangeActivity.this.nextButton.setEnabled(false);
                    return;
                }
                return;
            }
            ToastUtil.show(json.getMessage());
        }

        @Override
        public void onMessage(String message) {
            ToastUtil.show(message);
        }
    };
    /**
     * Handles the new-device check. On code 0 it moves to the SMS step and shows the old-device
     * layout again beside the phone-code layout, so both device numbers stay visible for the final
     * submit. Any other code shows the server message and keeps the step.
     */
    private MessageCallback newCodeCallback = new MessageCallback() {
        @Override
        public void onMessage(Object obj) {
            Json json = (Json) obj;
            if (json.getCode() == 0) {
                DeviceChangeActivity.this.isNewDeviceStep = false;
                DeviceChangeActivity.this.isPhoneCodeStep = true;
                DeviceChangeActivity.this.ownDeviceLayout.setVisibility(View.VISIBLE);
                DeviceChangeActivity.this.deviceTextView.setVisibility(View.GONE);
                if (DeviceChangeActivity.this.phoneLayout.getVisibility() == View.GONE) {
                    DeviceChangeActivity.this.phoneLayout.setVisibility(View.VISIBLE);
                    // Disabled here and enabled again by afterTextChanged once the code field
                    // holds more than four characters.
                    DeviceChangeActivity.this.nextButton.setEnabled(false);
                    return;
                }
                return;
            }
            ToastUtil.show(json.getMessage());
        }

        @Override
        public void onMessage(String message) {
            ToastUtil.show(message);
        }
    };
    /**
     * Final change result: on code 0 the server message is shown and the user is logged out; any
     * other code only shows the message.
     */
    private MessageCallback changeCallback = new MessageCallback() {
        @Override
        public void onMessage(Object obj) {
            Json json = (Json) obj;
            if (json.getCode() == 0) {
                ToastUtil.show(json.getMessage());
                DeviceChangeActivity.this.logout();
                return;
            }
            ToastUtil.show(json.getMessage());
        }

        @Override
        public void onMessage(String message) {
            ToastUtil.show(message);
        }
    };
    /**
     * Ticks once a second after a successful SMS request. The next tick is posted before the
     * check, so the final branch must remove it. With times at 59 the label counts 58 down to 1,
     * then the button is re-enabled with its original text.
     */
    Runnable countdown = new Runnable() {
        @Override
        public void run() {
            DeviceChangeActivity.this.handler.postDelayed(this, 1000L);
            if (DeviceChangeActivity.this.times > 1) {
                DeviceChangeActivity.this.times--;
                DeviceChangeActivity.this.phoneButton.setText(DeviceChangeActivity.this.getString(R.string.sendSuccess) + DeviceChangeActivity.this.times);
                DeviceChangeActivity.this.phoneButton.setEnabled(false);
                return;
            }
            DeviceChangeActivity.this.handler.removeCallbacks(DeviceChangeActivity.this.countdown);
            DeviceChangeActivity.this.times = 59;
            DeviceChangeActivity.this.phoneButton.setEnabled(true);
            DeviceChangeActivity.this.phoneButton.setText(R.string.getVerfyCode);
        }
    };
    /**
     * Starts the countdown 500 ms after a successful send. On a failure code, a null result or a
     * transport error message, it re-enables the phone button that onClick disabled.
     */
    private MessageCallback smsCodeCallback = new MessageCallback() {
        @Override
        public void onMessage(Object obj) {
            Json json = (Json) obj;
            if (json != null) {
                if (json.getCode() == 0) {
                    DeviceChangeActivity.this.handler.postDelayed(DeviceChangeActivity.this.countdown, 500L);
                    return;
                }
                DeviceChangeActivity.this.phoneButton.setEnabled(true);
                ToastUtil.show(json.getMessage());
                return;
            }
            DeviceChangeActivity.this.phoneButton.setEnabled(true);
            ToastUtil.show(DeviceChangeActivity.this.getString(R.string.neterror));
        }

        @Override
        public void onMessage(String message) {
            DeviceChangeActivity.this.phoneButton.setEnabled(true);
            ToastUtil.show(message);
        }
    };

    /**
     * Tears down the session. It disconnects the Bluetooth service reachable through the main
     * activity's home fragment when each link in that chain exists. It then turns off auto login,
     * stops push delivery, opens LoginActivity, clears the logged-in flag, and finishes every
     * collected activity plus this one.
     */
    public void logout() {
        BluetoothLeService bleService;
        MainActivity mainActivity = this.myData.mainActivity;
        if (mainActivity != null) {
            HomeFragment homeFragment = mainActivity.getHomeFragment();
            if (homeFragment != null && (bleService = homeFragment.getBleService()) != null) {
                bleService.disconnect();
            }
        }
        this.myData.saveBoolean("autoLogin", false);
        JPushInterface.stopPush(getApplicationContext());
        startActivity(new Intent(this, LoginActivity.class));
        this.myData.setLoggedIn(false);
        ActivityCollector.finishAll();
        finish();
    }

    private void initViews() {
        this.userPhone = this.myData.getString("mainPhone");
        // Expects the stored main phone to have at least four characters; for an eleven-digit
        // number ending in 5678 the hint shows 5678. A shorter or missing value throws here.
        String lastDigits = this.userPhone.substring(this.userPhone.length() - 4, this.userPhone.length());
        // Created on the main thread, so countdown ticks run there and may update the button
        // directly.
        this.handler = new Handler();
        this.deviceTextView = (TextView) findViewById(R.id.deviceText);
        this.phoneButton = (TextView) findViewById(R.id.phone_btn);
        this.phoneButton.setOnClickListener(this);
        this.ownDeviceLayout = (LinearLayout) findViewById(R.id.y_device);
        this.phoneLayout = (LinearLayout) findViewById(R.id.phoneCode);
        this.newDeviceLayout = (LinearLayout) findViewById(R.id.new_device);
        ((TextView) findViewById(R.id.title_context)).setText("申请更换设备");
        findViewById(R.id.title_back).setOnClickListener(this);
        this.nextButton = (TextView) findViewById(R.id.devicebtn);
        this.nextButton.setOnClickListener(this);
        this.phoneHintText = (TextView) findViewById(R.id.phoneDevId);
        this.phoneHintText.setText("短信验证码发送到尾号" + lastDigits + "手机上请注意查收");
        this.vinEdit = (EditText) findViewById(R.id.vin);
        this.carPhoneCodeEdit = (EditText) findViewById(R.id.car_phone_ma);
        this.newDeviceEdit = (EditText) findViewById(R.id.newCode);
        findViewById(R.id.zxingvin).setOnClickListener(this);
        findViewById(R.id.vinNew).setOnClickListener(this);
        // Only the SMS code field is watched; typing in the device number fields does not toggle
        // the next button.
        this.carPhoneCodeEdit.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // More than four characters enable the button; for example, a six-digit code enables it
        // once the fifth digit is typed.
        this.nextButton.setEnabled(editable.length() > 4);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Undoes one step based on which layout is visible: from the SMS step back to the new-device
     * step, from the new-device step back to the old-device step, and otherwise it closes the
     * screen. The phone layout is tested first because the new-device layout is still visible
     * during the SMS step.
     */
    public void handleBack() {
        if (this.phoneLayout.getVisibility() == View.VISIBLE) {
            this.phoneLayout.setVisibility(View.GONE);
            // isOwnDeviceStep is already false at this point, so the next press goes to the
            // new-device check.
            this.isPhoneCodeStep = false;
            this.isNewDeviceStep = true;
            this.newDeviceLayout.setVisibility(View.VISIBLE);
            this.ownDeviceLayout.setVisibility(View.GONE);
            this.deviceTextView.setText("请扫描新设备");
            this.deviceTextView.setVisibility(View.VISIBLE);
            return;
        }
        if (this.newDeviceLayout.getVisibility() == View.VISIBLE) {
            this.newDeviceLayout.setVisibility(View.GONE);
            this.ownDeviceLayout.setVisibility(View.VISIBLE);
            this.deviceTextView.setText("请扫描原设备号");
            this.isNewDeviceStep = false;
            this.isOwnDeviceStep = true;
            return;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 18 fills the old device number and 19 the new one, matching the codes
        // onClick passes to CaptureActivity. A null intent or a missing extra leaves the field
        // unchanged.
        if (requestCode == 18 && data != null) {
            String deviceNo = data.getStringExtra("deviceNo");
            if (deviceNo != null) {
                this.vinEdit.setText(deviceNo);
                // The button is enabled only when the scanned value is not blank after trimming.
                if (!TextUtils.isEmpty(this.vinEdit.getText().toString().trim())) {
                    this.nextButton.setEnabled(true);
                }
            }
        }
        if (requestCode == 19 && data != null) {
            String deviceNo = data.getStringExtra("deviceNo");
            if (deviceNo != null) {
                this.newDeviceEdit.setText(deviceNo);
                if (!TextUtils.isEmpty(this.newDeviceEdit.getText().toString().trim())) {
                    this.nextButton.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        String input;
        int requestCode;
        Map<String, String> hashMap;
        String apiPath;
        MessageCallback messageCallback;
        // Scan buttons, back and the SMS button each return early, so only the next button reaches
        // the step logic below.
        int id = view.getId();
        if (id != R.id.devicebtn) {
            if (id != R.id.phone_btn) {
                if (id != R.id.title_back) {
                    switch (id) {
                        case R.id.vinNew:
                            requestCode = 19;
                            break;
                        case R.id.zxingvin:
                            requestCode = 18;
                            break;
                        default:
                            return;
                    }
                    startActivityForResult(new Intent(this, CaptureActivity.class), requestCode);
                    return;
                }
                handleBack();
                return;
            }
            // Disabled before sending so repeated taps cannot request several codes;
            // smsCodeCallback re-enables it on failure and the countdown re-enables it when it
            // ends.
            this.phoneButton.setEnabled(false);
            hashMap = new HashMap<>();
            hashMap.put("phoneNumber", this.userPhone);
            HttpRequests.sendRequest(false, this, "post", hashMap, this.myData, "api/askIdentifyCodeNew", this.smsCodeCallback);
            return;
        }
        // Steps: start, check the old device, check the new device, submit the SMS code
        if (this.isFirstStep) {
            this.deviceTextView.setText("请扫描原设备号");
            this.nextButton.setText(getString(R.string.next));
            this.nextButton.setEnabled(false);
            this.ownDeviceLayout.setVisibility(View.VISIBLE);
            this.isFirstStep = false;
            return;
        }
        // The new-device check runs only while its layout is visible, and the SMS submit runs only
        // while isPhoneCodeStep is set; otherwise the press does nothing.
        if (!this.isOwnDeviceStep) {
            if (this.isNewDeviceStep) {
                if (this.newDeviceLayout.getVisibility() != View.VISIBLE) {
                    return;
                }
                input = this.newDeviceEdit.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    ToastUtil.show("新备号不能为空");
                    return;
                }
                hashMap = new HashMap<>();
                hashMap.put("newDevId", input);
                apiPath = "api/newTerminalCheck";
                messageCallback = this.newCodeCallback;
            } else if (!this.isPhoneCodeStep) {
                return;
            } else {
                input = this.carPhoneCodeEdit.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    ToastUtil.show("验证码不能为空");
                    return;
                } else {
                    hashMap = new HashMap<>();
                    // The device numbers are trimmed here, but the SMS code is sent as typed.
                    hashMap.put("newDevId", this.newDeviceEdit.getText().toString().trim());
                    hashMap.put("oldDevId", this.vinEdit.getText().toString().trim());
                    hashMap.put("checkCode", input);
                    apiPath = "api/terminalChange";
                    messageCallback = this.changeCallback;
                }
            }
        } else {
            input = this.vinEdit.getText().toString();
            if (TextUtils.isEmpty(input)) {
                ToastUtil.show("设备号不能为空");
                return;
            }
            hashMap = new HashMap<>();
            hashMap.put("oldDevId", input);
            apiPath = "api/ownTerminalCheck";
            messageCallback = this.ownCodeCallback;
        }
        // Every step shares this one call; only the parameters, endpoint and callback chosen above
        // differ.
        HttpRequests.sendRequest(true, this, "post", hashMap, this.myData, apiPath, messageCallback);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_device_change);
        // Expects the application object to be MyData, which holds the stored phone and the flags
        // read later.
        this.myData = (MyData) getApplication();
        ActivityCollector.addActivity(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown so no tick touches the views of the destroyed activity.
        this.handler.removeCallbacks(this.countdown);
        super.onDestroy();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
