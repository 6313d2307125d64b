package com.dranotia.standin;

import com.dranotia.android.MistSSLCipherSuite;
import com.dranotia.android.OCRA;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in websocket terminator of the location cloud (see StandInCloud). Each binary frame is
 * version, flags, subject length, subject, handle and body (notes/protocol.md 2.2). It answers
 * ping, get-time, the ep-auth OCRA handshake, ep-rest queries on its data, and each ep-req with
 * a location computed from the beacons and RSSIs in the request; it sends zone and
 * virtual-beacon events on ep-client-msg and keeps ep-telemetry bodies.
 */
class Terminator extends WebSocketServer {
    private static final Pattern SITE_PART = Pattern.compile("/sites/([^/]+)/(devices|maps|stats/zones|rfdiags)(?:/([^/]+)/stop)?");
    private static final Pattern MAP_VBEACONS = Pattern.compile("/maps/([^/]+)/vbeacons");
    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInCloud cloud;

    /** What the terminator knows of one connection. */
    private static class Session {
        JSONObject hello;
        String key;
        String qs;
        long datetimeNs;
        boolean authed;
        String mapId;
        double x;
        double y;
        long timeMs;
        final Set<String> insideZones = new HashSet<>();
        final Map<String, Long> vbeaconSent = new HashMap<>();
        /** Maps whose virtual beacons the client has fetched: only it can resolve their events. */
        final Set<String> vbeaconMaps = new HashSet<>();
        JSONObject rfdiag;

        String device() {
            String id = hello.optString("id");
            return id.substring(id.indexOf('.') + 1);
        }
    }

    Terminator(StandInCloud cloud, InetSocketAddress address, SSLContext tls) {
        super(address);
        this.cloud = cloud;
        SSLParameters parameters = new SSLParameters(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, new String[] {"TLSv1.2"});
        setWebSocketFactory(new SSLParametersWebSocketServerFactory(tls, parameters));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Text frames only count as liveness on the client side; nothing to answer.
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("stand-in terminator: " + ex);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] frame = new byte[message.remaining()];
        message.get(frame);
        int subjectLength = frame[2] & 0xFF;
        String subject = new String(frame, 3, subjectLength, StandardCharsets.UTF_8).toLowerCase();
        byte handle = frame[3 + subjectLength];
        byte[] body = Arrays.copyOfRange(frame, 4 + subjectLength, frame.length);
        Session session = conn.getAttachment();
        try {
            switch (subject) {
                case "ping":
                    send(conn, "pong", (byte) 0, body);
                    break;
                case "get-time":
                    send(conn, "get-time", handle, String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
                    break;
                case "ep-auth":
                    authenticate(conn, session, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "ep-rest":
                    if (session.authed) {
                        send(conn, "ep-rest", handle, rest(session, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                case "ep-req":
                    if (session.authed) {
                        JSONObject request = new JSONObject(new String(decode(body), StandardCharsets.UTF_8));
                        cloud.requests.add(request);
                        locate(conn, session, handle, request);
                    }
                    break;
                case "ep-telemetry":
                    cloud.telemetry.add(new JSONObject(new String(decode(body), StandardCharsets.UTF_8)));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.err.println("stand-in terminator: dropped " + subject + ": " + e);
        }
    }

    private static void send(WebSocket conn, String subject, byte handle, byte[] body) {
        byte[] subjectBytes = subject.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(4 + subjectBytes.length + body.length);
        frame.put((byte) 0x01).put((byte) 0x02).put((byte) subjectBytes.length).put(subjectBytes).put(handle).put(body);
        conn.send(frame.array());
    }

    /** A body starting with 0x01 is raw DEFLATE data followed by the 8-byte gzip trailer. */
    private static byte[] decode(byte[] body) throws Exception {
        if (body.length == 0 || body[0] != 0x01) {
            return body;
        }
        Inflater inflater = new Inflater(true);
        inflater.setInput(body, 1, body.length - 9);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!inflater.finished() && !inflater.needsInput()) {
            out.write(chunk, 0, inflater.inflate(chunk));
        }
        inflater.end();
        return out.toByteArray();
    }

    // ---- ep-auth: RFC 6287 mutual challenge-response with the project's OCRA --------------------

    private void authenticate(WebSocket conn, Session session, JSONObject message) throws Exception {
        if (message.has("QC")) {
            session.hello = message;
            session.authed = false;
            String id = message.getString("id");
            JSONObject org = cloud.org();
            if (!id.substring(0, Math.max(0, id.indexOf('.'))).equals(org.getString("id"))) {
                send(conn, "ep-auth", (byte) 0, "{\"version\":2,\"authed\":false}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String secret = org.getString("secret");
            session.key = secret.length() / 2 >= 32 ? secret : sha256Hex(secret);
            StringBuilder qs = new StringBuilder();
            for (int i = 0; i < 43; i++) {
                qs.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
            }
            session.qs = qs.append('=').toString();
            session.datetimeNs = System.currentTimeMillis() * 1_000_000L;
            String rs = OCRA.generateOCRA("", session.key, message.getLong("counter"), message.getString("QC"), session.qs, "",
                    sha256Hex(sessionString(conn, message, "SERVER")), session.datetimeNs);
            JSONObject reply = new JSONObject().put("version", 2).put("suite", 1).put("RS", rs).put("QS", session.qs)
                    .put("datetime_ns", session.datetimeNs).put("ENV", "standin").put("ServerName", "standin-terminator");
            send(conn, "ep-auth", (byte) 0, reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if (session.hello != null && session.key != null) {
            String expected = OCRA.generateOCRA("", session.key, session.hello.getLong("counter"), session.qs,
                    session.hello.getString("QC"), "", sha256Hex(sessionString(conn, session.hello, "CLIENT")), session.datetimeNs);
            session.authed = expected.replace(" ", "").equalsIgnoreCase(message.optString("RC"));
            JSONObject reply = new JSONObject().put("version", 2).put("authed", session.authed);
            if (session.authed) {
                reply.put("nextcounter", session.hello.getLong("counter") + 1)
                        .put("Features", new JSONObject().put("ProtobufTelemetry", false).put("SmallTelemetryHeader", false));
            }
            send(conn, "ep-auth", (byte) 0, reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String sessionString(WebSocket conn, JSONObject hello, String entity) throws Exception {
        int cipher = MistSSLCipherSuite.getCipher(conn.getSSLSession().getCipherSuite());
        String cert = BaseEncoding.base16().lowerCase().encode(cloud.serverCertificate.getEncoded());
        return "START, Version " + hello.getInt("version") + ", ID " + hello.getString("id") + ", Model " + hello.getString("model")
                + ", Firmware " + hello.getString("firmware") + ", Suite " + hello.getInt("suite") + ", Cert " + cert
                + ", CipherSuite " + cipher + ", Entity " + entity + ", END";
    }

    private static String sha256Hex(String text) {
        return Hashing.sha256().hashString(text, StandardCharsets.UTF_8).toString();
    }

    // ---- ep-rest ---------------------------------------------------------------------------------

    private String rest(Session session, String request) throws JSONException {
        String method = "GET";
        String url = request.trim();
        JSONObject payload = null;
        if (url.startsWith("{")) {
            JSONObject query = new JSONObject(url);
            method = query.optString("method", "GET");
            url = query.getString("url");
            payload = query.optJSONObject("payload");
        }
        if (url.equals("/sites")) {
            return cloud.data.getJSONArray("sites").toString();
        }
        if (url.equals("/sites/search")) {
            return sitesHeard(payload).toString();
        }
        if (url.equals("/self")) {
            if (method.equals("PUT") && payload != null && payload.has("name")) {
                cloud.clientNames.put(session.device(), payload.getString("name"));
            }
            return new JSONObject().put("id", session.device()).put("name", cloud.clientNames.getOrDefault(session.device(), "Anonymous"))
                    .put("org_id", cloud.org().getString("id")).put("device_id", session.device()).toString();
        }
        Matcher vbeacons = MAP_VBEACONS.matcher(url);
        if (vbeacons.matches()) {
            session.vbeaconMaps.add(vbeacons.group(1));
            return filter("vbeacons", "map_id", vbeacons.group(1)).toString();
        }
        Matcher site = SITE_PART.matcher(url);
        if (site.matches()) {
            switch (site.group(2)) {
                case "devices":
                    return filter("devices", "site_id", site.group(1)).toString();
                case "maps":
                    return filter("maps", "site_id", site.group(1)).toString();
                case "stats/zones":
                    return zoneStats(site.group(1)).toString();
                default:
                    return rfdiag(session, site.group(1), site.group(3), payload).toString();
            }
        }
        return new JSONObject().put("error", "not found").put("url", url).toString();
    }

    private JSONArray filter(String list, String key, String value) throws JSONException {
        JSONArray all = cloud.data.getJSONArray(list);
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                result.put(all.getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * Site search: the sites with a device whose beacons were heard. The payload is
     * {"eddystone_uids":{namespace:[instance, ...]}}; a device's namespace is the first 20 hex
     * digits of its uuid, each beam's instance its major and minor, low byte first, then 0000.
     */
    private JSONArray sitesHeard(JSONObject payload) throws JSONException {
        JSONObject heard = payload == null ? null : payload.optJSONObject("eddystone_uids");
        Set<String> siteIds = new HashSet<>();
        JSONArray devices = cloud.data.getJSONArray("devices");
        for (int i = 0; heard != null && i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            JSONArray instances = heard.optJSONArray(device.getString("uuid").replace("-", "").substring(0, 20).toLowerCase());
            JSONArray minors = device.getJSONArray("minors");
            for (int j = 0; instances != null && j < instances.length(); j++) {
                for (int k = 0; k < minors.length(); k++) {
                    if (instances.getString(j).equalsIgnoreCase(lowByteFirst(device.getInt("major")) + lowByteFirst(minors.getInt(k)) + "0000")) {
                        siteIds.add(device.getString("site_id"));
                    }
                }
            }
        }
        JSONArray sites = cloud.data.getJSONArray("sites");
        JSONArray result = new JSONArray();
        for (int i = 0; i < sites.length(); i++) {
            if (siteIds.contains(sites.getJSONObject(i).getString("id"))) {
                result.put(sites.getJSONObject(i));
            }
        }
        return result;
    }

    private static String lowByteFirst(int value) {
        return String.format("%02x%02x", value & 0xFF, (value >> 8) & 0xFF);
    }

    /** The site's zones, each with the number of connected clients now inside it. */
    private JSONObject zoneStats(String siteId) throws JSONException {
        JSONArray zones = new JSONArray();
        JSONArray maps = filter("maps", "site_id", siteId);
        for (int m = 0; m < maps.length(); m++) {
            JSONArray mapZones = filter("zones", "map_id", maps.getJSONObject(m).getString("id"));
            for (int i = 0; i < mapZones.length(); i++) {
                JSONObject zone = mapZones.getJSONObject(i);
                int clients = 0;
                for (WebSocket other : getConnections()) {
                    Session session = other.getAttachment();
                    clients += session != null && session.insideZones.contains(zone.getString("id")) ? 1 : 0;
                }
                zones.put(new JSONObject().put("id", zone.getString("id")).put("name", zone.optString("name"))
                        .put("map_id", zone.getString("map_id")).put("num_clients", clients));
            }
        }
        return new JSONObject().put("zones", zones);
    }

    /** Starts (stopId null) or stops an RF-diag recording on the map of the client's last location. */
    private JSONObject rfdiag(Session session, String siteId, String stopId, JSONObject payload) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        if (stopId == null) {
            session.rfdiag = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("name", payload == null ? "" : payload.optString("name")).put("type", "sdkclient")
                    .put("map_id", session.mapId == null ? "" : session.mapId).put("sdkclient_uuid", session.device())
                    .put("is_sitesurvey", payload != null && payload.has("sitesurvey_path_id"))
                    .put("sitesurvey_path_id", payload == null ? "" : payload.optString("sitesurvey_path_id"))
                    .put("start_time", now).put("created_time", now).put("duration", 180).put("site_id", siteId);
            return session.rfdiag;
        }
        if (session.rfdiag == null || !session.rfdiag.getString("id").equals(stopId)) {
            return new JSONObject().put("error", "not found").put("id", stopId);
        }
        return session.rfdiag.put("duration", now - session.rfdiag.getLong("start_time"));
    }

    // ---- ep-req: location from the heard beacons ---------------------------------------------------

    private void locate(WebSocket conn, Session session, byte handle, JSONObject request) throws JSONException {
        long started = System.currentTimeMillis();
        JSONArray beacons = request.optJSONArray("Beacon");
        Map<JSONObject, Double> heard = new HashMap<>();
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            JSONArray rssis = beacon.optJSONArray("RSSIs");
            double sum = 0;
            int count = 0;
            for (int j = 0; rssis != null && j < rssis.length(); j++) {
                sum += rssis.getDouble(j);
                count++;
            }
            JSONObject device = device(beacon.optString("UUID"), beacon.optInt("Major", -1), beacon.optInt("Minor", -1));
            if (count == 0 || device == null || sum / count <= -105) {
                continue;
            }
            heard.merge(device, sum / count, Math::max);
        }
        // The map with the largest total weight wins; only its devices place the client.
        Map<String, Double> mapWeights = new HashMap<>();
        for (Map.Entry<JSONObject, Double> entry : heard.entrySet()) {
            mapWeights.merge(entry.getKey().getString("map_id"), weight(entry.getValue()), Double::sum);
        }
        String mapId = mapWeights.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        if (mapId == null) {
            return;
        }
        JSONObject map = filter("maps", "id", mapId).getJSONObject(0);
        double ppm = map.optDouble("ppm", 1.0);
        double sumW = 0;
        double cx = 0;
        double cy = 0;
        double strongest = -200;
        int used = 0;
        for (Map.Entry<JSONObject, Double> entry : heard.entrySet()) {
            if (entry.getKey().getString("map_id").equals(mapId)) {
                double w = weight(entry.getValue());
                sumW += w;
                cx += w * entry.getKey().getDouble("x") / ppm;
                cy += w * entry.getKey().getDouble("y") / ppm;
                strongest = Math.max(strongest, entry.getValue());
                used++;
            }
        }
        cx /= sumW;
        cy /= sumW;
        double spread = 0;
        for (Map.Entry<JSONObject, Double> entry : heard.entrySet()) {
            if (entry.getKey().getString("map_id").equals(mapId)) {
                spread += weight(entry.getValue()) * (Math.pow(entry.getKey().getDouble("x") / ppm - cx, 2)
                        + Math.pow(entry.getKey().getDouble("y") / ppm - cy, 2));
            }
        }
        long timeMs = request.optLong("TimeMs", started);
        boolean speedSet = mapId.equals(session.mapId) && timeMs > session.timeMs && timeMs - session.timeMs <= 5000;
        double speed = speedSet ? Math.hypot(cx - session.x, cy - session.y) * 1000.0 / (timeMs - session.timeMs) : 0;
        session.mapId = mapId;
        session.x = cx;
        session.y = cy;
        session.timeMs = timeMs;

        JSONObject device = request.optJSONObject("Device");
        JSONObject reply = new JSONObject()
                .put("ReplyPath", new JSONObject().put("Topic", request.optString("Topic")).put("Opaque", session.hello.optString("id")))
                .put("MistID", request.optString("MistID")).put("UniqueID", device == null ? "" : device.optString("UniqueID"))
                .put("Timestamp", request.optString("Date")).put("MapName", mapId)
                .put("XFloat", cx).put("YFloat", cy).put("X", cx).put("Y", cy)
                .put("Motion", motion(request.optJSONArray("LinearAcc")))
                .put("Radius", Math.max(1, Math.round(Math.sqrt(spread / sumW))))
                .put("Probability", Math.round(100.0 * used / (used + 1)))
                .put("SpeedSet", speedSet).put("Speed", speed)
                .put("RawEstimate", new JSONObject().put("X", cx).put("Y", cy).put("Z", 0.0))
                .put("Sequence", new JSONObject().put("Id", request.optInt("SeqNum")))
                .put("ErrorPresent", false).put("Empty", false);
        Double angle = heading(request.optJSONArray("Compass"));
        reply.put("AngleSet", angle != null).put("Angle", angle == null ? 0.0 : angle);
        reply.put("InfoFromTerminator", new JSONObject().put("ID", session.hello.optString("id"))
                .put("OrgID", cloud.org().getString("id")).put("SiteID", map.optString("site_id"))
                .put("Timestamp", String.valueOf(System.currentTimeMillis())).put("Terminator", "standin")
                .put("Latency_ms", System.currentTimeMillis() - started));
        send(conn, "ep-req", handle, reply.toString().getBytes(StandardCharsets.UTF_8));
        sendEvents(conn, session, strongest);
    }

    private JSONObject device(String uuid, int major, int minor) throws JSONException {
        JSONArray devices = cloud.data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            JSONArray minors = device.getJSONArray("minors");
            if (device.getString("uuid").equalsIgnoreCase(uuid) && device.getInt("major") == major) {
                for (int j = 0; j < minors.length(); j++) {
                    if (minors.getInt(j) == minor) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    /** 1/d^2, with d from a log-distance model (-45 dBm at 1 m, exponent 2.2), clamped to 0.5..50 m. */
    private static double weight(double rssi) {
        double distance = Math.min(50, Math.max(0.5, Math.pow(10, (-45 - rssi) / 22.0)));
        return 1 / (distance * distance);
    }

    private static boolean motion(JSONArray linearAcc) {
        for (int i = 0; linearAcc != null && i < linearAcc.length(); i++) {
            JSONObject a = linearAcc.optJSONObject(i);
            if (a != null && Math.pow(a.optDouble("X", 0), 2) + Math.pow(a.optDouble("Y", 0), 2) + Math.pow(a.optDouble("Z", 0), 2) > 0.007) {
                return true;
            }
        }
        return false;
    }

    /** Circular mean of the compass headings, in degrees, or null without any. */
    private static Double heading(JSONArray compass) {
        double sin = 0;
        double cos = 0;
        int count = 0;
        for (int i = 0; compass != null && i < compass.length(); i++) {
            JSONObject c = compass.optJSONObject(i);
            if (c != null && c.has("magnetic")) {
                sin += Math.sin(Math.toRadians(c.optDouble("magnetic")));
                cos += Math.cos(Math.toRadians(c.optDouble("magnetic")));
                count++;
            }
        }
        return count == 0 ? null : (Math.toDegrees(Math.atan2(sin, cos)) + 360) % 360;
    }

    // ---- ep-client-msg: zone and virtual-beacon events -------------------------------------------

    private void sendEvents(WebSocket conn, Session session, double strongestRssi) throws JSONException {
        JSONObject org = cloud.org();
        JSONArray zones = filter("zones", "map_id", session.mapId);
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            boolean inside = contains(zone.getJSONArray("vertices_m"), session.x, session.y);
            if (inside != session.insideZones.contains(zone.getString("id"))) {
                if (inside) {
                    session.insideZones.add(zone.getString("id"));
                } else {
                    session.insideZones.remove(zone.getString("id"));
                }
                JSONObject message = eventMessage(session, org).put("ZoneID", zone.getString("id")).put("Trigger", inside ? "in" : "out")
                        .put("Extra", zone.optString("name")).put("Point", new JSONObject().put("x", session.x).put("y", session.y).put("z", 0.0))
                        .put("SessionBehavior", inside ? "enter" : "exit").put("SinceTimeEpoch", session.timeMs / 1000)
                        .put("Duration", 0).put("DeltaDuration", 0);
                sendNotification(conn, session, "zones-events", message);
            }
        }
        JSONArray vbeacons = session.vbeaconMaps.contains(session.mapId) ? filter("vbeacons", "map_id", session.mapId) : new JSONArray();
        for (int i = 0; i < vbeacons.length(); i++) {
            JSONObject vbeacon = vbeacons.getJSONObject(i);
            double distance = Math.hypot(vbeacon.getDouble("x_m") - session.x, vbeacon.getDouble("y_m") - session.y);
            long last = session.vbeaconSent.getOrDefault(vbeacon.getString("id"), 0L);
            if (distance < 5 && System.currentTimeMillis() - last >= 10_000) {
                session.vbeaconSent.put(vbeacon.getString("id"), System.currentTimeMillis());
                JSONObject message = eventMessage(session, org).put("vbID", vbeacon.getString("id")).put("vbUUID", vbeacon.getString("uuid"))
                        .put("vbMajor", vbeacon.getInt("major")).put("vbMinor", vbeacon.getInt("minor"))
                        .put("proximity", distance < 0.5 ? "immediate" : distance < 3 ? "near" : "far")
                        .put("distance", distance).put("rssi", strongestRssi).put("Extra", vbeacon.optString("name"))
                        .put("Point", new JSONObject().put("x", vbeacon.getDouble("x")).put("y", vbeacon.getDouble("y")));
                sendNotification(conn, session, "zone-event-vb", message);
            }
        }
    }

    private JSONObject eventMessage(Session session, JSONObject org) throws JSONException {
        JSONObject map = filter("maps", "id", session.mapId).getJSONObject(0);
        return new JSONObject().put("mapID", session.mapId).put("SiteID", map.optString("site_id")).put("OrgID", org.getString("id"))
                .put("UserID", session.device()).put("clientType", "sdkclient").put("IsRandom", false)
                .put("TimeEpoch", session.timeMs / 1000).put("timezone", "UTC").put("tzoffset", 0).put("origin", 1);
    }

    private static void sendNotification(WebSocket conn, Session session, String type, JSONObject message) throws JSONException {
        JSONObject notification = new JSONObject().put("type", type).put("origin", "standin").put("level", 1)
                .put("recipient", "client").put("recipientID", session.hello.optString("id"))
                .put("timestamp", String.valueOf(System.currentTimeMillis())).put("message", message);
        send(conn, "ep-client-msg", (byte) 0, notification.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends an ep-client-msg of this type to every authenticated client still open (StandInCloud.sendClientMessage). */
    void notifyClients(String type, JSONObject message) throws JSONException {
        for (WebSocket conn : getConnections()) {
            Session session = conn.getAttachment();
            if (session != null && session.authed && conn.isOpen()) {
                sendNotification(conn, session, type, message);
            }
        }
    }

    /** Ray casting: true when (x, y) lies inside the polygon of {x, y} vertices. */
    private static boolean contains(JSONArray vertices, double x, double y) throws JSONException {
        boolean inside = false;
        for (int i = 0, j = vertices.length() - 1; i < vertices.length(); j = i++) {
            double xi = vertices.getJSONObject(i).getDouble("x");
            double yi = vertices.getJSONObject(i).getDouble("y");
            double xj = vertices.getJSONObject(j).getDouble("x");
            double yj = vertices.getJSONObject(j).getDouble("y");
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
