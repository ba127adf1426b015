package com.belriza.api;

import android.annotation.TargetApi;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CheckCapacityResponse;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.api.model.TestMachinesResponse;
import com.belriza.sdk.Config;
import com.belriza.sdk.VoxelAppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for developers consuming the Voxel API server.
 */
@TargetApi(3)
public class ApiClient implements ApiKeystore {

    public enum HTTPMethod { GET, PUT, POST, DELETE }

    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000; // ms
    public static final String DEFAULT_HOST = "sdk-host.example";

    private static final int BUFFER_SIZE = 1024*16;
    public static final String TAG = ApiClient.class.getSimpleName();

    private String host;
    private int port;
    private boolean useSSL;
    private Map<String, Object> defaultParams;
    private String token;
    private String secretKey;
    private ClientConnectionManager connectionManager;
    private DefaultHttpClient client;

    /**
     * Default constructor that uses the default host API server and SSL connection.
     */
    public ApiClient() {
        this(DEFAULT_HOST, true);
    }

    /**
     * Constructor that connects to the specified host API server using the appropriate port (443
     * if using SSL and 80 otherwise).
     *
     * @param host The host to connect to.
     * @param useSSL If true, then the connection will use SSL.
     */
    public ApiClient(final String host, final boolean useSSL) {
        // The port follows useSSL, 443 or 80; use the three-argument constructor for any other
        // port.
        this(host, (useSSL ? 443 : 80), useSSL);
    }

    /**
     * Constructor that connects to the host API server using the specified port.
     *
     * @param host The host to connect to.
     * @param useSSL If true, then the connection will use SSL.
     * @param port The port to connect to.
     */
    public ApiClient(final String host, final int port, final boolean useSSL) {
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
        defaultParams = new HashMap<String, Object>();
        // Every request carries these defaults unless a call's own parameters override them.
        defaultParams.put("platform", "android");
        initHttpClient();
    }

    /**
     * Returns the host.
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns true if SSL is being used, otherwise false.
     */
    public boolean isUseSSL() {
        return useSSL;
    }

    /**
     * Returns the API token, or null if none has been set.
     */
    @Override
    public String getToken() {
        return this.token;
    }

    /**
     * Set the API token.
     *
     * @param token API token.
     */
    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * Returns the secret key, or null if none has been set.
     */
    @Override
    public String getSecretKey() {
        return this.secretKey;
    }

    /**
     * Sets this secret key to be used to generate the request signatures.
     *
     * @param secretKey The secret key to set.
     */
    public void setSecretKey(final String secretKey) {
        this.secretKey = secretKey;
    }

    public void setDeviceId(final String deviceId) {
        defaultParams.put("device_id", deviceId);
    }

    public void setFormFactor(final int formFactor) {
        defaultParams.put("form_factor", formFactor);
    }

    public void setVersion(final String version) {
        defaultParams.put("version", version);
    }

    public void setBundleId(String bundleId) {
        defaultParams.put("client_bundle_id", bundleId);
    }

    /**
     * Register using a unique machine ID.
     *
     * @param machineId Unique machine ID that can be used by backend servers to associate with logs.
     * @param additionalParams Additional machine parameters.
     * @returns Server response, including token.
     */
    public ServerResponse register(final String machineId, final Map<String, Object> additionalParams)
            throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("machine_id", machineId);
        params.put("machine", additionalParams);
        return callJSONAPI(HTTPMethod.POST, "/api/machines/register", params);
    }

    /**
     * Creates a new streamed app session.
     * @param vcfg Parameters to specify for the session.
     *
     * @returns The Voxel session object.
     */
    public CreateSessionResponse createSession(final VoxelAppConfig vcfg)
            throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        // Each field is sent only when set, so the server applies its own default for anything
        // left out.
        if (vcfg.hasCampaignId()) {
            params.put("campaign_id", vcfg.getCampaignId());
        }
        if (vcfg.getAppId() != null) {
            params.put("app_id", vcfg.getAppId());
        }
        if (vcfg.getEndUserId() != null) {
            params.put("end_user_id", vcfg.getEndUserId());
        }
        if (vcfg.getDatacenters() != null) {
            // The list is joined with commas, e.g. ["us-east", "eu"] becomes "us-east,eu".
            // getCheckCapacity instead passes its array as it is.
            params.put("datacenter", getStringFromList(vcfg.getDatacenters()));
        }
        if (vcfg.getFormFactor() != null) {
            params.put("form_factor", vcfg.getFormFactor());
        }
        if (vcfg.hasSaveAppData()) {
            params.put("save_app_data", vcfg.getSaveAppData());
        }
        if (vcfg.hasRecordTouchEvent()) {
            params.put("record_touch_event", vcfg.getRecordTouchEvent());
        }
        if (vcfg.hasDisplayPlayback()) {
            params.put("display_playback", vcfg.getDisplayPlayback());
        }
        return new CreateSessionResponse(callJSONAPI(
                HTTPMethod.POST, "/app_sessions.json", params));
    }

    /**
     * Report a session metrics to the server.
     *
     * @param id Session ID.
     * @param token The session token.
     * @param success If the session was successful.
     * @param data Metrics data.
     *
     * @throws IOException If there is a problem with network communication.
     */
    public void updateSessionMetrics(final long id, final String token, final boolean success,
            final Map<String, Object> data)
            throws IOException {
        // Copies data so the caller's map is not changed; data must not be null or the copy throws
        // NullPointerException. The keys set below override any same-named keys in data.
        Map<String, Object> params = new HashMap<String, Object>(data);
        params.put("session_token", token);
        // The flag is sent as the string "true" or "false", not as a boolean.
        params.put("success", success ? "true" : "false");
        callJSONAPI(HTTPMethod.PUT, "/app_sessions/" + id + "/update_metric", params);
    }

    /**
     * Returns the test machines and their addresses.
     *
     * @return The test machines and their addresses.
     *
     * @throws IOException If there is a network error.
     */
    public TestMachinesResponse getTestMachines() throws IOException {
        return new TestMachinesResponse(callJSONAPI(
                HTTPMethod.GET, "/api/machines/test_machines", null));
    }

    /**
     * Checks the capacity of the Voxel service with particular restrictions.
     *
     * @param datacenters an array of datacenters to allow, or null to allow any.
     * @param formFactor Physical device property. Specifies what form factor and appliances to provide.
     *
     * @returns Current machine availability.
     *
     * @throws IOException If there is anetwork error.
     */
    public CheckCapacityResponse getCheckCapacity(final String[] datacenters, final String formFactor)
            throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        if (datacenters != null) {
            params.put("datacenter", datacenters);
        }
        if (formFactor != null) {
            params.put("form_factor", formFactor);
        }
        return new CheckCapacityResponse(callJSONAPI(
                HTTPMethod.GET, "/api/machines/check_capacity", params));
    }

    public CampaignInfo requestAd() throws IOException {
        return requestAd(null);
    }

    public CampaignInfo requestAd(Map<String, Object> parameters) throws IOException {
        // The caller's map is reused and gets a "store" entry added to it; a null map is replaced
        // by a new one.
        Map<String, Object> params = parameters;
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        params.put("store", Config.getStore());
        ServerResponse res = callJSONAPI(HTTPMethod.GET, "/ad_server/request_ad", params);
        // A null return means the server answered with a non-success status; network failures
        // still throw IOException.
        if (res.isSuccess()) {
            return new CampaignInfo(res.getData());
        } else {
            Log.w(TAG, "Could not retrieve ad, status code " + res.getStatusCode());
            return null;
        }
    }

    /**
     * Reports ad events to Voxel. Network errors are logged and otherwise ignored.
     * @param attrs The event attributes to report.
     */
    public void reportEvent(Map<String, Object> attrs) {
        try {
            // The response body is discarded, but it must be consumed so the connection returns to
            // the pool.
            HttpResponse res = sendRequest(HTTPMethod.POST, "/ad_server/report", attrs, true);
            if (res.getEntity() != null) {
                res.getEntity().consumeContent();
            }
        } catch (IOException e) {
            // Only IOException is caught; the failed attributes are logged at verbose level and
            // the event is dropped.
            Log.v(TAG, "Failed to report " + attrs);
        }
    }

    /**
     * Logs events during a VoxelFragment session.
     * @param id session id
     * @param token The session token.
     * @param eventData The event data to append to the session log.
     */
    public void logSessionEvent(final long id, final String token,
            final Map<String, Object> eventData) {
        // A null eventData sends nothing; errors from the PUT are swallowed so logging never
        // interrupts a session.
        if (eventData != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("session_token", token);
            params.put("data", eventData);
            String path = String.format("/app_sessions/%d/log_event", id);
            try {
                callJSONAPI(HTTPMethod.PUT, path, params);
            } catch (IOException e) {
                // Ignore errors when sending logs.
            }
        }
    }

    /**
     * Call Voxel API, signing the request.
     *
     * @param method HTTP method type (i.e. GET/POST/PUT/DELETE).
     * @param path Path for API call.
     * @param params Additional parameters. If empty, then null may be passed.
     *
     * @return The JSON response.
     *
     * @throws IOException
     */
    public ServerResponse callJSONAPI(final HTTPMethod method, final String path,
            final Map<String, Object> params) throws IOException {

        return callJSONAPI(method, path, params, true);
    }

    public ServerResponse callJSONAPI(final HTTPMethod method, final String path,
            final Map<String, Object> params, final boolean sign) throws IOException {

        HttpResponse res = sendRequest(method, path, params, sign);
        int statusCode = res.getStatusLine().getStatusCode();
        HttpEntity entity = res.getEntity();
        // Any status of 400 or above returns a response with no data and never reads the body. The
        // entity is still consumed, as on the success path below, to release the connection.
        if (statusCode >= 400) {
            if (entity != null) {
                entity.consumeContent();
            }
            return new ServerResponse(statusCode, null);
        }
        if (entity == null) {
            return new ServerResponse(statusCode, null);
        }
        StringBuffer buf = new StringBuffer();
        try {
            // The reader uses the platform default charset, since no encoding is given to
            // InputStreamReader.
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
            char[] part = new char[10 * 1024];
            int readSize = 0;
            // read returns -1 at end of stream; a 0-length read would just loop again.
            while ((readSize = reader.read(part)) >= 0) {
                buf.append(part, 0, readSize);
            }
        } finally {
            // Consuming the entity releases the pooled connection back to the manager even if
            // reading fails; without it the per-route limit of 5 could be exhausted.
            entity.consumeContent();
        }

        try {
            JSONObject data = new JSONObject(buf.toString());
            return new ServerResponse(statusCode, data);
        } catch (JSONException e) {
            // Unparseable bodies yield a response without data.
        }
        // Reached when the body is empty or not a JSON object; callers get the status code with
        // null data instead of an exception.
        return new ServerResponse(statusCode, null);
    }

    /**
     * Sends a signed request to the Voxel API server.
     *
     * @param method The HTTP method type.
     * @param path The request containing a URI definition.
     * @param params Additional parameters. If empty, then null may be passed.
     *
     * @return The response from the HTTP request.
     *
     * @throws IOException
     */
    public HttpResponse sendRequest(final HTTPMethod method, final String path,
            final Map<String, Object> params, boolean sign)
            throws IOException {

        // Later puts overwrite earlier ones, so a caller's params replace same-named defaults such
        // as "platform", "device_id" or "form_factor" for that request only. The defaults map
        // itself is copied, never changed by a call.
        Map<String, Object> allParams = new HashMap<String, Object>(defaultParams);
        if (params != null) {
            allParams.putAll(params);
        }
        // Every parameter, including the signature data, is carried in the URL; no method ever
        // attaches a request body, even for POST and PUT.
        String signedUrl = AuthHelper.getSignedUrl(this, getURLBase(), path, allParams);

        HttpRequestBase req = null;
        switch (method) {
            case GET:
                req = new HttpGet();
                break;
            case PUT:
                req = new HttpPut();
                break;
            case POST:
                req = new HttpPost();
                break;
            case DELETE:
                req = new HttpDelete();
                break;
            default:
                // Reached only if a new enum constant is added without a case here.
                throw new IOException("Unsupported method: " + method);
        }
        req.setURI(URI.create(signedUrl));
        return client.execute(req);
    }

    /**
     * The HttpClient containing additional settings
     * @return The http client
     */
    public HttpClient getHttpClient() {
        return this.client;
    }

    protected String getURLBase() {
        String scheme = useSSL ? "https" : "http";
        return scheme + "://" + host + ":" + port;
    }

    /**
     * Returns a comma separated string from a List.
     * @param l the list of values
     * @return comma separated list
     */
    protected String getStringFromList(List<String> l) {
        StringBuffer buf = new StringBuffer();
        String prefix = "";
        // An empty list yields an empty string. A null element throws NullPointerException.
        for (Object value : l) {
            buf.append(prefix);
            buf.append(value.toString());
            prefix = ",";
        }
        return buf.toString();
    }

    /**
     * Initialize the HttpClient without connecting.  Can set custom timeouts and thread pool settings
     * in this method.
     */
    private synchronized void initHttpClient() {
        // Create a connection manager with custom configuration.
        final HttpParams httpParams = new BasicHttpParams();
        // At most 5 concurrent connections to one host and port; further requests wait for a free
        // one.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(5);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        // The same 5000 ms limit applies both to connecting and to each wait for data on the
        // socket.
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);
        // Using the same params for the connection manager and the client keeps these limits
        // consistent.
        HttpProtocolParams.setUserAgent(httpParams, "Voxel Android Client");

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
        schemeRegistry.register(http);

        // Use the default SSL socket factory with browser-compatible hostname verification.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        // Certificates are still checked by the default factory; this only sets how the host name
        // is matched, allowing wildcard names.
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        Scheme https = new Scheme("https", sf, 443);
        schemeRegistry.register(https);

        // Kill any existing connections.
        if (connectionManager != null) {
            connectionManager.shutdown();
            Log.i(TAG, "Shutting down ClientConnectionManager.");
        }

        // Create an HTTP connection manager
        connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        // Create an HTTP client with the connection manager
        HttpClientParams.setAuthenticating(httpParams, true);
        HttpClientParams.setRedirecting(httpParams, true);
        // Disabling Expect: 100-continue avoids a round trip, and bodiless requests gain nothing
        // from it.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
        client = new DefaultHttpClient(connectionManager, httpParams);
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(final IOException exception, final int executionCount,
                    final HttpContext context) {
                // Retry only on NoHttpResponseException, for fewer than three executions.
                if (executionCount >= 3) {
                    return false;
                }
                // The request reached the server but no reply came back, often a stale pooled
                // connection, so it is sent again. This means a POST or PUT can reach the server
                // twice.
                if (exception instanceof NoHttpResponseException) {
                    Log.w(TAG, "ExecutionCount=" + executionCount +
                            ", NoHttpResponseException in retry handler");
                    return true;
                }
                // SSL protocol failures and all other IO errors are logged and never retried.
                if (exception instanceof SSLProtocolException) {
                    Log.w(TAG, "ExecutionCount=" + executionCount +
                            ", SSLProtocolException in retry handler");
                } else {
                    Log.w(TAG, "ExcecutionCount=" + executionCount +
                            ", Exception in retry handler: " + exception);
                }
                return false;
            }
        };
        client.setHttpRequestRetryHandler(retryHandler);
    }
}
