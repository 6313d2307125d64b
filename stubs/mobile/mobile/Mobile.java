package mobile;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Go-mobile {@code mobile.Mobile} engine (on-device dead reckoning / "local cloud")
 * behind {@code com.dranotia.android.adapter.go.LocalCloud}. No registry serves that binding, so this
 * class provides only the static methods LocalCloud calls. Each method takes the UTF-8 bytes of a JSON
 * string and works on what it receives:
 * - storeSiteDevices / storeMapInfo / storeEpResponse keep the site's devices, maps and last
 *   location reply ({@code MapName}, {@code XFloat}/{@code YFloat}, {@code AngleSet}/{@code Angle},
 *   {@code SpeedSet}/{@code Speed}).
 * - getMapId: the map the heard {@code Beacon[]} of a request point to (matched against the stored
 *   devices), else the {@code MapName}/{@code MapId} of the given JSON, else the last reply's map.
 * - getLocationEstimate: no path data and no integration of motion. Backend Raw/Snapped are the last
 *   reply's position; Client Raw/Snapped are the same point (with setUseLE(false): the first reply's
 *   point after initializeDR, and Offset = Client - Backend). Speed is reported only when the request's
 *   LinearAcc shows motion. null when no reply with XFloat/YFloat has been stored.
 * - detectMotion: true when any LinearAcc sample has X^2+Y^2+Z^2 > 0.007 (m/s^2)^2, the threshold of
 *   MSTCentralManager.calculateMotion and of the stand-in server (notes/protocol.md 7.3).
 */
public class Mobile {
    private static final double MOTION_THRESHOLD = 0.007; // squared magnitude, (m/s^2)^2

    private static final Map<String, JSONObject> siteDevices = new LinkedHashMap<>(); // by device id
    private static JSONArray maps = new JSONArray();
    private static JSONObject lastResponse = null;
    private static long lastLatencyMs = -1;
    private static long lastResponseAt = 0;
    private static boolean useLE = true;
    private static double[] clientAnchor = null; // x, y the client estimate starts from

    private static JSONObject parse(byte[] b) throws JSONException {
        return new JSONObject(new String(b, StandardCharsets.UTF_8));
    }

    /**
     * Adds or replaces the devices by "id" (one call per site); true when one has uuid, major and minors.
     * A device list comes with each new connection, so the last reply is dropped: estimates wait for
     * this connection's first reply.
     */
    public static synchronized boolean storeSiteDevices(byte[] json) {
        lastResponse = null;
        try {
            JSONArray a = new JSONArray(new String(json, StandardCharsets.UTF_8));
            boolean usable = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject d = a.optJSONObject(i);
                if (d == null) continue;
                siteDevices.put(d.optString("id", "#" + siteDevices.size()), d);
                usable |= d.has("uuid") && d.has("major") && d.optJSONArray("minors") != null;
            }
            return usable;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Replaces the stored maps; true when at least one entry has an "id". Not read further here. */
    public static synchronized boolean storeMapInfo(byte[] json) {
        try {
            JSONArray a = new JSONArray(new String(json, StandardCharsets.UTF_8));
            maps = a;
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.optJSONObject(i);
                if (m != null && m.optString("id").length() > 0) return true;
            }
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    /** true: the client estimate follows every reply; false: it stays on the first reply after initializeDR. */
    public static synchronized void setUseLE(boolean le) {
        useLE = le;
    }

    /** Restarts dead reckoning from the next reply: the client anchor and the last reply are dropped. */
    public static synchronized void initializeDR() {
        clientAnchor = null;
        lastResponse = null;
    }

    public static synchronized void storeEpResponse(byte[] json, long latencyMs) {
        try {
            lastResponse = parse(json);
            lastLatencyMs = latencyMs;
            lastResponseAt = System.currentTimeMillis();
        } catch (JSONException e) {
            // an unparsable reply leaves the previous one in place
        }
    }

    public static synchronized String getMapId(byte[] json) {
        try {
            JSONObject o = parse(json);
            Map<String, Double> power = new HashMap<>(); // map_id -> summed received power (mW)
            JSONArray heard = o.optJSONArray("Beacon");
            for (int i = 0; heard != null && i < heard.length(); i++) {
                JSONObject b = heard.optJSONObject(i);
                JSONArray rssis = b == null ? null : b.optJSONArray("RSSIs");
                if (rssis == null || rssis.length() == 0) continue;
                double sum = 0;
                for (int k = 0; k < rssis.length(); k++) sum += rssis.optDouble(k, -105);
                String mapId = deviceMap(b.optString("UUID"), b.optString("Major"), b.optString("Minor"));
                if (mapId != null) power.merge(mapId, Math.pow(10, sum / rssis.length() / 10), Double::sum);
            }
            String best = null;
            for (Map.Entry<String, Double> e : power.entrySet()) {
                if (best == null || e.getValue() > power.get(best)) best = e.getKey();
            }
            if (best != null) return best;
            if (o.optString("MapName").length() > 0) return o.optString("MapName");
            if (o.optString("MapId").length() > 0) return o.optString("MapId");
        } catch (JSONException e) {
            // fall through to the stored reply
        }
        return lastResponse == null ? "" : lastResponse.optString("MapName");
    }

    /** map_id of the stored device with this uuid (any case), major and a minor in minors, else null. */
    private static String deviceMap(String uuid, String major, String minor) {
        for (JSONObject d : siteDevices.values()) {
            if (!d.optString("uuid").equalsIgnoreCase(uuid)) continue;
            if (!String.valueOf(d.optInt("major", Integer.MIN_VALUE)).equals(major)) continue;
            JSONArray minors = d.optJSONArray("minors");
            for (int k = 0; minors != null && k < minors.length(); k++) {
                if (String.valueOf(minors.optInt(k, Integer.MIN_VALUE)).equals(minor)) return d.optString("map_id", null);
            }
        }
        return null;
    }

    public static synchronized byte[] getLocationEstimate(byte[] json) {
        JSONObject r = lastResponse;
        if (r == null || !r.has("XFloat") || !r.has("YFloat")) return null;
        try {
            JSONObject req = parse(json);
            boolean motion = req.has("LinearAcc") && detectMotion(json);
            double x = r.getDouble("XFloat"), y = r.getDouble("YFloat");
            double heading = r.optBoolean("AngleSet") ? (r.optDouble("Angle", 0) % 360 + 360) % 360 : 0;
            double speed = motion && r.optBoolean("SpeedSet") ? r.optDouble("Speed", 0) : 0;
            if (useLE || clientAnchor == null) clientAnchor = new double[] {x, y};
            String mapId = r.optString("MapName");

            JSONObject backend = new JSONObject()
                    .put("Raw", estimate(mapId, x, y, heading, speed))
                    .put("Snapped", estimate(mapId, x, y, Math.round(heading / 45) * 45 % 360, Math.round(speed * 4) / 4.0));
            JSONObject client = new JSONObject()
                    .put("Raw", estimate(mapId, clientAnchor[0], clientAnchor[1], heading, speed))
                    .put("Snapped", estimate(mapId, clientAnchor[0], clientAnchor[1], Math.round(heading / 45) * 45 % 360, Math.round(speed * 4) / 4.0));
            JSONObject offset = new JSONObject().put("Raw", estimate(mapId,
                    clientAnchor[0] - x, clientAnchor[1] - y, 0, 0)); // client minus backend
            JSONObject out = new JSONObject()
                    .put("LocationEstimates", new JSONObject().put("Client", client).put("Backend", backend).put("Offset", offset))
                    .put("DrParams", new JSONObject().put("Present", motion).put("Speed", speed)
                            .put("SpeedSd", 0.2 * speed).put("Angle", heading).put("AngleSd", 15.0))
                    .put("DRInternals", new JSONObject().put("Motion", motion).put("UseLE", useLE)
                            .put("LatencyMs", lastLatencyMs).put("ResponseAgeMs", System.currentTimeMillis() - lastResponseAt));
            return out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject estimate(String mapId, double x, double y, double heading, double speed) throws JSONException {
        return new JSONObject().put("MapId", mapId).put("X", x).put("Y", y).put("Heading", heading).put("Speed", speed);
    }

    public static boolean detectMotion(byte[] json) {
        try {
            JSONArray acc = parse(json).optJSONArray("LinearAcc");
            for (int i = 0; acc != null && i < acc.length(); i++) {
                JSONObject s = acc.optJSONObject(i);
                if (s == null) continue;
                double ax = s.optDouble("X", 0), ay = s.optDouble("Y", 0), az = s.optDouble("Z", 0);
                if (ax * ax + ay * ay + az * az > MOTION_THRESHOLD) return true;
            }
        } catch (JSONException e) {
            // not JSON: no motion
        }
        return false;
    }
}
