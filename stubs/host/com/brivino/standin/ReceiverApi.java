// Part of the website stand-in (see WebsiteStandIn): the live collector's thin-batch receiver at
// https://www.survivor-portal.example/api/collector/thin-batches (the endpoint a collector grant
// names). GET answers the capability check; POST takes one gzip batch. Both check the bearer that
// CollectorApi issued (site.collector.bearerValid) or one seeded with acceptBearer. A POST is
// checked for transport, size, gzip and envelope (protocol_version 1, batch_id equal to the
// Idempotency-Key) and answered with a receipt: accepted, duplicate for a batch id this account's
// scope already gave, or rejected with an error code.
package com.brivino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReceiverApi {
    public static final String PATH = "/api/collector/thin-batches";
    public static final String ENDPOINT = WebsiteStandIn.SITE + PATH;
    private static final int MAX_GZIP = 512 * 1024;
    private static final int MAX_JSON = 4 << 20;
    private static final String[] CAPABILITIES = {"discovery_version",
            "discovery_protobuf_version", "user_info_version", "intelligence_version",
            "profile_info_version", "player_stats_version", "game_data_version"};

    private final WebsiteStandIn site;
    private final Map<String, String> seeded = new HashMap<>();
    private final Map<String, Integer> versions = new LinkedHashMap<>();
    private final Map<String, Set<String>> taken = new HashMap<>();
    private final Map<String, List<JSONObject>> stored = new HashMap<>();
    private boolean storageAvailable;

    ReceiverApi(WebsiteStandIn site) {
        this.site = site;
        reset();
    }

    void register(HttpsServer server) {
        server.createContext(PATH, this::handle);
    }

    /** Tests: accepts this bearer for the account scope, besides the ones CollectorApi issued. */
    public synchronized void acceptBearer(String bearer, String scope) {
        seeded.put(bearer, scope);
    }

    /** Advertises a capability version, or withdraws it with null. */
    public synchronized void advertise(String capability, Integer version) {
        if (version == null) versions.remove(capability);
        else versions.put(capability, version);
    }

    public synchronized void storageAvailable(boolean available) {
        storageAvailable = available;
    }

    /** Every capability at version 1, storage available, nothing stored. */
    public synchronized void reset() {
        versions.clear();
        for (String capability : CAPABILITIES) versions.put(capability, 1);
        storageAvailable = true;
        taken.clear();
        stored.clear();
        seeded.clear();
    }

    /** The envelopes accepted for an account scope, oldest first. */
    public synchronized List<JSONObject> batches(String scope) {
        return new ArrayList<>(stored.getOrDefault(scope, new ArrayList<>()));
    }

    private String scope(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String bearer = header.substring(7);
        synchronized (this) {
            if (seeded.containsKey(bearer)) return seeded.get(bearer);
        }
        return site.collector.bearerValid(bearer);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String scope = scope(exchange);
            String method = exchange.getRequestMethod();
            if (scope == null) {
                WebsiteStandIn.json(exchange, 401, receipt(null, null, "unauthorized").toString());
            } else if ("GET".equals(method)) {
                WebsiteStandIn.json(exchange, 200, capabilities().toString());
            } else if ("POST".equals(method)) {
                post(exchange, scope);
            } else {
                WebsiteStandIn.json(exchange, 405,
                        receipt(null, null, "method_not_allowed").toString());
            }
        } catch (Exception e) {
            WebsiteStandIn.json(exchange, 500, "{}");
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject capabilities() throws Exception {
        JSONObject body = new JSONObject().put("protocol_version", 1).put("privacy_schema", 1)
                .put("status", storageAvailable ? "ready" : "storage_unavailable");
        for (Map.Entry<String, Integer> entry : versions.entrySet()) {
            body.put(entry.getKey(), entry.getValue());
        }
        return body;
    }

    private void post(HttpExchange exchange, String scope) throws Exception {
        String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = WebsiteStandIn.readBytes(exchange);
        if (type == null || !type.startsWith("application/json")) {
            reject(exchange, 415, key, "invalid_content_type");
            return;
        }
        if (!"gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                || !"1".equals(exchange.getRequestHeaders().getFirst("X-Collector-Protocol"))
                || key == null) {
            reject(exchange, 400, key, "invalid_transport");
            return;
        }
        if (raw.length > MAX_GZIP) {
            reject(exchange, 413, key, "batch_too_large");
            return;
        }
        String text = gunzip(raw);
        if (text == null) {
            reject(exchange, 400, key, "invalid_or_oversized_gzip");
            return;
        }
        JSONObject envelope;
        try {
            envelope = new JSONObject(text);
        } catch (Exception e) {
            reject(exchange, 400, key, "invalid_batch");
            return;
        }
        if (!valid(envelope, key)) {
            reject(exchange, 400, key, "invalid_batch");
            return;
        }
        synchronized (this) {
            if (!storageAvailable) {
                // Nothing was stored, so the receipt names no batch and no status: retry later.
                WebsiteStandIn.json(exchange, 503, new JSONObject().put("protocol_version", 1)
                        .put("error", "storage_unavailable").toString());
                return;
            }
            Set<String> ids = taken.computeIfAbsent(scope, s -> new HashSet<>());
            if (ids.contains(key)) {
                WebsiteStandIn.json(exchange, 200, receipt(key, "duplicate", null).toString());
                return;
            }
            if (!supported(envelope.getJSONArray("messages"))) {
                reject(exchange, 422, key, "server_requirements_not_met");
                return;
            }
            ids.add(key);
            stored.computeIfAbsent(scope, s -> new ArrayList<>()).add(envelope);
        }
        WebsiteStandIn.json(exchange, 200, receipt(key, "accepted", null).toString());
    }

    /** Gunzips at most MAX_JSON bytes of UTF-8; null when it is not gzip or is larger. */
    private static String gunzip(byte[] raw) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_JSON) return null;
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean one(Object value) {
        return (value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() == 1;
    }

    private static boolean valid(JSONObject envelope, String key) {
        JSONArray messages = envelope.optJSONArray("messages");
        if (!one(envelope.opt("protocol_version")) || !one(envelope.opt("privacy_schema"))
                || !key.equals(envelope.opt("batch_id")) || messages == null
                || messages.length() == 0) {
            return false;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null || !(message.opt("command") instanceof String)
                    || !(message.opt("observed_at_ms") instanceof Number)
                    || message.optJSONObject("body") == null) {
                return false;
            }
        }
        return true;
    }

    /** Each kind of message needs the capability this receiver currently advertises for it. */
    private boolean supported(JSONArray messages) {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            String command = message.optString("command");
            String needed = "sanitized-player-stats-v1".equals(message.optString("body_encoding"))
                    ? "player_stats_version"
                    : "get.new.user.info".equals(command) ? "profile_info_version"
                    : "collector.discovery.v1".equals(command) ? "discovery_version" : null;
            if (needed != null && !Integer.valueOf(1).equals(versions.get(needed))) return false;
        }
        return true;
    }

    private void reject(HttpExchange exchange, int code, String key, String error)
            throws Exception {
        WebsiteStandIn.json(exchange, code, receipt(key, "rejected", error).toString());
    }

    private static JSONObject receipt(String key, String status, String error) throws Exception {
        JSONObject receipt = new JSONObject().put("protocol_version", 1);
        if (key != null) receipt.put("batch_id", key);
        if (status != null) receipt.put("status", status);
        if (error != null) receipt.put("error", error);
        return receipt;
    }
}
