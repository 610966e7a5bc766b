/*
 * Drives the module through HostExample the way a page would, for the jobs that end without a fix:
 * denied and cancelled permission requests, distance, the settings page and the tracking prompt.
 * Each test builds its own host, so its answers list starts empty and its counts cover that test
 * alone.
 */
package com.ixlerex.pluginamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The module's jobs that get no fix from AMap, through the module as the host binds it. */
@RunWith(RobolectricTestRunner.class)
public class LocationModuleTest {

    @Test
    public void getLocationDeniedTellsWhetherTheSystemStillAsks() throws Exception {
        HostExample host = new HostExample();
        host.start();
        host.step("call getLocation {}");
        // A plain deny leaves the system willing to ask again, so the first answer reports
        // deniedPermissionAndNoAsk false. After deny-forever the system no longer asks, and the
        // second answer reports true.
        host.step("deny");
        host.step("call getLocation {}");
        host.step("deny-forever");
        assertEquals(2, host.answers.size());
        for (JSONObject answer : host.answers) {
            // Both denials answer with error code 12.
            assertEquals(12, answer.getIntValue("errorCode"));
        }
        assertFalse(host.answers.get(0).getBooleanValue("deniedPermissionAndNoAsk"));
        assertTrue(host.answers.get(1).getBooleanValue("deniedPermissionAndNoAsk"));
    }

    @Test
    public void getLocationAnswersACancelledRequestAndNoOtherRequest() throws Exception {
        HostExample host = new HostExample();
        host.start();
        host.step("call getLocation {}");
        // A cancelled request comes back with no data, and the module still answers it exactly
        // once.
        host.step("cancel");
        assertEquals(1, host.answers.size());
        assertEquals(12, host.answers.get(0).getIntValue("errorCode"));
        // Granting location afterwards and then delivering a result for another request code and
        // permission must not revive the finished request. The result step fills its grant array
        // with zeros, which read as PERMISSION_GRANTED, and the following fix must still add no
        // answer.
        host.step("enable location");
        host.step("result 7 android.permission.CAMERA");
        host.step("fix 116.397 39.908 45");
        assertEquals(1, host.answers.size());
    }

    @Test
    public void calcDistanceNeedsTwoNumbersInEachPoint() throws Exception {
        HostExample host = new HostExample();
        host.start();
        // At the equator one degree of longitude is about 111194 m, so [0,0] to [1,0] returns that
        // in whole metres, within 1 m.
        host.step("call calcDistance {\"lngLat1\":[0,0],\"lngLat2\":[1,0]}");
        assertEquals(111194, (int) host.returned, 1);
        // A point with three numbers returns -1 instead of a distance.
        host.step("call calcDistance {\"lngLat1\":[0,0],\"lngLat2\":[1,0,2]}");
        assertEquals(-1, host.returned);
    }

    @Test
    public void openSettingPageOpensThisAppsDetails() throws Exception {
        HostExample host = new HostExample();
        host.start();
        // Called without JSON, the host passes an empty object.
        host.step("call openSettingPage");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.lastStarted.getAction());
        assertEquals("package:com.dorsalor.app", host.lastStarted.getDataString());
    }

    @Test
    public void trackLocationWithSettingsOffPromptsThenCancelsOrOpensSettingPage() throws Exception {
        HostExample host = new HostExample();
        host.start();
        // A fresh host has the tracking settings off, so trackLocation shows a prompt before
        // anything else.
        host.step("call trackLocation {}");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The left, negative button answers the page with error 12 and a message.
        host.step("click left");
        assertEquals(1, host.answers.size());
        assertEquals(12, host.answers.get(0).getIntValue("errorCode"));
        assertTrue(host.answers.get(0).getString("errorInfo").startsWith("你拒绝了持续定位所需的权限"));

        host.step("call trackLocation {}");
        // The right button opens SettingPageActivity and sends no answer, so the count stays at 1.
        host.step("click right");
        Intent started = host.lastStarted;
        assertEquals(SettingPageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, host.answers.size());
    }
}
