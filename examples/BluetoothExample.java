/*
 * Walks one BluetoothExt lifecycle in a single test and prints each step. It initializes, enables
 * and exposes Bluetooth, and scans for the phones named in bt.phones. It joins the first phone as
 * a client, then hosts, accepts the last phone, exchanges bytes and tears down. RemotePhones plays
 * the remote side through the shadows, and waitUntil runs the main looper until a state query
 * turns true. The order matters: hosts must run before BTE_JoinDevice, and BTE_Host must be
 * listening before RemotePhones.joins looks for its accept thread.
 */
import static com.belriza.ServerProcess.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the Marmalade host's part for BluetoothExt, with Robolectric as the Android host and its
 * Bluetooth shadows as the device and the remote phones that -Dbt.phones names: calls each BTE_
 * method as the app's native code would, printing each result; the native side's stand-in prints
 * each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {
    private static final String APP_ID = "8ce255c0-200a-11e0-ac64-0800200c9a66";

    @Test
    public void run() throws Exception {
        // The default splits into two names, "Phone A" and "Phone B"; spaces around the commas are
        // trimmed when each phone is made.
        String[] names = System.getProperty("bt.phones", "Phone A,Phone B").split(",");
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        BluetoothExt ext = new BluetoothExt();

        ext.BTE_Init("Bluetooth Example", APP_ID);
        System.out.println("BTE_Init(\"Bluetooth Example\", " + APP_ID + ")");
        System.out.println("BTE_IsBluetoothEnabled: " + ext.BTE_IsBluetoothEnabled());
        ext.BTE_EnableBluetooth();
        // Bluetooth is still off here, so the enable request is expected as an activity started
        // for a result, and its action is printed.
        System.out.println("BTE_EnableBluetooth asks: " + shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The user turns Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        System.out.println("BTE_IsBluetoothEnabled: " + ext.BTE_IsBluetoothEnabled());
        ext.BTE_BluetoothExpose(120);
        Intent expose = shadowOf(activity).getNextStartedActivity();
        System.out.println("BTE_BluetoothExpose(120) asks: " + expose.getAction() + " for "
                + expose.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0) + " s");

        ext.BTE_StartSearch();
        System.out.println("BTE_StartSearch; BTE_IsScanning: " + ext.BTE_IsScanning());
        BluetoothDevice[] phones = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each phone's address ends in its index as two hex digits, e.g. index 0 gives
            // 00:11:22:33:44:00 and index 10 gives 00:11:22:33:44:0A.
            phones[i] = RemotePhones.phone(String.format("00:11:22:33:44:%02X", i), names[i].trim());
            RemotePhones.found(phones[i]);
        }
        System.out.println("BTE_DevicesCount: " + ext.BTE_DevicesCount());

        // The join below targets device 0, the first phone found, so that phone must host the
        // service under APP_ID before the join starts.
        RemotePhones.hosts(phones[0], APP_ID);
        ext.BTE_JoinDevice(0);
        System.out.println("BTE_JoinDevice(0)");
        // Runs the main looper until the join has made this device a client, failing after 20 s.
        waitUntil(ext::BTE_IsClient);
        printState(ext);
        ext.BTE_Disconnect();
        System.out.println("BTE_Disconnect");
        printState(ext);

        ext.BTE_Host();
        System.out.println("BTE_Host");
        printState(ext);
        // The last phone joins the host; with a single name it is the same phone that was joined
        // as a client before.
        BluetoothSocket client = RemotePhones.joins(phones[phones.length - 1]);
        waitUntil(ext::BTE_IsServer);
        printState(ext);

        // The length argument sets how many bytes go out; 19 is the full UTF-8 length of "hello
        // from the host", so the client's readFully of 19 bytes gets the whole message.
        ext.BTE_Send("hello from the host".getBytes("UTF-8"), 19);
        byte[] read = new byte[19];
        new DataInputStream(shadowOf(client).getOutputStreamSink()).readFully(read);
        System.out.println("BTE_Send(\"hello from the host\", 19); the client reads \"" + new String(read, "UTF-8") + "\"");
        System.out.println("the client sends \"hi there\"");
        shadowOf(client).getInputStreamFeeder().write("hi there".getBytes("UTF-8"));
        shadowOf(client).getInputStreamFeeder().flush();
        // Nothing waits for the client's bytes to be reported, so this pause gives them time to
        // arrive before the disconnect.
        Thread.sleep(500);

        ext.BTE_Disconnect();
        System.out.println("BTE_Disconnect");
        printState(ext);
        ext.BTE_Terminate();
        System.out.println("BTE_Terminate");
        // Drains what is left on the main looper after terminate, so its output appears before the
        // test ends.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The tests expect GetConnectionState to be 1 after init or disconnect, 3 right after
     * BTE_Host, 4 once joined as a client, and 5 once a client has joined the host.
     */
    private static void printState(BluetoothExt ext) {
        System.out.println("  BTE_IsConnected: " + ext.BTE_IsConnected() + ", BTE_IsServer: " + ext.BTE_IsServer()
                + ", BTE_IsClient: " + ext.BTE_IsClient() + ", BTE_GetConnectionState: " + ext.BTE_GetConnectionState());
    }
}
