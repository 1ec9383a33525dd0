/*
 * Shows the user's insurance state from the first Location in the "locations" intent extra. Its
 * insurance status picks which views and images showStatus displays, its reject reason is shown in
 * red for status 3, and its prompt status can raise an expiry warning. Only status 2 fetches
 * details: it posts the stored deviceNo and fills the text views from the first returned record.
 * The title menu either opens a popup with clause and policy links or, for status 2, opens the
 * policy page directly, choosing between two pages by whether policyNo is "0". Sub-screens are
 * opened with request code 18, and a result of 1 closes this screen.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;
import com.galsazo.util.AlertDialogs;
import com.galsazo.util.MessageCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保障情况
 */

public class MyInsurance extends BasActivity implements View.OnClickListener {
	/**
	 * Created on the first showProtocolPopup call and reused after that; the clause and agreement
	 * clicks dismiss it.
	 */
	private PopupWindow popupWindow;
	private MyData app;
	private RelativeLayout contentLayout;
	/**
	 * Copied from the first location in onCreate; onClick uses it to choose between the popup and
	 * the direct page, matching the menu text set in initViews.
	 */
	private int insuranceStatus;
	private LinearLayout textLayout;
	private TextView titleText,policyHolderName,insuredName, cardNumberText,
			phoneText, vinText, terNumberText, menuButton;
	private ImageView statusImage;
	private TextView statusText, subText, actionButton;
	private List<Location> locations;
	private LinearLayout buttonLayout;

	/**
	 * Runs when the request from requestInsuranceInfo returns. Code 0 fills the detail fields from
	 * the first record of the returned list; code 102 shows the server message and adds this
	 * activity to ActivityCollector; other codes only show the message; a null Json is ignored.
	 */
	private MessageCallback insuranceCallback = new MessageCallback() {
		@Override
		public void onMessage(Object message) {
			Json json = (Json) message;
			if (json != null) {
				if (json.getCode() == 0) {
					List<Location> datas = json.getReturnData();
					if (datas != null) {
						titleText.setText("投保信息");
						policyHolderName.setText(datas.get(0).getPolicyHolderUserName());
						insuredName.setText(datas.get(0).getInsuredUserName());
						cardNumberText.setText(datas.get(0).getCardNumber());
						phoneText.setText(datas.get(0).getPhoneNumber());
						vinText.setText(datas.get(0).getVin());
						terNumberText.setText(datas.get(0).getTerNumber());
					}
				} else if (json.getCode() == 102) {
					ToastUtil.show(json.getMessage());
					ActivityCollector.addActivity(MyInsurance.this);
				} else {
					ToastUtil.show(json.getMessage());
				}
			}
		}

		@Override
		public void onMessage(String message) {
			// Error text from the request layer is only shown as a toast.
			ToastUtil.show(message);
		}
	};

	private void requestInsuranceInfo() {
		Map<String, String> params = new HashMap<>();
		// deviceNo comes from preferences, so a missing key sends an empty string.
		params.put("deviceNo", app.getString("deviceNo"));
		HttpRequests.sendRequest(true, this, "post", params, app, "api/getInsuranceInfo",
				insuranceCallback);
	}

	/**
	 * 初始化
	 *  @param status
	 */
	private void initViews(int status, String back) {
		// Every view must be found here before showStatus runs at the end, since it touches them.
		contentLayout = (RelativeLayout) findViewById(R.id.in_content);
		policyHolderName = (TextView) findViewById(R.id.in_insurtext);
		insuredName = (TextView) findViewById(R.id.insuredUserName);
		cardNumberText = (TextView) findViewById(R.id.cardNumber);
		phoneText = (TextView) findViewById(R.id.phoneNumber);
		vinText = (TextView) findViewById(R.id.vin);
		terNumberText = (TextView) findViewById(R.id.terNumber);
		textLayout = (LinearLayout) findViewById(R.id.text_linear);
		titleText = (TextView) findViewById(R.id.in_insurtext_title);
		findViewById(R.id.title_back).setOnClickListener(this);
		buttonLayout = (LinearLayout) findViewById(R.id.insur_btn);
		buttonLayout.setOnClickListener(this);
		statusImage = (ImageView) findViewById(R.id.in_imag);
		statusText = (TextView) findViewById(R.id.in_text);
		subText = (TextView) findViewById(R.id.in_texts);
		actionButton = (TextView) findViewById(R.id.in_btn);
		actionButton.setOnClickListener(this);

		((TextView) findViewById(R.id.title_context)).setText(R.string.mypolicy);
		menuButton = ((TextView) findViewById(R.id.menu));
		if (status != 2) {
			menuButton.setText(R.string.policyprotocol);
		} else {
			menuButton.setText("保险协议");
		}
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setOnClickListener(this);
		// The insur_btn layout is always hidden here, and no branch of showStatus shows it again.
		buttonLayout.setVisibility(View.GONE);
		showStatus(status, back);

	}

	/**
	 * popup弹框
	 */
	public void showProtocolPopup() {
		View v = getLayoutInflater().inflate(R.layout.insurance_view, null);
		v.findViewById(R.id.in_clause).setOnClickListener(this);
		v.findViewById(R.id.in_agreement).setOnClickListener(this);
		if (popupWindow == null) {
			popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					true);
		}
		popupWindow.setFocusable(true); // 获取焦点
		popupWindow.setOutsideTouchable(true); // 点击外部可关闭
		popupWindow.setAnimationStyle(R.style.popwinAnim_title);
		// A background drawable is set so that, with outside touch enabled, touches outside the
		// popup dismiss it on platform versions that need one.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(menuButton, 0, 0);

	}

	/**
	 * 所选状态
	 *  @param status
	 */
	public void showStatus(int status, String back) {
		// Stays empty unless a non-empty reject reason is given, in which case case 3 shows only
		// the label.
		String policy = "";
		switch (status) {
		// Statuses 0 and 1 share the under-review view: the details are hidden, and the action
		// button is invisible but still takes space.
		case 0:// 未提交保险信息
		case 1:// 信息审核中
			textLayout.setVisibility(View.GONE);
			statusImage.setImageResource(R.mipmap.shenhe);
			statusText.setText(R.string.policyreview);
			actionButton.setVisibility(View.INVISIBLE);
			contentLayout.setVisibility(View.VISIBLE);

			break;
		case 2:// 已投保
			// The request runs asynchronously; the detail layout is shown at once, and its fields
			// are filled when insuranceCallback gets code 0.
			requestInsuranceInfo();
			contentLayout.setVisibility(View.GONE);
			textLayout.setVisibility(View.VISIBLE);

			break;
		case 3:// 保单驳回
			textLayout.setVisibility(View.GONE);
			statusImage.setImageResource(R.mipmap.danzi);
			if (back != null && !back.equals("")) {
				policy = back;
			}
			subText.setVisibility(View.VISIBLE);
			subText.setText(R.string.policyback);
			// Label and reason are wrapped in one red font tag; for example, a reason "X" renders
			// as the backreason text followed by X, all in red.
			Spanned text = Html.fromHtml("<font color=red >" + getResources().getString(R.string.backreason) + policy
					+ "</font>");
			statusText.setText(text);
			contentLayout.setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setText(R.string.repolicy);

			break;
		case 4:// 停保
			// Status 4 leaves statusText and actionButton as they are in the layout.
			statusImage.setImageResource(R.mipmap.danzi);
			textLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			break;

		// Unknown statuses change nothing, leaving the views as inflated.
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both sub-screens use request code 18. Only a result Intent whose "data" extra is 1
		// closes this screen; a missing extra reads as 0.
		if (requestCode == 18 && data != null && data.getIntExtra("data", 0) == 1) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.in_clause:
			String type = "file:///android_asset/clause.html";
			startActivity(new Intent(MyInsurance.this, AgreemenActivity.class).putExtra("type", type).putExtra("title",
					"保险条款"));
			popupWindow.dismiss();

			break;
		case R.id.in_agreement:
			String agreementPage = "file:///android_asset/SafeDetail1.html";
			// Example: policyNo "0" opens SafeDetail.html; any other value, or null, opens
			// SafeDetail1.html.
			if (locations.get(0).getPolicyNo() != null && locations.get(0).getPolicyNo().equals("0")) {
				agreementPage = "file:///android_asset/SafeDetail.html";
			}
			startActivity(new Intent(MyInsurance.this, AgreemenActivity.class).putExtra("type", agreementPage).putExtra("title",
					"保单协议"));
			popupWindow.dismiss();

			break;
		case R.id.in_btn:
			// Resubmits after a rejection; its result is handled in onActivityResult.
			startActivityForResult(new Intent(MyInsurance.this, InsuranceActivity.class), 18);
			break;
		case R.id.insur_btn:
			startActivityForResult(new Intent(MyInsurance.this, InsuranceBG.class), 18);
			break;
		case R.id.menu:
			// Status 2 skips the popup and opens the policy page directly, using the same policyNo
			// rule as in_agreement.
			if (insuranceStatus != 2) {
				showProtocolPopup();
			} else {
				String page = "file:///android_asset/SafeDetail1.html";
				if (locations.get(0).getPolicyNo() != null && locations.get(0).getPolicyNo().equals("0")) {
					page = "file:///android_asset/SafeDetail.html";
				}
				startActivity(new Intent(MyInsurance.this, AgreemenActivity.class).putExtra("type", page)
						.putExtra("title", "保险协议"));
			}
			break;

		default:
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_insurance);
		// The extra is read as a serialized List of Location. When it is null or empty, no views
		// are initialized and app stays null, but the status bar styling below still runs.
		locations = (List<Location>) getIntent().getSerializableExtra("locations");
		if (locations != null && locations.size() > 0) {
			insuranceStatus = locations.get(0).getInsuranceStatus();
			String back = locations.get(0).getBackResult();

			// app must be set before initViews, because status 2 calls requestInsuranceInfo, which
			// reads deviceNo from it.
			app = (MyData) getApplication();
			initViews(insuranceStatus, back); // 1：审核中，2：已投保，3：保单驳回，4：停保
			int promptStatus = locations.get(0).getInsurancePromptStatus();
			// Prompt status 1 or 2 shows the expiry warning and passes the prompt status through;
			// other values show nothing.
			switch (promptStatus) {
			case 1:
			case 2:
				AlertDialogs.showExpiryWarning(MyInsurance.this, 0, promptStatus);
				break;

			default:
				break;
			}
		}
		setMeizuStatusBarDark(this, true);
		setMiuiStatusBarDark(this, true);
	}

}
