/*
 * Wraps a parsed JSON description of an app and reads each field from it on every call, so nothing
 * is cached. Width and height are kept apart from the JSON and stay 0 until set.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class AppInfo {
    private JSONWrapper mData;

    // these are not set from the server info, but at runtime by the SDK
    private int width;
    private int height;

    public AppInfo(JSONWrapper data) {
        this.mData = data;
    }

    public long getId() {
        return mData.getLong("id");
    }

    public String getName() {
        return mData.getString("name");
    }

    public String getBundleId() {
        return mData.getString("bundle_id");
    }

    public boolean usesAccelerometer() {
        return mData.getBoolean("uses_accelerometer", false);
    }

    public boolean usesMultiTouch() {
        return mData.getBoolean("uses_multi_touch", false);
    }

    public int getOrientation() {
        return mData.getInt("orientation", 0);
    }

    /**
     * Builds a new AppIcon on each call and tags it with this app's id. Returns null when there is
     * no icon object.
     */
    public AppIcon getIcon() {
        JSONWrapper json = mData.getObject("icon");
        AppIcon icon = null;
        if (json != null) {
            icon = new AppIcon(json);
            icon.appId = getId();
        }
        return icon;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Any orientation other than 0 or 180 counts as landscape, so 90 and 270 give true. A missing
     * value uses the 0 passed in and gives false.
     */
    public boolean isLandscape() {
        int orientation = getOrientation();
        return orientation != 0 && orientation != 180;
    }
}
