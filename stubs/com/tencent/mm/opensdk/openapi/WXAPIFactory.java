package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Billing stand-in for the WeChat OpenSDK's WXAPIFactory: it answers unpaid. There is no WeChat app
 * here and WeChat's payment service is not rebuilt, so the IWXAPI it makes registers nothing and
 * sendReq answers false without any payment.
 */
public class WXAPIFactory {

    /**
     * Ignores context and appId, unlike OpenSDK's factory.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.d("WXAPI", "no WeChat app: request not sent, nothing paid");
                return false;
            }
        };
    }
}
