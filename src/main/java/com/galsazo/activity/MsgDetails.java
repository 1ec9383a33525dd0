/*
 * Displays one Location item passed as the serializable "msg" extra: its title, creation time,
 * rich-text content and link path. The "type" extra only picks the header text: 0 for a message, 1
 * for an advert and any other value for news. Tapping the link text opens AgreemenActivity with
 * the link path under the "type" extra and the title under "title". This happens only when a
 * message with a non-empty link path was received.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.model.Location;
import com.galsazo.myView.RichText;

public class MsgDetails extends BasActivity implements View.OnClickListener{

    private TextView titleView,titleText,timeText,urlView;
    private RichText contentView;
    private Location message;
    private int type;

    private void initViews() {
        titleView = (TextView)findViewById(R.id.title_context);
        titleText = (TextView)findViewById(R.id.msgTitle);
        timeText = (TextView)findViewById(R.id.msgTime);
        urlView = (TextView)findViewById(R.id.urlText);
        contentView = (RichText)findViewById(R.id.msgContent);
        findViewById(R.id.title_back).setOnClickListener(this);
        urlView.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_details);
        initViews();
        message = (Location) getIntent().getSerializableExtra("msg");
        type = getIntent().getIntExtra("type",0);
        // Without a message, the fields keep their layout values and the link click does nothing.
        if(message != null) {
            titleView.setText(type == 0 ? "消息详情" : type == 1 ? "广告详情" : "资讯详情");
            titleText.setText(message.getTitle());
            timeText.setText(message.getCreateTime());
            titleText.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
            contentView.setRichText(message.getContent());
            urlView.setText(message.getLinkPath());
        }
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.title_back:
                    finish();
                break;
            case R.id.urlText:
                if(message != null && message.getLinkPath() != null && !message.getLinkPath().equals("")) {
                    startActivity(new Intent(this, AgreemenActivity.class).putExtra("type",message.getLinkPath())
                        .putExtra("title",message.getTitle()));
                }
                break;
        }
    }
}
