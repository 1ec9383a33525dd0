/*
 * Shows fault alarms for the current device in an expandable list, queried for today, this week,
 * this month or one picked day. Every query goes through queryAlarms, which posts the device
 * number, a start and end in epoch milliseconds, and a query type. responseCallback loads the
 * reply into AlarmAdapter. The radio group selects the preset ranges. The time button opens a
 * drop-down whose start field opens a date picker, and confirming a date fills startMillis and
 * endMillis so the history button can run a type 4 query.
 */
package com.galsazo.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.adapter.AlarmAdapter;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.myView.ToastUtil;
import com.galsazo.time.DateTimePicker;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.DateRanges;
import com.galsazo.util.MessageCallback;
import com.galsazo.util.TimePickerPopup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlarmActivity extends BasActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private TextView startTimeView, queryView;
    private RadioGroup dateGroup;
    private ExpandableListView alarmList;
    private AlarmAdapter alarmAdapter;
    private DateTimePicker timePicker;
    private PopupWindow pickerPopup, timePopup;
    private MyData app;
    /**
     * startMillis and endMillis hold a picked day's bounds and stay null until a picked date
     * parses; startDate and endDate hold the current preset range; all are millisecond counts
     * written as decimal text.
     */
    private String startMillis, endMillis, startDate, endDate;

    /**
     * Parses the picker's date text after an hour and minute in the same unit-character style are
     * appended, giving a day's first or last minute.
     */
    protected SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
    private MessageCallback responseCallback = new MessageCallback() {
        // Code 0 shows the returned map, or an empty one when none came back; code 1 shows the
        // server message and clears the list; code 102 asks the user to log in again; any other
        // code, or a null reply, leaves the list as it is.
        @Override
        public void onMessage(Object o) {
            Json json = (Json) o;
            if (json != null) {
                if (json.getCode() == 0) {
                    Map<String, Object>  returnMap = json.getReturnMap();
                    if (returnMap == null) {
                        returnMap = new HashMap<>();
                    }
                    alarmAdapter.setData(returnMap);
                    alarmAdapter.notifyDataSetChanged();
                } else if (json.getCode() == 1) {
                    ToastUtil.show(json.getMessage());
                    Map<String, Object>  returnMap = new HashMap<>();
                    alarmAdapter.setData(returnMap);
                    alarmAdapter.notifyDataSetChanged();
                } else if (json.getCode() == 102) {
                    showReloginDialog();
                }
            }
        }

        @Override
        public void onMessage(String s) {
            ToastUtil.show(s);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baojing_fragment);
        app = (MyData) getApplication();
        ActivityCollector.addActivity(this);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.title_back).setOnClickListener(this);
        TextView menuBtn = (TextView) findViewById(R.id.menu);
        menuBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.query), null);
        menuBtn.setVisibility(View.VISIBLE);
        menuBtn.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText("报警统计");
        alarmList = (ExpandableListView) findViewById(R.id.expandable);
        alarmList.setGroupIndicator(null);
        alarmAdapter = new AlarmAdapter(this);
        alarmList.setAdapter(alarmAdapter);
        queryView = (TextView) findViewById(R.id.queryContext);
        dateGroup = (RadioGroup) findViewById(R.id.b_arr);
        findViewById(R.id.time).setOnClickListener(this);
        dateGroup.setOnCheckedChangeListener(this);
        // Marks today as selected, and the call below loads today's range with query type 1 so the
        // list is filled when the screen opens.
        dateGroup.check(R.id.b_date);
        startDate = "" + DateRanges.todayStart().getTime();
        endDate = "" + DateRanges.todayEnd().getTime();
        queryAlarms(startDate, endDate, 1);
    }

    /**
     * queryType is 1 for today, 2 for this week, 3 for this month and 4 for a picked day; both
     * times are epoch milliseconds passed as text.
     */
    public void queryAlarms( String startTime, String endTime, int queryType){
        Map<String, String> map = new HashMap<>();
        map.put("did", app.getString("deviceNo"));
        map.put("endTime", endTime);
        map.put("startTime", startTime);
        map.put("queryType", queryType + "");
        HttpRequests.sendRequest(true, this, "post", map, app, "api/operationsManage/faultAlarmList", responseCallback);
    }

    public void showTimePicker(){
        // A new picker view and popup are built on every call, so timePicker and pickerPopup
        // always point at the latest one, which the tOk and tNo branches then read.
        View timeView = getLayoutInflater().inflate(R.layout.timepicker, null);
        timeView.findViewById(R.id.tOk).setOnClickListener(this);
        timeView.findViewById(R.id.tNo).setOnClickListener(this);
        TimePickerPopup popup = new TimePickerPopup();
        pickerPopup = popup.show(this, timeView, true);
        timePicker = popup.getTimePicker();
    }

    public void showTimePopup(){
        // The range popup is built once and reused; later calls only toggle it between shown and
        // dismissed.
        if(timePopup == null){
            View timeView = getLayoutInflater().inflate(R.layout.itme_time, null);
            startTimeView = (TextView) timeView.findViewById(R.id.starTime);
            startTimeView.setOnClickListener(this);
            timeView.findViewById(R.id.his_btn).setOnClickListener(this);
            timePopup = new PopupWindow(timeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            timePopup.setFocusable(false);
            timePopup.setOutsideTouchable(false);
            timePopup.setAnimationStyle(R.style.popwinAnim_title);
            timePopup.setBackgroundDrawable(new BitmapDrawable());
        }
        if(timePopup.isShowing()){
            timePopup.dismiss();
        }else{
            timePopup.showAsDropDown(dateGroup,0,0);
        }
    }

    /**
     * Both bounds are set together in the tOk branch, so they are null only until a picked date
     * has parsed.
     */
    public boolean validateTimeRange(){
        if(startMillis == null){
            ToastUtil.show(getString(R.string.start_time_null));
            return false;
        }
        if(endMillis == null){
            ToastUtil.show(getString(R.string.end_time_null));
            return false;
        }
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checking the time entry runs no preset query; its range comes from the popup opened by
        // its click listener.
        if (checkedId == R.id.time) {
            return;
        }
        int queryType = 0;
        switch (checkedId) {
            case R.id.b_date:
                startDate = "" + DateRanges.todayStart().getTime();
                endDate = "" + DateRanges.todayEnd().getTime();
                queryType = 1;
                break;
            case R.id.b_zhou:
                startDate = "" + DateRanges.weekStart().getTime();
                endDate = "" + DateRanges.weekEnd().getTime();
                queryType = 2;
                break;
            case R.id.b_yue:
                startDate = "" + DateRanges.monthStart().getTime();
                endDate = "" + DateRanges.monthEnd().getTime();
                queryType = 3;
                break;
        }
        // Choosing a preset closes an open range popup, since its picked day no longer applies to
        // the results.
        if (timePopup != null && timePopup.isShowing()) {
            timePopup.dismiss();
        }
        queryAlarms(startDate, endDate, queryType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
            case R.id.menu:
                if(queryView.getVisibility() == View.GONE){
                    queryView.setVisibility(View.VISIBLE);
                }else{
                    queryView.setVisibility(View.GONE);
                }
                break;
            case R.id.time:
                showTimePopup();
                break;
            case R.id.his_btn:
                if(validateTimeRange()){
                    // Equal bounds and a start after the end are both refused with a toast. For a
                    // day picked through tOk, the end is 23 h 59 min after the start, or
                    // 86,340,000 ms, so that query passes.
                    if(Long.parseLong(startMillis) == Long.parseLong(endMillis)){
                        ToastUtil.show(getString(R.string.timeinfo));
                    }else if(Long.parseLong(startMillis) > Long.parseLong(endMillis)){
                        ToastUtil.show(getString(R.string.errortimeinfo));
                    }else{
                        queryAlarms(startMillis, endMillis, 4);
                        timePopup.dismiss();
                    }
                }
                break;
            case R.id.tOk:
                startTimeView.setText(timePicker.getShortDateTime());
                try {
                    // Appending 00时00分 and 23时59分 makes the range run from the day's first to its
                    // last minute; if parsing fails, the earlier bounds stay unchanged.
                    Date startDate = dateTimeFormat.parse(timePicker.getShortDateTime() + " 00时00分");
                    Date endDate = dateTimeFormat.parse(timePicker.getShortDateTime() + " 23时59分");
                    startMillis = "" + startDate.getTime();
                    endMillis = "" + endDate.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // falls through to close the picker
            case R.id.tNo:
                pickerPopup.dismiss();
                break;
            case R.id.endTime:
            case R.id.starTime:
                showTimePicker();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
