package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Billing stand-in for the WeChat OpenSDK's PayReq (answers unpaid): the pay request built from
 * the server's prepay parameters.
 */
public class PayReq extends BaseReq {
    /**
     * Lacks OpenSDK's checkArgs validation.
     */
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
