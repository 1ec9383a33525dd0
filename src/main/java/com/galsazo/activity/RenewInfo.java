/*
 * Shows the details of one past purchase, passed in as a serializable "location" extra. initViews
 * binds the views and fills in the user name, device number and vin from the application object.
 * bindData then maps the record's type code to a title and a fixed price, and hides whichever
 * section (SIM or insured person) does not apply. The back button finishes the screen.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.model.Location;

public class RenewInfo extends BasActivity implements View.OnClickListener {
    private TextView carNumberView;
    private TextView typeView;
    private TextView titleView1;
    private TextView titleView2;
    private TextView monthView;
    private TextView costView;
    private TextView stateView;
    private TextView orderNumberView;
    private TextView payTimeView;
    private TextView nameView;
    private TextView idNumberView;
    private TextView phoneView;
    private LinearLayout simInfoLayout;
    private LinearLayout bxInfoLayout;

    /**
     * Null when the extra is missing, in which case bindData leaves the record fields empty.
     */
    private Location location;
    private TextView usernameView;
    private TextView deviceNoView;
    private WebView webView;


    private MyData appData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renew_info);
        appData = (MyData) getApplication();
        initViews();
        Intent intent = getIntent();
        // Guards getIntent's result before reading the extra.
        if (intent != null) {
            location = (Location) intent.getSerializableExtra("location");
        }
        bindData();
    }

    private void bindData() {
        String title = "";

        if (location != null) {
            // Types "2" and "3" keep this default of 50; "0" shows 30, "1" shows 30 under isBlur
            // "2" and otherwise 60, and an unknown type shows 0. Example: type "1" with isBlur "1"
            // shows 保险商品 and ￥60元.
            int money = 50;
            switch (location.getType()) {
                case "0":
                    title = "SIM卡套餐";
                    money = 30;
                    bxInfoLayout.setVisibility(View.GONE);
                    break;
                case "1":
                    title = "保险商品";
                    // Requires isBlur to be stored, since it is compared directly.
                    if (appData.getString("isBlur").equals("2")) {
                        money = 30;
                    } else {
                        money = 60;
                    }
                    simInfoLayout.setVisibility(View.GONE);
                    break;
                case "2":
                    simInfoLayout.setVisibility(View.GONE);
                    title = "非机动车三者险";
                    break;
                case "3":
                    simInfoLayout.setVisibility(View.GONE);
                    title = "非机动车意外险";
                    break;
                default:
                    money = 0;
                    break;
            }
            // Every type except "0" is labelled as an insurance product, including unknown codes.
            typeView.setText(location.getType().equals("0") ? "SIM卡商品" : "保险商品");
            titleView1.setText(title);
            monthView.setText("￥" + money + "元");
            nameView.setText(location.getName());
            idNumberView.setText(location.getIdnumber());
            phoneView.setText(location.getPhone());
            orderNumberView.setText(location.getOrderNumber());
            payTimeView.setText(location.getTime());
            // Shows the record's own cost, which can differ from the fixed price set above.
            costView.setText(location.getCost() + "元");
            webView.loadUrl("file:///android_asset/confirmationMessage.html");
        }
    }

    private void initViews() {
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText("购买信息");

        //类型 标题

        typeView = (TextView) findViewById(R.id.title_type);
        titleView1 = (TextView) findViewById(R.id.title1);
        titleView2 = (TextView) findViewById(R.id.title2);
        monthView = (TextView) findViewById(R.id.month);

        //用户信息

        simInfoLayout = (LinearLayout) findViewById(R.id.sim_info);

        usernameView = (TextView) findViewById(R.id.username);
        deviceNoView = (TextView) findViewById(R.id.decvno);
        carNumberView = (TextView) findViewById(R.id.car_number);


        //被保人信息

        nameView = (TextView) findViewById(R.id.bx_name);
        idNumberView = (TextView) findViewById(R.id.bx_idnumber);
        phoneView = (TextView) findViewById(R.id.bx_phone);


        //购买信息
        orderNumberView = (TextView) findViewById(R.id.number);
        stateView = (TextView) findViewById(R.id.state);
        costView = (TextView) findViewById(R.id.ok_moneth);
        payTimeView = (TextView) findViewById(R.id.pay_time);

        webView = (WebView) findViewById(R.id.xufeiweb);

        bxInfoLayout = (LinearLayout) findViewById(R.id.bx_info);

        // Filled from the application object, not from the record, so these show the current user
        // and device.
        usernameView.setText(appData.getUserName());
        deviceNoView.setText(appData.getString("deviceNo"));
        carNumberView.setText(appData.getString("vin"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
        }
    }

}
