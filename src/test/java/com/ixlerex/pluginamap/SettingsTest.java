/*
 * Checks SettingCheckUtils against the settings that HostExample switches, and checks that
 * SettingPageActivity shows each state and opens the screen that turns battery optimization off.
 * The host's setting steps act on the same application that both the checks and the page read.
 */
package com.ixlerex.pluginamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void allSettingsOkOnlyWhileEachOneIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostExample host = new HostExample();
        host.start();
        host.step("enable location background notify battery");
        assertTrue(SettingCheckUtils.isAllSettingOk(context));
        // Turns one setting off at a time and back on before the next, so each pass tests a single
        // missing setting against the other three.
        for (String setting : new String[]{"location", "background", "notify", "battery"}) {
            host.step("disable " + setting);
            assertFalse(setting, SettingCheckUtils.isAllSettingOk(context));
            host.step("enable " + setting);
        }
    }

    @Test
    public void settingPageShowsEachStateAndOpensWhatTurnsItOn() throws Exception {
        HostExample host = new HostExample();
        host.start();
        // Only location is switched on here; the rows then expect notifications on, and background
        // location and battery off.
        host.step("enable location");
        // setup runs onResume, so the rows are already filled in when they are read.
        ActivityController<SettingPageActivity> controller = Robolectric.buildActivity(SettingPageActivity.class).setup();
        SettingPageActivity page = controller.get();
        String on = page.getString(R.string.setting_on);
        String off = page.getString(R.string.setting_off);
        assertTrue(row(page, R.id.setting_location).endsWith(on));
        assertTrue(row(page, R.id.setting_background).endsWith(off));
        assertTrue(row(page, R.id.setting_notify).endsWith(on));
        assertTrue(row(page, R.id.setting_battery).endsWith(off));

        // Tapping the battery row starts the system's request screen for this app's package.
        page.findViewById(R.id.setting_battery).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.dorsalor.app", intent.getDataString());

        host.step("enable battery");
        // A pause and resume stands in for returning from the system screen, which makes onResume
        // read the checks again.
        controller.pause().resume();
        assertTrue(row(page, R.id.setting_battery).endsWith(on));
    }

    private static String row(SettingPageActivity page, int id) {
        // Returns the whole row text, whose end is the on or off text.
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
