/*
 * Builds per-command summaries of message structure without keeping the values themselves.
 * record() checks the command name, walks the body into a bounded set of path/kind pairs, and
 * counts each distinct set as a shape under that command's Record. poll() later removes the
 * earliest-inserted Record and emits it as one JSON discovery message, at most once per INTERVAL.
 * Both paths call expire(), which drops Records whose first sighting is MAX_AGE old and adds their
 * counts to omitted. recordKnown() throttles each command name before handing off to record().
 */
package com.selridex.livecollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

final class CollectorDiscovery {
    static final String COMMAND = "collector.discovery.v1";
    static final int MAX_COMMANDS = 64;
    static final int MAX_SHAPES = 3;
    static final int MAX_FIELDS = 24;
    static final long INTERVAL = 5_000L;
    static final long MAX_AGE = 600_000L;
    /**
     * Map keys outside this set appear as "*" in paths, so only these names are ever written
     * literally into a shape.
     */
    static final Set<String> KEYS = new HashSet<>(Arrays.asList(
            "points", "pointsIds", "serverId",
            "viewLvl", "x", "y", "pointId", "timeStamp", "data", "type", "ranking", "uid", "name",
            "afn", "alName", "power", "rank", "fightpower", "armyKill", "level", "score", "force",
            "curMember", "maxMember", "srcServer", "allianceId", "leader", "allianceName",
            "alliancename", "abbr", "country", "marchInfos", "missile", "plunderCount",
            "normalRes", "money"
    ));

    /**
     * Insertion order makes poll() emit the command whose Record was created earliest among those
     * pending.
     */
    private final LinkedHashMap<String, Record> records = new LinkedHashMap<>();
    /**
     * Holds the time of the last accepted sample per command for recordKnown's throttle. Unlike
     * records, it is never expired; only clear() empties it.
     */
    private final Map<String, Long> knownSampleAt = new HashMap<>();
    long lastPoll;
    long sampled;
    long summaries;
    long omitted;
    volatile boolean protobufEnabled;
    boolean enabled = true;

    /** Samples each known command at most once per INTERVAL. */
    void recordKnown(String protocol, Map<?, ?> body, long now) {
        if (!enabled) return;
        Long last = knownSampleAt.get(protocol);
        // A sample is skipped only when less than INTERVAL has passed since the last one. With
        // last at 10 000, a now of 14 999 is skipped and 15 000 is sampled. A clock that moved
        // backwards (now < last) is let through and resets the mark.
        if (last != null && now >= last && now - last < INTERVAL) return;
        knownSampleAt.put(protocol, now);
        record(protocol, body, now);
    }

    /**
     * Accepts a name that starts lowercase and has up to six dot-separated segments of at most 24
     * word characters each. It rejects any name holding six or more consecutive digits, so
     * "world.get.new" passes and "a.b123456" fails.
     */
    static boolean validCommand(String protocol) {
        return protocol != null && protocol.length() <= 96
                && protocol.matches("[a-z][A-Za-z0-9_]{0,23}(\\.[A-Za-z][A-Za-z0-9_]{0,23}){0,5}")
                && !protocol.matches(".*[0-9]{6,}.*");
    }

    void record(String protocol, Map<?, ?> body, long now) {
        if (!enabled) return;
        if (!validCommand(protocol)) {
            omitted++;
            return;
        }
        // Expiring first frees slots before the MAX_COMMANDS limit is checked.
        expire(now);
        Record record = records.get(protocol);
        if (record == null) {
            // A new command beyond MAX_COMMANDS is counted as omitted; no existing Record is
            // evicted to make room for it.
            if (records.size() >= MAX_COMMANDS) {
                omitted++;
                return;
            }
            record = new Record(protocol, now);
            records.put(protocol, record);
        }
        if (record.count >= 1_000_000_000L) {
            omitted++;
            return;
        }
        // min/max keep first and last correct even when timestamps arrive out of order.
        record.first = Math.min(record.first, now);
        record.last = Math.max(record.last, now);
        record.count++;
        sampled++;
        ShapeBuilder builder = new ShapeBuilder(protobufEnabled && "world.get.new".equals(protocol));
        builder.walk(body, "$", 0);
        List<Object> fields = builder.fields();
        // A shape's identity is the sorted field list plus the truncation flag, so the same fields
        // with and without truncation form two shapes.
        String key = CollectorProtocol.json(fields) + ':' + builder.truncated;
        Shape shape = record.shapes.get(key);
        if (shape == null) {
            // After MAX_SHAPES distinct shapes, further new shapes are only tallied in unrecorded.
            // record.count has already been incremented for them.
            if (record.shapes.size() >= MAX_SHAPES) {
                record.unrecorded++;
                return;
            }
            shape = new Shape(fields, builder.truncated ? 1 : 0);
            record.shapes.put(key, shape);
        }
        shape.count = Math.min(1_000_000_000L, shape.count + 1);
    }

    private void expire(long now) {
        for (Iterator<Record> it = records.values().iterator(); it.hasNext();) {
            Record record = it.next();
            // Age is measured from the first sighting, so even a command seen steadily is dropped
            // once 600 000 ms have passed since then. Its samples are then added to omitted.
            if (now - record.first >= MAX_AGE) {
                omitted += record.count;
                it.remove();
            }
        }
    }

    CollectorProtocol.Message poll(long now) {
        expire(now);
        // Expiry still runs when the class is disabled or a poll comes too soon. Because lastPoll
        // starts at 0, the first call passes once now reaches INTERVAL.
        if (!enabled || records.isEmpty() || now - lastPoll < INTERVAL) return null;
        lastPoll = now;
        String protocol = records.keySet().iterator().next();
        // Removing the Record means the next sample of this command starts a fresh Record at the
        // back of the order.
        Record record = records.remove(protocol);
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("name", record.name);
        body.put("count", record.count);
        body.put("first_seen_at_ms", record.first);
        body.put("last_seen_at_ms", record.last);
        List<Object> shapes = new ArrayList<>();
        for (Shape shape : record.shapes.values()) {
            LinkedHashMap<String, Object> s = new LinkedHashMap<>();
            s.put("count", shape.count);
            s.put("fields", shape.fields);
            s.put("truncated", shape.truncated);
            shapes.add(s);
        }
        body.put("shapes", shapes);
        body.put("unrecorded_shapes", record.unrecorded);
        summaries++;
        return new CollectorProtocol.Message(COMMAND, CollectorProtocol.json(body), record.last, 0, null, 0, 0);
    }

    int pending() { return records.size(); }

    void clear() {
        records.clear();
        knownSampleAt.clear();
        // Resets counters and throttle state but leaves enabled and protobufEnabled as they are.
        lastPoll = sampled = summaries = omitted = 0;
    }

    static final class Record {
        final String name;
        final LinkedHashMap<String, Shape> shapes = new LinkedHashMap<>();
        long first, last, count, unrecorded;
        Record(String name, long now) { this.name = name; first = last = now; }
    }
    static final class Shape {
        final List<Object> fields;
        long count;
        final long truncated;
        Shape(List<Object> fields, long truncated) { this.fields = fields; this.truncated = truncated; }
    }
    /**
     * Keys of the form path:kind go into a TreeMap, so fields() lists them sorted whatever order
     * the walk took. The flag truncated is set whenever any bound is hit.
     */
    static final class ShapeBuilder {
        final SortedMap<String, String[]> seen = new TreeMap<>();
        int nodes;
        boolean truncated;
        final boolean protobuf;

        ShapeBuilder() { this(false); }
        ShapeBuilder(boolean protobuf) { this.protobuf = protobuf; }

        void protobufFields(byte[] bytes, String path, boolean nested) {
            // Payloads over 16 KiB are not parsed at all.
            if (bytes.length > 16 * 1024) {
                truncated = true;
                return;
            }
            try {
                List<CollectorProtocol.Field> fields = CollectorProtocol.fields(bytes);
                // At top level, a varint field 2 with value 6 makes the length-delimited field 3
                // parse recursively under ".hq".
                boolean hqScalar = false;
                if (!nested) {
                    for (CollectorProtocol.Field field : fields) {
                        if (field.id == 2 && field.wire == 0 && field.value == 6) hqScalar = true;
                    }
                }
                int i = 0;
                for (CollectorProtocol.Field field : fields) {
                    // Only the first 32 parsed fields are examined.
                    if (i++ >= 32) {
                        truncated = true;
                        return;
                    }
                    if (!nested && hqScalar && field.id == 3 && field.wire == 2) {
                        protobufFields(field.bytes, path + ".hq", true);
                    } else if (!(nested
                            ? Arrays.asList(1L, 4L, 7L, 11L, 14L, 15L, 27L).contains(field.id)
                            : Arrays.asList(1L, 2L, 3L, 102L, 103L).contains(field.id))) {
                        String fieldPath = path + ".pb" + field.id;
                        String kind = "wire" + field.wire;
                        String key = fieldPath + ':' + kind;
                        if (seen.containsKey(key)) continue;
                        if (seen.size() >= MAX_FIELDS) {
                            truncated = true;
                            return;
                        }
                        seen.put(key, new String[]{fieldPath, kind});
                    }
                }
            } catch (Exception ignore) {
                truncated = true;
            }
        }

        void walk(Object value, String path, int depth) {
            // nodes counts every visit, even ones that stop early, so at most 128 values per body
            // are examined.
            if (++nodes > 128) {
                truncated = true;
                return;
            }
            // Any other type, such as Long or Integer, is labelled integer.
            String kind = value == null ? "null"
                    : value instanceof Map ? "map"
                    : value instanceof List ? "list"
                    : value instanceof byte[] ? "bytes"
                    : value instanceof String ? "string"
                    : value instanceof Boolean ? "boolean"
                    : value instanceof Float || value instanceof Double ? "float" : "integer";
            String key = path + ':' + kind;
            if (!seen.containsKey(key)) {
                // A new key past MAX_FIELDS stops this branch, so its children are not walked.
                if (seen.size() >= MAX_FIELDS) {
                    truncated = true;
                    return;
                }
                seen.put(key, new String[]{path, kind});
            }
            // A value at depth 4 is recorded but not descended into, and a container found there
            // marks truncation.
            if (depth >= 4) {
                if (value instanceof Map || value instanceof List) truncated = true;
                return;
            }
            if (value instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) value;
                int i = 0;
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // Only the first 16 entries are walked, in the map's own iteration order.
                    if (i++ >= 16) {
                        truncated = true;
                        break;
                    }
                    String segment = entry.getKey() instanceof String && KEYS.contains(entry.getKey()) ? (String) entry.getKey() : "*";
                    walk(entry.getValue(), path + '.' + segment, depth + 1);
                }
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                // Only the first four elements are sampled, all under the same "[]" path, so
                // elements of mixed types add several kinds at one path.
                for (int i = 0; i < Math.min(4, list.size()); i++) walk(list.get(i), path + "[]", depth + 1);
                if (list.size() > 4) truncated = true;
            }
            // Only byte arrays sitting directly in the top-level points list are parsed as
            // protobuf.
            if (protobuf && value instanceof byte[] && "$.points[]".equals(path)) {
                protobufFields((byte[]) value, path, false);
            }
        }

        List<Object> fields() {
            List<Object> out = new ArrayList<>();
            for (String[] field : seen.values()) {
                LinkedHashMap<String, Object> item = new LinkedHashMap<>();
                item.put("path", field[0]);
                item.put("kind", field[1]);
                out.add(item);
            }
            return out;
        }
    }
}
