/*
 * Discovery tab with three entries, each opening an activity: repair stations, mileage ranking and
 * points rules. onClick maps the tapped view id to the target activity class and starts it.
 */
package com.galsazo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsazo.R;
import com.galsazo.activity.IntegralDetailActivity;
import com.galsazo.activity.MileageListActivity;
import com.galsazo.activity.WeiXiuActivity;

/**
 * “发现”：附近维修点、里程排行、积分规则入口
 */
public class LiveFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live, container, false);
        // All three entries share this fragment as their listener, so onClick tells them apart by
        // view id.
        rootView.findViewById(R.id.live_weixiu).setOnClickListener(this);
        rootView.findViewById(R.id.live_mileage).setOnClickListener(this);
        rootView.findViewById(R.id.live_integral).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        Class<?> target;
        switch (v.getId()) {
            case R.id.live_weixiu:
                target = WeiXiuActivity.class;
                break;
            case R.id.live_mileage:
                target = MileageListActivity.class;
                break;
            case R.id.live_integral:
                target = IntegralDetailActivity.class;
                break;
            // Ids other than the three registered ones leave target unset, so the method returns
            // before starting anything.
            default:
                return;
        }
        // The intent carries no extras.
        startActivity(new Intent(getActivity(), target));
    }
}
