/*
 * Tests VoxelAppView's session lifecycle against one stub server shared by the class. Each test
 * resets and initializes VoxelSDK, waits for connectivity, builds the view in a new activity,
 * attaches a RecordingSessionListener and calls server.mark. The tests then choose a campaign,
 * start the view, and check the listener's calls, the view's State and the server's lines for the
 * session and its VM connection. The last test runs with the SDK reset, trapping uncaught
 * exceptions from the view's own tasks.
 */
package com.belriza.sdk;

import static com.belriza.ServerProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.belriza.ServerProcess;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoxelAppViewTest {
    private static ServerProcess server;
    private final RecordingSessionListener listener = new RecordingSessionListener();
    private VoxelAppView view;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerProcess("stubs/server/data/sample.json");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        VoxelSDK.reset();
        VoxelSDK.initialize(RuntimeEnvironment.getApplication(), "app-token", "secret");
        waitUntil(VoxelSDK.getConnectionMonitor()::isConnectable);
        view = new VoxelAppView(Robolectric.buildActivity(Activity.class).setup().get());
        view.addSessionListener(listener);
        server.mark();
    }

    @Test
    public void sessionStreamsTouchesAndStops() throws Exception {
        view.setAppConfig(1);
        view.start();
        waitUntil(() -> !listener.calls.isEmpty());
        assertEquals(Arrays.asList("started Blocks"), listener.calls);
        assertEquals(VoxelAppView.State.STARTED, view.getState());
        // The server's VM lines for this session begin with this prefix.
        String session = "VM session " + view.mSessionId;
        // await gives back the matched line, which must carry this view's session token and so
        // ties the VM connection to the session.
        assertTrue(server.await(session + " connected").contains("\"session_token\":\"" + view.mSessionToken + "\""));

        // The GL thread's part: a 480x800 surface shows the 480x800 stream at scale 1.
        Field engineField = VoxelAppView.class.getDeclaredField("mPlayerEngine");
        engineField.setAccessible(true);
        PlayerEngine engine = (PlayerEngine) engineField.get(view);
        // The surface is set to the stream's size before a frame is drawn, so touch scaling is 1.
        engine.onSurfaceChanged(null, 480, 800);
        engine.onDrawFrame(null);
        // A touch at (240, 200) on the 480 by 800 surface becomes x = 240 / 480 = 0.5 and y = 200
        // / 800 = 0.25 in the message sent.
        view.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 200, 0));
        server.await(session + ": {\"type\":0,\"sequence\":1,\"reliable\":true,"
                + "\"touches\":[{\"index\":0,\"type\":0,\"x\":0.5,\"y\":0.25}]}");
        server.await("PUT /app_sessions/" + view.mSessionId + "/log_event 200 data[name]=connecting to VM");

        server.mark();
        // Stopping sends a close action to the VM, closes the connection, reports finished and
        // sends metrics with success=true, as the lines below check.
        view.stop();
        waitUntil(() -> listener.calls.size() == 2);
        assertEquals("finished", listener.calls.get(1));
        assertEquals(VoxelAppView.State.STOPPED, view.getState());
        server.await(session + ": {\"action\":\"close\"}");
        server.await(session + " closed");
        assertTrue(server.await("PUT /app_sessions/" + view.mSessionId + "/update_metric 200").contains("success=true"));
    }

    @Test
    public void refusedSessionFailsWithApiConnectAndReachesOnlyTheListenersLeft() {
        RecordingSessionListener removed = new RecordingSessionListener();
        view.addSessionListener(removed);
        // A listener removed before start must hear nothing.
        view.removeSessionListener(removed);
        view.setAppConfig(99);
        view.start();

        waitUntil(() -> !listener.calls.isEmpty());
        assertEquals(Arrays.asList("failed API_CONNECT"), listener.calls);
        assertEquals(VoxelAppView.State.FAILED, view.getState());
        assertEquals(Collections.emptyList(), removed.calls);
        // A refused session creation shows up as the 404 line, and the view reports API_CONNECT
        // and ends in FAILED.
        server.await("POST /app_sessions.json 404 campaign_id=99");
    }

    @Test
    public void aSurfaceLostBeforeStartLeavesTheViewStartable() {
        view.setAppConfig(1);
        // Losing the surface before start must not stop the session from starting.
        view.surfaceDestroyed(null);
        view.start();

        waitUntil(() -> !listener.calls.isEmpty());
        assertEquals(Arrays.asList("started Blocks"), listener.calls);
        // Stopped so the session does not outlive the test.
        view.stop();
    }

    @Test
    public void startBeforeInitializeFailsWithApiConnectAndNoCrash() {
        // Reset again after setUp's initialize, so start runs with the SDK not initialized.
        VoxelSDK.reset();
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // Saved so the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Only the view's own tasks count: the SDK's fetches, cut off by the reset, fail as well.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Counts only exceptions whose cause's stack passes through VoxelAppView's inner
            // classes.
            if (e.getCause() != null && Arrays.toString(e.getCause().getStackTrace()).contains("VoxelAppView$")) {
                crashes.add(e);
            }
        });
        try {
            view.setAppConfig(1);
            view.start();
            waitUntil(() -> !listener.calls.isEmpty());
            assertEquals(Arrays.asList("failed API_CONNECT"), listener.calls);
            // Tasks run in turn: once this one is done, the session's log events have run.
            boolean[] done = {false};
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    done[0] = true;
                }
            }.execute();
            waitUntil(() -> done[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Checked after the old handler is back, so a failure here leaves the global handler
        // restored.
        assertEquals(Collections.emptyList(), crashes);
    }
}
