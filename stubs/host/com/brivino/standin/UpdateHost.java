// Part of the website stand-in (see WebsiteStandIn): stands in for the update host
// www.app-host.example. It publishes the APK file it is given: /app-updates/release.json is computed
// from that file (package, version code and name read from its manifest by Android's own archive
// parser under Robolectric; size and SHA-256 of its bytes), and the APK is served at
// /app-updates/BriviNo-<version>.apk.
package com.brivino.standin;

import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class UpdateHost {
    private final WebsiteStandIn site;
    private byte[] apk;
    private String release;
    private String apkPath;

    UpdateHost(WebsiteStandIn site) {
        this.site = site;
    }

    void register(HttpsServer server) {
        server.createContext("/app-updates/", this::serve);
    }

    /** Publishes apk as the current release; throws if Android cannot parse it. */
    public synchronized void publish(File apk) throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) throw new IOException("Not an APK: " + apk);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha256.append(String.format("%02x", b & 0xff));
        }
        this.apk = bytes;
        apkPath = "/app-updates/BriviNo-" + info.versionName + ".apk";
        release = new JSONObject()
                .put("schema", 1)
                .put("package_name", info.packageName)
                .put("version_code", info.getLongVersionCode())
                .put("version_name", info.versionName)
                .put("apk_url", "https://www.app-host.example" + apkPath)
                .put("sha256", sha256.toString())
                .put("bytes", bytes.length)
                .toString();
    }

    /** Withdraws the published release. */
    public synchronized void clear() {
        apk = null;
        release = null;
        apkPath = null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String json = null;
        synchronized (this) {
            if (release != null && path.equals("/app-updates/release.json")) json = release;
            else if (apk != null && path.equals(apkPath)) body = apk;
        }
        if (json != null) WebsiteStandIn.json(exchange, 200, json);
        else if (body != null) WebsiteStandIn.reply(exchange, 200, "application/vnd.android.package-archive", body);
        else WebsiteStandIn.reply(exchange, 404, "text/plain", "not found");
    }
}
