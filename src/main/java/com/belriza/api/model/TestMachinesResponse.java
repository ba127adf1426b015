/*
 * Parses the server's test_machines array into TestMachine objects once, in the constructor,
 * keeping the array's order. Each machine's latency is filled in later by a caller through
 * setLatency.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The machines whose latency tells which datacenters can stream to this device.
 */
public class TestMachinesResponse extends ServerResponse {
    private List<TestMachine> mTestMachines;

    public TestMachinesResponse(ServerResponse response) {
        super(response);
        // getData is null when the body was not a JSON object; the list then stays null, just as
        // when the key is missing.
        JSONArray machines = getData() == null ? null : getData().getJSONArray("test_machines");
        if (machines != null) {
            mTestMachines = new ArrayList<TestMachine>();
            for (int i = 0; i < machines.length(); i++) {
                mTestMachines.add(new TestMachine(new JSONWrapper(machines.optJSONObject(i))));
            }
        }
    }

    /**
     * Null when the answer held no list.
     */
    public List<TestMachine> getTestMachines() {
        return mTestMachines;
    }

    public static class TestMachine {
        private String datacenter;
        private String host;
        private int port;
        // 0 until measured
        private int latency;

        TestMachine(JSONWrapper data) {
            datacenter = data.getString("datacenter");
            host = data.getString("host");
            // A machine without a port gets 0.
            port = data.getInt("port", 0);
        }

        public String getDatacenter() {
            return datacenter;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public int getLatency() {
            return latency;
        }

        public void setLatency(int latency) {
            this.latency = latency;
        }
    }
}
