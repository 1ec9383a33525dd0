/*
 * Resets a forgotten password by SMS verification. The SMS button posts the entered phone number
 * and, on success, starts a countdown on the button driven by a Handler. The confirm button
 * validates all four fields with checkCode, then posts the code and the encoded new password. The
 * result callback shows the server message and closes the screen whether or not the reset
 * succeeded.
 */
package com.galsazo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.MessageCallback;
import com.galsazo.util.PasswordEncoder;

import java.util.HashMap;
import java.util.Map;

public class ForgetPassword extends BasActivity implements View.OnClickListener {
    private Handler handler;
    private MyData myData;
    private EditText phoneEditText;
    private TextView phoneSmsBtn;
    private EditText phoneSmsEdit;
    private EditText pwdNewEdit;
    private EditText pwdOkEdit;
    /**
     * Seconds left before another code may be requested; reset to 59 when the countdown ends.
     */
    private int times = 59;
    private MessageCallback smsCallback = new MessageCallback() {
        @Override
        public void onMessage(Object obj) {
            ForgetPassword.this.handleSmsResult((Json) obj);
        }

        @Override
        public void onMessage(String message) {
            ToastUtil.show(message);
            ForgetPassword.this.phoneSmsBtn.setEnabled(true);
        }
    };
    /**
     * Finishes the screen for any result object, success or not, after showing its message if
     * there is one; only a transport error message keeps the screen open.
     */
    private MessageCallback resultCallback = new MessageCallback() {
        @Override
        public void onMessage(Object obj) {
            Json json = (Json) obj;
            if (json != null) {
                ToastUtil.show(json.getMessage());
            }
            ForgetPassword.this.finish();
        }

        @Override
        public void onMessage(String message) {
            ToastUtil.show(message);
        }
    };
    /**
     * Posts the next tick only while times is above 1, so the label shows 58 down to 1. The last
     * run cancels any pending tick, resets times and re-enables the button.
     */
    Runnable countdown = new Runnable() {
        @Override
        public void run() {
            if (ForgetPassword.this.times > 1) {
                ForgetPassword.this.times--;
                ForgetPassword.this.phoneSmsBtn.setText(ForgetPassword.this.getString(R.string.sendSuccess) + ForgetPassword.this.times);
                ForgetPassword.this.phoneSmsBtn.setEnabled(false);
                ForgetPassword.this.handler.postDelayed(this, 1000L);
                return;
            }
            ForgetPassword.this.handler.removeCallbacks(ForgetPassword.this.countdown);
            ForgetPassword.this.times = 59;
            ForgetPassword.this.phoneSmsBtn.setEnabled(true);
            ForgetPassword.this.phoneSmsBtn.setText(ForgetPassword.this.getString(R.string.getVerfyCode));
        }
    };

    /**
     * Starts the countdown half a second after a successful send. A failure code or a null result
     * re-enables the button that onClick disabled and shows the reason.
     */
    public void handleSmsResult(Json json) {
        if (json != null) {
            if (json.getCode() == 0) {
                this.handler.postDelayed(this.countdown, 500L);
                return;
            }
            this.phoneSmsBtn.setEnabled(true);
            ToastUtil.show(json.getMessage());
            return;
        }
        this.phoneSmsBtn.setEnabled(true);
        ToastUtil.show(getString(R.string.neterror));
    }

    /**
     * Checks in order: phone, code, new password, then whether the confirmation matches, showing
     * one toast for the first problem found. Only emptiness is tested, so any non-empty phone or
     * password passes. An empty confirmation cannot match because the new password is already
     * required to be non-empty.
     */
    public boolean checkCode() {
        if (TextUtils.isEmpty(this.phoneEditText.getText().toString())) {
            ToastUtil.show(getString(R.string.inputphonenum));
            return false;
        } else if (TextUtils.isEmpty(this.phoneSmsEdit.getText().toString())) {
            ToastUtil.show(getString(R.string.inputverfiycode));
            return false;
        } else if (TextUtils.isEmpty(this.pwdNewEdit.getText().toString())) {
            ToastUtil.show(getString(R.string.inputnewpas));
            return false;
        } else if (this.pwdOkEdit.getText().toString().equals(this.pwdNewEdit.getText().toString())) {
            return true;
        } else {
            ToastUtil.show(getString(R.string.passworderror));
            return false;
        }
    }

    private void initViews() {
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText(R.string.findpass);
        this.phoneEditText = (EditText) findViewById(R.id.pwdNeme);
        this.phoneSmsEdit = (EditText) findViewById(R.id.pwdCodeEdit);
        this.pwdNewEdit = (EditText) findViewById(R.id.pwdNewEdit);
        this.pwdOkEdit = (EditText) findViewById(R.id.pwdOkEdit);
        this.phoneSmsBtn = (TextView) findViewById(R.id.pwdBtn);
        this.phoneSmsBtn.setOnClickListener(this);
        findViewById(R.id.forPwdOk).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Map<String, String> hashMap;
        int id = view.getId();
        if (id != R.id.forPwdOk) {
            if (id != R.id.pwdBtn) {
                if (id != R.id.title_back) {
                    return;
                }
                finish();
                return;
            } else if (TextUtils.isEmpty(this.phoneEditText.getText().toString())) {
                ToastUtil.show(getString(R.string.inputphonenum));
                return;
            } else {
                // Disabled before the request so it cannot be sent twice; smsCallback re-enables
                // it on failure.
                this.phoneSmsBtn.setEnabled(false);
                hashMap = new HashMap<>();
                hashMap.put("phoneNumber", this.phoneEditText.getText().toString());
                HttpRequests.sendRequest(true, this, "post", hashMap, this.myData, "api/askIdentifyCodeNew", this.smsCallback);
                return;
            }
        }
        boolean checkCode = checkCode();
        hashMap = new HashMap<>();
        if (checkCode) {
            hashMap.put("identifyCode", this.phoneSmsEdit.getText().toString());
            // The new password is sent after PasswordEncoder.encode, not as typed.
            hashMap.put("userPwd", PasswordEncoder.encode(this.pwdNewEdit.getText().toString()));
            // Stores the entered phone as the saved userId before the request is sent, whether or
            // not the reset later succeeds.
            this.myData.saveString("userId", this.phoneEditText.getText().toString());
        } else {
            return;
        }
        HttpRequests.sendRequest(true, this, "post", hashMap, this.myData, "api/findPassword", this.resultCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        this.myData = (MyData) getApplication();
        // Created before any click can happen, so handleSmsResult can post the countdown as soon
        // as a code is sent.
        this.handler = new Handler();
        initViews();
    }
}
