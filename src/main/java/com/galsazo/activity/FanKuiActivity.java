/*
 * Sends free-text user feedback to the server and closes the screen when it is accepted. Pressing
 * submit checks that the text is not empty and posts it through HttpRequests. feedbackCallback
 * then shows success and finishes, asks for re-login on code 102, or shows the server message.
 */
package com.galsazo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.MessageCallback;

import java.util.HashMap;
import java.util.Map;

public class FanKuiActivity extends BasActivity implements View.OnClickListener {
    private EditText fankuiEdit;
    private MyData myData;
    /**
     * A null result is ignored without any message, leaving the screen open.
     */
    private MessageCallback feedbackCallback = new MessageCallback() {
        @Override
        public void onMessage(Object obj) {
            Json json = (Json) obj;
            if (json != null) {
                if (json.getCode() == 0) {
                    ToastUtil.show(FanKuiActivity.this.getString(R.string.feedbacksuccess));
                    FanKuiActivity.this.finish();
                    return;
                }
                // Code 102 is the one failure given its own path: the inherited re-login dialog
                // instead of a toast.
                if (json.getCode() == 102) {
                    FanKuiActivity.this.showReloginDialog();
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

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.fankuibtn) {
            if (id != R.id.title_back) {
                return;
            }
            finish();
            return;
        }
        String content = this.fankuiEdit.getText().toString();
        // Only empty input is blocked; text made only of spaces is still sent.
        if (content == null || content.length() <= 0) {
            ToastUtil.show(getString(R.string.contentempty));
            return;
        }
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("content", content);
        HttpRequests.sendRequest(true, this, "post", hashMap, this.myData, "api/customerMsg", this.feedbackCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);
        this.myData = (MyData) getApplication();
        ActivityCollector.addActivity(this);
        this.fankuiEdit = (EditText) findViewById(R.id.fankui_id);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText(getString(R.string.returnadv));
        findViewById(R.id.fankuibtn).setOnClickListener(this);
        // Each focus change passes the field and its new focus state to MyData.toggleEditHint.
        this.fankuiEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                FanKuiActivity.this.myData.toggleEditHint(view, hasFocus);
            }
        });
    }
}
