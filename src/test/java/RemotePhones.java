import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.bx.bluetooth.AcceptThread;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The remote phones around the device, played with Robolectric's Bluetooth shadows.
 */
public class RemotePhones {

    public static BluetoothDevice phone(String address, String name) {
        // getRemoteDevice needs a valid address such as 00:11:22:33:44:55.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The phone answers a running scan. */
    public static void found(BluetoothDevice phone) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        // Runs the receiver before returning, so the device is already counted on return.
        ShadowLooper.idleMainLooper();
    }

    /** The phone hosts the service, so that a join reaches it. */
    public static void hosts(BluetoothDevice phone, String appId) throws IOException {
        // The shadows hand out one client socket, without its device: give it the host.
        ReflectionHelpers.setField(phone.createRfcommSocketToServiceRecord(UUID.fromString(appId)), "mDevice", phone);
    }

    /** The phone joins the device that listens as host; returns the host's end of the connection. */
    public static BluetoothSocket joins(BluetoothDevice phone) {
        // Needs a live AcceptThread, so a host must be listening first. The first such thread
        // found is used.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AcceptThread && thread.isAlive()) {
                // Read by field name, so renaming mmServerSocket in AcceptThread breaks this.
                BluetoothServerSocket server = ReflectionHelpers.getField(thread, "mmServerSocket");
                return shadowOf(server).deviceConnected(phone);
            }
        }
        throw new IllegalStateException("nothing listens");
    }
}
