/*
 * "My" tab: shows the user's name and routes nine entries to their screens. Profile and insurance
 * first fetch data from the server and open their screen only from the reply in callback, using
 * tag 1 or 2 to tell them apart; the other entries open their activity at once. The profile screen
 * is started for a result with request code 18, and onActivityResult puts the returned nickname
 * into the header.
 */
package com.galsazo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.activity.AlarmActivity;
import com.galsazo.activity.AlterUserActivity;
import com.galsazo.activity.BlueSettActivity;
import com.galsazo.activity.BuyRecord;
import com.galsazo.activity.Messgae;
import com.galsazo.activity.MyData;
import com.galsazo.activity.MyInsurance;
import com.galsazo.activity.RenewActivity;
import com.galsazo.activity.ServiceActivity;
import com.galsazo.activity.SettingActivity;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ResultCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * “我的”：用户信息及个人相关功能入口
 */
public class UserFragment extends BaseFragment implements View.OnClickListener {
    private TextView nameText;
    private MyData appData;

    /**
     * 个人信息(1)获取后打开修改资料界面，保单信息(2)获取后打开我的保单界面
     */
    private ResultCallback callback = new ResultCallback() {
        // Code 0 opens a screen with returnData as the "locations" extra, code 102 shows the
        // relogin dialog from BaseFragment, other codes show the server message; a null reply does
        // nothing.
        @Override
        public void onResult(Object result, int tag) {
            Json json = (Json) result;
            if (json != null) {
                if (json.getCode() == 0) {
                    // Any tag other than 1, not only 2, opens MyInsurance.
                    if (tag == 1) {
                        // The list goes as a Serializable extra; ArrayList and Location both
                        // implement Serializable.
                        startActivityForResult(new Intent(getActivity(), AlterUserActivity.class)
                                .putExtra("locations", json.getReturnData()), 18);
                    } else {
                        startActivity(new Intent(getActivity(), MyInsurance.class)
                                .putExtra("locations", json.getReturnData()));
                    }
                } else if (json.getCode() == 102) {
                    showReloginDialog();
                } else {
                    ToastUtil.show(json.getMessage());
                }
            }
        }

        @Override
        public void onResult(String result, int tag) {
            // The String overload only shows a toast and opens no screen.
            ToastUtil.show(result);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user, container, false);
        appData = (MyData) getActivity().getApplication();
        nameText = (TextView) rootView.findViewById(R.id.user_name);
        // The name is read once when the view is created; afterwards only onActivityResult updates
        // it.
        nameText.setText(appData.getUserName());
        // Each id here needs a case in onClick, otherwise its click reaches default and does
        // nothing.
        int[] ids = {R.id.user_info, R.id.user_insurance, R.id.user_renew, R.id.user_buy_record,
                R.id.user_message, R.id.user_alarm, R.id.user_carset, R.id.user_setting, R.id.user_service};
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        Class<?> target = null;
        // A fresh map per click, so the deviceNo added for insurance never carries into another
        // request.
        Map<String, String> params = new HashMap<>();
        switch (v.getId()) {
            case R.id.user_info:
                HttpRequests.sendRequest(true, getActivity(), "post", params, appData,
                        "api/getPersonInfo", callback, 1);
                // Returns early: these screens open later from callback, not from the
                // startActivity below.
                return;
            case R.id.user_insurance:
                // deviceNo is the value CarActivity saved when a vehicle was chosen.
                params.put("deviceNo", appData.getString("deviceNo"));
                HttpRequests.sendRequest(true, getActivity(), "post", params, appData,
                        "api/getInsuranceInfo", callback, 2);
                return;
            case R.id.user_renew:
                target = RenewActivity.class;
                break;
            case R.id.user_buy_record:
                target = BuyRecord.class;
                break;
            case R.id.user_message:
                target = Messgae.class;
                break;
            case R.id.user_alarm:
                target = AlarmActivity.class;
                break;
            case R.id.user_carset:
                target = BlueSettActivity.class;
                break;
            case R.id.user_setting:
                target = SettingActivity.class;
                break;
            case R.id.user_service:
                target = ServiceActivity.class;
                break;
            default:
                return;
        }
        // target is non-null here, since every case that reaches this line assigns it.
        startActivity(new Intent(getActivity(), target));
    }

    /**
     * 修改资料返回后显示新的昵称
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 18 && resultCode == Activity.RESULT_OK && data != null) {
            // Unchecked cast; the extra is expected to be a List of Location. Only the first
            // element's nickName is used, and an empty nickname keeps the old name.
            List<Location> result = (List<Location>) data.getSerializableExtra("result");
            if (result != null && result.size() > 0 && !TextUtils.isEmpty(result.get(0).getNickName())) {
                nameText.setText(result.get(0).getNickName());
            }
        }
    }
}
