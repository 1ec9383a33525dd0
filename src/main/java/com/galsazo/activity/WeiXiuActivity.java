/*
 * Lists nearby repair stations for the saved device and opens the booking screen for the tapped
 * one. onCreate sends the stored deviceNo, and nearbyCallback fills the LocationAdapter from the
 * reply. A tapped Location goes to YUYueActivity under the "list" extra.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.adapter.LocationAdapter;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.MessageCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WeiXiuActivity extends BasActivity implements OnClickListener,
		OnItemClickListener {
	private ListView listView;
	private LocationAdapter adapter;
	private MyData appData;
	/**
	 * Code 0 replaces the adapter's list and refreshes it, 102 opens the relogin dialog, and any
	 * other code toasts the server message. A null reply is ignored.
	 */
	private MessageCallback nearbyCallback = new MessageCallback() {

		@Override
		public void onMessage(Object result) {
			Json json = (Json) result;
			if (json!=null){
				if (json.getCode()==0){
					ArrayList<Location> locations = json.getReturnData();
					adapter.setLocations(locations);
					adapter.notifyDataSetChanged();
				}else if (json.getCode()==102){
					showReloginDialog();
				}else{
					ToastUtil.show(json.getMessage());
				}
			}
		}

		@Override
		public void onMessage(String result) {
			ToastUtil.show(result);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixiu);
		appData = (MyData) getApplication();
        ActivityCollector.addActivity(this);
		initViews();
		// initViews runs first so the adapter exists before the callback can fill it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceNo", appData.getString("deviceNo"));
		HttpRequests.sendRequest(true, this, "get", params, appData,
				"api/operationsManage/getNearRepairStation", nearbyCallback);
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.wx_list);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText(R.string.nearfix);
		adapter = new LocationAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the list set by the last successful reply.
		Location location = adapter.getLocation(position);
		startActivity(new Intent(this, YUYueActivity.class).putExtra("list",
				location));
	}
}
