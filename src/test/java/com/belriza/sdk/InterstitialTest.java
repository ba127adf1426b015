/*
 * Drives interstitial ads from start to finish under Robolectric. Each test starts a new stub
 * server, resets VoxelSDK and initializes it with a fresh activity, and waits for connectivity
 * before displaying a campaign. In the sample data, campaign 2 opens with a static preroll dialog,
 * campaign 1 opens straight into a session with a countdown and a timer postroll, and campaign 3
 * shows a blurred preroll inside the session view. Tests find views by walking the dialog's tree
 * and move time on the main looper with advance. They then check the Listener's calls, the intent
 * started on the activity and the report lines on the server.
 */
package com.belriza.sdk;

import static com.belriza.ServerProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.ServerProcess;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.AppDialogView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private ServerProcess server;
    private Activity activity;
    /**
     * One listener per test instance; JUnit builds a new instance for each test, so the recorded
     * calls start empty.
     */
    private final Listener listener = new Listener();

    /** Keeps the dialog's callbacks; handled is what onSessionFinished answers. */
    static class Listener implements VoxelAppDialog.StateListener {
        final List<String> calls = new ArrayList<String>();
        boolean handled;

        @Override
        public void onSessionStarted() {
            calls.add("started");
        }

        @Override
        public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int elapsedSeconds) {
            calls.add("finished " + reason);
            return handled;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new server serves its campaigns in turn from the first.
        server = new ServerProcess("stubs/server/data/sample.json");
        // Reset comes before initialize so the SDK starts from nothing against this test's new
        // server.
        VoxelSDK.reset();
        VoxelSDK.initialize(activity = Robolectric.buildActivity(Activity.class).setup().get(), "app-token", "secret");
        // Displaying needs connectivity, so no test begins before the monitor reports it.
        waitUntil(VoxelSDK.getConnectionMonitor()::isConnectable);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Depth-first and parent-first, children taken in index order, so get(0) is the first match in
     * that order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Texts come back in the same tree order, which the list comparisons in the tests rely on.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : find(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Shows that campaign, as an app would, and waits for its first dialog. */
    private Dialog display(long campaignId) {
        VoxelSDK.displayInterstitial(activity, campaignId, listener);
        // The dialog must be both present and showing, because creating a dialog and showing it do
        // not happen together.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private AppDialogView startedSession() {
        waitUntil(() -> listener.calls.contains("started"));
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppDialogView.class).get(0);
    }

    private static void advance(long seconds) {
        // Moves the main looper's clock and runs whatever falls due; the dialogs' delays and
        // countdowns move only through this call.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private String storeOpened() {
        // Each call takes the next started activity off the queue, and gives null when no activity
        // was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void staticPrerollShowsTheCreativeThenTheSessionOnTap() {
        Dialog preroll = display(2);
        assertTrue(preroll instanceof VoxelStaticPreroll);
        // In tree order the creative button comes first and the close button second.
        List<Button> buttons = find(preroll.getWindow().getDecorView(), Button.class);
        Button creative = buttons.get(0);
        Button close = buttons.get(1);
        // Robolectric's screen is portrait: the 320x480 creative.
        assertEquals(320, ((BitmapDrawable) creative.getBackground()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, close.getVisibility());
        // The close button stays hidden until two seconds of looper time have passed.
        advance(2);
        assertEquals(View.VISIBLE, close.getVisibility());

        // The tap dismisses the preroll at once, reports will_play, and then the session dialog
        // opens.
        creative.performClick();
        assertFalse(preroll.isShowing());
        server.await("POST /ad_server/report 200 campaign_id=2 event=will_play");
        AppDialogView session = startedSession();
        assertTrue(ShadowDialog.getLatestDialog() instanceof VoxelAppDialogImpl);
        // close_delay 0: the close button at once; no store button for this campaign.
        assertEquals(View.VISIBLE, session.getCloseButton().getVisibility());
        assertEquals(View.GONE, session.getInstallButton().getVisibility());
    }

    @Test
    public void staticPrerollCloseReportsWillNotPlay() {
        Dialog preroll = display(2);
        advance(2);
        find(preroll.getWindow().getDecorView(), Button.class).get(1).performClick();

        assertFalse(preroll.isShowing());
        server.await("POST /ad_server/report 200 campaign_id=2 event=will_not_play");
        // Closing the preroll never starts a session, so the listener hears nothing, not even a
        // finish.
        assertEquals(new ArrayList<String>(), listener.calls);
    }

    @Test
    public void sessionCountsDownThenTheTimerPostrollOpensTheStore() {
        Dialog dialog = display(1);
        AppDialogView view = startedSession();
        assertEquals(View.VISIBLE, view.getProgressContainer().getVisibility());
        // The countdown starts at 10 for this campaign.
        assertEquals("10", view.getProgressText().getText().toString());
        assertEquals(View.VISIBLE, view.getInstallButton().getVisibility());
        // close_delay 3
        assertEquals(View.GONE, view.getCloseButton().getVisibility());

        advance(3);
        assertEquals(View.VISIBLE, view.getCloseButton().getVisibility());
        // Three seconds on, the text reads 10 - 3 = 7.
        assertEquals("7", view.getProgressText().getText().toString());
        int progress = progressOf(view);
        // A range rather than one value, so small timing drift still passes.
        assertTrue("progress " + progress, progress >= 100 && progress <= 108);

        // The countdown reaches zero after 10 seconds in all; the postroll overlay is added to the
        // view and the dialog stays open.
        advance(7);
        PostrollOverlayView postroll = find(view, PostrollOverlayView.class).get(0);
        assertEquals(Arrays.asList("Thanks for playing", "Blocks", "Get Blocks on Google Play"), texts(postroll));
        assertTrue(dialog.isShowing());

        // The postroll's own timer then ends the session. With handled left false, the SDK opens
        // the store itself.
        advance(3);
        waitUntil(() -> listener.calls.size() == 2);
        assertEquals(Arrays.asList("started", "finished TIMER_FINISHED"), listener.calls);
        assertFalse(dialog.isShowing());
        assertEquals("android.intent.action.VIEW market://details?id=com.example.blocks", storeOpened());
        server.await("POST /ad_server/report 200 campaign_id=1 duration=0 event=play_finished form_factor=PHONE reason=TIMER_FINISHED");
        // Both reports carry the same reason, TIMER_FINISHED, which the listener also received.
        server.await("POST /ad_server/report 200 campaign_id=1 duration=0 event=show_app_store form_factor=PHONE reason=TIMER_FINISHED");
    }

    /** The progress wheel's arc, which the wheel only draws. */
    private static int progressOf(AppDialogView view) {
        // Reads the private progress field by reflection; a reflective failure becomes an
        // AssertionError so the test fails instead of erroring.
        try {
            Field field = view.getProgressWheel().getClass().getDeclaredField("progress");
            field.setAccessible(true);
            return field.getInt(view.getProgressWheel());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void closeEndsWithoutTheStore() {
        Dialog dialog = display(1);
        AppDialogView view = startedSession();
        // The close button is hidden for its delay, so it is revealed before the click.
        advance(3);
        view.getCloseButton().performClick();

        waitUntil(() -> listener.calls.size() == 2);
        assertEquals("finished USER_CLOSED", listener.calls.get(1));
        assertFalse(dialog.isShowing());
        assertNull(storeOpened());
        server.await("event=play_finished form_factor=PHONE reason=USER_CLOSED");
        // find gives null when no line matches: closing sends no show_app_store report.
        assertNull(server.find("event=show_app_store"));
    }

    @Test
    public void installOpensTheStore() {
        display(1);
        // The install button is visible from the start, so no time needs to pass before the tap.
        startedSession().getInstallButton().performClick();

        waitUntil(() -> listener.calls.size() == 2);
        assertEquals("finished INSTALL_REQUESTED", listener.calls.get(1));
        assertEquals("android.intent.action.VIEW market://details?id=com.example.blocks", storeOpened());
        server.await("event=show_app_store form_factor=PHONE reason=INSTALL_REQUESTED");
    }

    @Test
    public void buttonPostrollCompletesOnTapAndOpensTheSuccessUrl() {
        Dialog preroll = display(2);
        // Tapping the creative skips the wait for the close button; eight seconds are then enough
        // to reach this campaign's postroll.
        find(preroll.getWindow().getDecorView(), Button.class).get(0).performClick();
        AppDialogView view = startedSession();
        advance(8);

        PostrollOverlayView postroll = find(view, PostrollOverlayView.class).get(0);
        // This postroll's button finishes with TIMER_FINISHED, not INSTALL_REQUESTED, and opens
        // the campaign's success URL instead of the store link.
        find(postroll, Button.class).get(0).performClick();
        waitUntil(() -> listener.calls.size() == 2);
        assertEquals("finished TIMER_FINISHED", listener.calls.get(1));
        assertEquals("android.intent.action.VIEW https://play.example/blocks-racer", storeOpened());
    }

    @Test
    public void blurredPrerollShowsTheAppThenCountsDownOnTap() {
        // With handled true the listener takes charge of the finish, so no store intent is
        // expected later.
        listener.handled = true;
        Dialog dialog = display(3);
        AppDialogView view = startedSession();
        PrerollOverlayView preroll = find(view, PrerollOverlayView.class).get(0);
        assertEquals(Arrays.asList("Gems", "Match gems against the clock.", "Play now"), texts(preroll));
        assertTrue(find(preroll, ImageView.class).get(0).getDrawable() instanceof BitmapDrawable);
        // preroll_close_delay 0; no countdown before the tap
        assertEquals(View.VISIBLE, view.getCloseButton().getVisibility());
        assertEquals(View.GONE, view.getProgressContainer().getVisibility());

        find(preroll, Button.class).get(0).performClick();
        server.await("POST /ad_server/report 200 campaign_id=3 event=will_play");
        assertTrue(find(view, PrerollOverlayView.class).isEmpty());
        // The countdown only starts after the tap, at 6.
        assertEquals("6", view.getProgressText().getText().toString());
        // close_delay -1: no close button, and the store button takes its place.
        assertEquals(View.GONE, view.getCloseButton().getVisibility());
        assertEquals(View.VISIBLE, view.getInstallButton().getVisibility());
        // The install button is pinned to the parent's right edge in place of the missing close
        // button.
        int[] rules = ((RelativeLayout.LayoutParams) view.getInstallButton().getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);

        // No postroll: the end of the countdown ends the session; the listener handles the store.
        advance(6);
        waitUntil(() -> listener.calls.size() == 2);
        assertEquals("finished TIMER_FINISHED", listener.calls.get(1));
        assertFalse(dialog.isShowing());
        assertNull(storeOpened());
        server.await("event=show_app_store form_factor=PHONE reason=TIMER_FINISHED");
    }

    @Test
    public void failedSessionEndsTheDialog() throws Exception {
        // The campaign is fetched and held before the server stops, so display still finds it but
        // the session cannot start: the only callback is finished FAILED.
        VoxelSDK.prepareCampaign(1);
        waitUntil(() -> VoxelSDK.getAdManager().getCampaignById(1, false) != null);
        server.stop();

        Dialog dialog = display(1);
        waitUntil(() -> !listener.calls.isEmpty());
        assertEquals(Arrays.asList("finished FAILED"), listener.calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void adListenerHearsDisplayedThenFinished() {
        // displayInterstitial without a campaign id needs a ready ad; it returns true and calls
        // onAdDisplayed before returning, as the next assertions check.
        waitUntil(VoxelSDK::canDisplayAd);
        List<String> calls = new ArrayList<String>();
        boolean displayed = VoxelSDK.displayInterstitial(activity, new VoxelSDK.AdListener() {
            @Override
            public void onAdDisplayed() {
                calls.add("displayed");
            }

            @Override
            public void onAdFinished() {
                calls.add("finished");
            }
        });

        assertTrue(displayed);
        assertEquals(Arrays.asList("displayed"), calls);
        // The first campaign in turn: a session dialog with its install button.
        waitUntil(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppDialogView.class)
                .get(0).getProgressContainer().getVisibility() == View.VISIBLE);
        // Tapping install ends the ad, which reaches the AdListener as onAdFinished.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppDialogView.class)
                .get(0).getInstallButton().performClick();
        waitUntil(() -> calls.size() == 2);
        assertEquals(Arrays.asList("displayed", "finished"), calls);
    }
}
