/** Stand-in for the Baidu Map SDK's GeoCoder: no address server, so a reverse geocode answers with the point's coordinates as its address. */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /**
     * 结果在主线程异步回调，地址文字为 "纬度,经度"（保留 5 位小数）
     */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    String address = String.format(Locale.US, "%.5f,%.5f", point.latitude, point.longitude);
                    listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(address, point));
                }
            }
        });
        return true;
    }
}
