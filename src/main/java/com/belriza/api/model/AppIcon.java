package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

/**
 * An app's icon; AppInfo sets the owning app's id.
 */
public class AppIcon {
    private JSONWrapper mData;

    long appId;

    public AppIcon(JSONWrapper data) {
        mData = data;
    }

    public String getURL() {
        return mData.getString("url");
    }

    /**
     * The key the cached icon is stored under, e.g. "app_42_icon".
     */
    public String getAssetKey() {
        // Uses whatever appId holds. Before AppInfo sets it, that is 0 and the key is
        // "app_0_icon".
        return String.format("app_%d_icon", appId);
    }
}
