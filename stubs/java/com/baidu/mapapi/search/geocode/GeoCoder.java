/*
 * Stand-in: replaces GeoCoder of the Baidu map SDK (com.baidu.mapapi), a geocoding service.
 * geocode(option) answers onGetGeoCodeResult on the main thread with the LatLng of the
 * option's city from the table below (the places of the area data, named as the address
 * screens write them; coordinates of the capital city), and LatLng(0.0, 0.0) for a name it
 * does not know.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;

public class GeoCoder {

    private static final HashMap<String, LatLng> PLACES = new HashMap<String, LatLng>();

    static {
        PLACES.put("北京市", new LatLng(39.9042, 116.4074));
        PLACES.put("天津市", new LatLng(39.3434, 117.3616));
        PLACES.put("上海市", new LatLng(31.2304, 121.4737));
        PLACES.put("重庆市", new LatLng(29.5630, 106.5516));
        PLACES.put("广东省", new LatLng(23.1291, 113.2644));
        PLACES.put("江苏省", new LatLng(32.0603, 118.7969));
        PLACES.put("浙江省", new LatLng(30.2741, 120.1551));
    }

    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        LatLng found = PLACES.get(option.city);
        final GeoCodeResult result = new GeoCodeResult(found != null ? found : new LatLng(0.0, 0.0));
        final OnGetGeoCoderResultListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onGetGeoCodeResult(result);
                }
            }
        });
        return true;
    }
}
