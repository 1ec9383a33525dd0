package com.tencent.mm.opensdk.modelbase;

/**
 * Billing stand-in for the WeChat OpenSDK's BaseReq (answers unpaid): the base of the requests
 * sent through IWXAPI.sendReq.
 */
public abstract class BaseReq {
}
