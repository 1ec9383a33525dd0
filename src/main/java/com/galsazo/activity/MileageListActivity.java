/*
 * Shows a ranking list backed by a MileageAdapter built with no arguments. The adapter is set once
 * in initViews, and nothing in this activity passes it data. The back view in the title bar closes
 * the screen.
 */
package com.galsazo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.adapter.MileageAdapter;

public class MileageListActivity extends BasActivity implements View.OnClickListener {

    private ListView listView;
    private MileageAdapter adapter;

    private void initViews() {
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText("排行");
        listView = (ListView) findViewById(R.id.m_mileage);
        adapter = new MileageAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mileage);
        initViews();
    }

    @Override
    public void onClick(View v) {

        // Only the back view uses this listener, so no other id needs a case.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
        }
    }

}
