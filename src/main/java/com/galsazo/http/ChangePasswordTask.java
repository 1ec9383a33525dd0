/*
 * Runs a password change as a background POST to the server's api/repasswd endpoint, with a
 * progress dialog shown from construction until the reply is handled. The constructor builds and
 * shows the dialog on the caller's thread. doInBackground delegates to requestInBackground, which
 * signs the form fields, sends them and parses the body into Json. onPostExecute then passes that
 * Json to showResult on the UI thread, which branches on the reply code: 0 opens a dialog whose
 * button returns the user to login, 102 asks the activity for its relogin dialog, 1 toasts the
 * server message, and null toasts a retry prompt.
 */
package com.galsazo.http;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galsazo.R;
import com.galsazo.activity.AlterPwdActivity;
import com.galsazo.activity.MyData;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.DialogHolder;
import com.galsazo.util.RequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ChangePasswordTask extends AsyncTask<Void, Void, Json> {

    private MyData userData;
    private String oldPassword;
    private String newPassword;
    private String extraValue;
    private Gson gson;
    private AlterPwdActivity activity;
    /**
     * Created lazily the first time a success dialog is needed and then reused.
     */
    private DialogHolder dialogHelper;
    /**
     * Assigned in showResult before the button can be clicked, so the click listener can read it
     * to close the dialog.
     */
    private AlertDialog dialog;
    /**
     * Shown in the constructor and dismissed at the start of showResult, so it stays up for the
     * whole request whatever the result.
     */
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
            // A new Gson is built for each request, with no exclusion strategies and yyyy-MM-dd as
            // the date format.
            gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy[0]).setDateFormat("yyyy-MM-dd").create();
            Connection builder = Jsoup.connect(userData.getServerUrl() + "api/repasswd")
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .timeout(10000);
            // The sign header is computed from the connection and from the same map that is then
            // sent as form data, so every field must be put into maps before this call.
            Connection.Response response = builder.header("sign", RequestUtils.signedQuery(builder, userData, maps))
                    .data(maps).execute();
            if (response != null) {
                return gson.fromJson(response.body(), Json.class);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.getMessage();
        }

        // Reached only after an exception; showResult turns this null into the retry toast.
        return null;
    }

    protected void showResult(Json result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        if (result != null) {
            // Codes other than 0, 102 and 1 give no feedback beyond the progress dialog closing.
            if (result.getCode() == 0) {
                View view = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
                view.findViewById(R.id.alter_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the dialog, sends the activity back to login and then clears the
                        // logged-in flag.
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
