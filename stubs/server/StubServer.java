/*
 * Stand-in for the SDK's servers, which can't be had here: the API host (sdk-host.example), the
 * asset host (static.example) and the VM that streams a session. One JVM process, started with a
 * data file: `java -Djavax.net.ssl.keyStore=... -cp target/server StubServer <data file>`.
 *
 * It listens on 127.0.0.1:443 (HTTPS, with the build's self-signed certificate for both names) and
 * answers ApiClient's paths from the data file's test machines, capacities and campaigns; a GET on
 * static.example serves a file from the data file's folder. A second listener on a free port plays
 * the VM: it reads a session's connection message, answers the stream's size and prints every line
 * the client sends. Every request prints one line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    // Signing and default params, left out of the printed lines.
    private static final Set<String> QUIET = Set.of("token", "timestamp", "signature", "platform",
            "device_id", "version", "client_bundle_id", "session_token");
    private static final Pattern SESSION_PATH =
            Pattern.compile("/app_sessions/(\\d+)/(update_metric|log_event)");

    private final JSONObject data;
    private final File folder;
    private final Map<Long, JSONObject> sessions = new ConcurrentHashMap<>();
    private long nextSessionId = 1;
    private int nextAd;
    private int streamPort;

    StubServer(JSONObject data, File folder) {
        this.data = data;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]).getAbsoluteFile();
        new StubServer(new JSONObject(Files.readString(file.toPath())), file.getParentFile()).start();
    }

    void start() throws Exception {
        ServerSocket vm = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        streamPort = vm.getLocalPort();
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = vm.accept();
                    new Thread(() -> stream(socket)).start();
                }
            } catch (IOException e) {
                System.out.println("VM listener stopped: " + e);
            }
        }).start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", this::handle);
        https.start();
        System.out.println("listening on 127.0.0.1:443, stream port " + streamPort);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = null;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            if (host.equals("static.example")) {
                File file = new File(folder, path);
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            } else {
                String answer = answer(method, path, params);
                body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
        int status = body == null ? 404 : 200;

        StringBuilder line = new StringBuilder(method + " " + path + " " + status);
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            if (!QUIET.contains(param.getKey())) {
                line.append(' ').append(param.getKey()).append('=').append(String.join(",", param.getValue()));
            }
        }
        System.out.println(line);

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /**
     * The API's answer, "" for an empty one, or null for 404.
     */
    private String answer(String method, String path, Map<String, List<String>> params) {
        switch (method + " " + path) {
            case "POST /api/machines/register":
                return new JSONObject().put("machine_id", first(params, "machine_id"))
                        .put("token", UUID.randomUUID().toString()).toString();
            case "GET /api/machines/test_machines":
                return new JSONObject().put("test_machines", data.getJSONArray("test_machines")).toString();
            case "GET /api/machines/check_capacity":
                return new JSONObject().put("capacities", capacities(params)).toString();
            case "GET /ad_server/request_ad": {
                JSONObject campaign = campaign(params);
                return campaign == null ? null : campaign.toString();
            }
            case "POST /ad_server/report":
                return "";
            case "POST /app_sessions.json":
                return createSession(params);
            default:
        }
        Matcher m = SESSION_PATH.matcher(path);
        if (method.equals("PUT") && m.matches()) {
            JSONObject session = sessions.get(Long.parseLong(m.group(1)));
            boolean known = session != null
                    && session.getString("session_token").equals(first(params, "session_token"));
            return known ? "{}" : null;
        }
        return null;
    }

    private JSONArray capacities(Map<String, List<String>> params) {
        List<String> datacenters = params.get("datacenter[]");
        String formFactor = first(params, "form_factor");
        JSONArray result = new JSONArray();
        for (Object item : data.getJSONArray("capacities")) {
            JSONObject capacity = (JSONObject) item;
            if ((datacenters == null || datacenters.contains(capacity.getString("datacenter")))
                    && (formFactor == null || formFactor.equals(capacity.getString("form_factor")))) {
                result.put(capacity);
            }
        }
        return result;
    }

    /**
     * The campaign that campaign_id names, or else the next one in turn; null when there is none.
     */
    private JSONObject campaign(Map<String, List<String>> params) {
        JSONArray campaigns = data.getJSONArray("campaigns");
        String id = first(params, "campaign_id");
        if (id == null) {
            return campaigns.isEmpty() ? null : campaigns.getJSONObject(nextAd++ % campaigns.length());
        }
        for (Object campaign : campaigns) {
            if (id.equals(String.valueOf(((JSONObject) campaign).getLong("campaign_id")))) {
                return (JSONObject) campaign;
            }
        }
        return null;
    }

    private String createSession(Map<String, List<String>> params) {
        JSONObject campaign = first(params, "campaign_id") == null ? null : campaign(params);
        if (campaign == null) {
            return null;
        }
        long id = nextSessionId++;
        String token = UUID.randomUUID().toString();
        sessions.put(id, new JSONObject().put("id", id).put("session_token", token).put("campaign", campaign));
        return new JSONObject().put("id", id).put("session_token", token).put("host", "127.0.0.1")
                .put("start_port", streamPort).put("app", campaign.getJSONObject("app"))
                .put("campaign", campaign).toString();
    }

    /**
     * One VM connection: the connection message, one line of stream info back, then every line
     * the client sends, until it closes.
     */
    private void stream(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String message = in.readLine();
            JSONObject session = null;
            for (JSONObject s : sessions.values()) {
                if (message != null && s.getString("session_token").equals(new JSONObject(message).optString("session_token"))) {
                    session = s;
                }
            }
            if (session == null) {
                System.out.println("VM refused: " + message);
                return;
            }
            long id = session.getLong("id");
            System.out.println("VM session " + id + " connected: " + message);
            JSONObject size = session.getJSONObject("campaign").getJSONObject("app").getJSONObject("stream");
            out.println(new JSONObject().put("width", size.getInt("width")).put("height", size.getInt("height")));
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("VM session " + id + ": " + line);
            }
            System.out.println("VM session " + id + " closed");
        } catch (IOException | RuntimeException e) {
            System.out.println("VM connection failed: " + e);
        }
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> params = new TreeMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }
}
