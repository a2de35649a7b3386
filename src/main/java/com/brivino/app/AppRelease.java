/*
 * Downloads and validates the update feed. fetch makes one HTTPS GET to FEED, reads at most 16384
 * bytes, and passes the body to the constructor. The constructor throws on any field outside its
 * allowed shape. A constructed AppRelease therefore holds a version code in 1..2,100,000,000, a
 * dotted numeric version name, an APK URL on the feed host, a 64-hex-digit SHA-256 and a size of
 * at most 150 MiB. Notes go through UpdateNotice.clean with a default text and a limit of 1000.
 */
package com.brivino.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Validated release metadata read from the update feed. */
final class AppRelease {
    static final String FEED = "https://www.app-host.example/app-updates/release.json";
    final long code;
    final String version;
    final String url;
    final String sha256;
    final long bytes;
    final String notes;

    AppRelease(String body, String expectedPackage) throws Exception {
        JSONObject json = new JSONObject(body);
        // Both the schema number and the package name must match, otherwise the feed is rejected
        // before any other field is read.
        if (json.getInt("schema") != 1 || !expectedPackage.equals(json.getString("package_name")))
            throw new IllegalArgumentException();
        // The version code must be an integral JSON number; a value such as 12.5 or "12" is not an
        // Integer or Long and is rejected.
        Object version = json.get("version_code");
        if (!(version instanceof Integer) && !(version instanceof Long))
            throw new IllegalArgumentException();
        code = ((Number) version).longValue();
        if (code < 1 || code > 2_100_000_000L) throw new IllegalArgumentException();
        this.version = json.getString("version_name");
        // For example "1.2.3" and "1.2.3-beta.1" pass, while "1.2" and "v1.2.3" fail.
        if (!this.version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?"))
            throw new IllegalArgumentException();
        url = json.getString("apk_url");
        URI uri = new URI(url);
        // The APK must sit on the feed's own host with the default port, no user info, query or
        // fragment, and a path such as /app-updates/BriviNo-1.2.3.apk.
        if (!"https".equals(uri.getScheme()) || !"www.app-host.example".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !uri.getRawPath().matches("/app-updates/BriviNo-[A-Za-z0-9.-]+\\.apk"))
            throw new IllegalArgumentException();
        sha256 = json.getString("sha256");
        // Hex digits of either case are accepted, and the value is stored as given.
        if (!sha256.matches("[a-fA-F0-9]{64}")) throw new IllegalArgumentException();
        Object size = json.get("bytes");
        if (!(size instanceof Integer) && !(size instanceof Long))
            throw new IllegalArgumentException();
        bytes = ((Number) size).longValue();
        // The limit works out to 150 × 1024 × 1024 = 157,286,400 bytes.
        if (bytes < 1 || bytes > 150L * 1024 * 1024) throw new IllegalArgumentException();
        notes = UpdateNotice.clean(json.optString("notes"), "A new Lastz-hub version is available.", 1000);
    }

    static AppRelease fetch(String expectedPackage) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(FEED).openConnection();
        try {
            // Redirects are not followed, so a 3xx response ends up as a non-200 code and fails
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setUseCaches(false);
            if (connection.getResponseCode() != 200) throw new IllegalArgumentException();
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    // The size check runs before each write. A body of exactly 16384 bytes is
                    // accepted, but any further byte throws.
                    if (output.size() + read > 16384) throw new IllegalArgumentException();
                    output.write(buffer, 0, read);
                }
                return new AppRelease(output.toString(StandardCharsets.UTF_8.name()), expectedPackage);
            }
        } finally { connection.disconnect(); }
    }
}
