/*
 * Collects a real name, an ID card number and acceptance of the clause to apply for insurance for
 * the stored device. validateForm checks the fields and picks one message for the first problem;
 * doInsurance then posts the form. insuranceCallback returns RESULT_OK to the caller and closes on
 * success, or asks for re-login on code 102. The VIN shown comes from stored data, and the clause
 * link opens a local HTML page.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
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

public class InsuranceActivity extends BasActivity implements View.OnClickListener {
    private CheckBox clauseBtn;
    private EditText idNumberEdit;
    private TextView vinText;
    private MyData myData;
    private EditText realName;
    /**
     * On code 0 the caller receives RESULT_OK with an int extra named data set to 1 before the
     * screen closes; a null result is ignored.
     */
    private MessageCallback insuranceCallback = new MessageCallback() {
        @Override
        public void onMessage(Object obj) {
            Json json = (Json) obj;
            if (json != null) {
                if (json.getCode() == 0) {
                    InsuranceActivity.this.setResult(RESULT_OK, new Intent().putExtra("data", 1));
                    ToastUtil.show(json.getMessage());
                    InsuranceActivity.this.finish();
                    return;
                }
                if (json.getCode() == 102) {
                    InsuranceActivity.this.showReloginDialog();
                    return;
                }
                ToastUtil.show(json.getMessage());
            }
        }

        @Override
        public void onMessage(String message) {
            ToastUtil.show(message);
        }
    };

    private void initViews() {
        this.clauseBtn = (CheckBox) findViewById(R.id.clausebtn);
        findViewById(R.id.clausehtml).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText("投保");
        this.realName = (EditText) findViewById(R.id.realName);
        this.idNumberEdit = (EditText) findViewById(R.id.IDnumber);
        this.vinText = (TextView) findViewById(R.id.i_phone);
        findViewById(R.id.insuranceBtn).setOnClickListener(this);
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.zxingvin).setOnClickListener(this);
    }

    /**
     * Checks in order: name present, name passes MyData.isChinese, ID present, ID passes
     * MyData.isValidIdCard, clause checked. Each failing branch sets message and falls through to
     * a single ToastUtil.show, so each failed check shows exactly one toast. A name made only of
     * spaces is not empty here but is trimmed before the language test.
     */
    private boolean validateForm() {
        String message;
        if (this.realName.getText().toString().equals("")) {
            message = getString(R.string.realname);
        } else {
            if (MyData.isChinese(this.realName.getText().toString().trim())) {
                if (this.idNumberEdit.getText().toString().equals("")) {
                    message = getString(R.string.idnum);
                } else if (!MyData.isValidIdCard(this.idNumberEdit.getText().toString().trim())) {
                    message = getString(R.string.legalid);
                } else if (this.clauseBtn.isChecked()) {
                    return true;
                } else {
                    message = "请阅读保险条款";
                }
                ToastUtil.show(message);
                return false;
            }
            message = getString(R.string.realcn_name);
        }
        ToastUtil.show(message);
        return false;
    }

    public void doInsurance() {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("cardType", "idcard");
        hashMap.put("name", this.realName.getText().toString());
        // The terminal number comes from the stored deviceNo, not from the VIN shown on screen.
        hashMap.put("terNumber", this.myData.getString("deviceNo"));
        // Name and ID number are sent untrimmed, although validation trimmed them.
        hashMap.put("cardNumber", this.idNumberEdit.getText().toString());
        HttpRequests.sendRequest(true, this, "post", hashMap, this.myData, "api/insurance/addInsurance", this.insuranceCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 18 && data != null) {
            data.getStringExtra("deviceNo");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.clausehtml) {
            if (id != R.id.insuranceBtn) {
                if (id != R.id.title_back) {
                    if (id != R.id.zxingvin) {
                        return;
                    }
                    // Request code 18 matches the check in onActivityResult.
                    startActivityForResult(new Intent(this, CaptureActivity.class), 18);
                    return;
                }
                finish();
                return;
            } else if (!validateForm()) {
                return;
            } else {
                doInsurance();
                return;
            }
        }
        // The asset URL travels in the type extra, with the page title in the title extra.
        startActivity(new Intent(this, AgreemenActivity.class).putExtra("type", "file:///android_asset/clause.html").putExtra("title", "保险条款"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);
        this.myData = (MyData) getApplication();
        ActivityCollector.addActivity(this);
        initViews();
        showVin();
    }

    private void showVin() {
        // Shows the stored VIN as read-only text; the form submission does not read it back.
        this.vinText.setText(this.myData.getString("vin"));
    }
}
