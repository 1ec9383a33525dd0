/*
 * Lists the device's purchase records in a pull-to-refresh list and opens RenewInfo for the record
 * the user taps. initViews attaches a BuyRecordAdapter and starts a refresh. The pull-down handler
 * then calls loadTransactionRecords, whose reply reaches responseCallback with flag 1. The
 * callback fills the adapter and ends the refresh indicator.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.adapter.BuyRecordAdapter;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ResultCallback;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 购买记录类
 */
public class BuyRecord extends BasActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private BuyRecordAdapter adapter;

	private ListView listView;

	private PullToRefreshListView refreshListView;

	private MyData myData;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_record);
		myData = (MyData) getApplication();
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {

		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title_context)).setText("购买记录");
		refreshListView = (PullToRefreshListView) findViewById(R.id.bugList);
		listView = refreshListView.getRefreshableView();
		listView.setOnItemClickListener(this);
		adapter = new BuyRecordAdapter(BuyRecord.this);
		listView.setAdapter(adapter);

		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadTransactionRecords();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		// Starts a refresh on open so the records load without a pull, and the listener's
		// onPullDownToRefresh issues the request.
		refreshListView.doPullRefreshing(true, 500);
	}

	/**
	 * 获取交易记录
	 */
	public void loadTransactionRecords() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("did", myData.getString("deviceNo"));
		// Sends the stored device number as "did"; the trailing 1 is the flag that
		// responseCallback checks before handling the reply.
		HttpRequests.sendRequest(true, BuyRecord.this, "post", params, myData,
				"api/transactionRecord", responseCallback, 1);
	}

	/**
	 * Handles only flag 1. A code-0 reply replaces the adapter data only when the list is non-null
	 * and non-empty, so an empty result leaves the old rows in place; other codes toast the server
	 * message.
	 */
	private ResultCallback responseCallback = new ResultCallback() {

		@Override
		public void onResult(Object obj, int flag) {
			if (flag == 1) {
				Json json = (Json) obj;
				ArrayList<Location> lists;
				if (json != null) {
					if (json.getCode() == 0) {
						lists = json.getReturnData();
						if (lists != null) {
							if (json.getReturnData().size() > 0) {
								adapter.setData(lists);
								adapter.notifyDataSetChanged();
								// The last-updated label is stamped only when new rows arrive,
								// using getCurrentTime from the base activity.
								refreshListView
										.setLastUpdatedLabel(BuyRecord.this.getCurrentTime());
							}
						}
					} else {
						ToastUtil.show(json.getMessage());
					}
				}
				// The refresh indicator is ended for every flag-1 reply, including a null Json, so
				// the pull animation never hangs.
				refreshListView.onPullDownRefreshComplete();
			}
		}

		@Override
		public void onResult(String ret, int flag) {
			// The String overload ends the refresh for any flag, without showing the text.
			refreshListView.onPullDownRefreshComplete();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter items are Location objects; the tapped one is passed to RenewInfo as the
		// "location" extra.
		Location record = (Location) parent.getItemAtPosition(position);
		startActivity(new Intent(this, RenewInfo.class).putExtra("location", record));
	}
}
