/*
 * Books a repair-station appointment with a background POST to the server's subscribeRepairStation
 * path, holding a progress dialog shown from construction. requestInBackground sends the
 * constructor's appointment fields, the stored deviceNo and the user name as phone number, signs
 * them into a sign header and parses the reply into Json. showResult branches on the reply code: 0
 * toasts success and finishes the activity, 102 shows the relogin dialog, and other codes toast
 * the server message. It closes the dialog in every case, a null result included.
 */
package com.galsazo.http;

import android.app.Dialog;
import android.os.AsyncTask;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galsazo.R;
import com.galsazo.activity.MyData;
import com.galsazo.activity.YUYueActivity;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.RequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SubscribeRepairTask extends AsyncTask<Void, Void, Json> {

    private MyData userData;
    private String subscribeType;
    private String subscribeDate;
    private String repairStationPhone;
    private String problemDescription;
    private String repairStationId;
    private String repairStationName;
    private YUYueActivity activity;
    private Gson gson;
    private Dialog progressDialog;


    public SubscribeRepairTask(MyData userData, YUYueActivity activity, String subscribeType,
                               String subscribeDate, String repairStationPhone, String problemDescription,
                               String repairStationId, String repairStationName) {
        this.userData = userData;
        this.activity = activity;
        this.subscribeType = subscribeType;
        this.subscribeDate = subscribeDate;
        this.repairStationPhone = repairStationPhone;
        this.problemDescription = problemDescription;
        this.repairStationId = repairStationId;
        this.repairStationName = repairStationName;
        // The dialog appears as soon as the task is built and stays up until showResult runs.
        progressDialog = userData.showMessageDialog(activity,null);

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
        maps.put("deviceNo", userData.getString("deviceNo"));
        maps.put("subscribeType", subscribeType);
        maps.put("subscribeDate", subscribeDate);
        // The phone number sent is the user name held in userData, not a constructor argument.
        maps.put("phonenumber", userData.getUserName());
        maps.put("repairStationPhonenumber", repairStationPhone);
        maps.put("problemDiscription", problemDescription);
        maps.put("repairStationId", repairStationId);
        maps.put("repairStationName", repairStationName);
        try {
            gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy[0]).setDateFormat("yyyy-MM-dd").create();
            Connection builder = Jsoup.connect(userData.getServerUrl() + "/api/operationsManage/subscribeRepairStation")
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .timeout(10000);
            // The sign header is computed over the same map that is then sent as form data, so
            // every field must be in maps first.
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

        // Any exception ends here; showResult then only closes the dialog.
        return null;
    }

    protected void showResult(Json result) {
        super.onPostExecute(result);
        if (result != null) {

            if (result.getCode() == 0) {
                ToastUtil.showToast(userData.getString(R.string.yuyuesuccess));
                activity.finish();
            } else if (result.getCode() == 102) {
                activity.showReloginDialog();
            } else ToastUtil.showToast(result.getMessage());

        }
    // Placed after the branches so success, error codes and a null result all close the dialog; on
    // success, finish has already been called.
    progressDialog.dismiss();
    }

}
