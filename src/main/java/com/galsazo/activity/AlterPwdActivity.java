/*
 * Lets a logged-in user change their password. validateInput checks the three fields in order and
 * shows the first problem as a toast. When all checks pass, the old, new and confirmation values
 * are each passed through PasswordEncoder and handed to a ChangePasswordTask. Focus changes on the
 * fields go to the application's toggleEditHint.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.ChangePasswordTask;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.PasswordEncoder;

public class AlterPwdActivity extends BasActivity implements View.OnClickListener,View.OnFocusChangeListener {
    private EditText oldPwdEdit,newPwdEdit,confirmPwdEdit;
	private MyData app;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiupwd);
		app = (MyData) getApplication();
        ActivityCollector.addActivity(this);
        initViews();
	}

    private void initViews() {
        oldPwdEdit = (EditText) findViewById(R.id.old_pwd);
        newPwdEdit = (EditText) findViewById(R.id.new_pwd);
        confirmPwdEdit = (EditText) findViewById(R.id.ok_new_pwd);
        findViewById(R.id.alter_pwd).setOnClickListener(this);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText(getString(R.string.modifypwd));
        oldPwdEdit.setOnFocusChangeListener(this);
        newPwdEdit.setOnFocusChangeListener(this);
        confirmPwdEdit.setOnFocusChangeListener(this);
    }

    public void returnToLogin(){
        // Reports RESULT_OK to the caller, then opens LoginActivity and finishes this screen.
        setResult(RESULT_OK);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

	//校验输入
	public boolean validateInput(){
        // The checks run in field order and the first failure picks the toast: with the old
        // password filled and the new one empty, only pwd_new_edit is shown. The match check
        // compares the confirmation with the new text exactly, without trimming.
        int info;
        if (TextUtils.isEmpty(oldPwdEdit.getText().toString())){
			info = R.string.inputoldpas;
		} else if(TextUtils.isEmpty(newPwdEdit.getText().toString())){
            info = R.string.pwd_new_edit;
		}  else if(TextUtils.isEmpty(confirmPwdEdit.getText().toString())){
            info = R.string.pwd_new_again;
		} else if(!confirmPwdEdit.getText().toString().equals(newPwdEdit.getText().toString())){
            info = R.string.notsamepas;
		} else {
            return true;
		}
        ToastUtil.show(getString(info));
        return false;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.alter_pwd:
                if (validateInput()) {
                    // All three values, the confirmation included, are encoded before they reach
                    // the task.
                    new ChangePasswordTask(this, app, PasswordEncoder.encode(oldPwdEdit.getText().toString()),
                            PasswordEncoder.encode(newPwdEdit.getText().toString()), PasswordEncoder.encode(confirmPwdEdit.getText().toString())).execute();
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        app.toggleEditHint(v, hasFocus);
    }
}
