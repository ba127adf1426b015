package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a small queue of campaigns whose assets are downloaded, refilling it in the background.
 */
@TargetApi(3)
public class AdManager implements AssetManager.FetchListener {

    private final static String TAG = AdManager.class.getSimpleName();

    @SuppressWarnings("unused")
    protected interface AdFetchListener {
        void onAdFetched(CampaignInfo campaignInfo);
    }

    /**
     * Target queue depth; fetch() requests only the shortfall, so with one queued it asks for one
     * more.
     */
    private static final int NUM_TO_FETCH = 2;
    private List<CampaignInfo> campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());

    // only used for non-generic fetches (i.e. on a particular campaign)
    private Map<Long, Set<AdFetchListener>> listeners = Collections.synchronizedMap(new HashMap<Long, Set<AdFetchListener>>());

    public void fetch() {
        if (campaigns.size() < NUM_TO_FETCH) {
            FetchAdTask fetchTask = new FetchAdTask();
            fetchTask.execute((long) (NUM_TO_FETCH - campaigns.size()));
        }
    }

    /**
     * A campaign already queued is handed to the listener synchronously on the caller's thread;
     * otherwise the listener waits until addCampaign delivers it.
     */
    public void fetch(long campaignId, AdFetchListener listener) {
        CampaignInfo campaignInfo = getCampaignById(campaignId, false);

        if (campaignInfo != null) {
            // if we have this campaign, return it immediately
            if (listener != null) {
                listener.onAdFetched(campaignInfo);
            }

        } else {
            // if we don't have it, register the listener and fetch it from the server
            Set<AdFetchListener> existingListeners = listeners.get(campaignId);
            if (existingListeners == null) {
                existingListeners = Collections.synchronizedSet(new HashSet<AdFetchListener>());
                listeners.put(campaignId, existingListeners);
            }
            if (listener != null) {
                existingListeners.add(listener);
            }

            FetchAdTask fetchTask = new FetchAdTask();
            // Two arguments mark a request for one specific campaign; FetchAdTask tells this apart
            // from a generic fetch by the argument count.
            fetchTask.execute((long) 1, campaignId);
        }
    }

    public CampaignInfo getCampaignById(long campaignId, boolean removeIfFound) {
        CampaignInfo campaign = null;
        // Iterating a synchronized list needs an explicit lock on it; the removal below takes the
        // lock again on its own.
        synchronized (campaigns) {
            for (CampaignInfo campaignInfo : campaigns) {
                if (campaignInfo.getCampaignId() == campaignId) {
                    campaign = campaignInfo;
                    break;
                }
            }
        }
        if (campaign != null && removeIfFound) {
            campaigns.remove(campaign);
        }
        return campaign;
    }

    /**
     * Returns null when the queue is empty and starts a refill, so the caller gets nothing this
     * time and must ask again later.
     */
    public CampaignInfo getNextAd() {
        CampaignInfo campaignInfo = null;
        if (!hasAd()) {
            fetch();
        } else {
            campaignInfo = campaigns.remove(0);
        }
        return campaignInfo;
    }

    public boolean hasAd() {
        return campaigns.size() > 0;
    }

    protected void addCampaign(CampaignInfo campaignInfo) {
        if (campaignInfo != null) {
            campaigns.add(campaignInfo);

            // Listeners are notified once and then dropped, so later arrivals of the same campaign
            // reach nobody.
            Set<AdFetchListener> campaignListeners = listeners.get(campaignInfo.getCampaignId());
            if (campaignListeners != null) {
                for (AdFetchListener listener : campaignListeners) {
                    listener.onAdFetched(campaignInfo);
                }
                listeners.remove(campaignInfo.getCampaignId());
            }
        }
    }

    protected void displayedAd(CampaignInfo campaign) {
        if (campaign != null) {
            VoxelSDK.reportEvent("show_interstitial", campaign);
            for (CampaignInfo.Creative creative : campaign.getCreatives()) {
                // Cached creative files are released once shown, then the queue is topped up
                // again.
                VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
            }
            fetch();
        }
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
        // here, item is a single asset (i.e. one of the creatives) and we need to determine
        // when we have all of the assets for a campaign, and then enqueue that
        CampaignInfo campaign = (CampaignInfo) item.getReference();

        // Called once per downloaded asset; the campaign is queued only when the last required
        // creative arrives.
        if (campaign != null && item.isSuccess()) {

            // ignore anything that's not the campaign we want if there's a specific campaign override set
            if (VoxelSDK.overrideCampaignId != null && campaign.getCampaignId() != VoxelSDK.overrideCampaignId) {
                Log.d(TAG, "Skipping unrequested campaign " + campaign.getCampaignId());
                return;
            }

            // if we have all of the assets, add to the list.
            boolean hasAllAssets = true;

            if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
                // Only the arrival of one of its creatives completes a static campaign, so its
                // icon, arriving after them, does not queue it a second time.
                boolean isCreative = false;
                for (CampaignInfo.Creative creative : campaign.getCreatives()) {
                    // Every creative is looked at, so the one just delivered is marked in
                    // whatever order the downloads end.
                    if (creative.getAssetKey().equals(item.getKey())) {
                        creative.setCached(true);
                        isCreative = true;
                    }

                    if (!creative.isCached()) {
                        hasAllAssets = false;
                    }
                }
                hasAllAssets = hasAllAssets && isCreative;
            }

            if (hasAllAssets) {
                Log.i(TAG, "All creatives fetched for campaign " + campaign.getCampaignId());
                // we got all of the assets
                addCampaign(campaign);
            }
        }
    }

    private class FetchAdTask extends AsyncTask<Long, Void, CampaignInfo> {
        @Override
        protected CampaignInfo doInBackground(Long... numToFetch) {
            try {
                Log.d(TAG, "Fetching voxel ads");
                Map<String, Object> params = new HashMap<>();
                // Element 0 is the count and element 1, when present, is the campaign id to
                // request.
                if (numToFetch.length == 2) {
                    params.put("campaign_id", numToFetch[1]);
                }
                CampaignInfo campaignInfo = VoxelSDK.getApiClient().requestAd(params);

                if (campaignInfo != null) {
                    // we have the campaign data, kick off the asset requests
                    boolean hasAllAssets = true;
                    AssetManager assetManager = VoxelSDK.getAssetManager();

                    if (campaignInfo.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
                        // fetch the asset for static images
                        for (CampaignInfo.Creative creative : campaignInfo.getCreatives()) {
                            // Creatives without an image URL are not downloaded, so they count
                            // as cached and do not hold the campaign back.
                            if (creative.getImageURL() == null || creative.getImageURL().length() == 0) {
                                creative.setCached(true);
                            } else {
                                hasAllAssets = false;
                                // Any pending download means the campaign is queued later by
                                // onFetchComplete, not by onPostExecute.
                                assetManager.fetchItem(creative.getAssetKey(), creative.getImageURL(), campaignInfo, AdManager.this);
                            }
                        }
                    }

                    AppInfo appInfo = campaignInfo.getAppInfo();
                    if (appInfo != null) {
                        // fetch the app icon
                        AppIcon appIcon = appInfo.getIcon();
                        if (appIcon != null) {
                            if (appIcon.getURL() != null) {
                                hasAllAssets = false;
                                assetManager.fetchItem(appIcon.getAssetKey(), appIcon.getURL(), campaignInfo, AdManager.this);
                            }
                        }
                    }

                    // Returning the campaign here queues it at once only when nothing had to be
                    // downloaded.
                    return hasAllAssets ? campaignInfo : null;
                }

            } catch (IOException e) {
                Log.w(TAG, "Could not fetch voxel ad", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(CampaignInfo campaignInfo) {
            if (campaignInfo != null) {
                addCampaign(campaignInfo);
            }
        }
    }
}
