/*
 * Downloads a small JSON feed over HTTPS, parses it into immutable fields and answers time
 * questions against the reset clock. fetch accepts only a direct 200 response and reads at most 64
 * KiB. It passes the text and the Date header to the constructor, which also re-parses a cached
 * raw body. clock and secondsUntilReset are static helpers that need no feed, while currentRose
 * compares a time the caller supplies with the parsed week.
 */
package com.brivino.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The website's public feed: today's gift codes and this week's Lucky Rose. */
final class PublicFeed {
  static final String URL = MainActivity.SITE + "/api/public-feed";
  /** The game's server time. No file names its offset, so UTC is used. */
  static final ZoneOffset APOCALYPSE = ZoneOffset.UTC;
  private static final DateTimeFormatter CLOCK =
      DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT).withZone(APOCALYPSE);

  /** The response body as received, kept so it can be cached and parsed again. */
  final String raw;
  /** The server's clock in ms from the response's Date header, or 0 when it has none. */
  final long serverTime;
  final List<String> codes;
  final int roses;
  final String reward;
  final String duration;
  /** An ISO-8601 instant; an unparseable value counts as stale. */
  final String checkedAt;
  final String status;
  /** The Lucky Rose week as [weekStart, weekEnd) in ms; both 0 when the feed names no week. */
  private final long weekStart;
  private final long weekEnd;

  /** A body that is not a JSON object with a codes array, or has an unparseable week, throws. */
  PublicFeed(String raw, long serverTime) throws JSONException {
    this.raw = raw;
    this.serverTime = serverTime;
    JSONObject json = new JSONObject(raw);
    // getJSONArray throws when codes is missing or is not an array, so every feed that is built
    // holds a list, though it may be empty.
    JSONArray list = json.getJSONArray("codes");
    List<String> values = new ArrayList<>();
    for (int i = 0; i < list.length(); i++) {
      values.add(list.getString(i));
    }
    codes = Collections.unmodifiableList(values);
    // The opt accessors fall back to 0 or an empty string for missing keys, so only codes and the
    // week fields can make parsing fail.
    roses = json.optInt("roses");
    reward = json.optString("reward");
    duration = json.optString("duration");
    checkedAt = json.optString("checked_at");
    status = json.optString("status");
    // Instant.parse needs a full instant with a zone such as Z. A malformed value throws
    // DateTimeParseException, an unchecked exception rather than a JSONException.
    weekStart = json.has("week_start") ? Instant.parse(json.getString("week_start")).toEpochMilli() : 0;
    weekEnd = json.has("week_end") ? Instant.parse(json.getString("week_end")).toEpochMilli() : 0;
  }

  /** True only while the Lucky Rose week contains now: from its start up to, not including, its end. */
  boolean currentRose(long now) {
    // With no week both bounds are 0, so any non-negative now fails now < 0 and the answer is
    // false.
    return weekStart <= now && now < weekEnd;
  }

  static String clock(long now) {
    return CLOCK.format(Instant.ofEpochMilli(now));
  }

  /**
   * Seconds to the next daily reset at midnight APOCALYPSE time, from 1 just before midnight to
   * 86,400 exactly at midnight.
   */
  static long secondsUntilReset(long now) {
    // floorMod keeps times before 1970 in 0..86,399,999 ms, and the second floorMod wraps any
    // offset that crosses a day. At 23:59:59.5, now mod a day is 86,399,500 ms, giving second
    // 86,399 and 1 second left. At midnight the second is 0 and 86,400 is returned.
    long secondOfDay = Math.floorMod(now, 86_400_000L) / 1000 + APOCALYPSE.getTotalSeconds();
    return 86_400 - Math.floorMod(secondOfDay, 86_400L);
  }

  /** Any failure throws, so the caller keeps its cached feed. */
  static PublicFeed fetch() throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(URL).openConnection();
    try {
      // Like AppRelease.fetch: only a direct 200 is accepted and the body is capped, at 64 KiB.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setUseCaches(false);
      // Every other code, including a 3xx because redirects are not followed, becomes an
      // IOException.
      if (connection.getResponseCode() != 200) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      try (InputStream stream = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        for (int read; (read = stream.read(buffer)) != -1; ) {
          // The size is checked before writing. 61,440 bytes plus a 4,096-byte read reach exactly
          // 65,536 and are kept, while one byte more throws.
          if (output.size() + read > 65536) {
            throw new IOException("feed too large");
          }
          output.write(buffer, 0, read);
        }
        return new PublicFeed(
            output.toString(StandardCharsets.UTF_8.name()),
            connection.getHeaderFieldDate("Date", 0));
      }
    } finally {
      // Runs even when reading or parsing throws, after try-with-resources has already closed the
      // stream.
      connection.disconnect();
    }
  }
}
