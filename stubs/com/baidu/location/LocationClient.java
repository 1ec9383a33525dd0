/** Stand-in for the Baidu Location SDK's LocationClient: reports the phone's position from Android's LocationManager as BDLocation fixes on the main thread. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /**
     * 先报告最近一次已知位置，再按 scanSpan 间隔接收 GPS（openGps 时）和网络定位的更新；
     * 没有定位权限时不报告
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<String>();
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        Location last = null;
        try {
            for (String provider : providers) {
                if (!manager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
                // scanSpan is passed to Android as the minimum update interval, so 0 gives
                // continuous updates, whereas the Baidu SDK locates only once when scanSpan is
                // below 1000.
                manager.requestLocationUpdates(provider, option.scanSpan, 0, fixListener,
                        Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            return;
        }
        if (last != null) {
            final Location fix = last;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    report(fix);
                }
            });
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        handler.removeCallbacksAndMessages(null);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(fixListener);
    }

    /**
     * Android 给出 WGS-84 坐标；coorType 为 "bd09ll" 时换算为 BD-09，其他类型照原样给出
     */
    private void report(Location location) {
        if (!started) {
            return;
        }
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        // With the default coorType "gcj02", the fix stays in WGS-84 here, while the Baidu SDK
        // reports GCJ-02 coordinates for that type.
        if ("bd09ll".equals(option.coorType)) {
            point = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(point).convert();
        }
        BDLocation fix = new BDLocation();
        fix.setLatitude(point.latitude);
        fix.setLongitude(point.longitude);
        fix.setRadius(location.getAccuracy());
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
