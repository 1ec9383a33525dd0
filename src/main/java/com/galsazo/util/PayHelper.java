package com.galsazo.util;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.galsazo.myView.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

import java.util.Map;

/**
 * 支付工具: hands the server's pay order to the Alipay or WeChat SDK.
 */
public class PayHelper {
    /** Request code of the Alipay result given to the callback. */
    public static final int ALIPAY_RESULT = 4;

    private final Activity activity;

    public PayHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pays the signed Alipay order string off the UI thread, then, on the UI thread, gives the
     * callback "orderNumber,status" (code ALIPAY_RESULT) as an Object. The order number is the
     * out_trade_no of the answer; the status is the gateway code of alipay_trade_app_pay_response
     * ("10000" paid), or the SDK's resultStatus when the answer has no code. The user is told
     * whether the payment went through (SDK resultStatus "9000").
     */
    public void aliPay(final String orderInfo, final ResultCallback callback) {
        // payV2 blocks until the Alipay screen closes, so it must not run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> answer = new PayTask(activity).payV2(orderInfo, true);
                String status = answer.get("resultStatus");
                // The toast follows the SDK's resultStatus even when the status text below is
                // replaced by the gateway code.
                final boolean paid = "9000".equals(status);
                // This stays "" when there is no result or it cannot be parsed, which gives
                // ",status".
                String orderNumber = "";
                String result = answer.get("result");
                if (result != null && !result.isEmpty()) {
                    try {
                        // A missing alipay_trade_app_pay_response throws here. The failure is
                        // logged, and the order number and the status are left as they were.
                        JSONObject response = new JSONObject(result).getJSONObject("alipay_trade_app_pay_response");
                        orderNumber = response.optString("out_trade_no");
                        String code = response.optString("code");
                        if (!code.isEmpty()) {
                            status = code;
                        }
                    } catch (JSONException e) {
                        LogUtil.e("支付宝返回: " + result);
                    }
                }
                final String payResult = orderNumber + "," + status;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(paid ? "支付成功" : "支付失败");
                        // callback must not be null; a null callback throws on the UI thread after
                        // the toast.
                        callback.onResult((Object) payResult, ALIPAY_RESULT);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the WeChat pay request made from the server's prepay parameters (appid, partnerid,
     * prepayid, package, noncestr, timestamp, sign). WeChat gives its result to its own result
     * page, not to this class; when WeChat takes no request the user is told the payment failed.
     */
    public void wxPay(Map<String, Object> params) {
        PayReq req = new PayReq();
        // A missing key gives null.
        req.appId = text(params.get("appid"));
        req.partnerId = text(params.get("partnerid"));
        req.prepayId = text(params.get("prepayid"));
        req.packageValue = text(params.get("package"));
        req.nonceStr = text(params.get("noncestr"));
        req.timeStamp = text(params.get("timestamp"));
        req.sign = text(params.get("sign"));
        IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
        api.registerApp(req.appId);
        // true means only that WeChat took the request, not that the payment went through.
        if (!api.sendReq(req)) {
            LogUtil.e("微信支付请求未发出");
            ToastUtil.show("支付失败");
        }
    }

    /** Gson reads JSON numbers as Double, so a whole number is written without ".0". */
    private static String text(Object value) {
        // Without this, a timestamp of 1500000000 read as 1.5E9 would be written as "1.5E9" by
        // Double.toString. Whole values are written through long; other values keep toString.
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }
}
