/*
 * Tests BluetoothExt under Robolectric, checking both its BTE_ return values and the lines its
 * native side prints. setUp sends System.out into a buffer, so awaitNative can wait for an exact
 * printed line while the main looper runs. tearDown restores the real stream and echoes the
 * buffer. Every test starts from an enabled adapter and a freshly initialized BluetoothExt, and
 * RemotePhones plays the other devices.
 */
import static com.belriza.ServerProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BluetoothExtTest {
    private static final String APP_ID = "8ce255c0-200a-11e0-ac64-0800200c9a66";
    // What the native side prints.
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream stdout;
    private LoaderActivity activity;
    private BluetoothAdapter adapter;
    private BluetoothExt ext;

    @Before
    public void setUp() {
        stdout = System.out;
        // Autoflush pushes each println into the buffer at once, so awaitNative sees it without
        // delay.
        System.setOut(new PrintStream(output, true));
        activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ext = new BluetoothExt();
        // Init runs before every test, which is why each test starts in connection state 1.
        ext.BTE_Init("Example", APP_ID);
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        // Echoes everything captured, so the native output still shows in the test log.
        stdout.print(output);
    }

    private void awaitNative(String line) {
        // The text must be followed by a newline, so a line that merely begins with it does not
        // count.
        waitUntil(() -> output.toString().contains(line + "\n"));
    }

    /** A host session with the client "Client Phone"; returns the host's end of it. */
    private BluetoothSocket hostWithClient() {
        ext.BTE_Host();
        // BTE_Host reports state 3 at once, before any client has joined.
        assertEquals(3, ext.BTE_GetConnectionState());
        BluetoothSocket socket = RemotePhones.joins(RemotePhones.phone("00:11:22:33:44:66", "Client Phone"));
        // Both the native report and BTE_IsServer are awaited, so callers get a host that has
        // fully taken the client.
        awaitNative("native: client joined: Client Phone");
        waitUntil(ext::BTE_IsServer);
        return socket;
    }

    @Test
    public void initRegistersForFoundDevicesAndTerminateLetsGo() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Init registers exactly one receiver for found devices, and terminate brings the count
        // back to 0.
        assertEquals(1, app.getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size());
        assertEquals(1, ext.BTE_GetConnectionState());

        ext.BTE_Terminate();
        assertEquals(0, app.getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size());
    }

    @Test
    public void enableAsksOnlyWhileOffAndExposeAsksToBeDiscoverable() {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(ext.BTE_IsBluetoothEnabled());
        ext.BTE_EnableBluetooth();
        // Bluetooth is already on, so asking to enable it starts nothing.
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(adapter).setEnabled(false);
        assertFalse(ext.BTE_IsBluetoothEnabled());
        ext.BTE_EnableBluetooth();
        ShadowActivity.IntentForResult enable = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The request goes out under BluetoothExt's own request code, which distinguishes its
        // result.
        assertEquals(BluetoothExt.REQUEST_ENABLE_BT, enable.requestCode);

        ext.BTE_BluetoothExpose(120);
        Intent expose = shadow.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, expose.getAction());
        assertEquals(120, expose.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void scanReportsDevicesAndStops12sAfterItsLastStart() throws Exception {
        long start = System.currentTimeMillis();
        ext.BTE_StartSearch();
        assertTrue(ext.BTE_IsScanning());
        RemotePhones.found(RemotePhones.phone("00:11:22:33:44:55", "Phone A"));
        RemotePhones.found(RemotePhones.phone("00:11:22:33:44:56", "Phone B"));
        // Devices are numbered in the order they are found, starting at 0.
        awaitNative("native: device 0 found: Phone A");
        awaitNative("native: device 1 found: Phone B");
        assertEquals(2, ext.BTE_DevicesCount());

        // A restart drops the first scan's timer and its devices.
        Thread.sleep(3000);
        long restart = System.currentTimeMillis();
        ext.BTE_StartSearch();
        // Restarting clears the devices found so far.
        assertEquals(0, ext.BTE_DevicesCount());
        // Waits until one second past where a 12 s timer from the first start would fire; with
        // start at 0 and the restart near 3 s, scanning must then last until about 15 s.
        waitUntil(() -> System.currentTimeMillis() > start + 13000);
        assertTrue(ext.BTE_IsScanning());
        waitUntil(() -> !ext.BTE_IsScanning());
        // The scan stops only after a full 12 s counted from the restart.
        assertTrue(System.currentTimeMillis() >= restart + 12000);

        ext.BTE_StartSearch();
        // Stopping ends the scan at once, without waiting for the timer.
        ext.BTE_StopSearch();
        assertFalse(ext.BTE_IsScanning());
    }

    @Test
    public void joinConnectsAsClient() throws Exception {
        BluetoothDevice host = RemotePhones.phone("00:11:22:33:44:77", "Host Phone");
        RemotePhones.found(host);
        // The host must be set up before the join; index 0 is the only device found.
        RemotePhones.hosts(host, APP_ID);

        ext.BTE_JoinDevice(0);
        awaitNative("native: joined to Host Phone");
        waitUntil(ext::BTE_IsClient);
        // State 4 means connected as a client.
        assertEquals(4, ext.BTE_GetConnectionState());
        assertTrue(ext.BTE_IsConnected());
        assertFalse(ext.BTE_IsServer());
    }

    @Test
    public void hostAcceptsOneClient() {
        hostWithClient();

        // State 5 means hosting with a client joined.
        assertEquals(5, ext.BTE_GetConnectionState());
        assertTrue(ext.BTE_IsConnected());
        assertFalse(ext.BTE_IsClient());
    }

    @Test
    public void sendWritesAndReceivedBytesReachNativeCode() throws Exception {
        BluetoothSocket socket = hostWithClient();

        ext.BTE_Send("hello, world".getBytes("UTF-8"), 5);
        byte[] sent = new byte[5];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        assertEquals("hello", new String(sent, "UTF-8"));

        // The zero byte checks binary data: the expected line holds a backslash and x00, as the
        // native side prints that byte, and the count stays 4.
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {'h', 'i', 0, '!'});
        shadowOf(socket).getInputStreamFeeder().flush();
        awaitNative("native: received 4 bytes: hi\\x00!");
    }

    @Test
    public void disconnectEndsTheConnection() {
        hostWithClient();

        ext.BTE_Disconnect();
        assertFalse(ext.BTE_IsConnected());
        assertFalse(ext.BTE_IsServer());
        // Disconnecting goes back to state 1, the same as right after init.
        assertEquals(1, ext.BTE_GetConnectionState());
    }
}
