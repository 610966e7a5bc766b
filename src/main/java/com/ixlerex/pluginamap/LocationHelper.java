/*
 * Wraps two AMap location clients built on one context: one for single high-accuracy fixes and one
 * for repeated fixes, each with its own option object made once in the constructor. getInstance
 * hands out one shared instance, and stopLocation stops and destroys both clients and clears it,
 * so the next getInstance builds fresh clients. The class also gives the great-circle distance in
 * meters between two longitude/latitude points.
 */
package com.ixlerex.pluginamap;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationHelper {

    private final Context context;
    private final AMapLocationClient mapLocationClientOnce;
    private final AMapLocationClient mapLocationClientAlways;
    /**
     * The one-shot options ask for a single fix; the continuous options leave that flag off, so
     * that client keeps reporting at the interval trackLocation sets.
     */
    private final AMapLocationClientOption optionsOnce;
    private final AMapLocationClientOption optionsAlways;
    /**
     * Shared instance, created lazily by getInstance and cleared only by stopLocation.
     */
    private static LocationHelper aMapLocationHelper;

    public LocationHelper(Context context) {
        this.context = context;
        mapLocationClientOnce = new AMapLocationClient(context);
        mapLocationClientAlways = new AMapLocationClient(context);
        optionsOnce = new AMapLocationClientOption()
                .setNeedAddress(true)
                .setSensorEnable(true)
                .setLocationCacheEnable(false)
                .setOnceLocation(true)
                .setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn)
                .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        optionsAlways = new AMapLocationClientOption()
                .setNeedAddress(true)
                .setSensorEnable(true)
                .setLocationCacheEnable(false)
                .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
    }

    /**
     * Only the context of the call that creates the instance is kept; later context arguments are
     * ignored until stopLocation clears it.
     */
    public static LocationHelper getInstance(Context context) {
        if (null == aMapLocationHelper) {
            aMapLocationHelper = new LocationHelper(context);
        }
        return aMapLocationHelper;
    }

    public void onceLocation(AMapLocationListener listener) {
        // Options are reapplied and the client is stopped and restarted on each call, so a new
        // request replaces one still pending; the listener is attached after the start.
        mapLocationClientOnce.setLocationOption(optionsOnce);
        mapLocationClientOnce.stopLocation();
        mapLocationClientOnce.startLocation();
        mapLocationClientOnce.setLocationListener(listener);
    }

    public void trackLocation(JSONObject options, AMapLocationListener listener) {
        // getLongValue reads a missing key as 0, so the floor also covers it: an absent value or
        // 500 becomes 2000, while 5000 stays 5000.
        long intervalTime = options.getLongValue("intervalTime");
        if (intervalTime < 2000) {
            intervalTime = 2000;
        }
        // optionsAlways is one shared object, so the interval set here stays on it for later
        // calls.
        optionsAlways.setInterval(intervalTime);
        mapLocationClientAlways.setLocationOption(optionsAlways);
        mapLocationClientAlways.stopLocation();
        mapLocationClientAlways.startLocation();
        mapLocationClientAlways.setLocationListener(listener);
    }

    public void openNotify(String title, String message) {
        if (null != mapLocationClientAlways) {
            NotificationCompat.Builder builder = NotifyUtils.buildNotify(context, title, message, "location_track_channel_id", "后台定位通知");
            // The built notification goes to the continuous client only, which then keeps locating
            // in the background with it shown.
            mapLocationClientAlways.enableBackgroundLocation(65665, builder.build());
        }
    }

    public void stopLocation() {
        // Any exception ends the sequence silently, so steps after the failing one, including
        // clearing the shared instance, do not run.
        try {
            mapLocationClientAlways.disableBackgroundLocation(true);
            mapLocationClientAlways.stopLocation();
            mapLocationClientAlways.onDestroy();
            mapLocationClientOnce.stopLocation();
            mapLocationClientOnce.onDestroy();
            aMapLocationHelper = null;
        } catch (Exception ignored) {
        }
    }

    public float distance(double lng1, double lat1, double lng2, double lat2) {
        // 角度转换为弧度
        double ew1 = lng1 * 0.01745329251994329;
        double ns1 = lat1 * 0.01745329251994329;
        double ew2 = lng2 * 0.01745329251994329;
        double ns2 = lat2 * 0.01745329251994329;
        // Stays -1 if any step below throws.
        float distance = -1;
        try {
            double sinEW1 = Math.sin(ew1);
            double sinNS1 = Math.sin(ns1);
            double cosEW1 = Math.cos(ew1);
            double cosNS1 = Math.cos(ns1);
            double sinEW2 = Math.sin(ew2);
            double sinNS2 = Math.sin(ns2);
            double cosEW2 = Math.cos(ew2);
            double cosNS2 = Math.cos(ns2);

            // Each point becomes a unit vector on the sphere: (cos lat·cos lng, cos lat·sin lng,
            // sin lat).
            double[] vctA = new double[3];
            double[] vctB = new double[3];
            vctA[0] = cosNS1 * cosEW1;
            vctA[1] = cosNS1 * sinEW1;
            vctA[2] = sinNS1;
            vctB[0] = cosNS2 * cosEW2;
            vctB[1] = cosNS2 * sinEW2;
            vctB[2] = sinNS2;
            // Half the chord between the unit vectors equals the sine of half the central angle;
            // e.g. (0,0) to (90,0) gives vectors (1,0,0) and (0,1,0), chord √2, half 0.7071, asin
            // 0.7854, times the diameter about 10,007 km.
            double tmp = Math.sqrt((vctA[0] - vctB[0]) * (vctA[0] - vctB[0]) + (vctA[1] - vctB[1]) * (vctA[1] - vctB[1])
                    + (vctA[2] - vctB[2]) * (vctA[2] - vctB[2])) / 2;
            // 大圆劣弧所夹圆心角的一半(弧度)
            tmp = Math.asin(tmp);
            // 乘以地球直径(米)得到大圆劣弧长度
            distance = (float) (tmp * 1.27420015798544E07);
        } catch (Throwable ignore) {
        }
        return distance;
    }
}
