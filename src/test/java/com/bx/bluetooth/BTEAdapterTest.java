/*
 * Checks BTEAdapter under Robolectric. Before each test the adapter is initialised with a data
 * callback that records the slice of bytes it is handed, so a test can read back what the adapter
 * delivered.
 */
package com.bx.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTEAdapterTest {
    private final BTEAdapter adapter = new BTEAdapter();
    private byte[] received;

    @Before
    public void init() {
        // The last callback copies count bytes starting at offset into received.
        adapter.init("Example", "8ce255c0-200a-11e0-ac64-0800200c9a66", (id, name) -> { },
                RuntimeEnvironment.getApplication(),
                (data, offset, count) -> received = Arrays.copyOfRange(data, offset, offset + count));
    }

    @Test
    public void joinOutsideTheDevicesIsIgnored() {
        // Both indexes are outside the device list, so neither call may start a connection or set
        // clientListener.
        adapter.joinTo(socket -> { }, 0);
        adapter.joinTo(socket -> { }, -1);

        assertEquals(BluetoothConnectionState.BLUETOOTH_NOT_CONNECTED.ordinal(), adapter.getConnectionState());
        assertNull(adapter.clientListener);
    }

    @Test
    public void scansAgainAfterTerminateAndInit() {
        adapter.terminate();
        init();
        adapter.startScan(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(adapter.isDiscovering());
        adapter.stopScan();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void obtainMessageTakesCountThenOffset() {
        // Worked: count 3 from offset 2 of {0, 1, 2, 3, 4, 5} gives {2, 3, 4}; with the arguments
        // the other way round it would be {3, 4}.
        adapter.obtainMessage(3, 2, new byte[] {0, 1, 2, 3, 4, 5});

        assertArrayEquals(new byte[] {2, 3, 4}, received);
    }
}
