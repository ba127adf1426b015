/*
 * Initializes VoxelSDK in onCreate, then polls on the main thread every 500 ms until an ad can be
 * displayed, and displays one interstitial. Its listener records whether the session started and
 * finished in the public started and finished flags. SdkExample reads those flags to drive and end
 * its loop.
 */
package com.belriza.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.ad.VoxelAppDialog;

/**
 * What an app does to show an interstitial: it initializes the SDK, waits until an ad can be
 * displayed, displays it and hears how it went.
 */
public class ExampleActivity extends Activity {
    /**
     * Bound to the main looper, so the polling runs where Robolectric's looper idling drives it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public boolean started;
    public boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VoxelSDK.initialize(this, "example-token", "example-secret");
        // Posting instead of calling directly lets onCreate return before the first readiness
        // check.
        handler.post(this::displayWhenReady);
    }

    private void displayWhenReady() {
        if (!VoxelSDK.canDisplayAd()) {
            // Reposts itself with no limit, so polling goes on for as long as canDisplayAd stays
            // false.
            handler.postDelayed(this::displayWhenReady, 500);
            return;
        }
        boolean displayed = VoxelSDK.displayInterstitial(this, new VoxelAppDialog.StateListener() {
            @Override
            public void onSessionStarted() {
                System.out.println("listener: onSessionStarted");
                started = true;
            }

            @Override
            public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int elapsedSeconds) {
                System.out.println("listener: onSessionFinished " + reason + " after " + elapsedSeconds + " s");
                finished = true;
                // Returning false leaves the finish unhandled, so by the listener's contract the
                // app store may be opened; SdkExample looks for that intent afterwards.
                return false;
            }
        });
        System.out.println("displayInterstitial: " + displayed);
    }
}
