/*
 * Checks with Robolectric that tracking asked for before the needed settings were on starts once
 * the page resumes after they are switched on, with no second trackLocation call.
 */
package com.ixlerex.pluginamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackResumeTest {

    @Test
    public void backOnThePageWithSettingsOnTrackingStartsWithoutASecondCall() throws Exception {
        HostExample host = new HostExample();
        host.start();
        host.step("call trackLocation {}");
        host.step("click right");
        host.step("enable location background notify battery");
        host.step("resume");
        // A third value of 300 is expected to be reported as 西北 (northwest), through the callback
        // kept alive from the first call.
        host.step("fix 116.397 39.908 300");
        assertTrue(host.answers.size() >= 1);
        assertEquals("invokeAndKeepAlive", host.answeredBy.get(0));
        assertEquals(0, host.answers.get(0).getIntValue("errorCode"));
        assertEquals("西北", host.answers.get(0).getString("direction"));
    }
}
