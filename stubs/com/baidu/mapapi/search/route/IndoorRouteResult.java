/** Stand-in for the Baidu Map SDK's IndoorRouteResult: an indoor route result (never asked for here). */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class IndoorRouteResult extends SearchResult {
}
