/*
 * Shows a web page inside a WebView. The page address comes from the launching Intent's "type"
 * extra and the header text from its "title" extra. A WebChromeClient drives the progress bar from
 * load progress. A JsBridge object lets the page's scripts open the phone dialer or a
 * device-change screen. onDestroy tears the WebView down and ends the process when the activity is
 * finishing.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.util.ActivityCollector;

public class AgreemenActivity extends BasActivity implements View.OnClickListener {
    private TextView titleView;
    private WebView webView;
    /**
     * Application object cast to MyData; JsBridge reads its "isMain" flag.
     */
    private MyData app;
    private String url;
    private String title;
    private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreemen);
		app = (MyData) getApplication();
        ActivityCollector.addActivity(this);
        // The "type" extra carries the URL; when it is absent nothing is loaded and the page stays
        // blank.
        url = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");
        initViews();
	}

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        findViewById(R.id.title_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_context);
        if (title != null) {
            titleView.setText(title);
        }
        webView = (WebView)findViewById(R.id.install);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                if (progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
            }
        });
        // Registered before loadUrl, so scripts on the first loaded page can already reach it
        // under the name android.
        webView.addJavascriptInterface(new JsBridge(), "android");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public class JsBridge {
        @JavascriptInterface
        public void tel(String phone) {
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + phone));
            startActivity(i);
        }

        @JavascriptInterface
        public void showAndroid() {
            // Only when the app's isMain flag is true does this open DeviceChangeActivity;
            // otherwise the request is just logged.
            if (app.getBoolean("isMain")) {
                startActivity(new Intent(AgreemenActivity.this, DeviceChangeActivity.class));
            } else {
                Log.d("zch", "非主绑");
            }
        }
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
    protected void onDestroy() {
        super.onDestroy();
        setResult(RESULT_OK, new Intent());
        webView.destroy();
        webView.removeAllViews();
        webView = null;
        // only leaving the page ends its process; a rotation recreates it
        if (isFinishing()) System.exit(0);
    }
}
