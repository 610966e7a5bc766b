/*
 * Drives the plug-in through HostExample under Robolectric with step strings that switch settings
 * on, call module methods and feed location fixes. The first test checks how many answers reach
 * the page and through which callback method as the fixes move, and what happens on a repeated
 * call and after stopLocation. The second test checks that a notification built to open a screen
 * carries an immutable PendingIntent.
 */
package com.ixlerex.pluginamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackLocationTest {

    @Test
    public void trackingReportsFixesThatMovedFarEnoughUntilStopped() throws Exception {
        HostExample host = new HostExample();
        host.start();
        host.step("enable location background notify battery");
        host.step("call trackLocation {\"spacing\":100}");
        host.step("fix 116.397 39.908 10");
        // The first fix is expected to be answered at once, through invokeAndKeepAlive so that the
        // callback stays open for later fixes, with a third value of 10 read as 正北 (due north).
        assertEquals(1, host.answers.size());
        assertEquals("invokeAndKeepAlive", host.answeredBy.get(0));
        assertEquals("正北", host.answers.get(0).getString("direction"));
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("location_track_channel_id"));

        // About 0.0001° east and north of the first fix, roughly 14 m away, which is under the
        // spacing of 100, so no new answer is expected.
        host.step("fix 116.3971 39.9081 10");
        assertEquals(1, host.answers.size());
        // At latitude 39.908, 0.005° of longitude is about 0.005 × 111320 × cos 39.908° ≈ 427 m,
        // past the spacing, so a second answer with errorCode 0 is expected.
        host.step("fix 116.402 39.908 90");
        assertEquals(2, host.answers.size());
        assertEquals(0, host.answers.get(1).getIntValue("errorCode"));

        // A single fix asked for meanwhile leaves the track's spacing in force.
        host.step("call getLocation {}");
        host.step("fix 116.402 39.908 90");
        int answered = host.answers.size();
        host.step("fix 116.4021 39.9081 90");
        assertEquals(answered, host.answers.size());

        host.step("call trackLocation {\"spacing\":100}");
        // The toast says, in Chinese, not to call trackLocation() again.
        assertTrue(ShadowToast.showedToast("请勿重复调用trackLocation()方法"));

        // After stopLocation a fix well past the spacing brings no answer, and a fresh
        // trackLocation without options is expected to answer again.
        host.step("call stopLocation");
        host.step("fix 116.41 39.908 90");
        assertEquals(answered, host.answers.size());
        host.step("call trackLocation {}");
        host.step("fix 116.41 39.908 90");
        assertTrue(host.answers.size() > answered);
    }

    @Test
    public void notificationThatOpensAScreenHasAnImmutableIntent() {
        // Android 12 refuses a PendingIntent without a mutability flag from apps that target it.
        Context context = RuntimeEnvironment.getApplication();
        Notification notification = NotifyUtils.buildNotify(context, R.drawable.ic_small_logo, "t", "x", 1,
                SettingPageActivity.class);
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }
}
