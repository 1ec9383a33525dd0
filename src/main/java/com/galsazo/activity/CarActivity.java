/*
 * Lists the vehicles of the signed-in account and makes the tapped one the current vehicle.
 * onCreate starts BluetoothLeService, wires the list and calls loadVehicles, whose reply reaches
 * listCallback, which fills CarAdapter.cars and refreshes the list. onItemClick copies the chosen
 * Location's fields into the MyData application object under fixed keys, then opens MainActivity
 * and finishes this screen. The bind button starts BangDingActivity with request code 18, and only
 * a RESULT_OK reply under that code reloads the list.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.BluetoothLeService;
import com.galsazo.util.MessageCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 车辆选择：登录后列出账号下的车辆，选中一辆后保存当前车辆信息并进入主界面；
 * 也可以跳转绑定新车辆，绑定成功后刷新列表。
 */
public class CarActivity extends BasActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ListView listView;
    private CarAdapter adapter;
    private MyData appData;

    /**
     * Handles the vehicleList reply: code 0 replaces the whole list with returnData, code 102
     * opens the inherited relogin dialog, and any other code shows the server message; a null
     * reply changes nothing.
     */
    private MessageCallback listCallback = new MessageCallback() {
        @Override
        public void onMessage(Object message) {
            Json json = (Json) message;
            if (json != null) {
                if (json.getCode() == 0) {
                    // returnData may be null; CarAdapter.getCount then reports 0, so the list
                    // shows car_empty.
                    adapter.cars = json.getReturnData();
                    adapter.notifyDataSetChanged();
                } else if (json.getCode() == 102) {
                    showReloginDialog();
                } else {
                    ToastUtil.show(json.getMessage());
                }
            }
        }

        @Override
        public void onMessage(String message) {
            // The String overload only shows its text as a toast and leaves the list as it is.
            ToastUtil.show(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car);
        appData = (MyData) getApplication();
        // 蓝牙服务先启动，主界面打开时即可使用
        startService(new Intent(getApplicationContext(), BluetoothLeService.class));
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText(R.string.car_title);
        findViewById(R.id.car_bind).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.car_list);
        // car_empty is shown whenever the adapter count is 0, including before the first reply
        // arrives.
        listView.setEmptyView(findViewById(R.id.car_empty));
        adapter = new CarAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadVehicles();
    }

    /**
     * 获取账号下的车辆列表
     */
    private void loadVehicles() {
        // Called from onCreate and again after a successful bind; each reply replaces the list
        // rather than appending to it.
        HttpRequests.sendRequest(true, this, "post", new HashMap<String, String>(), appData,
                "api/vehicleList", listCallback);
    }

    /**
     * 保存当前车辆，进入主界面
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Location car = adapter.cars.get(position);
        appData.saveString("deviceNo", car.getDeviceNo());
        appData.saveString("isBlur", car.getIsBlur());
        appData.saveString("vin", car.getVin());
        appData.saveString("model", car.getModel());
        appData.saveInt("drivingRange", car.getDrivingRange());
        appData.saveInt("bluetoothChipType", car.getBluetoothChipType());
        appData.saveInt("simPromptStatus", car.getSimPromptStatus());
        // simPromptStatus is both saved under its key and copied into appData.state.
        appData.state = car.getSimPromptStatus();
        appData.saveString("mainPhone", car.getMainPhone());
        appData.saveBoolean("isMain", car.getIsMain());
        // apiVersion and imagUrl are written only when present, so a null leaves any earlier value
        // under that key untouched.
        if (car.getApiVersion() != null) {
            appData.saveString("Accept_APIVersion", car.getApiVersion());
        }
        if (car.getImagUrl() != null) {
            appData.saveString("imagUrl", car.getImagUrl());
        }
        // autoLogin is set only once a vehicle has been chosen.
        appData.saveBoolean("autoLogin", true);
        startActivity(new Intent(this, MainActivity.class));
        // finish takes this screen off the back stack once MainActivity is started.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.car_bind:
                // Request code 18 must match the check in onActivityResult.
                startActivityForResult(new Intent(this, BangDingActivity.class), 18);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 绑定成功后刷新车辆列表
        if (requestCode == 18 && resultCode == RESULT_OK) {
            loadVehicles();
        }
    }

    /**
     * 车辆列表：车辆名称和设备号
     */
    private class CarAdapter extends BaseAdapter {
        /**
         * Starts empty and is replaced wholesale by listCallback; it may become null, which
         * getCount allows.
         */
        List<Location> cars = new ArrayList<>();

        @Override
        public int getCount() {
            return cars == null ? 0 : cars.size();
        }

        @Override
        public Object getItem(int position) {
            return cars.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled without a holder, so both TextViews are looked up again on every
            // bind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_car, parent, false);
            }
            Location car = cars.get(position);
            ((TextView) convertView.findViewById(R.id.car_name)).setText(car.getName());
            ((TextView) convertView.findViewById(R.id.car_device)).setText(car.getDeviceNo());
            return convertView;
        }
    }
}
