/*
 * Shows the device's messages in a pull-to-refresh list, ten per page. Pulling down resets to page
 * 1 and clears the adapter, and pulling up asks for the next page; both go through loadMessages.
 * listCallback, keyed by requester 0x01, turns each reply into Location items whose context is the
 * plain text of their HTML content. Tapping a row sends a mark-read request through the same
 * callback with requester 0x02 and opens MsgDetails. finishLoading ends both refresh indicators
 * and tells the list whether more pages may follow.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsazo.R;
import com.galsazo.adapter.MessageAdapter;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ResultCallback;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.json.JSONException;
import org.json.JSONObject;

public class Messgae extends BasActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private MyData data;
    private TextView titleView;
    private MessageAdapter adapter;
    private int pageNumber = 1;
    private PullToRefreshListView refreshList; //下拉刷新控件
    private ListView listView;

    /**
     * A null reply is ignored. Code 0 with requester 0x01 fills the list, while code 0 with any
     * other requester, such as the 0x02 mark-read reply, returns at once. A non-zero code, or a
     * 0x01 reply whose returnMap is empty and so breaks out of the switch, ends loading with no
     * more data and toasts the server message.
     */
    private ResultCallback listCallback = new ResultCallback() {
        @Override
        public void onResult(Object message, int requester) {
            Json reply = (Json) message;
            if (null == reply) {
                return;
            }
            //处理结果
            if (reply.getCode() == 0) {
                switch (requester) {
                    case 0x01: {
                        Map<String, Object> result = reply.getReturnMap();
                        if (null == result || result.size() <= 0) {
                            break;
                        }
                        JSONObject json = new JSONObject(result);
                        try {
                            int count = json.getInt("sum");
                            String dataJson = json.getString("messageList");
                            Gson gson = new Gson();
                            List<Location> list = gson.fromJson(dataJson,
                                    new TypeToken<List<Location>>() {
                                    }.getType());
                            // A non-empty page marks more data as available, and an empty page
                            // stops further pull-up loads.
                            if (list.size() > 0) {
                                List<Location> messages = new ArrayList<Location>();
                                for (int i = 0; i < list.size(); i++) {
                                    // The context uses the joined text of all div elements; only
                                    // when there are none does it use the text of all p elements.
                                    // For example, "<p>A</p><p>B</p>" gives "A B".
                                    Document doc = Jsoup.parse(list.get(i).getContent());
                                    Location mess = new Location();
                                    Elements len = doc.select("div");
                                    if (len != null && len.size() > 0) {
                                        String text = len.text();
                                        mess.setContext(text);
                                    } else {
                                        len = doc.select("p");
                                        if (len != null) {
                                            String text = len.text();
                                            mess.setContext(text);
                                        }
                                    }
                                    // A new Location is built for each item, copying these fields
                                    // from the parsed one alongside the derived context.
                                    mess.setId(list.get(i).getId());
                                    mess.setIsRead(list.get(i).getIsRead());
                                    mess.setContent(list.get(i).getContent());
                                    mess.setTitle(list.get(i).getTitle());
                                    mess.setLinkPath(list.get(i).getLinkPath());
                                    mess.setCreateTimeStr(list.get(i).getCreateTimeStr());
                                    mess.setCreateTime(list.get(i).getCreateTime());
                                    messages.add(mess);
                                }
                                refreshList.onPullDownRefreshComplete();
                                refreshList.setLastUpdatedLabel(getCurrentTime());
                                // The adapter receives only this page's list. A pull-down cleared
                                // it with setData(null) before requesting page 1.
                                adapter.setData(messages);
                                adapter.notifyDataSetChanged();
                                finishLoading(true);
                                return;
                            } else {
                                finishLoading(false);
                                return;
                            }
                        } catch (JSONException ie) {
                            ie.printStackTrace();
                            return;
                        }
                    }
                    default:
                        return;
                }
            }
            finishLoading(false);
            ToastUtil.show(reply.getMessage());
        }

        @Override
        public void onResult(String message, int request) {
            ToastUtil.show(message);
            finishLoading(false);
        }
    };

    private void initViews() {
        findViewById(R.id.title_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_context);
        titleView.setText("消息");
        refreshList = (PullToRefreshListView) findViewById(R.id.bugList);
        listView = refreshList.getRefreshableView();
        refreshList.setScrollLoadEnabled(true);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNumber = 1;
                adapter.setData(null);
                loadMessages(pageNumber);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageNumber is raised before the request and is not lowered again if the request
                // fails.
                pageNumber++;
                loadMessages(pageNumber);
            }
        });
        refreshList.doPullRefreshing(true, 500);
        adapter = new MessageAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void markMessageRead(String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        // The reply arrives in listCallback with requester 0x02. There, only a non-zero code has
        // an effect: a toast and finishLoading(false).
        HttpRequests.sendRequest(false, this, "post", params, data, "/api/markMsgRead", listCallback, 0x02);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_record);
        data = (MyData) getApplication();
        initViews();
    }

    public void loadMessages(int pageNumber) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("did", data.getString("deviceNo"));
        params.put("pageSize", "10");
        params.put("page", pageNumber + "");
        HttpRequests.sendRequest(false, this, "post", params, data, "/api/massageListForPage", listCallback, 0x01);
    }

    /**
     * Called after list replies and request failures so that neither refresh indicator keeps
     * spinning.
     */
    public void finishLoading(boolean hasMore) {
        refreshList.onPullDownRefreshComplete();
        refreshList.onPullUpRefreshComplete();
        refreshList.setHasMoreData(hasMore);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's item comes from the adapter. The title's compound drawables are cleared at
        // once, before the mark-read reply arrives, and the detail screen opens with type 0.
        final Location msg = (Location) parent.getItemAtPosition(position);
        TextView title = (TextView) view.findViewById(R.id.title_mess);
        title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        markMessageRead(msg.getId());
        startActivity(new Intent(this, MsgDetails.class).putExtra("msg", msg).putExtra("type", 0));
    }

}
