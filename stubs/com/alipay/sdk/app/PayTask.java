package com.alipay.sdk.app;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Billing stand-in for the Alipay SDK's PayTask: it answers unpaid. Alipay's cashier and billing
 * are not rebuilt; payV2 answers resultStatus "6001" (the user cancelled) at once, and its "result"
 * names the order's out_trade_no when the order string holds one. Only a test's own call to
 * setNextResultForTest can make the next answer another status ("9000" is paid, with the gateway
 * code "10000" in "result").
 */
public class PayTask {
    private static final Pattern OUT_TRADE_NO = Pattern.compile("out_trade_no\"?\\s*[=:]\\s*\"?([^\"&,}]+)");
    private static String nextResultStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus of the next payV2 call (then unpaid again). */
    public static synchronized void setNextResultForTest(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private static synchronized String takeResultStatus() {
        String status = nextResultStatus == null ? "6001" : nextResultStatus;
        nextResultStatus = null;
        return status;
    }

    /**
     * Pays the signed order string. Keys of the answer: resultStatus, memo and result (JSON
     * {"alipay_trade_app_pay_response":{...,"out_trade_no":...}}).
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // The activity and showPayLoading are ignored and no cashier opens, so this answers at
        // once. The Alipay SDK instead blocks until the user leaves its payment page.
        String status = takeResultStatus();
        boolean paid = "9000".equals(status);
        String orderNumber = outTradeNo(orderInfo);
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status);
        answer.put("memo", "6001".equals(status) ? "用户中途取消" : "");
        if (orderNumber == null) {
            answer.put("result", "");
        } else {
            answer.put("result", "{\"alipay_trade_app_pay_response\":{"
                    + (paid ? "\"code\":\"10000\",\"msg\":\"Success\"," : "")
                    + "\"out_trade_no\":\"" + orderNumber + "\"}}");
        }
        return answer;
    }

    /** out_trade_no from the order string, plain (out_trade_no=...) or in biz_content's JSON. */
    private static String outTradeNo(String orderInfo) {
        if (orderInfo == null) {
            return null;
        }
        String text = orderInfo;
        try {
            text = URLDecoder.decode(orderInfo, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // not URL-encoded: read it as it is
        }
        Matcher m = OUT_TRADE_NO.matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }
}
