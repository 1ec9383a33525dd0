/** Stand-in for the Baidu Map SDK's BikingRouteResult: a cycling route result (never asked for here). */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class BikingRouteResult extends SearchResult {
}
