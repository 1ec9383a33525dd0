/*
 * Collects an insured person's name, ID card number, phone and SMS code, and posts them with the
 * stored device number to api/updateInsuranceInfo. The code button posts to
 * api/askIdentifyCodeNew. On a code 0 reply, codeCallback starts countdownRunnable, which runs on
 * the handler created in initViews and relabels and disables the button once a second until it
 * resets. validateForm gates the submit, and submitCallback returns RESULT_OK to the caller before
 * closing. onCreate must fetch data and run initViews before any click, because both click paths
 * read these fields.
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
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.MessageCallback;

import java.util.HashMap;
import java.util.Map;

public class InsuranceBG extends BasActivity implements TextWatcher, View.OnClickListener {

    private EditText phoneEdit, numberEdit, codeEdit, bbrEdit;
    private TextView codeButton, insuranceButton;

    private MyData data;
    private Handler handler;

    /**
     * Handles the submit reply. Code 0 toasts, returns RESULT_OK with the extra "data" = 1 and
     * closes the screen; 102 asks for a new login; 1 toasts the server message. A null reply or
     * any other code does nothing.
     */
    private MessageCallback submitCallback = new MessageCallback() {
        @Override
        public void onMessage(Object message) {
            Json json = (Json) message;
            if (null == json) return;
            if (json.getCode() == 0) {
                ToastUtil.show(getString(R.string.insur_ok));
                setResult(RESULT_OK, new Intent().putExtra("data",1));
                finish();
            } else if (json.getCode() == 102) {
                showReloginDialog();
            } else if (json.getCode() == 1) {
                ToastUtil.show(json.getMessage());
            }
        }

        @Override
        public void onMessage(String info) {
            ToastUtil.show(info);
            codeButton.setEnabled(false);
        }
    };

    /**
     * Handles the reply to a code request. Only code 0 starts the countdown, which runs its first
     * tick 200 ms later; any other code but 102, and a failed request, enable the button again.
     * Every result other than 102 also toasts the server message, including success.
     */
    private MessageCallback codeCallback = new MessageCallback() {
        @Override
        public void onMessage(Object message) {
            Json json = (Json) message;
            if (null == json) return;
            if (json.getCode() == 0) {
                handler.postDelayed(countdownRunnable, 200);
            } else if (json.getCode() == 102) {
                showReloginDialog();
                return;
            } else {
                codeButton.setEnabled(true);
            }
            ToastUtil.show(json.getMessage());
        }

        @Override
        public void onMessage(String info) {
            ToastUtil.show(info);
            codeButton.setEnabled(true);
        }
    };

    private void initViews() {
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText(R.string.bxbg);
        handler = new Handler();
        bbrEdit = (EditText) findViewById(R.id.bbr_edit);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        numberEdit = (EditText) findViewById(R.id.number_edit);
        codeEdit = (EditText) findViewById(R.id.code_edit);
        codeButton = (TextView) findViewById(R.id.code_btn);
        codeButton.setOnClickListener(this);

        insuranceButton = (TextView) findViewById(R.id.insurance_btn);
        insuranceButton.setOnClickListener(this);

        bbrEdit.addTextChangedListener(this);
        phoneEdit.addTextChangedListener(this);
        numberEdit.addTextChangedListener(this);
        codeEdit.addTextChangedListener(this);

    }

    /**
     * Checks the fields in a fixed order and toasts only the first failure: name present, Chinese
     * name, ID number present, valid ID, phone, code. The name and number emptiness tests use
     * untrimmed text, so a name of "  " passes the first test and is then judged, trimmed, by
     * MyData.isChinese. Returns true only when every check passes.
     */
    public boolean validateForm() {
        int toastId = 0;
        if (bbrEdit.getText().toString().equals("")) {
            toastId = R.string.bbrnotnull;
        }  else if (!MyData.isChinese(bbrEdit.getText().toString().trim())){
            toastId = R.string.realcn_name;
        } else if (numberEdit.getText().toString().equals("")) {
            toastId = R.string.idnum;
        } else if (!MyData.isValidIdCard(numberEdit.getText().toString().trim())) {
            toastId = R.string.legalid;
        } else if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
            toastId = R.string.inputphonenum;
        } else if (TextUtils.isEmpty(codeEdit.getText().toString())) {
            toastId = R.string.inputverfiycode;
        } else {
            return true;
        }
        ToastUtil.show(getString(toastId));
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg_insurance);
        // The cast requires the application object to be a MyData; both request paths read stored
        // device and phone values from it.
        data = (MyData) getApplication();
        initViews();
    }

    public void myClear(View v) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_back:
                finish();
                break;
            case R.id.code_btn:
                // Only the phone field's emptiness is checked here; the number put in the request
                // is the stored "mainPhone" value, not the field's text.
                if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
                    ToastUtil.show(getString(R.string.inputphonenum));
                    return;
                }
                // Disabled before the request so repeated taps send only one request. The
                // countdown runnable, or a refused or failed request, re-enables it.
                codeButton.setEnabled(false);
                Map<String, String> params = new HashMap<String, String>();
                params.put("phoneNumber", data.getString("mainPhone"));
                HttpRequests.sendRequest(false, InsuranceBG.this, "post", params, data, "api/askIdentifyCodeNew",
                        codeCallback);
                break;

            case R.id.insurance_btn:
                if (validateForm()) {
                    // All four form values are sent trimmed, and the device number comes from data
                    // rather than the form.
                    Map<String, String> insuredParams = new HashMap<String, String>();
                    insuredParams.put("deviceNo", data.getString("deviceNo"));
                    insuredParams.put("nameInsured", bbrEdit.getText().toString().trim());
                    insuredParams.put("phoneInsured", phoneEdit.getText().toString().trim());
                    insuredParams.put("cardNumInsured", numberEdit.getText().toString().trim());
                    insuredParams.put("verificationCode", codeEdit.getText().toString().trim());

                    HttpRequests.sendRequest(true, InsuranceBG.this, "post", insuredParams, data,
                            "/api/updateInsuranceInfo", submitCallback);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Seconds left, 59 at rest. The first tick lowers it to 58, so the button shows 58 down to 1.
     */
    private int countdown = 59;
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: posted 200 ms after a code 0 reply, the first run shows 58. Each further step
            // of 1000 ms lowers it by one and reaches 1 at about 57.2 s. The next run, at about
            // 58.2 s, takes the else branch, restores 59 and the original label, and enables the
            // button so another code can be requested.
            if (countdown > 1) {
                countdown--;
                codeButton.setText(getString(R.string.sendSuccess) + countdown);
                codeButton.setEnabled(false);
                handler.postDelayed(countdownRunnable, 1000);
            } else {
                handler.removeCallbacks(countdownRunnable);
                countdown = 59;
                codeButton.setEnabled(true);
                codeButton.setText(getString(R.string.getVerfyCode));
            }

        }
    };
}
