/*
 * Drives the sign-up form. The send-code button posts the phone number and stays disabled until
 * the reply; a success code then starts a countdown on the main-thread Handler that keeps it
 * disabled until the countdown resets. The register button runs validateInput and, only if it
 * passes, posts the phone number, both passwords passed through PasswordEncoder, and the code. A
 * success reply marks the user logged in, stores the phone number as user name and userId along
 * with the returned tokenId, opens CarActivity and closes this screen. Focus changes on all four
 * fields go through MyData.toggleEditHint, which hides a field's hint while it has focus.
 */
package com.galsazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.MessageCallback;
import com.galsazo.util.PasswordEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注册界面
 */
public class RegisterActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {
    private EditText phoneEdit,codeEdit,confirmPwdEdit,pwdEdit;
    private String enabledValue = "1",disabledValue = "0";
    /**
     * Seconds left; the runnable resets it to 59 after counting down.
     */
    private int countdown = 59;
    private TextView sendCodeButton,registerButton;
    MyData app;
    private CheckBox agreementCheck;
    /**
     * Created on the main thread, so posted runnables run on it and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Handles the code request: a Json reply goes to handleCodeResponse, and a plain error text
     * re-enables the button so the user can retry.
     */
    private MessageCallback codeCallback = new MessageCallback() {
        @Override
        public void onMessage(Object message) {
            handleCodeResponse((Json) message);
        }

        @Override
        public void onMessage(String message) {
            sendCodeButton.setEnabled(true);
            ToastUtil.show(message);
        }
    };
    private MessageCallback registerCallback = new MessageCallback() {
        @Override
        public void onMessage(Object message) {
            Json json = (Json) message;
            if (json != null) {
                // The tokenId is read from the first returned record; the phone number serves as
                // both user name and userId.
                if (json.getCode() == 0) {
                    ToastUtil.show(getString(R.string.registSuccess));
                    List<Location> datas = json.getReturnData();
                    app.setLoggedIn(true);
                    app.setUserName(phoneEdit.getText().toString()); // 保存登录用户名
                    app.saveString("userId", phoneEdit.getText().toString());
                    app.saveString("tokenId", datas.get(0).getTokenId());
                    startActivity(new Intent(RegisterActivity.this, CarActivity.class));
                    finish();
                } else if (json.getCode() == 1) {
                    ToastUtil.show(json.getMessage());
                } else {
                }
            }
        }

        @Override
        public void onMessage(String message) {
            ToastUtil.show(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        app = (MyData) getApplication();
        // Adds this screen to ActivityCollector, the same collector whose activities MyData.logout
        // finishes.
        ActivityCollector.addActivity(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removes pending countdown ticks so none run against the views of a destroyed activity.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }
    /**
     * 初始化控件
     */
    private void initViews() {

        ((TextView) findViewById(R.id.title_context)).setText("注册");
        findViewById(R.id.title_back).setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.r_phone);
        codeEdit = (EditText) findViewById(R.id.r_phonem);
        sendCodeButton = (TextView) findViewById(R.id.r_phonem_btn);
        pwdEdit = (EditText) findViewById(R.id.r_pwd);
        confirmPwdEdit = (EditText) findViewById(R.id.r_ok_pwd);
        registerButton = (TextView) findViewById(R.id.r_btn);
        agreementCheck = (CheckBox) findViewById(R.id.agreemen);

        phoneEdit.setOnFocusChangeListener(this);
        codeEdit.setOnFocusChangeListener(this);
        pwdEdit.setOnFocusChangeListener(this);
        confirmPwdEdit.setOnFocusChangeListener(this);
        sendCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        findViewById(R.id.agreemen_btn).setOnClickListener(this);

    }

    /**
     * 倒计时处理机制
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: the first tick, 500 ms after success, moves 59 to 58. Each later tick, one
            // second apart, lowers it by one until 1 is shown about 57.5 s in. The next tick sees
            // 1, stops posting, restores 59, re-enables the button and shows the get-code text.
            if (countdown > 1) {
                countdown--;
               sendCodeButton.setText(getString(R.string.sendSuccess) + countdown);
                sendCodeButton.setEnabled(false);
                handler.postDelayed(this, 1000);
            } else {
                handler.removeCallbacks(this);
                countdown = 59;
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.getVerfyCode);
            }
        }
    };


    /**
     * 请求验证码信息
     *
     * @param json
     */
    public void handleCodeResponse(Json json) {
        if (json != null) {
            if (json.getCode() == 0) {
                // The first tick runs after 500 ms; the button stays disabled from the click until
                // the countdown ends.
                handler.postDelayed(countdownRunnable, 500);
            } else {
                // A non-zero code or a null reply re-enables the button at once so the user can
                // request again.
                sendCodeButton.setEnabled(true);
                ToastUtil.show(json.getMessage());
            }
        } else {
            sendCodeButton.setEnabled(true);
            ToastUtil.show(getString(R.string.neterror));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agreemen_btn:
                String type = "file:///android_asset/UserRules.html";
                startActivity(new Intent(RegisterActivity.this, AgreemenActivity.class).putExtra("type", type)
                        .putExtra("title", "安装协议"));

                break;
           case R.id.r_phonem_btn://获取验证码，短信发送
                // Only emptiness is checked here; the number's format is not.
                if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
                    ToastUtil.show(getString(R.string.inputphonenum));
                } else {
                    // Disabled before sending so repeated taps can't fire more requests;
                    // codeCallback or the end of the countdown re-enables it.
                    sendCodeButton.setEnabled(false);

                    Map<String, String> params = new HashMap<>();
                    params.put("phoneNumber", phoneEdit.getText().toString());
                    HttpRequests.sendRequest(true, this, "post", params, app,
                            "api/askIdentifyCodeNew", codeCallback);
                }

                break;
           case R.id.r_btn://用户注册，提交执行
                if (validateInput()) {
                    Map<String, String> params = new HashMap<>();
                    params.put("name", phoneEdit.getText().toString());
                    // Both passwords are sent encoded; validateInput has already checked that they
                    // match as plain text.
                    params.put("userPwd", PasswordEncoder.encode(pwdEdit.getText().toString()));
                    params.put("rePwd", PasswordEncoder.encode(confirmPwdEdit.getText().toString()));
                    params.put("identifyCode", codeEdit.getText().toString());
                    HttpRequests.sendRequest(true, this, "post", params, app, "api/register",
                            registerCallback);
                }
                break;
            case R.id.title_back:
                finish();
                break;
        }
    }
    public boolean validateInput() {
        // Checks run in order and only the first failure is shown. For example, with phone and
        // code filled and passwords "abc" and "abd", the mismatch toast appears and false is
        // returned.
        if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
            ToastUtil.show(getString(R.string.inputregistphone));
        } else if (TextUtils.isEmpty(codeEdit.getText().toString())) {
            ToastUtil.show(getString(R.string.inputverfiycode));
        } else if (TextUtils.isEmpty(pwdEdit.getText().toString())) {
            ToastUtil.show(getString(R.string.inputpass));
        } else if (TextUtils.isEmpty(confirmPwdEdit.getText().toString())) {
            ToastUtil.show(getString(R.string.inputensurpas));
        } else if (!confirmPwdEdit.getText().toString().equals(pwdEdit.getText().toString())) {
            ToastUtil.show(getString(R.string.notsamepas));
        } else if (!agreementCheck.isChecked()) {
            ToastUtil.show(getString(R.string.readprotocol));
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Relies on each field getting focus before losing it, since the hint text is kept in the
        // view's tag in between.
        app.toggleEditHint(v, hasFocus);
    }
}
