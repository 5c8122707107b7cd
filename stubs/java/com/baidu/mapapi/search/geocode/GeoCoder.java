/*
 * Stand-in: replaces GeoCoder of the Baidu map SDK (com.baidu.mapapi), a geocoding service.
 * geocode(option) answers onGetGeoCodeResult on the main thread with the LatLng of the
 * option's city from the table below (the cities of the area data), and a result without a
 * location for a name it does not know, as the SDK answers a failed geocode.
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
        PLACES.put("广州市", new LatLng(23.1291, 113.2644));
        PLACES.put("深圳市", new LatLng(22.5431, 114.0579));
        PLACES.put("南京市", new LatLng(32.0603, 118.7969));
        PLACES.put("苏州市", new LatLng(31.2990, 120.5853));
        PLACES.put("杭州市", new LatLng(30.2741, 120.1551));
        PLACES.put("宁波市", new LatLng(29.8683, 121.5440));
    }

    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        final GeoCodeResult result = new GeoCodeResult(PLACES.get(option.city));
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

    public void destroy() {
        listener = null;
    }
}
