/*
 * Logs the user in. login() validates the name and password fields, stores the name in MyData and
 * posts the encoded password with the JPush registration id to api/login; callback then passes the
 * reply to handleLoginResult. A code 0 reply marks the session as logged in, resumes push, saves
 * the token and moves to CarActivity. Enter on the password field and the login button both call
 * login(), while the two other views open registration and password recovery. onCreate must assign
 * data before initViews, which reads it to prefill the name.
 */
package com.galsazo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.MessageCallback;
import com.galsazo.util.PasswordEncoder;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;

public class LoginActivity extends Activity implements View.OnClickListener, View.OnKeyListener {
    private EditText userNameEdit, passWordEdit;
    private TextView loginButton, carBindText;
    private SharedPreferences prefs;
    MyData data;
    private SharedPreferences.Editor prefsEditor;
    private ProgressDialog progressDialog;


    private MessageCallback callback = new MessageCallback() {

        @Override
        public void onMessage(Object message) {
            handleLoginResult((Json) message);
        }

        @Override
        public void onMessage(String info) {
            ToastUtil.show(info);
        }
    };

    private void initViews() {
        loginButton = (TextView) findViewById(R.id.login_button);
        userNameEdit = (EditText) findViewById(R.id.user_name_et);
        passWordEdit = (EditText) findViewById(R.id.pass_word_et);
        passWordEdit.setOnKeyListener(this);
        findViewById(R.id.forgetPwd).setOnClickListener(this);
        carBindText = (TextView) findViewById(R.id.cheliang_bind_tv);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.logintext));
        progressDialog.setCanceledOnTouchOutside(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        prefsEditor = prefs.edit();
        if (!data.isLoggedIn()) //自动填入登录名
            userNameEdit.setText(data.getUserName());
        loginButton.setOnClickListener(this);
        carBindText.setOnClickListener(this);
    }

    public void login() {
        final String username = userNameEdit.getText().toString();
        String password = passWordEdit.getText().toString();
        String pnId = JPushInterface.getRegistrationID(getApplicationContext());
        LogUtil.e("%spnId:" + pnId);
        int toastId;
        if (username.equals("") || username == null) {
            toastId = R.string.inputname;
        } else {
            // userId is saved as soon as the name is non-empty, even when the password check then
            // fails and no request is sent.
            data.saveString("userId", username);
            if (password.equals("") || password == null) {
                toastId = R.string.pwdHint;
            } else {
                data.setUserName(userNameEdit.getText().toString());
                // The map holds only the encoded password and the push id; the user name is not
                // put in it.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userPwd", PasswordEncoder.encode(password));
                params.put("pnId", pnId);
                HttpRequests.sendRequest(true, LoginActivity.this, "post", params, data, "api/login",
                        callback);
                return;
            }
        }
        ToastUtil.show(getString(toastId));
    }


    /**
     * Every branch dismisses the progress dialog. A null reply shows the network error text, and a
     * non-zero code shows the server message. On code 0 the token is read from the first
     * returnData entry, which must therefore be present.
     */
    public void handleLoginResult(Json json) {
        String tipMsg;
        if (json == null) {
            tipMsg = getString(R.string.neterrorinfo);
            progressDialog.dismiss();
        } else {
            if (json.getCode() == 0) {
                progressDialog.dismiss();
                data.setLoggedIn(true);
                JPushInterface.resumePush(getApplicationContext());
                data.saveString("tokenId", json.getReturnData().get(0).getTokenId());
                startActivity(new Intent(this, CarActivity.class));
                // finish() drops the login screen from the back stack, so Back from CarActivity
                // does not return here.
                finish();
                return;
            } else {
                progressDialog.dismiss();
                tipMsg = json.getMessage();
            }
        }
        ToastUtil.show(tipMsg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        data = (MyData) getApplication();
        initViews();
        LogUtil.e("gfhfgh");
    }

    /**
     * Enter on the password field submits once, on key down. The key is consumed for both down
     * and up.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                if (event.getAction() == KeyEvent.ACTION_DOWN) login();
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {

        Intent intent = null;
        // intent stays null for the login button, so only the other two cases start an activity.
        switch (v.getId()) {
            case R.id.cheliang_bind_tv:
                intent = new Intent(this, RegisterActivity.class);
                break;
            case R.id.forgetPwd:
                intent = new Intent(this, ForgetPassword.class);
                break;
            case R.id.login_button:
                login();
                break;
        }
        if (intent != null)
            startActivity(intent);

    }
}
