/*
 * Shows a static screen titled with the score-rule string; the title bar's back view, its only
 * control, closes the activity.
 */
package com.galsazo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galsazo.R;

public class IntegralDetailActivity extends BasActivity implements View.OnClickListener{

    private TextView titleView;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_context);
        titleView.setText(R.string.scorerule);

        findViewById(R.id.title_back).setOnClickListener(IntegralDetailActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_detail);
        initViews();
    }

    @Override
    public void onClick(View v) {

        // Only the back view is registered with this listener, so any other id falls through to
        // default.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }
}
