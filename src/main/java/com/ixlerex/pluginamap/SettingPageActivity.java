/*
 * Shows four rows, each reporting whether one of SettingCheckUtils' checks passes, and turns each
 * row into a way to switch its setting on. The two location rows ask for the runtime permission in
 * place, and the notification and battery rows open system screens for this package. Nothing here
 * listens for those outcomes; onResume reads every check again whenever the screen returns to the
 * front, so the rows catch up after a permission request or a system screen closes.
 */
package com.ixlerex.pluginamap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

/**
 * Shows each setting that continuous tracking needs, on or off. Tapping a row opens what turns
 * it on; the rows are read again each time the screen comes back to the front.
 */
public class SettingPageActivity extends Activity {

    /**
     * One request code serves both location rows, since the rows learn the outcome through
     * onResume rather than from the permission result.
     */
    private static final int REQUEST_LOCATION = 1;

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingPageActivity.class);
        // Starting a screen from a context that is not an Activity, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses to start it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_page);
        // Both location rows share requestLocation, which asks for whichever of the two
        // permissions is still missing.
        findViewById(R.id.setting_location).setOnClickListener(v -> requestLocation());
        findViewById(R.id.setting_background).setOnClickListener(v -> requestLocation());
        // Notifications are switched on from this app's details screen, and battery optimization
        // from its own request screen.
        findViewById(R.id.setting_notify).setOnClickListener(v ->
                openSystemPage(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        findViewById(R.id.setting_battery).setOnClickListener(v ->
                openSystemPage(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again after each return from a request or system screen, so each
        // row shows the current state.
        showState(R.id.setting_location, R.string.setting_location, SettingCheckUtils.isLocationGranted(this));
        showState(R.id.setting_background, R.string.setting_background, SettingCheckUtils.isBackgroundLocationGranted(this));
        showState(R.id.setting_notify, R.string.setting_notify, SettingCheckUtils.isNotifyEnabled(this));
        showState(R.id.setting_battery, R.string.setting_battery, SettingCheckUtils.isIgnoringBatteryOptimizations(this));
    }

    private void showState(int viewId, int labelId, boolean on) {
        TextView row = findViewById(viewId);
        // The row text is the setting_row format filled with the label and the on or off text, so
        // it ends with the state.
        row.setText(getString(R.string.setting_row, getString(labelId), getString(on ? R.string.setting_on : R.string.setting_off)));
        row.setTextColor(on ? 0xFF2E7D32 : 0xFFC62828);
    }

    /**
     * Background location can only be asked for once fine location is granted, so fine comes
     * first.
     */
    private void requestLocation() {
        // Fine location is asked for first; once it is granted the next tap asks for background
        // location, and with both granted a tap does nothing. Below API 29 the background check is
        // always true, so only fine location is ever asked for.
        if (!SettingCheckUtils.isLocationGranted(this)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else if (!SettingCheckUtils.isBackgroundLocationGranted(this)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_LOCATION);
        }
    }

    private void openSystemPage(String action) {
        Intent intent = new Intent(action);
        // The package URI points the system screen at this app rather than at a list of all apps.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
