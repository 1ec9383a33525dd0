/** Stand-in for the Baidu Map SDK's DrivingRouteLine: a driving route, here one straight step from start to end. */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DrivingRouteLine extends RouteLine<DrivingRouteLine.DrivingStep> {

    DrivingRouteLine(LatLng start, LatLng end) {
        super(RouteNode.location(start), RouteNode.location(end),
                Collections.singletonList(new DrivingStep(Arrays.asList(start, end))));
    }

    public static class DrivingStep extends RouteStep {

        DrivingStep(List<LatLng> wayPoints) {
            super(wayPoints);
        }
    }
}
