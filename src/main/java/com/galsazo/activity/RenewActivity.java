/*
 * Runs the renewal purchase in two modes, chosen by the "type" extra. In selection mode (any value
 * but 1), initData builds the offer list, and the buy button calls confirmPay, which posts
 * api/confirmPay with callback code 1. When the server accepts, payCallback starts a second
 * RenewActivity with type 1, the list and the server's returnData. That confirmation copy
 * recomputes the total and goodType from the selected items, prefills the insured person, and
 * sends api/pay with code 2 (Alipay) or 3 (WeChat). The single payCallback tells responses apart
 * by code; a code-4 result string is reported to api/appAliPayResult (code 5), which ends on
 * BuyRecord.
 */
package com.galsazo.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.adapter.RenewAdapter;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.model.Renew;
import com.galsazo.http.HttpRequests;
import com.galsazo.myView.MyListView;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.DialogHolder;
import com.galsazo.util.PayHelper;
import com.galsazo.util.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;

public class RenewActivity extends BasActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private WebView webView;
    private MyListView renewListView;
    private CheckBox simCheck;
    private RenewAdapter adapter;
    /**
     * Same list instance the adapter is built with in initViews, so refilling it and notifying
     * redraws the list; in mode 1 it holds only the selected items.
     */
    private ArrayList<Renew> renewItems = new ArrayList<>();
    /**
     * Application object cast in onCreate; supplies deviceNo, vin, isBlur and the user name, and
     * is passed to every HttpRequests call.
     */
    private MyData appData;
    /**
     * Built only in mode 1: comma-separated 1-based positions of the selected items, prefixed by
     * "0" for the SIM package, and sent as goodType to api/pay.
     */
    private String goodTypeText = "";//商品类型


    //控件
    private TextView menuView, buyView, payButton, usernameView, deviceNoView, carNumberView, totalMoneyView;
    private ImageView arrowView;
    private EditText nameEdit, idNumberEdit, phoneEdit;
    private RadioGroup paymentGroup;
    private LinearLayout simLayout, messageLayout, publeLayout, simViewLayout, bxViewLayout, bxInfoLayout, simInfoLayout;


    /**
     * Value of "isBlur"; "2" hides the SIM sections and leaves out the 30 SIM fee in both
     * confirmPay and the mode 1 total.
     */
    private String blurFlag;
    /**
     * Computed only in mode 1 in onCreate; selection mode sends its own local sum from confirmPay
     * instead.
     */
    private int totalAmount;
    private int initialIndex = 1;
    /**
     * Last dialog shown by showDialog; its two buttons dismiss it through this field.
     */
    private AlertDialog dialog;
    private DialogHolder dialogHelper;
    /**
     * 1 means the confirmation screen; back, the title back button and both dialog buttons branch
     * on it.
     */
    private int mode;

    /**
     * Shared by every request from this screen; the int code says which request answered, and
     * paths that break out of the switch toast json's message at the end.
     */
    private ResultCallback payCallback = new ResultCallback() {
        @Override
        public void onResult(Object data, int code) {
            // Each case that breaks must leave json set (or null) so the closing toast shows the
            // right message, or nothing.
            Json json;
            switch (code) {
                // Null response returns silently; a non-zero code breaks and toasts the server
                // message; code 0 with null returnData returns with no toast.
                case 1://确认支付
                    json = (Json) data;
                    if (json != null) {
                        if (json.getCode() == 0) {
                            ArrayList<Location> returnData = json.getReturnData();
                            if (returnData != null) {
                                // Only the first Location is read, so a code-0 reply must carry at
                                // least one element.
                                if (returnData.get(0).isInitialInsurance()) {//判断是否投保
                                    if (returnData.get(0).isCheckSuccess()) {//判断重时是否符合条件
                                        // The selections travel inside the Renew objects' isType
                                        // flags, and returnData prefills the insured person's
                                        // fields in the new copy.
                                        startActivity(new Intent(RenewActivity.this, RenewActivity.class).putExtra("type", 1).putExtra("renew", renewItems).putExtra("returnData", returnData));
                                    } else {
                                        ToastUtil.show("您选中的套餐与规定的金额不符");
                                    }
                                } else {

                                    // Status 4 shows the dialog and returns with no toast; status
                                    // 2 opens the purchase record; either way other statuses fall
                                    // to the break and toast the message.
                                    if (returnData.get(0).getInsuranceStatus() == 4) {
                                        showDialog("首次投保免费赠送，请在“我的-我的保险中投保”，或联系客服!", "提示", "确定", "取消");
                                        return;
                                    }
                                    if (returnData.get(0).getInsuranceStatus() == 2) {
                                        startActivity(new Intent(RenewActivity.this, BuyRecord.class));
                                    }
                                    break;
                                }
                            }
                            // Code-0 replies on the insured paths end here, so no message is
                            // toasted.
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                // Response to api/pay with payType 0; the order string under "alipay" goes to
                // PayHelper with this same callback, and a code-0 reply without it returns
                // silently.
                case 2://支付宝回调
                    PayHelper payHelper = new PayHelper(RenewActivity.this);
                    json = (Json) data;
                    if (json != null && json.getCode() == 0) {
                        String alipay = (String) json.getReturnMap().get("alipay");
                        if (alipay != null) {
                            payHelper.aliPay(alipay, payCallback);
                        }
                        return;
                    }
                    break;
                // Response to api/pay with payType 1; the whole returnMap is handed to wxPay, and
                // failures break to the toast below.
                case 3://微信回调
                    payHelper = new PayHelper(RenewActivity.this);
                    json = (Json) data;
                    if (json != null && json.getCode() == 0) {
                        Map<String, Object> returnMap = json.getReturnMap();
                        if (returnMap != null) {
                            payHelper.wxPay(returnMap);
                        }
                        return;
                    } else {
                        // a refused WeChat order shows the server's message, as Alipay's does
                        break;
                    }
                // Expects "orderNumber,status" with at least one comma; e.g. "A1,10000" posts
                // orderNumber A1 with zhiAppNumber "1", while any other status sends "0".
                case 4:
                    if (data != null) {
                        Map<String, String> map = new HashMap<>();
                        String result = (String) data;
                        map.put("zhiAppNumber", result.split(",")[1].equals("10000") ? "1" : "0");
                        map.put("orderNumber", result.split(",")[0]);

                        HttpRequests.sendRequest(false, RenewActivity.this, "post", map, appData, "api/appAliPayResult", payCallback, 5);
                        return;
                    }
                    // No result string: clearing json keeps the closing toast from firing.
                    json = null;
                    break;
                // Any reply to api/appAliPayResult, whatever its content, opens the purchase
                // record and closes this screen.
                case 5:
                    startActivity(new Intent(RenewActivity.this, BuyRecord.class));
                    finish();
                    return;
                default:
                    return;
            }
            if (json != null) {
                ToastUtil.show(json.getMessage());
            }

        }

        // String results are shown as they are, with no check of the code.
        @Override
        public void onResult(String data, int code) {
            ToastUtil.show(data);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Pay button, used in mode 1; sends the totals worked out in onCreate and the insured
            // person's fields as typed.
            case R.id.moenyBtn://支付
                Map<String, String> map = new HashMap<>();
                map.put("totalAmount", totalAmount + "");
                map.put("did", appData.getString("deviceNo"));
                map.put("name", nameEdit.getText().toString());
                map.put("IDNumber", idNumberEdit.getText().toString());
                map.put("phone", phoneEdit.getText().toString());
                map.put("goodType", goodTypeText);
                int code = 0;
                // Alipay is preselected in initViews; should neither button be checked, code stays
                // 0 and payCallback's default ignores the reply.
                switch (paymentGroup.getCheckedRadioButtonId()) {
                    case R.id.zfb:
                        map.put("payType", "0");
                        code = 2;
                        break;
                    case R.id.wx:
                        map.put("payType", "1");
                        code = 3;
                        break;
                }
                HttpRequests.sendRequest(true, this, "post", map, appData, "api/pay", payCallback, code);
                break;
            case R.id.title_back:
                // On the confirmation screen leaving goes through the same confirm dialog as the
                // hardware back key.
                if (mode == 1) {
                    showDialog("为了您车辆可正常使用，请尽快完成支付", "确定要离开？", "继续支付", "确认离开");
                } else {
                    finish();
                }
                break;
            case R.id.menu://购买记录
                startActivity(new Intent(this, BuyRecord.class));
                break;
            // Only reachable in selection mode, since mode 1 hides this button.
            case R.id.buyBtn:
                confirmPay();
                break;
            case R.id.simLiner:
                startActivity(new Intent(this, AgreemenActivity.class).putExtra("type", "file:///android_asset/sim.html").putExtra("title", "SIM卡详情"));
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renew);
        // Must come before initViews, which reads the user name, deviceNo and vin from it.
        appData = (MyData) getApplication();
        initViews();

        Intent intent = getIntent();
        mode = intent.getIntExtra("type", 0);
        LogUtil.e("RenewActivityonCreate:" + mode);
        blurFlag = appData.getString("isBlur");
        // When isBlur is absent the SIM sections keep their layout visibility.
        if (blurFlag != null) {
            if (blurFlag.equals("2")) {
                simViewLayout.setVisibility(View.GONE);
                simInfoLayout.setVisibility(View.GONE);
            } else {
                simViewLayout.setVisibility(View.VISIBLE);
                simInfoLayout.setVisibility(View.VISIBLE);
            }
        }
        if (mode == 1) {
            ((TextView) findViewById(R.id.title_context)).setText("确认信息");
            appData.renewActivity = this;
            menuView.setVisibility(View.GONE);
            webView.loadUrl("file:///android_asset/confirmationMessage.html");
            simCheck.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
            buyView.setVisibility(View.GONE);
            publeLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.VISIBLE);
            // On the confirmation screen the list rows and the SIM row stop opening detail pages.
            renewListView.setOnItemClickListener(null);
            simLayout.setOnClickListener(null);
            ArrayList<Location> returnData = (ArrayList<Location>) intent.getSerializableExtra("returnData");
            ArrayList<Renew> renew = (ArrayList<Renew>) intent.getSerializableExtra("renew");
            if (renew != null) {
                renewItems.clear();
                totalAmount = 0;
                // Only items with isType set count; positions are taken from the passed list, so
                // they match the indexes confirmPay used.
                for (int i = 0; i < renew.size(); i++) {
                    Renew item = renew.get(i);
                    if (item.isType()) {
                        totalAmount += item.getMoney();
                        renewItems.add(item);
                        goodTypeText = goodTypeText + (i + 1) + ",";
                    }
                }
                // Unlike confirmPay, the 30 SIM fee is added whenever isBlur is not "2", without
                // looking at the checkbox. Example: one selected 50 item with isBlur "1" gives 80
                // and goodTypeText "0,1,".
                if (!blurFlag.equals("2")) {
                    totalAmount += 30;
                    goodTypeText = "0," + goodTypeText;
                }

                // No insurance item selected: the insurance and insured-person sections are
                // hidden.
                if (renewItems.size() == 0) {
                    bxViewLayout.setVisibility(View.GONE);
                    bxInfoLayout.setVisibility(View.GONE);
                }
                totalMoneyView.setText("总计：￥" + totalAmount);
                adapter.setData(renewItems, true);
                adapter.notifyDataSetChanged();
                // Drops the trailing comma, so "0,1," becomes "0,1"; an empty string is left as
                // is.
                if (goodTypeText.length() > 0) {
                    goodTypeText = goodTypeText.substring(0, goodTypeText.length() - 1);
                }
            }
            if (returnData != null) {
                Location location = returnData.get(0);
                nameEdit.setText(location.getName());
                idNumberEdit.setText(location.getIdnumber());
                phoneEdit.setText(location.getPhone());
            }
        } else {
            initData();
        }
    }

    /**
     * 初始化
     */
    private void initViews() {
        paymentGroup = (RadioGroup) findViewById(R.id.payment);
        // Alipay is the default, so a pay tap always has a payment type unless the user clears the
        // group.
        paymentGroup.check(R.id.zfb);
        usernameView = (TextView) findViewById(R.id.username);
        deviceNoView = (TextView) findViewById(R.id.decvno);
        carNumberView = (TextView) findViewById(R.id.car_number);
        usernameView.setText(appData.getUserName());
        deviceNoView.setText(appData.getString("deviceNo"));
        carNumberView.setText(appData.getString("vin"));
        simInfoLayout = (LinearLayout) findViewById(R.id.sim_info);
        bxInfoLayout = (LinearLayout) findViewById(R.id.bx_info);
        simViewLayout = (LinearLayout) findViewById(R.id.simView);
        bxViewLayout = (LinearLayout) findViewById(R.id.bxView);
        nameEdit = (EditText) findViewById(R.id.bx_name);
        idNumberEdit = (EditText) findViewById(R.id.bx_idnumber);
        phoneEdit = (EditText) findViewById(R.id.bx_phone);
        messageLayout = (LinearLayout) findViewById(R.id.messageLiner);
        publeLayout = (LinearLayout) findViewById(R.id.publeBtn);
        publeLayout.setVisibility(View.GONE);
        totalMoneyView = (TextView) findViewById(R.id.zMoeny);
        payButton = (TextView) findViewById(R.id.moenyBtn);
        payButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText("续费");
        menuView = (TextView) findViewById(R.id.menu);
        menuView.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.menu)).setText("购买记录");
        findViewById(R.id.menu).setOnClickListener(this);
        findViewById(R.id.title_back).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.xufeiweb);
        // JavaScript is enabled so the asset pages can call JsBridge, exposed to them as
        // "android".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.loadUrl("file:///android_asset/xufei.html");
        arrowView = (ImageView) findViewById(R.id.xiayie);
        simCheck = (CheckBox) findViewById(R.id.simcheck);
        buyView = (TextView) findViewById(R.id.buyBtn);
        buyView.setOnClickListener(this);
        simLayout = (LinearLayout) findViewById(R.id.simLiner);
        simLayout.setOnClickListener(this);

        renewListView = (MyListView) findViewById(R.id.renList);
        adapter = new RenewAdapter(this, renewItems);
        renewListView.setAdapter(adapter);
        renewListView.setOnItemClickListener(this);
        simCheck.setOnCheckedChangeListener(this);
    }

    /**
     * Sums the prices of the selected items, plus 30 for the SIM package when the box is checked
     * and isBlur is neither null nor "2". Example: SIM checked, isBlur "1", the 50 item unselected
     * gives money 30 and packageType "0". The reply returns as code 1.
     */
    public void confirmPay() {
        String goodType = "";
        int money = 0;
        if (simCheck.isChecked() && blurFlag != null && !blurFlag.equals("2")) {
            money += 30;
            goodType += "0,";
        }
        for (int i = 0; i < renewItems.size(); i++) {
            if (renewItems.get(i).isType()) {
                money += renewItems.get(i).getMoney();
                goodType += (i + 1) + ",";
            }
        }
        // Strips the trailing comma ("0," becomes "0"); an empty string is left empty.
        if (goodType.length() > 1) {
            goodType = goodType.substring(0, goodType.length() - 1);
        }
        Map<String, String> map = new HashMap<>();
        map.put("packageType", goodType);
        map.put("did", appData.getString("deviceNo"));
        map.put("totalAmount", "" + money);
        HttpRequests.sendRequest(true, RenewActivity.this, "post", map, appData, "api/confirmPay", payCallback, 1);
    }

    /**
     * 弹出框
     *
     * @param content 内容
     * @param title   标题
     * @param ok      确定按钮文字
     * @param exit    退出按钮文字
     */
    public void showDialog(String content, String title, String ok, String exit) {
        // Both buttons act by mode: in mode 1 the exit button finishes the screen and OK only
        // dismisses; otherwise OK finishes and opens MainActivity with type 3, and exit only
        // dismisses.
        View view = getLayoutInflater().inflate(R.layout.dialog_view, null);
        ((TextView) view.findViewById(R.id.content)).setText(title);
        ((TextView) view.findViewById(R.id.content)).setText(content);
        Button outBt = (Button) view.findViewById(R.id.d_exit);
        outBt.setText(exit);
        Button okBt = (Button) view.findViewById(R.id.d_ok);
        okBt.setText(ok);
        outBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1) {
                    finish();
                }
                dialog.dismiss();
            }
        });
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 1) {
                    finish();
                    startActivity(new Intent(RenewActivity.this, MainActivity.class).putExtra("type", 3));
                }
                dialog.dismiss();
            }
        });
        // One DialogHolder is created lazily and reused; each call replaces the dialog field with
        // the newly shown dialog.
        if (dialogHelper == null) {
            dialogHelper = new DialogHolder();
        }
        dialog = dialogHelper.showDialog(RenewActivity.this, view);
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // Builds exactly one offer. blurFlag is compared directly, so isBlur must be set before
        // this runs.
        int length = 1;
        for (int i = 0; i < length; i++) {
            Renew renew = new Renew();
            if (i == 0) {
                renew.setTitleName("电动车盗抢保障服务费");
                renew.setTitleName2("详情介绍");
            }


            // With isBlur "2" the offer costs 30 and is preselected; otherwise it costs 50 and
            // starts unselected.
            if (blurFlag.equals("2")) {
                renew.setMoney(30);
                renew.setType(true);
            } else {
                renew.setMoney(50);
                renew.setType(false);
            }
            renewItems.add(renew);
        }
    }

    @Override
    public void onBackPressed() {
        // Mode 1 asks before leaving; the dialog's exit button then finishes the screen.
        if (mode == 1) {
            showDialog("为了您车辆可正常使用，请尽快完成支付", "确定要离开？", "继续支付", "确认离开");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any change is undone by re-checking the box, so once touched it stays checked. The
        // nested callback this fires changes nothing, so it does not loop.
        simCheck.setChecked(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String page = "";
        String title = "";
        // Positions 0 to 2 map to detail pages; any other position opens AgreemenActivity with an
        // empty page and title.
        switch (position) {
            case 0:
                page = "file:///android_asset/DaoQiang1.html";
                title = "保险商品";
                break;
            case 1:
                page = "file:///android_asset/insurance_3.html";
                title = "三者保险详情";
                break;
            case 2:
                page = "file:///android_asset/accident_insurance.html";
                title = "意外险详情";
                break;
        }
        startActivity(new Intent(this, AgreemenActivity.class).putExtra("type", page).putExtra("title", title));
    }

    /**
     * Exposed to the WebView's JavaScript under the name "android".
     */
    public class JsBridge {

        /**
         * Since API 17, only methods carrying this annotation can be called from page JavaScript.
         */
        @JavascriptInterface//必须写
        public void tel(String phone) {

            // ACTION_DIAL only fills in the dialer with the number; the user still places the
            // call.
            Intent data = new Intent(Intent.ACTION_DIAL);
            data.setData(Uri.parse("tel:" + phone));
            startActivity(data);
        }

    }
}
