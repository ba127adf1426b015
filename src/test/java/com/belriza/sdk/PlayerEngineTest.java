/*
 * Tests PlayerEngine's session callbacks through a RecordingSessionListener, with the engine built
 * on the app's cache directory. Callbacks are read only after the main looper has been idled, or
 * polled with waitUntil for the network case. Together the tests check that a session starts only
 * once, that only its first ending is reported, and that stopping or failing to connect gives a
 * specific ErrorCode.
 */
package com.belriza.sdk;

import static com.belriza.ServerProcess.waitUntil;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerEngineTest {
    private final RecordingSessionListener listener = new RecordingSessionListener();
    private PlayerEngine engine;

    @Before
    public void setUp() {
        // VoxelSDK loads the native engine.
        VoxelSDK.reset();
        engine = new PlayerEngine(RuntimeEnvironment.getApplication().getCacheDir().toString());
        engine.addSessionListener(listener);
    }

    @Test
    public void startsOnlyFromStoppedAndReportsTheFirstEndOnce() {
        // Render readiness alone gives "started null": a start with no app info.
        engine.onRenderReady();
        engine.dispatchSessionStarted();
        engine.dispatchSessionFinished();
        // After the first finish, later finish, fail and start calls add nothing.
        engine.dispatchSessionFailed(PlayerEngine.ErrorCode.TIMEOUT, "late");
        engine.dispatchSessionFinished();
        engine.dispatchSessionStarted();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("started null", "finished"), listener.calls);
    }

    @Test
    public void stopBeforeAFrameIsNoFrame() {
        engine.onRenderReady();
        // Stopping before any frame was drawn reports failure NO_FRAME instead of finished.
        engine.stop();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("started null", "failed NO_FRAME"), listener.calls);
    }

    @Test
    public void streamInfoBeforeAppInfoIsTaken() {
        // There is no assertion; the test passes as long as the call throws nothing without app
        // info set.
        engine.onStreamInfoReceived("{\"width\":480,\"height\":800}");
    }

    @Test
    public void unreachableVmFailsWithRtpConnect() throws Exception {
        int closedPort;
        // The port is bound and then released, so nothing should be listening when the engine
        // connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        engine.connectToVM("127.0.0.1", closedPort, "token");

        waitUntil(() -> !listener.calls.isEmpty());
        assertEquals(Arrays.asList("failed RTP_CONNECT"), listener.calls);
    }
}
