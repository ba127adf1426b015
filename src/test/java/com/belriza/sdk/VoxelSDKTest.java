/*
 * Drives VoxelSDK end to end against one local server process that all its tests share, started
 * from a sample data file before the first test and stopped after the last. Each test resets the
 * SDK and initialises it where it needs to. It then waits for background work such as ad fetches,
 * asset downloads and latency measurement to finish before it asserts. Some tests also search the
 * server's request log, stand up a throwaway socket server, or fake connectivity broadcasts
 * through Robolectric's shadows.
 */
package com.belriza.sdk;

import static com.belriza.ServerProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belriza.ServerProcess;
import com.belriza.api.model.AppIcon;
import com.belriza.api.model.CampaignInfo;

import java.io.IOException;
import java.lang.ref.Reference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoxelSDKTest {
    private static ServerProcess server;
    private Application app;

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
        // Clears whatever an earlier test's initialize left behind, so each test starts
        // uninitialised; withoutInitializeNothingIsReady depends on this.
        VoxelSDK.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializeCachesAssetsMeasuresMachinesAndQueuesAnAd() {
        VoxelSDK.initialize(app, "app-token", "secret");
        // Garbage is collected while the ad's assets download, as on a device.
        waitUntil(() -> {
            System.gc();
            // Both must hold at once: the monitor must be connectable and the ad manager must have
            // an ad.
            return VoxelSDK.getConnectionMonitor().isConnectable() && VoxelSDK.getAdManager().hasAd();
        });

        assertTrue(VoxelSDK.canRunSession());
        assertTrue(VoxelSDK.canDisplayAd());
        // Compared as sets, so the order the monitor gives the two datacenters in does not matter.
        assertEquals(new HashSet<>(Arrays.asList("local", "nearby")),
                new HashSet<>(VoxelSDK.getConnectionMonitor().getBestDatacenters()));
        assertTrue(VoxelSDK.getConnectionMonitor().getMinimumLatency() >= 1);
        for (StaticAsset asset : StaticAsset.values()) {
            // Caching is awaited apart from the condition above, once for each StaticAsset.
            waitUntil(() -> VoxelSDK.getAssetManager().getCachedFile(asset.getAssetKey()) != null);
        }
    }

    @Test
    public void withoutInitializeNothingIsReady() {
        assertFalse(VoxelSDK.canRunSession());
        assertFalse(VoxelSDK.canDisplayAd());
        assertFalse(VoxelSDK.displayInterstitial(app));
    }

    @Test
    public void prepareCampaignFetchesThatCampaign() {
        VoxelSDK.initialize(app, "app-token", "secret");
        VoxelSDK.prepareCampaign(3);

        waitUntil(() -> VoxelSDK.getAdManager().getCampaignById(3, false) != null);
        // The stub server prints each request as method, path and status, then its params other
        // than signing and default ones, so this line shows campaign 3 was asked for by id and
        // answered with 200.
        assertNotNull(server.find("GET /ad_server/request_ad 200 campaign_id=3"));
    }

    @Test
    public void aStaticCampaignWithAnIconIsQueuedOnce() {
        VoxelSDK.initialize(app, "app-token", "secret");
        AdManager adManager = new AdManager();
        CampaignInfo[] fetched = {null};
        // A one-element array holds the result because a lambda can only capture effectively final
        // locals.
        adManager.fetch(2, campaign -> fetched[0] = campaign);
        waitUntil(() -> fetched[0] != null);
        // Assets download one after another, so a fetch started now ends after the icon's.
        AppIcon icon = fetched[0].getAppInfo().getIcon();
        boolean[] iconFetched = {false};
        AssetManager.FetchListener afterIcon = (success, item) -> iconFetched[0] = true;
        VoxelSDK.getAssetManager().fetchItem(icon.getAssetKey(), icon.getURL(), null, afterIcon);
        waitUntil(() -> iconFetched[0]);
        // Keeps afterIcon strongly reachable until the wait above has ended, so garbage collection
        // cannot reclaim the listener before it fires.
        Reference.reachabilityFence(afterIcon);

        assertNotNull(adManager.getCampaignById(2, true));
        assertNull(adManager.getCampaignById(2, false));
    }

    @Test
    public void aStaticCampaignIsQueuedWhicheverCreativeArrivesFirst() throws Exception {
        VoxelSDK.initialize(app, "app-token", "secret");
        AdManager adManager = new AdManager();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("campaign_id", 2);
        // Asks the API directly for campaign 2, not through adManager.fetch, so the test chooses
        // the order its creatives are downloaded in.
        CampaignInfo campaign = VoxelSDK.getApiClient().requestAd(params);
        // As FetchAdTask does, but the last creative's download is started, and so ends, first.
        List<CampaignInfo.Creative> creatives = campaign.getCreatives();
        for (int i = creatives.size() - 1; i >= 0; i--) {
            CampaignInfo.Creative creative = creatives.get(i);
            if (creative.getImageURL() == null) {
                // A creative with no image has nothing to download, so it is marked cached at
                // once.
                creative.setCached(true);
            } else {
                // adManager is the listener and the campaign is passed along, so each finished
                // download is reported back to adManager for campaign 2.
                VoxelSDK.getAssetManager().fetchItem(creative.getAssetKey(), creative.getImageURL(), campaign, adManager);
            }
        }

        waitUntil(() -> adManager.getCampaignById(2, false) != null);
    }

    @Test
    public void assetFetchesHandOnTheCachedFileAndKeepNoBrokenOne() throws Exception {
        VoxelSDK.initialize(app, "app-token", "secret");
        AssetManager assets = VoxelSDK.getAssetManager();
        StaticAsset asset = StaticAsset.values()[0];
        // The first static asset, waited on until initialize's own download has cached it.
        waitUntil(() -> assets.getCachedFile(asset.getAssetKey()) != null);
        AssetManager.FetchItem[] fetched = {null};
        AssetManager.FetchListener listener = (success, item) -> fetched[0] = item;
        assets.fetchItem(asset.getAssetKey(), asset.getRemoteURL(), null, listener);
        waitUntil(() -> fetched[0] != null);
        // Fetching an already cached key hands on the same path that getCachedFile gives.
        assertEquals(assets.getCachedFile(asset.getAssetKey()), fetched[0].getPath());

        // The connection drops 4 bytes into a 100 byte body.
        try (ServerSocket host = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = host.accept()) {
                    // Reads the request once, so the reply goes out after the client has sent it.
                    socket.getInputStream().read(new byte[4096]);
                    // Promises 100 bytes but sends only the 4 in "part"; closing the socket as the
                    // try block ends then cuts the body short.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npart".getBytes());
                } catch (IOException e) {
                    // the fetch sees it
                }
            }).start();
            // Cleared first, or the wait below would see the earlier fetch's item and end at once.
            fetched[0] = null;
            assets.fetchItem("broken", "http://127.0.0.1:" + host.getLocalPort() + "/broken", null, listener);
            waitUntil(() -> fetched[0] != null);
        }
        Reference.reachabilityFence(listener);
        assertFalse(fetched[0].isSuccess());
        // A body cut short leaves nothing cached under its key.
        assertNull(assets.getCachedFile("broken"));
    }

    @Test
    public void networkChangesReachTheConnectionMonitor() {
        VoxelSDK.initialize(app, "app-token", "secret");
        ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
        waitUntil(monitor::isConnectable);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Saved so the same network can be restored below.
        NetworkInfo network = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the broadcast's receiver on the main looper now, so the assert below sees its
        // effect.
        ShadowLooper.idleMainLooper();
        assertFalse(monitor.isConnectable());

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(monitor::isConnectable);

        // After stopMonitoring the broadcast no longer changes the monitor, so it keeps reporting
        // its last state, connectable.
        monitor.stopMonitoring();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(monitor.isConnectable());
    }
}
