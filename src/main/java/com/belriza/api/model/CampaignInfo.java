/*
 * Wraps a parsed JSON campaign and reads most fields from it on each call. Preroll and postroll
 * kinds arrive as integer codes and are mapped to enum constants by position. Creatives are parsed
 * once, by the first call that needs them, into a list kept for the object's life. Each creative
 * gets an asset key built from the campaign id and its type, and one can be picked by device type
 * and orientation.
 */
package com.belriza.api.model;

import com.belriza.sdk.Config;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CampaignInfo {
    private JSONWrapper mData;
    /**
     * Null until loadCreatives first runs. After that, every caller gets the same list and the
     * same Creative objects, cached flags included.
     */
    private List<Creative> mCreatives;

    /**
     * Codes map to constants by position, so NONE is 0, STATIC 1 and BLURRED_APP 2. Reordering the
     * constants changes how codes are read.
     */
    public enum PrerollType {
        NONE, STATIC, BLURRED_APP
    }

    public enum PostrollType {
        NONE, TIMER, BUTTON
    }

    public CampaignInfo(JSONWrapper data) {
        mData = data;
    }

    public long getCampaignId() {
        return mData.getLong("campaign_id");
    }

    public int getDuration() {
        return mData.getInt("duration", 0);
    }

    public String getStore() {
        return mData.getString("store");
    }

    public String getStoreId() {
        return mData.getString("store_id");
    }

    public String getSuccessURL() {
        return mData.getString("success_url");
    }

    public String getFailureURL() {
        return mData.getString("failure_url");
    }

    public boolean isTappableCreative() {
        return mData.getBoolean("tappable_creative", true);
    }

    public int getCloseDelay() {
        return mData.getInt("close_delay", 0);
    }

    public boolean shouldDisplayStoreButton() {
        return mData.getBoolean("display_store_button", true);
    }

    public PrerollType getPrerollType() {
        // A missing key uses the 0 passed in and gives NONE. A code matching no ordinal, such as 5
        // or -1, also gives NONE.
        int type = mData.getInt("preroll_type", 0);
        for (PrerollType t : PrerollType.values()) {
            if (t.ordinal() == type) {
                return t;
            }
        }
        return PrerollType.NONE;
    }

    public boolean hasPreroll() {
        return getPrerollType() != PrerollType.NONE;
    }

    public String getPrerollOverlayStyle() {
        return mData.getString("preroll_overlay_style");
    }

    public int getPrerollCloseDelay() {
        return mData.getInt("preroll_close_delay", 0);
    }

    public String getPrerollButtonText() {
        return mData.getString("preroll_button");
    }

    public String getPrerollDescription() {
        return mData.getString("preroll_description");
    }

    public boolean getPrerollAudioEnabled() {
        return mData.getBoolean("preroll_audio_enabled", false);
    }

    public PostrollType getPostrollType() {
        int type = mData.getInt("postroll_type", 0);
        for (PostrollType t : PostrollType.values()) {
            if (type == t.ordinal()) {
                return t;
            }
        }
        return PostrollType.NONE;
    }

    public boolean hasPostroll() {
        return getPostrollType() != PostrollType.NONE;
    }

    public int getPostrollOverlayDuration() {
        return mData.getInt("postroll_overlay_duration", 0);
    }

    public String getPostrollOverlayText() {
        return mData.getString("postroll_overlay_text");
    }

    /**
     * A new AppInfo is built on each call, so width and height set on one result are not seen on
     * the next. Returns null when there is no app object.
     */
    public AppInfo getAppInfo() {
        JSONWrapper json = mData.getObject("app");
        return (json == null ? null : new AppInfo(json));
    }

    public List<Creative> getCreatives() {
        loadCreatives();
        return mCreatives;
    }

    public Creative getCreativeByOrientation(Config.Orientation orientation) {
        loadCreatives();
        // Joins the device type and orientation names, then lowercases them with the default
        // locale, so Phone and Landscape become phone_landscape. The first creative with that type
        // wins, and null means none matched.
        String type = Config.getDeviceType().toString() + "_" + orientation.toString();
        type = type.toLowerCase();

        for (Creative c : mCreatives) {
            if (type.equals(c.getType())) {
                return c;
            }
        }
        return null;
    }

    protected void loadCreatives() {
        // The body runs only while the list is null. A campaign with no creatives object therefore
        // keeps an empty list and is never parsed again.
        if (mCreatives == null) {
            mCreatives = new ArrayList<Creative>();
            JSONWrapper creatives = mData.getObject("creatives");
            if (creatives != null) {
                Iterator<String> keys = creatives.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONWrapper item = creatives.getObject(key);
                    Creative c = Creative.fromJSON(item);
                    // Campaign 42 with type phone_portrait gets campaign_42_phone_portrait_img.
                    // Creatives sharing a type share a key.
                    c.assetKey = String.format("campaign_%d_%s_img", getCampaignId(), c.getType());
                    mCreatives.add(c);
                }
            }
        }
    }


    public static class Creative {
        private String assetKey;
        private String type;
        private int width;
        private int height;
        private String imageURL;

        private boolean isCached;

        private Creative() {
            // leave this private, force use of fromJSON
        }

        /**
         * Null input gives null, and a missing width or height reads as the 0 passed in.
         */
        private static Creative fromJSON(JSONWrapper data) {
            if (data == null) return null;
            Creative c = new Creative();
            c.type = data.getString("creative_type");
            c.width = data.getInt("width", 0);
            c.height = data.getInt("height", 0);
            c.imageURL = data.getString("image_url");
            return c;
        }

        public String getType() {
            return type;
        }

        public String getAssetKey() {
            return assetKey;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getImageURL() {
            return imageURL;
        }

        public void setCached(boolean isCached) {
            this.isCached = isCached;
        }

        public boolean isCached() {
            return isCached;
        }
    }
}
