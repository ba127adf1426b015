package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belriza.api.model.ServerResponse;
import com.belriza.api.model.TestMachinesResponse;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

    private static void set(ConnectionMonitor monitor, String name, Object value) throws Exception {
        Field field = ConnectionMonitor.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(monitor, value);
    }

    @Test
    public void roundKeepsMeasuredDatacentersUnder200msInOrderOfLatency() throws Exception {
        TestMachinesResponse machines = new TestMachinesResponse(new ServerResponse(200, new JSONObject(
                "{test_machines: [{datacenter: east, host: a}, {datacenter: east, host: b},"
                + " {datacenter: west, host: c}, {datacenter: far, host: d}, {datacenter: dark, host: e}]}")));
        // A round in progress, as startLatencyTest leaves it once the native testers run.
        ConnectionMonitor monitor = new ConnectionMonitor();
        set(monitor, "mTestMachines", machines.getTestMachines());
        set(monitor, "mIsChecking", true);
        set(monitor, "mNumTestsTotal", 5);
        set(monitor, "mStartTime", System.currentTimeMillis());
        set(monitor, "mFirstOnline", false);

        monitor.onLatencyTestComplete("east", "a", 150);
        monitor.onLatencyTestComplete("east", "b", 0);
        monitor.onLatencyTestComplete("west", "c", 40);
        monitor.onLatencyTestComplete("far", "d", 250);
        monitor.onLatencyTestComplete("dark", "e", 0);

        // east averages 150 since b went unmeasured; far is too slow; dark has no measurement.
        assertEquals(Arrays.asList("west", "east"), monitor.getBestDatacenters());
        assertEquals(40, monitor.getMinimumLatency());
        assertTrue(monitor.isConnectable());
    }
}
