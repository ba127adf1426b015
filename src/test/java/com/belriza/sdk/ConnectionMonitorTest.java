/*
 * Tests ConnectionMonitor's latency rounds. The first test writes private fields by reflection to
 * put a monitor in the middle of a round, feeds it five results, and checks which datacenters it
 * keeps. The second runs a thousand real rounds against a local socket that accepts connections
 * and closes them at once, so that lost counts from simultaneous callbacks would show. set looks
 * fields up by name, so renaming a field in ConnectionMonitor breaks these tests only when they
 * run.
 */
package com.belriza.sdk;

import static com.belriza.ServerProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belriza.api.model.ServerResponse;
import com.belriza.api.model.TestMachinesResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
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
        // Five machines in four datacenters; east has two machines, so its result is an average
        // over the measured ones.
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

        // One call for each of the five tests set as the total, so the round can commit only on
        // the last call; a latency of 0 stands for an unmeasured machine.
        monitor.onLatencyTestComplete("east", "a", 150);
        monitor.onLatencyTestComplete("east", "b", 0);
        monitor.onLatencyTestComplete("west", "c", 40);
        monitor.onLatencyTestComplete("far", "d", 250);
        monitor.onLatencyTestComplete("dark", "e", 0);

        // east averages 150 since b went unmeasured; far is too slow; dark has no measurement.
        assertEquals(Arrays.asList("west", "east"), monitor.getBestDatacenters());
        // The minimum is the fastest datacenter that was kept, west at 40.
        assertEquals(40, monitor.getMinimumLatency());
        assertTrue(monitor.isConnectable());
    }

    @Test
    public void resultsArrivingTogetherAreEachCounted() throws Exception {
        // The engine's testers call back on their own threads, often at the same moment; a round
        // with a lost count never commits and the SDK stays unconnectable.
        Class.forName(VoxelSDK.class.getName()); // its static block loads the engine
        // Port 0 takes any free port. Closing the socket at the end of try-with-resources makes
        // accept throw, which ends the acceptor thread.
        try (ServerSocket machine = new ServerSocket(0)) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // A connection only has to be accepted; nothing is read or written.
                        machine.accept().close();
                    }
                } catch (IOException e) {
                    // closed at the end of the test
                }
            });
            acceptor.start();
            // Many short rounds make simultaneous callbacks likely. A new monitor each round keeps
            // counts from carrying over.
            for (int round = 0; round < 1000; round++) {
                ConnectionMonitor monitor = new ConnectionMonitor();
                set(monitor, "mTestMachines", new TestMachinesResponse(new ServerResponse(200, new JSONObject(
                        "{test_machines: [{datacenter: local, host: '127.0.0.1', port: " + machine.getLocalPort()
                        + "}, {datacenter: nearby, host: localhost, port: " + machine.getLocalPort() + "}]}")))
                        .getTestMachines());
                set(monitor, "mTestMachinesFetchTime", System.currentTimeMillis());
                set(monitor, "mFirstOnline", false);
                // If any result in the round is lost, the monitor never becomes connectable and
                // this wait does not succeed.
                monitor.checkConnectivity();
                waitUntil(monitor::isConnectable);
            }
        }
    }
}
