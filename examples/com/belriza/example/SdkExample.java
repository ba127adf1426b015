/*
 * Runs ExampleActivity against a ServerProcess for at most two minutes, advancing the main looper
 * every 50 ms by the real time that passed. Each pass inspects the newest showing dialog and acts
 * on it. A static preroll gets its button tapped, and the session's start time is noted. A second
 * later the dialog is saved as a PNG, and after that the preroll and postroll overlay buttons are
 * each tapped once. The tapped set carries state between passes, marking decor views already saved
 * and buttons already clicked. At the end it prints any store intent the activity started and
 * stops the server.
 */
package com.belriza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belriza.ServerProcess;
import com.belriza.sdk.PostrollOverlayView;
import com.belriza.sdk.PrerollOverlayView;
import com.belriza.sdk.VoxelStaticPreroll;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs ExampleActivity with Robolectric as its Android host, against the server stand-in started
 * with the data file that -Dsdk.data names. The main looper's clock keeps pace with real time; the
 * preroll or postroll button is tapped where one shows, as a user would, and a PNG of the dialog is
 * saved once the session runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {
    private static final String PNG = "target/sdk-example.png";
    private final Set<View> tapped = new HashSet<View>();

    @Test
    public void run() throws Exception {
        ServerProcess server = new ServerProcess(System.getProperty("sdk.data", "stubs/server/data/sample.json"));
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            long startedAt = 0;
            // Ends when the listener sets finished or 120000 ms pass; last keeps the previous
            // pass's time, so passes 50 ms and 62 ms apart advance the looper by exactly 50 and 62
            // ms.
            for (long last = System.currentTimeMillis(), end = last + 120000; !activity.finished && last < end; ) {
                Thread.sleep(50);
                long now = System.currentTimeMillis();
                ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
                last = now;
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) {
                    continue;
                }
                View decor = dialog.getWindow().getDecorView();
                // Each pass takes one branch only, so the pass that first sees started just
                // records startedAt, and saving waits at least 1000 ms after that.
                if (dialog instanceof VoxelStaticPreroll) {
                    tapOnce(decor);
                } else if (activity.started && startedAt == 0) {
                    startedAt = now;
                } else if (startedAt != 0 && now - startedAt > 1000 && !tapped.contains(decor)) {
                    save(decor);
                    tapped.add(decor);
                } else if (tapped.contains(decor)) {
                    // find returns null when an overlay is not present yet, and tapOnce ignores a
                    // null root, so both lookups can be repeated on every pass.
                    tapOnce(find(decor, PrerollOverlayView.class));
                    tapOnce(find(decor, PostrollOverlayView.class));
                }
            }
            // Let the last reports reach the server.
            Thread.sleep(1000);
            // Delivers whatever the one-second wait above left on the main looper.
            ShadowLooper.idleMainLooper();
            // Null when the activity started nothing, which the print shows as null.
            Intent store = shadowOf(activity).getNextStartedActivity();
            System.out.println("store intent started: " + (store == null ? null : store.getAction() + " " + store.getData()));
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search that returns root itself when it matches, otherwise the first match among
     * its children in order, or null.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the first button under root, once. */
    private void tapOnce(View root) {
        // tapped.add returns false for a button already present, so each button is clicked at most
        // once across all passes.
        View button = root == null ? null : find(root, Button.class);
        if (button != null && tapped.add(button)) {
            System.out.println("user: taps " + root.getClass().getSimpleName() + "'s button");
            button.performClick();
        }
    }

    private static void save(View decor) throws Exception {
        // createBitmap rejects a width or height of 0, so this needs the decor already laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(PNG)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved the dialog as " + PNG);
    }
}
