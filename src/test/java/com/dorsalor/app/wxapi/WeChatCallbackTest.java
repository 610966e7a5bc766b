/*
 * Checks that both WeChat callback screens are declared under the app's package, so WeChat can
 * start them by class name alone. It also checks that each one, started with no WeChat data,
 * finishes at once with RESULT_CANCELED.
 */
package com.dorsalor.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {

    @Test
    public void weChatStartsBothByNameAndTheyEndWithNoSignInAndUnpaid() {
        for (Class<? extends Activity> type : new Class[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            Intent intent = new Intent().setClassName("com.dorsalor.app", type.getName());
            // A null from resolveActivity would mean the manifest does not declare the screen
            // under this name.
            assertNotNull(type.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
            // setup runs create, start and resume, so any finish() in those steps shows in
            // isFinishing.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
