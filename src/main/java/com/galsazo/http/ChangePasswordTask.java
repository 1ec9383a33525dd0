package com.galsazo.http;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import com.a.a.b_2;
import com.a.a.f;
import com.a.a.g;
import com.galsazo.R;
import com.galsazo.activity.AlterPwdActivity;
import com.galsazo.activity.MyData;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.DialogHolder;
import com.galsazo.util.RequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.a.a_2;
import org.a.c_2;

public class ChangePasswordTask extends AsyncTask<Void, Void, Json> {

    private MyData userData;
    private String oldPassword;
    private String newPassword;
    private String extraValue;
    private f gson;
    private AlterPwdActivity activity;
    private DialogHolder dialogHelper;
    private AlertDialog dialog;
    private final ProgressDialog progressDialog;

    public ChangePasswordTask(AlterPwdActivity activity, MyData userData, String oldPassword, String newPassword,
                              String extraValue) {
        this.userData = userData;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.extraValue = extraValue;
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);

        progressDialog.setMessage(activity.getString(R.string.modifyingstr));
        progressDialog.show();

    }

    @Override
    protected Json doInBackground(Void... paramArrayOfVoid) {
        return requestInBackground(paramArrayOfVoid);
    }

    @Override
    protected void onPostExecute(Json paramResult) {
        showResult(paramResult);
    }

    protected Json requestInBackground(Void... paramArrayOfVoid) {
        Map<String, String> maps = new HashMap();
        maps.put("userPwdOld", oldPassword);
        maps.put("userPwdNew", newPassword);
        maps.put("", extraValue);
        try {
            gson = new g().a(new b_2[0]).a("yyyy-MM-dd").a();
            a_2 builder = c_2.b("https://api.service.example/api/repasswd")
                    .a(true)
                    .a(a_2.c.POST)
                    .a(10000);
            a_2.e response = builder.a("sign", RequestUtils.signedQuery(builder, userData, maps))
                    .a(maps).a();
            if (response != null) {
                String str = response.e();
                return (gson.a(str, Json.class));
            } else {
                return null;
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return null;
    }

    protected void showResult(Json result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        if (result != null) {
            if (result.getCode() == 0) {
                View view = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
                view.findViewById(R.id.alter_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        activity.returnToLogin();
                        userData.setLoggedIn(false);
                    }
                });
                if (dialogHelper == null) {
                    dialogHelper = new DialogHolder();
                }
                dialog = dialogHelper.showDialog(activity, view);
            } else if (result.getCode() == 102) {
                activity.showReloginDialog();
            } else if (result.getCode() == 1) {
                ToastUtil.showToast(result.getMessage());
            }
        } else {
            ToastUtil.showToast(activity.getString(R.string.retry));
        }
    }
}
