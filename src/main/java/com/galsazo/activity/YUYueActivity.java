/*
 * Books a repair visit at the station passed in under the "list" extra. A wheel dialog picks the
 * time. Its text is parsed with the time_hour pattern into epoch milliseconds kept in
 * selectedTime. Submitting checks that this time is still ahead, then starts SubscribeRepairTask
 * with the chosen type, content and the station's phone, id and name.
 */
package com.galsazo.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.SubscribeRepairTask;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.time.DateTimeHelper;
import com.galsazo.time.DateTimePicker;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.DialogHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class YUYueActivity extends BasActivity implements OnClickListener {
	private TextView timeView;
	/**
	 * Entries from the leixing array, shown in the type spinner.
	 */
	String[] values = null;
	private Spinner typeSpinner, contextSpinner;
	private AlertDialog pickerDialog;
	private DialogHolder dialogHelper;
    private SimpleDateFormat timeFormat;
	private DateTimePicker timePicker;
	private Location location;
	/**
	 * Epoch milliseconds as text; null until a pick parses. The submit check compares it with the
	 * clock.
	 */
	private String selectedTime;
	private MyData appData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yuyue);
		appData = (MyData) getApplication();
        ActivityCollector.addActivity(this);
		location = (Location) getIntent().getSerializableExtra("list");
		values = getResources().getStringArray(R.array.leixing);
		initViews();
	}

	private void initViews() {
		timeFormat = new SimpleDateFormat(getString(R.string.time_hour));
		timeView = (TextView) findViewById(R.id.y_time);
		typeSpinner = (Spinner) findViewById(R.id.y_leixing);
		contextSpinner = (Spinner) findViewById(R.id.y_context);
		findViewById(R.id.y_btn).setOnClickListener(this);
		findViewById(R.id.y_back).setOnClickListener(this);
		findViewById(R.id.yTimeBtn).setOnClickListener(this);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, values);
		typeAdapter.setDropDownViewResource(R.layout.spinner_checked_text);
		typeSpinner.setAdapter(typeAdapter);
	}

	/**
	 * Each call builds a new dialog and picker starting at the current date and time. Calendar
	 * months are zero-based, so March arrives as 2.
	 */
	public void showTimePicker() {
		final View dialogLayout = getLayoutInflater().inflate(
				R.layout.timepicker, null);
		dialogLayout.findViewById(R.id.tOk).setOnClickListener(this);
		dialogLayout.findViewById(R.id.tNo).setOnClickListener(this);
		DateTimeHelper helper = new DateTimeHelper(this);
		timePicker = new DateTimePicker(this, dialogLayout, false);
		timePicker.textSize = helper.getTextSize();
		Calendar calendar = Calendar.getInstance();
		Date date = new Date();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		timePicker.initWheels(year, month, day, hour, minute);
		if (dialogHelper == null) {
			dialogHelper = new DialogHolder();
		}
		pickerDialog = dialogHelper.showDialog(YUYueActivity.this,
				dialogLayout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.y_back:
			finish();
			break;
		case R.id.yTimeBtn:
			showTimePicker();
			break;
		case R.id.tOk:
			timeView.setText(timePicker.getDisplayDateTime());
			// If parsing fails, the label still shows the pick but selectedTime keeps its old
			// value, or stays null so submit asks for a time.
			try {
				selectedTime = String.valueOf(timeFormat.parse(
						timePicker.getDisplayDateTime()).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			pickerDialog.dismiss();
			break;
		case R.id.tNo:
			pickerDialog.dismiss();
			break;
		// The pick must be strictly later than now: one chosen for 10:30 and submitted at 10:31
		// gets the wrong-time toast.
		case R.id.y_btn:
			long currentTime = System.currentTimeMillis();
			if (selectedTime != null) {
				if (currentTime < Long.parseLong(selectedTime)) {
					SubscribeRepairTask subscribeRepairTask = new SubscribeRepairTask(
							appData,
							this,
							typeSpinner.getSelectedItem().toString(),
							selectedTime,
							location.getPhonumber(),
							contextSpinner.getSelectedItem().toString(), location.getId(), location.getStationName());
					subscribeRepairTask.execute();
				} else {
					ToastUtil.show(getString(R.string.wrongtime));
				}
			} else {
				ToastUtil.show(getString(R.string.picktime));
			}
			break;

		default:
			break;
		}

	}
}
