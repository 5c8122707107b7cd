/*
 * Stand-in: replaces OnGetGeoCoderResultListener of the Baidu map SDK (com.baidu.mapapi).
 */
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {

    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
