/*
 * Checks that after stopLocation and a minute's wait, a new getLocation answers with a second,
 * fresh fix rather than the first one again. AMap keeps static state within one JVM, so this
 * scenario has a class of its own.
 */
package com.ixlerex.pluginamap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopLocationTest {

    @Test
    public void getLocationAfterStopLocationGetsAFreshFix() throws Exception {
        HostExample host = new HostExample();
        host.start();
        host.step("enable location");
        host.step("call getLocation {}");
        host.step("fix 116.397 39.908 200");
        host.step("call stopLocation");
        host.step("wait 60");
        host.step("call getLocation {}");
        // A bearing of 90 gives the due-east label, unlike the first fix's bearing of 200, so the
        // direction shows which fix answered.
        host.step("fix 116.398 39.909 90");
        assertEquals(2, host.answers.size());
        assertEquals(0, host.answers.get(1).getIntValue("errorCode"));
        // AMap shifts latitude 39.909 to about 39.9104.
        assertEquals(39.9104, host.answers.get(1).getDoubleValue("latitude"), 0.0005);
        assertEquals("正东", host.answers.get(1).getString("direction"));
    }
}
