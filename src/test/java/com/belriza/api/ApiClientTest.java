/*
 * Tests ApiClient against a stub server process that is started once for the class from a sample
 * data file and stopped after the last test. Each test builds a new client with an app token and
 * secret key and calls one endpoint. It then checks the parsed response model and passes
 * server.await the line expected for the request: method, path, status, then the request's
 * parameters. Tests that need a session first create one through the createSession helper, and
 * later calls on that session send back its id and token.
 */
package com.belriza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belriza.ServerProcess;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.api.model.TestMachinesResponse;
import com.belriza.sdk.VoxelAppConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Shared by every test in the class; it is created in startServer and stopped in stopServer,
     * so a test must not stop it.
     */
    private static ServerProcess server;
    private ApiClient client;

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
        // A new client for each test, so credentials set in one test cannot carry into another.
        client = new ApiClient();
        client.setToken("app-token");
        client.setSecretKey("secret");
    }

    /**
     * Only the campaign id varies. The datacenters are fixed to "local" and "eu", which the
     * expected server line shows joined as datacenter=local,eu.
     */
    private CreateSessionResponse createSession(long campaignId) throws Exception {
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(campaignId);
        config.setDatacenters(Arrays.asList("local", "eu"));
        return client.createSession(config);
    }

    @Test
    public void register() throws Exception {
        ServerResponse res = client.register("machine-1", Collections.<String, Object>singletonMap("os", "android"));

        assertTrue(res.isSuccess());
        assertEquals("machine-1", res.getData().getString("machine_id"));
        assertNotNull(res.getData().getString("token"));
        // The nested map's key is expected in bracket form, machine[os], beside the flat
        // machine_id.
        server.await("POST /api/machines/register 200 machine[os]=android machine_id=machine-1");
    }

    @Test
    public void createSession() throws Exception {
        CreateSessionResponse res = createSession(1);

        assertTrue(res.isSuccess());
        assertTrue(res.getSessionId() > 0);
        assertNotNull(res.getSessionToken());
        assertEquals("127.0.0.1", res.getHost());
        // The start port must equal the stub's own streamPort, which ties the session response to
        // the stub rather than to a fixed number.
        assertEquals(server.streamPort, res.getStartPort());
        assertEquals("Blocks", res.getAppInfo().getName());
        assertEquals(1, res.getCampaignInfo().getCampaignId());
        server.await("POST /app_sessions.json 200 campaign_id=1 datacenter=local,eu");

        // An unknown campaign comes back as a response with status 404 rather than as an
        // exception, so callers must read getStatusCode.
        assertEquals(404, createSession(99).getStatusCode());
    }

    @Test
    public void updateSessionMetrics() throws Exception {
        CreateSessionResponse session = createSession(1);
        Map<String, Object> metrics = new HashMap<String, Object>();
        metrics.put("connect_delay_api", 12);

        client.updateSessionMetrics(session.getSessionId(), session.getSessionToken(), true, metrics);
        server.await("PUT /app_sessions/" + session.getSessionId() + "/update_metric 200 connect_delay_api=12 success=true");

        // Same metrics with a wrong token: the call itself does not throw, and only the server
        // line, with status 404 and success=false, shows the refusal.
        client.updateSessionMetrics(session.getSessionId(), "wrong", false, metrics);
        server.await("PUT /app_sessions/" + session.getSessionId() + "/update_metric 404 connect_delay_api=12 success=false");
    }

    @Test
    public void getTestMachines() throws Exception {
        TestMachinesResponse res = client.getTestMachines();

        // The first machine carries datacenter, host and port; only the host of the second one is
        // checked.
        assertEquals(2, res.getTestMachines().size());
        TestMachinesResponse.TestMachine machine = res.getTestMachines().get(0);
        assertEquals("local", machine.getDatacenter());
        assertEquals("127.0.0.1", machine.getHost());
        assertEquals(443, machine.getPort());
        assertEquals("localhost", res.getTestMachines().get(1).getHost());
    }

    @Test
    public void getCheckCapacity() throws Exception {
        ServerResponse res = client.getCheckCapacity(new String[] {"local"}, "PHONE");

        assertEquals(1, res.getData().getJSONArray("capacities").length());
        assertEquals(4, res.getData().getJSONArray("capacities").getJSONObject(0).getInt("available"));
        // With a null datacenter array the answer covers both capacities, against one when
        // filtered to "local".
        assertEquals(2, client.getCheckCapacity(null, "PHONE").getData().getJSONArray("capacities").length());
    }

    @Test
    public void requestAd() throws Exception {
        CampaignInfo first = client.requestAd();
        CampaignInfo next = client.requestAd();
        // Campaigns are served in turn and wrap after three: a first id of 3 gives 3 % 3 + 1 = 1,
        // and a first id of 1 gives 2.
        assertEquals(first.getCampaignId() % 3 + 1, next.getCampaignId());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("campaign_id", 3);
        assertEquals("Gems", client.requestAd(params).getAppInfo().getName());
        // The expected line includes a store parameter that the test never put in params.
        server.await("GET /ad_server/request_ad 200 campaign_id=3 store=google_play");

        params.put("campaign_id", 99);
        // An unknown campaign yields null rather than an exception.
        assertNull(client.requestAd(params));
    }

    @Test
    public void reportEvent() {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("event", "will_play");
        attrs.put("campaign_id", 2);

        // reportEvent returns nothing to check, so only the server line confirms that the event
        // arrived.
        client.reportEvent(attrs);
        server.await("POST /ad_server/report 200 campaign_id=2 event=will_play");
    }

    @Test
    public void logSessionEvent() throws Exception {
        CreateSessionResponse session = createSession(1);

        client.logSessionEvent(session.getSessionId(), session.getSessionToken(),
                Collections.<String, Object>singletonMap("name", "frame received"));
        // The map key is expected nested as data[name], with its space left as is in the line.
        server.await("PUT /app_sessions/" + session.getSessionId() + "/log_event 200 data[name]=frame received");
    }

    @Test
    public void callJSONAPIGivesNoDataForErrorsAndBodiesThatAreNotJSON() throws Exception {
        ServerResponse missing = client.callJSONAPI(ApiClient.HTTPMethod.GET, "/nowhere", null);
        assertEquals(404, missing.getStatusCode());
        // An error status still gives a response object, but with no parsed data.
        assertNull(missing.getData());

        ServerResponse empty = client.callJSONAPI(ApiClient.HTTPMethod.POST, "/ad_server/report", null);
        assertTrue(empty.isSuccess());
        // Success with a body that is not JSON also leaves the data null, so isSuccess and getData
        // must be checked separately.
        assertNull(empty.getData());

        // A client built through the two-argument constructor fetches a PNG; its body cannot parse
        // as JSON, so the data is null.
        ServerResponse image = new ApiClient("static.example", true)
                .callJSONAPI(ApiClient.HTTPMethod.GET, "/android-sdk/close_button.png", null);
        assertTrue(image.isSuccess());
        assertNull(image.getData());
    }

    /**
     * Six error answers in a row and then a successful call: if error answers kept their
     * connections open, the last call could block, and the 60 second timeout would fail the test
     * instead of letting it hang.
     */
    @Test(timeout = 60000)
    public void errorAnswersReleaseTheirConnections() throws Exception {
        for (int i = 0; i < 6; i++) {
            assertEquals(404, client.callJSONAPI(ApiClient.HTTPMethod.GET, "/nowhere", null).getStatusCode());
        }
        assertTrue(client.getTestMachines().isSuccess());
    }
}
