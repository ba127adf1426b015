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

import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.HashSet;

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
        VoxelSDK.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializeCachesAssetsMeasuresMachinesAndQueuesAnAd() {
        VoxelSDK.initialize(app, "app-token", "secret");
        // Garbage is collected while the ad's assets download, as on a device.
        waitUntil(() -> {
            System.gc();
            return VoxelSDK.getConnectionMonitor().isConnectable() && VoxelSDK.getAdManager().hasAd();
        });

        assertTrue(VoxelSDK.canRunSession());
        assertTrue(VoxelSDK.canDisplayAd());
        assertEquals(new HashSet<>(Arrays.asList("local", "nearby")),
                new HashSet<>(VoxelSDK.getConnectionMonitor().getBestDatacenters()));
        assertTrue(VoxelSDK.getConnectionMonitor().getMinimumLatency() >= 1);
        for (StaticAsset asset : StaticAsset.values()) {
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
        assertNotNull(server.find("GET /ad_server/request_ad 200 campaign_id=3"));
    }

    @Test
    public void aStaticCampaignWithAnIconIsQueuedOnce() {
        VoxelSDK.initialize(app, "app-token", "secret");
        AdManager adManager = new AdManager();
        CampaignInfo[] fetched = {null};
        adManager.fetch(2, campaign -> fetched[0] = campaign);
        waitUntil(() -> fetched[0] != null);
        // Assets download one after another, so a fetch started now ends after the icon's.
        AppIcon icon = fetched[0].getAppInfo().getIcon();
        boolean[] iconFetched = {false};
        AssetManager.FetchListener afterIcon = (success, item) -> iconFetched[0] = true;
        VoxelSDK.getAssetManager().fetchItem(icon.getAssetKey(), icon.getURL(), null, afterIcon);
        waitUntil(() -> iconFetched[0]);
        Reference.reachabilityFence(afterIcon);

        assertNotNull(adManager.getCampaignById(2, true));
        assertNull(adManager.getCampaignById(2, false));
    }

    @Test
    public void networkChangesReachTheConnectionMonitor() {
        VoxelSDK.initialize(app, "app-token", "secret");
        ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
        waitUntil(monitor::isConnectable);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(monitor.isConnectable());

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(monitor::isConnectable);

        monitor.stopMonitoring();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(monitor.isConnectable());
    }
}
