package com.dranotia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the location cloud, started in-process by the tests and the example. The real
 * cloud can't be had here; this one serves what the SDK's clients expect (notes/protocol.md):
 * the websocket terminator ({@link Terminator}, TLS on 127.0.0.1:443), and on 127.0.0.2 the
 * HTTPS API (enrolment, the kill-switch file, remote log level, alert webhooks) and the plain-HTTP
 * AP-info page.
 * The JVM finds it through -Djdk.net.hosts.file=stubs/hosts. Its data (org, site, map, beacons,
 * virtual beacons, zone) is stubs/server/standin-data.json; the TLS material is in stubs/tls.
 */
public class StandInCloud {
    private static final String API_ADDRESS = "127.0.0.2";
    private static final String TERMINATOR_ADDRESS = "127.0.0.1";
    private static final char[] TLS_PASSWORD = "standin".toCharArray();
    private static StandInCloud running;

    final JSONObject data;
    final X509Certificate serverCertificate;
    /** Client names by device UUID (the device part of the hello id). */
    final Map<String, String> clientNames = new ConcurrentHashMap<>();
    /** Remote log levels by device UUID, as a test sets them. */
    public final Map<String, Integer> logLevels = new ConcurrentHashMap<>();
    /** Bodies posted to the alert and heartbeat webhooks. */
    public final List<String> webhookPosts = new CopyOnWriteArrayList<>();
    /** Decoded ep-telemetry bodies (logs, metrics, app-modified locations). */
    public final List<JSONObject> telemetry = new CopyOnWriteArrayList<>();
    /** The kill-switch file the CDN serves; null serves none. */
    private volatile String killSwitch;
    /** Decoded ep-req bodies (location requests), as the clients sent them. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final Terminator terminator;
    private final HttpsServer api;
    private final HttpServer apInfo;

    /** Starts the stand-in once per JVM; later calls return the running one. */
    public static synchronized StandInCloud start() throws Exception {
        if (running == null) {
            running = new StandInCloud(new File("stubs/server/standin-data.json"), new File("stubs/tls/server.p12"));
        }
        return running;
    }

    private StandInCloud(File dataFile, File keyStoreFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        fillParents();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, TLS_PASSWORD);
        }
        serverCertificate = (X509Certificate) keyStore.getCertificate("server");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, TLS_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        terminator = new Terminator(this, new InetSocketAddress(InetAddress.getByName(TERMINATOR_ADDRESS), 443), tls);
        terminator.start();

        api = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_ADDRESS), 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(tls));
        api.createContext("/api/v1/mobile/verify/", this::enrol);
        api.createContext("/api/v1/mobile/loglevel/", this::logLevel);
        api.createContext("/services/", exchange -> {
            webhookPosts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, "ok");
        });
        killSwitch = new String(Files.readAllBytes(new File(dataFile.getParentFile(), "kill-switch.json").toPath()), StandardCharsets.UTF_8);
        api.createContext("/mobile-sdk/", this::killSwitchFile);
        api.setExecutor(Executors.newCachedThreadPool());
        api.start();

        apInfo = HttpServer.create(new InetSocketAddress(InetAddress.getByName(API_ADDRESS), 80), 0);
        StringBuilder page = new StringBuilder();
        JSONObject info = data.getJSONObject("apinfo");
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            page.append(key).append(": ").append(info.getString(key)).append("\r\n");
        }
        apInfo.createContext("/", exchange -> reply(exchange, 200, page.toString()));
        apInfo.start();
    }

    /** Served objects carry their org and site ids, taken from their parents in the data file. */
    private void fillParents() throws JSONException {
        String orgId = org().getString("id");
        Map<String, String> siteOfMap = new HashMap<>();
        for (String list : new String[] {"sites", "maps", "devices", "vbeacons"}) {
            JSONArray items = data.getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i).put("org_id", orgId);
                if (list.equals("maps")) {
                    siteOfMap.put(item.getString("id"), item.getString("site_id"));
                } else if (item.has("map_id")) {
                    item.put("site_id", siteOfMap.get(item.getString("map_id")));
                }
            }
        }
    }

    public void stop() {
        try {
            terminator.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        api.stop(0);
        apInfo.stop(0);
        synchronized (StandInCloud.class) {
            running = null;
        }
    }

    public JSONObject org() throws JSONException {
        return data.getJSONObject("org");
    }

    /** POST /api/v1/mobile/verify/{token}: a known token gives the org's name, id and secret. */
    private void enrol(HttpExchange exchange) throws IOException {
        try {
            enrolOrRefuse(exchange);
        } catch (JSONException e) {
            reply(exchange, 400, "{\"details\":\"bad request\"}");
        }
    }

    private void enrolOrRefuse(HttpExchange exchange) throws IOException, JSONException {
        String token = exchange.getRequestURI().getPath().substring("/api/v1/mobile/verify/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String deviceId = new JSONObject(body.isEmpty() ? "{}" : body).optString("device_id");
        JSONObject org = org();
        JSONArray tokens = org.getJSONArray("tokens");
        JSONObject answer = new JSONObject().put("details", "invalid token");
        for (int i = 0; i < tokens.length(); i++) {
            if (tokens.getString(i).equals(token)) {
                answer = new JSONObject().put("name", org.getString("name")).put("org_id", org.getString("id"))
                        .put("secret", org.getString("secret")).put("device_id", deviceId).put("id", deviceId);
            }
        }
        reply(exchange, 200, answer.toString());
    }

    /** GET /api/v1/mobile/loglevel/{uuid}: the level set for that device, else 404. */
    private void logLevel(HttpExchange exchange) throws IOException {
        String uuid = exchange.getRequestURI().getPath().substring("/api/v1/mobile/loglevel/".length());
        Integer level = logLevels.get(uuid);
        if (level == null) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        } else {
            reply(exchange, 200, "{\"level\":" + level + "}");
        }
    }

    /** Replaces the kill-switch file the CDN serves (GET /mobile-sdk/kill-switch.json); null serves none (404). */
    public void serveKillSwitch(String file) {
        killSwitch = file;
    }

    private void killSwitchFile(HttpExchange exchange) throws IOException {
        String file = killSwitch;
        if (file == null || !exchange.getRequestURI().getPath().endsWith("/kill-switch.json")) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        } else {
            reply(exchange, 200, file);
        }
    }

    /** From now on enrolment with this token answers 200 with an empty body. */
    public void answerEnrolmentEmpty(String token) {
        api.createContext("/api/v1/mobile/verify/" + token, exchange -> reply(exchange, 200, ""));
    }

    /** Sends a client message of another kind than the zone and virtual-beacon events to every connected client. */
    public void sendClientMessage(String type, JSONObject message) throws JSONException {
        terminator.notifyClients(type, message);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
