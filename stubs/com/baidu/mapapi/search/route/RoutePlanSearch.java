/** Stand-in for the Baidu Map SDK's RoutePlanSearch: no route server, so a route is one straight line from start to end with its great-circle length. */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class RoutePlanSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    /**
     * 结果在主线程异步回调
     */
    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final DrivingRouteLine line = new DrivingRouteLine(option.from.getLocation(), option.to.getLocation());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetDrivingRouteResult(new DrivingRouteResult(Collections.singletonList(line)));
                }
            }
        });
        return true;
    }
}
