package com.ixlerex.pluginamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AMap keeps static state within one JVM, so each of its scenarios has a class of its own. */
@RunWith(RobolectricTestRunner.class)
public class GetLocationTest {

    @Test
    public void grantedGetLocationAnswersOnceWithTheFix() throws Exception {
        HostExample host = new HostExample();
        host.start();
        host.step("call getLocation {}");
        host.step("grant");
        host.step("fix 116.397 39.908 45");
        host.step("wait 3");
        assertEquals(1, host.answers.size());
        assertEquals("invoke", host.answeredBy.get(0));
        JSONObject fix = host.answers.get(0);
        assertEquals(0, fix.getIntValue("errorCode"));
        // AMap shifts GPS coordinates to GCJ-02, a few hundred metres here.
        assertEquals(39.9094, fix.getDoubleValue("latitude"), 0.001);
        assertEquals(116.4033, fix.getDoubleValue("longitude"), 0.001);
        assertTrue(fix.getString("formatTime").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("东北", fix.getString("direction"));
    }
}
