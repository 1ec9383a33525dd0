/*
 * Saves edited profile fields by POSTing them from a background task to the server's
 * api/savePersonInfo endpoint, then reacts on the UI thread. requestInBackground sends the
 * constructor's fields plus the stored deviceNo as signed form data and parses the body into Json.
 * showResult branches on the reply code: 0 toasts success and has the activity save and finish,
 * 102 shows the relogin dialog, and any other code toasts the server message. A null result
 * produces no feedback.
 */
package com.galsazo.http;

import android.os.AsyncTask;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galsazo.R;
import com.galsazo.activity.AlterUserActivity;
import com.galsazo.activity.MyData;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.RequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SaveUserInfoTask extends AsyncTask<Void, Void, Json> {

    private String name;
    private String nickName;
    private String phoneNumber;
    private String buyAddress;
    private String url;
    private MyData userData;
    private String extraValue;
    private Gson gson;
    private AlterUserActivity activity;
    /**
     * Sent as its decimal string, so 25 becomes "25".
     */
    private int age;

    /**
     * Only stores the values; unlike the other tasks here it shows no progress dialog.
     */
    public SaveUserInfoTask(String extValue, int age, AlterUserActivity activity, MyData userData,
                            String nickname, String phoneNumber, String name, String buyAddress, String url) {
        nickName = nickname;
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.buyAddress = buyAddress;
        this.url = url;
        this.userData = userData;
        this.activity = activity;
        this.extraValue = extValue;
        this.age = age;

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
        maps.put("url", url);
        maps.put("name", name);
        maps.put("phoneNumber", phoneNumber);
        maps.put("nickName", nickName);
        maps.put("buyAddress", buyAddress);
        // deviceNo is read from userData rather than passed to the constructor.
        maps.put("deviceNo", userData.getString("deviceNo"));
        maps.put("", extraValue);
        maps.put("age", age+"");
        try {
            gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy[0]).setDateFormat("yyyy-MM-dd").create();
            Connection builder = Jsoup.connect(userData.getServerUrl() + "api/savePersonInfo")
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .timeout(10000);
            // The signature covers the same map that is sent as form data, so fields added after
            // this call would go unsigned.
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

        // After an exception this null return makes showResult skip every branch, so the user sees
        // nothing.
        return null;
    }

    protected void showResult(Json result) {
        super.onPostExecute(result);
        if (result != null) {
            if (result.getCode() == 0) {
                ToastUtil.showToast(userData.getString(R.string.modifysuccess));
                // The activity saves the info and finishes only after the server has returned code
                // 0.
                activity.saveUserInfo();
                activity.finish();
            } else if (result.getCode() == 102) {
                activity.showReloginDialog();
            } else ToastUtil.showToast(result.getMessage());
        }

    }

}
