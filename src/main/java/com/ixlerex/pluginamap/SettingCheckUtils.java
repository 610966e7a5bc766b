package com.ixlerex.pluginamap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * The settings that continuous tracking needs, each checked on its own, in the order that
 * LocationModuleOld asks for them.
 */
public class SettingCheckUtils {

    public static boolean isAllSettingOk(Context context) {
        return isLocationGranted(context) && isBackgroundLocationGranted(context)
                && isNotifyEnabled(context) && isIgnoringBatteryOptimizations(context);
    }

    public static boolean isLocationGranted(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Background location is a permission of its own from API 29. Below that, fine location
     * covers it.
     */
    public static boolean isBackgroundLocationGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean isNotifyEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Checked from API 23, where battery optimization begins, as LocationModuleOld.step2 does.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return true;
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
