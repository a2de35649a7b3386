/*
 * Turns raw captured stream bytes into sanitized JSON messages. Decoder.feed buffers bytes per
 * connection and stream and cuts length-prefixed frames. frame parses each one as a JSON command,
 * counts it, records it for discovery and, depending on the flags, emits one or more Message
 * objects. Each emitted body keeps only allowed keys, chosen by keep and serialized by json. quote
 * and json form a small JSON writer; fields and varint form a separate protocol-buffers reader
 * that throws on malformed input. Only the enable flags are volatile: buffers and counters are
 * plain fields with no locking.
 */
package com.selridex.livecollector;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sanitized messages, JSON writing, the protocol-buffers reader and the frame decoder. */
final class CollectorProtocol {
    /** Verified commands; the first five are always listed on the display. */
    static final String[] COMMANDS = {
            "world.get.new", "get.new.user.info", "get.user.info.multi", "world.get.point",
            "alliance.get.info", "alliance.get.members", "rank.get.list", "world.get.march"
    };

    private CollectorProtocol() { }

    /** One sanitized message; body is JSON text. */
    static final class Message {
        final String command;
        final String body;
        final long observedAt;
        final long connectionId;
        final String encoding;
        final long streamId;
        final long omittedFields;

        /**
         * omittedFields counts the entries keep dropped for this one message, and encoding names
         * the filter that produced body.
         */
        Message(String command, String body, long observedAt, long connectionId, String encoding,
                long streamId, long omittedFields) {
            this.command = command;
            this.body = body;
            this.observedAt = observedAt;
            this.connectionId = connectionId;
            this.encoding = encoding;
            this.streamId = streamId;
            this.omittedFields = omittedFields;
        }

        /** The message as it goes into a batch; connection and stream ids stay on the phone. */
        String json() {
            // body is inserted raw, so it must already be valid JSON; a null body becomes JSON
            // null.
            return "{\"command\":" + quote(command) + ",\"observed_at_ms\":" + observedAt
                    + ",\"body_encoding\":" + quote(encoding) + ",\"body\":"
                    + (body == null ? "null" : body) + "}";
        }
    }

    /**
     * A null text becomes the bare literal null, without quotes.
     */
    static String quote(String text) {
        if (text == null) return "null";
        StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    /** Maps, lists, strings, numbers, booleans and null as JSON, in iteration order. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys of any type are written as their String.valueOf, quoted. Entries appear in
                // the map's iteration order, which is insertion order for the LinkedHashMap values
                // built here.
                out.append(quote(String.valueOf(entry.getKey()))).append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // JSON has no NaN or infinity, so such values are written as null.
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value == null) {
            out.append("null");
        } else {
            // Any other object is written as its quoted toString.
            out.append(quote(value.toString()));
        }
    }

    /** One protocol-buffers field: varint/fixed values in value, length-delimited in bytes. */
    static final class Field {
        /**
         * value holds the number for varint and fixed fields and the byte length for
         * length-delimited ones; bytes is null except for wire type 2.
         */
        final long id;
        final int wire;
        final long value;
        final byte[] bytes;

        Field(long id, int wire, long value, byte[] bytes) {
            this.id = id;
            this.wire = wire;
            this.value = value;
            this.bytes = bytes;
        }
    }

    /**
     * Reads a protocol-buffers message. Truncated input, field number 0, over-long varints and
     * group or unknown wire types throw IllegalArgumentException.
     */
    static List<Field> fields(byte[] data) {
        List<Field> out = new ArrayList<>();
        // A one-element array lets varint advance the shared read position.
        int[] at = {0};
        while (at[0] < data.length) {
            long key = varint(data, at);
            long id = key >>> 3;
            int wire = (int) (key & 7);
            // 0x1fffffff is the largest field number the encoding allows.
            if (id == 0 || id > 0x1fffffffL) throw new IllegalArgumentException("field number");
            switch (wire) {
                case 0:
                    out.add(new Field(id, wire, varint(data, at), null));
                    break;
                case 1:
                case 5: {
                    int size = wire == 1 ? 8 : 4;
                    if (data.length - at[0] < size) throw new IllegalArgumentException("truncated");
                    long value = 0;
                    // Fixed fields are little-endian: the bytes 01 00 00 00 as a fixed32 give 1.
                    for (int i = size - 1; i >= 0; i--) value = (value << 8) | (data[at[0] + i] & 0xff);
                    at[0] += size;
                    out.add(new Field(id, wire, value, null));
                    break;
                }
                case 2: {
                    long length = varint(data, at);
                    // The length is compared as a long before the int cast. This rejects values
                    // with the top bit set, which read as negative, as well as any length past the
                    // remaining bytes.
                    if (length < 0 || length > data.length - at[0]) {
                        throw new IllegalArgumentException("truncated");
                    }
                    byte[] bytes = Arrays.copyOfRange(data, at[0], at[0] + (int) length);
                    at[0] += (int) length;
                    out.add(new Field(id, wire, bytes.length, bytes));
                    break;
                }
                default:
                    throw new IllegalArgumentException("wire type " + wire);
            }
        }
        return out;
    }

    private static long varint(byte[] data, int[] at) {
        long value = 0;
        // Reads at most ten bytes, at shifts 0 through 63. Example: 0x96 0x01 gives 0x16 | (1 <<
        // 7) = 150. A tenth byte that still sets the continuation bit fails as too long.
        for (int shift = 0; shift < 70; shift += 7) {
            if (at[0] >= data.length) throw new IllegalArgumentException("truncated");
            int b = data[at[0]++] & 0xff;
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("varint too long");
    }

    /**
     * STAND-IN FRAME READING: the game's own traffic format belongs to the game and its server,
     * which are not rebuilt here. In its place each stream carries frames of a 4-byte big-endian
     * length followed by that many bytes of UTF-8 JSON {"command": "...", "body": {...}}; the
     * user-info summary lists its players under body "data". Everything around the reading is the
     * collector's own rules: per-stream buffers with gaps and evictions counted, discovery
     * sampling, keeping only CollectorDiscovery.KEYS, command counts, and emitting only the kinds
     * the receiver flags enable.
     */
    static final class Decoder {
        /**
         * These limits cap the buffered streams, each stream's buffered bytes, a single frame's
         * length and the nesting depth keep will copy.
         */
        static final int MAX_STREAMS = 16;
        static final int MAX_STREAM_BYTES = 256 * 1024;
        static final int MAX_FRAME = 128 * 1024;
        static final int MAX_DEPTH = 6;
        /** Fields of the player-statistics encoding read by CollectorRecentProfiles. */
        static final Set<String> PLAYER_STATS = new HashSet<>(Arrays.asList("uid", "name",
                "migratePower", "power", "buildingPower", "sciencePower", "armyPower",
                "heroPower", "tankPower"));
        /** Game-data fields, kept only while game-data decoding is enabled. */
        static final Set<String> GAME_DATA = new HashSet<>(Arrays.asList("marchInfos",
                "missile", "plunderCount", "normalRes", "money"));

        final CollectorDiscovery discovery = new CollectorDiscovery();
        /**
         * Each count is parallel to COMMANDS, and intelligenceCommands is parallel to
         * CollectorIntelligence.COMMANDS.
         */
        final long[] commands = new long[COMMANDS.length];
        final long[] intelligenceCommands = new long[CollectorIntelligence.COMMANDS.length];
        volatile boolean excludeTruckRoutes;
        volatile boolean profileInfoEnabled;
        volatile boolean playerStatsEnabled;
        volatile boolean userInfoEnabled;
        volatile boolean intelligenceEnabled;
        volatile boolean gameDataEnabled;
        /**
         * Holds the last positive serverId seen in a world command; viewLevel holds the last
         * integral viewLvl.
         */
        long state;
        Long viewLevel;
        long gaps;
        long unsupported;
        long malformed;
        long stripped;
        long profileInfoResponses;
        long profileInfoSkipped;
        long migrationProfileInfo;
        long migrationIntelligence;
        long migrationFallback;
        /** Access-ordered, so the least recently fed stream is evicted first. */
        private final LinkedHashMap<String, Stream> streams =
                new LinkedHashMap<>(16, 0.75f, true);

        private static final class Stream {
            byte[] data = new byte[0];
            int size;

            /**
             * Growth at least doubles the buffer: appending 100 bytes to an empty one allocates
             * 100, then appending 50 more allocates 200. The old array is zeroed before it is
             * replaced.
             */
            void append(byte[] bytes, int offset, int length) {
                if (size + length > data.length) {
                    byte[] grown = Arrays.copyOf(data, Math.max(size + length, data.length * 2));
                    Arrays.fill(data, (byte) 0);
                    data = grown;
                }
                System.arraycopy(bytes, offset, data, size, length);
                size += length;
            }

            void consume(int length) {
                // Shifts the unread bytes to the front and zeroes the vacated tail.
                System.arraycopy(data, length, data, 0, size - length);
                Arrays.fill(data, size - length, size, (byte) 0);
                size -= length;
            }

            void wipe() {
                Arrays.fill(data, (byte) 0);
                size = 0;
            }
        }

        void feed(long connectionId, long streamId, long observedAt, byte[] bytes, int offset,
                  int length, Consumer<Message> consumer) {
            String key = connectionId + ":" + streamId;
            Stream stream = streams.get(key);
            if (stream == null) {
                // The first entry in access order is the least recently fed stream. Its partial
                // frame is lost, so the eviction counts as a gap.
                if (streams.size() >= MAX_STREAMS) {
                    Iterator<Stream> eldest = streams.values().iterator();
                    eldest.next().wipe();
                    eldest.remove();
                    gaps++;
                }
                stream = new Stream();
                streams.put(key, stream);
            }
            // A stream that would outgrow its buffer has lost data; it restarts empty.
            if (stream.size + length > MAX_STREAM_BYTES) {
                stream.wipe();
                streams.remove(key);
                gaps++;
                return;
            }
            stream.append(bytes, offset, length);
            while (stream.size >= 4) {
                // Reads only the first four bytes as a big-endian int: 00 00 01 00 is 256.
                int frameLength = ByteBuffer.wrap(stream.data, 0, 4).getInt();
                // A set top bit reads as negative and fails the length check as well.
                if (frameLength <= 0 || frameLength > MAX_FRAME) {
                    // The frame boundary is lost, so the rest of the buffer cannot be trusted.
                    malformed++;
                    stream.wipe();
                    break;
                }
                // The frame is incomplete, so the remaining bytes wait for the next feed.
                if (stream.size < 4 + frameLength) break;
                // The frame is copied before consume, because consume shifts the buffer.
                byte[] frame = Arrays.copyOfRange(stream.data, 4, 4 + frameLength);
                stream.consume(4 + frameLength);
                try {
                    // Parse failures are counted inside frame. An exception from the consumer
                    // still propagates, but the copy is zeroed first.
                    frame(connectionId, streamId, observedAt, frame, consumer);
                } finally {
                    Arrays.fill(frame, (byte) 0);
                }
            }
        }

        private void frame(long connectionId, long streamId, long observedAt, byte[] frame,
                           Consumer<Message> consumer) {
            String command;
            Map<?, ?> body;
            try {
                // REPORT makes invalid UTF-8 throw instead of being replaced, so such frames are
                // counted as malformed.
                String text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(frame)).toString();
                JSONObject object = new JSONObject(text);
                Object name = object.opt("command");
                Object value = object.opt("body");
                if (!(name instanceof String) || !(value instanceof JSONObject)) {
                    throw new IllegalArgumentException();
                }
                command = (String) name;
                body = (Map<?, ?>) plain(value);
            } catch (Exception e) {
                malformed++;
                return;
            }
            // Truck routes are not collected at all, not even as discovery samples.
            if (excludeTruckRoutes && command.toLowerCase(Locale.ROOT).contains("truck")) return;
            int index = Arrays.asList(COMMANDS).indexOf(command);
            // Unknown commands are kept only as discovery samples and never produce a Message.
            if (index < 0) {
                unsupported++;
                discovery.record(command, body, observedAt);
                return;
            }
            discovery.recordKnown(command, body, observedAt);
            commands[index]++;
            Emitter emit = new Emitter(command, observedAt, connectionId, streamId, consumer);
            // Intelligence commands are counted in both arrays and then return. They never reach
            // the branches below, so they do not update state or viewLevel.
            int intelligence = Arrays.asList(CollectorIntelligence.COMMANDS).indexOf(command);
            if (intelligence >= 0) {
                intelligenceCommands[intelligence]++;
                if (intelligenceEnabled) emit.send(body, CollectorDiscovery.KEYS, PARAMS);
                return;
            }
            if ("get.new.user.info".equals(command)) {
                profileInfoResponses++;
                // A response without a valid uid emits nothing, whichever flags are on.
                if (!CollectorIntelligence.uid(body.get("uid"))) {
                    profileInfoSkipped++;
                    return;
                }
                if (profileInfoEnabled) {
                    migrationProfileInfo++;
                    emit.send(body, CollectorDiscovery.KEYS, PARAMS);
                }
                // With both flags on, one response yields two messages with different encodings.
                if (playerStatsEnabled) emit.send(body, PLAYER_STATS, PLAYER_STATS_ENCODING);
            } else if ("get.user.info.multi".equals(command)) {
                // When both flags are on, the message is counted as intelligence rather than as a
                // fallback.
                if (intelligenceEnabled || userInfoEnabled) {
                    if (intelligenceEnabled) migrationIntelligence++;
                    else migrationFallback++;
                    emit.send(body, CollectorDiscovery.KEYS, PARAMS);
                }
                Object data = body.get("data");
                // Only map rows with a valid uid are kept. They are wrapped under "uids" because
                // PLAYER_STATS_ROWS admits that key, which lets keep pass the wrapper through.
                if (playerStatsEnabled && data instanceof List) {
                    List<Object> rows = new ArrayList<>();
                    for (Object row : (List<?>) data) {
                        if (row instanceof Map && CollectorIntelligence.uid(((Map<?, ?>) row).get("uid"))) {
                            rows.add(row);
                        }
                    }
                    if (!rows.isEmpty()) {
                        Map<String, Object> stats = new LinkedHashMap<>();
                        stats.put("uids", rows);
                        emit.send(stats, PLAYER_STATS_ROWS, PLAYER_STATS_ENCODING);
                    }
                }
            } else {
                Object server = body.get("serverId");
                // The remaining commands, world.get.new and world.get.point, land here. Only
                // whole-number, positive server ids replace state; a decimal value is ignored.
                if ((server instanceof Integer || server instanceof Long)
                        && ((Number) server).longValue() > 0) {
                    state = ((Number) server).longValue();
                }
                Object level = body.get("viewLvl");
                if (level instanceof Integer || level instanceof Long) {
                    viewLevel = ((Number) level).longValue();
                }
                emit.send(body, CollectorDiscovery.KEYS, PARAMS);
            }
        }

        private static final String PARAMS = "sanitized-params-v1";
        private static final String PLAYER_STATS_ENCODING = "sanitized-player-stats-v1";
        /**
         * PLAYER_STATS plus "uids", filled in by the static block below.
         */
        private static final Set<String> PLAYER_STATS_ROWS = new HashSet<>(PLAYER_STATS);

        static {
            PLAYER_STATS_ROWS.add("uids");
        }

        private final class Emitter {
            final String command;
            final long observedAt;
            final long connectionId;
            final long streamId;
            final Consumer<Message> consumer;

            Emitter(String command, long observedAt, long connectionId, long streamId,
                    Consumer<Message> consumer) {
                this.command = command;
                this.observedAt = observedAt;
                this.connectionId = connectionId;
                this.streamId = streamId;
                this.consumer = consumer;
            }

            void send(Map<?, ?> body, Set<String> names, String encoding) {
                // The difference in stripped across keep gives this message's omitted count.
                long before = stripped;
                Object kept = keep(body, names, 0);
                consumer.accept(new Message(command, json(kept), observedAt, connectionId,
                        encoding, streamId, stripped - before));
            }
        }

        /** Copies only the named fields (game data only while enabled); the rest is counted. */
        private Object keep(Object value, Set<String> names, int depth) {
            // names applies at every nesting level, and list items also count as a level. Example:
            // {"uid":"5","extra":1} kept with PLAYER_STATS gives {"uid":"5"} and adds 1 to
            // stripped. A map at depth 6 keeps no entries and becomes {}.
            if (value instanceof Map) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    String name = String.valueOf(entry.getKey());
                    if (!names.contains(name) || depth >= MAX_DEPTH
                            || (!gameDataEnabled && GAME_DATA.contains(name))) {
                        stripped++;
                        continue;
                    }
                    out.put(name, keep(entry.getValue(), names, depth + 1));
                }
                return out;
            }
            if (value instanceof List) {
                List<Object> out = new ArrayList<>();
                for (Object item : (List<?>) value) out.add(keep(item, names, depth + 1));
                return out;
            }
            return value;
        }

        /** org.json values as maps, lists and plain values. */
        private static Object plain(Object value) {
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                Map<String, Object> out = new LinkedHashMap<>();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    out.put(name, plain(object.opt(name)));
                }
                return out;
            }
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) out.add(plain(array.opt(i)));
                return out;
            }
            // JSONObject.NULL becomes Java null, so json writes it as null.
            return value == JSONObject.NULL ? null : value;
        }

        /** Drops every partial frame. */
        void discardStreams() {
            // Each buffer is zeroed before the map is cleared.
            for (Stream stream : streams.values()) stream.wipe();
            streams.clear();
        }

        /** Empties the streams, the discovery samples and every counter; flags are kept. */
        void clear() {
            discardStreams();
            discovery.clear();
            Arrays.fill(commands, 0);
            Arrays.fill(intelligenceCommands, 0);
            state = 0;
            viewLevel = null;
            gaps = unsupported = malformed = stripped = 0;
            profileInfoResponses = profileInfoSkipped = 0;
            migrationProfileInfo = migrationIntelligence = migrationFallback = 0;
        }
    }
}
