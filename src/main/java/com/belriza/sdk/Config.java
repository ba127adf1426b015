package com.belriza.sdk;

import android.content.res.Resources;

/**
 * Facts about the device and the store that the SDK's ads target.
 */
public class Config {

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    /**
     * The ads lead to Google Play; the dialog opens market:// links.
     */
    public static String getStore() {
        return "google_play";
    }

    /**
     * A screen whose smallest width is 600 dp or more is a tablet.
     */
    public static VoxelAppConfig.FormFactor getDeviceType() {
        // Resources.getSystem() gives the system's configuration, not one tied to an app's
        // context.
        int smallestWidth = Resources.getSystem().getConfiguration().smallestScreenWidthDp;
        // 600 dp counts as a tablet and 599 dp as a phone.
        return smallestWidth >= 600 ? VoxelAppConfig.FormFactor.TABLET : VoxelAppConfig.FormFactor.PHONE;
    }

    public static VoxelAppConfig.FormFactor getFormFactor() {
        return getDeviceType();
    }
}
