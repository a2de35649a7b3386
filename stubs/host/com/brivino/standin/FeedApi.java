// Part of the website stand-in (see WebsiteStandIn): the website's public feed at /api/public-feed
// (today's gift codes and this week's Lucky Rose), served from a feed data file it is given.
package com.brivino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedApi {
    public static final String PATH = "/api/public-feed";
    private final WebsiteStandIn site;
    /** The feed data: codes, roses, reward, duration and week_starts (the day each week begins). */
    private JSONObject data;

    FeedApi(WebsiteStandIn site) {
        this.site = site;
    }

    void register(HttpsServer server) {
        server.createContext(PATH, this::serve);
    }

    /** Serves the feed data in the given file from now on. */
    public void load(Path file) throws IOException, JSONException {
        use(Files.readString(file));
    }

    /** Serves the given feed data from now on. */
    public synchronized void use(String json) throws JSONException {
        data = new JSONObject(json);
    }

    /**
     * The feed as the website serves it: the data's codes and rose, the current Lucky Rose week
     * (from the latest week_starts day at 00:00 UTC, seven days long), checked_at now and status
     * live. The JDK's server adds the Date header.
     */
    private void serve(HttpExchange exchange) throws IOException {
        JSONObject source;
        synchronized (this) {
            source = data;
        }
        if (source == null) {
            WebsiteStandIn.reply(exchange, 404, "text/plain", "no feed data loaded");
            return;
        }
        try {
            Instant now = Instant.now();
            Instant weekStart = now.atOffset(ZoneOffset.UTC).toLocalDate()
                    .with(TemporalAdjusters.previousOrSame(DayOfWeek.valueOf(source.getString("week_starts"))))
                    .atStartOfDay(ZoneOffset.UTC).toInstant();
            JSONObject feed = new JSONObject();
            feed.put("status", "live");
            feed.put("checked_at", now.truncatedTo(ChronoUnit.SECONDS).toString());
            feed.put("codes", source.getJSONArray("codes"));
            feed.put("roses", source.getInt("roses"));
            feed.put("reward", source.getString("reward"));
            feed.put("duration", source.getString("duration"));
            feed.put("week_start", weekStart.toString());
            feed.put("week_end", weekStart.plus(7, ChronoUnit.DAYS).toString());
            WebsiteStandIn.json(exchange, 200, feed.toString());
        } catch (JSONException | IllegalArgumentException e) {
            WebsiteStandIn.reply(exchange, 500, "text/plain", "bad feed data: " + e.getMessage());
        }
    }
}
