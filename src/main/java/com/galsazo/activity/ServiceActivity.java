/*
 * Customer service menu. Each help row opens a bundled HTML page in AgreemenActivity, titled with
 * that row's own text. The feedback row opens FanKuiActivity, and the phone row opens the dialer
 * with the service number filled in. The screen registers itself with ActivityCollector when it is
 * created.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.util.ActivityCollector;

public class ServiceActivity extends BasActivity implements View.OnClickListener {
    private TextView locationView;
    private TextView suoView;
    private TextView carView;
    private TextView cardsView;
    private TextView bxView;
    private TextView userBxView;
    private TextView fangdaoView;


    private MyData appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_avtivity);
        appData = (MyData) getApplication();
        ActivityCollector.addActivity(this);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText("客服中心");
        locationView = (TextView) findViewById(R.id.s_location);
        locationView.setOnClickListener(this);
        suoView = (TextView) findViewById(R.id.s_suo);
        suoView.setOnClickListener(this);
        carView = (TextView) findViewById(R.id.s_car);
        carView.setOnClickListener(this);
        cardsView = (TextView) findViewById(R.id.s_cards);
        cardsView.setOnClickListener(this);
        bxView = (TextView) findViewById(R.id.s_bx);
        bxView.setOnClickListener(this);
        userBxView = (TextView) findViewById(R.id.s_userBx);
        userBxView.setOnClickListener(this);
        fangdaoView = (TextView) findViewById(R.id.s_fangdao);
        fangdaoView.setOnClickListener(this);
        findViewById(R.id.fankui_layout).setOnClickListener(this);
        findViewById(R.id.phone).setOnClickListener(this);
    }

    /**
     * Uses the same extras as RenewActivity: "type" carries the page URL and "title" the heading.
     */
    public void openPage(String page, String title) {
        startActivity(new Intent(this, AgreemenActivity.class).putExtra("type", page).putExtra("title", title));
    }

    @Override
    public void onClick(View v) {
        // Every case that breaks sets view, and every other case returns, so the final openPage
        // never sees a null view.
        String page = "";
        TextView view = null;
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                return;

            case R.id.s_location:
                page = "file:///android_asset/location.html";
                view = locationView;
                break;
            case R.id.s_suo:
                page = "file:///android_asset/suo.html";
                view = suoView;
                break;
            case R.id.s_car:
                page = "file:///android_asset/bindcar.html";
                view = carView;
                break;
            case R.id.s_cards:
                page = "file:///android_asset/baoxian.html";
                view = cardsView;
                break;
            case R.id.s_bx:
                page = "file:///android_asset/baojing.html";
                view = bxView;
                break;
            case R.id.s_userBx:
                page = "file:///android_asset/zhuce.html";
                view = userBxView;
                break;
            case R.id.s_fangdao:
                page = "file:///android_asset/fangdao.html";
                view = fangdaoView;
                break;
            case R.id.fankui_layout:
                startActivity(new Intent(this, FanKuiActivity.class));
                return;
            case R.id.phone:
                // ACTION_DIAL only fills in the number; the user must still start the call.
                Intent data = new Intent(Intent.ACTION_DIAL);
                data.setData(Uri.parse("tel:400-000-0000"));
                startActivity(data);
                return;
            default:
                return;
        }
        // The page title is the tapped row's text, so it always matches the label in the layout.
        openPage(page, view.getText().toString());
    }
}
