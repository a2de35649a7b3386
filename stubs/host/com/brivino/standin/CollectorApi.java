// Part of the website stand-in (see WebsiteStandIn): the website's collector device API, which can't
// be had here. It keeps Collector installations and short upload bearers in memory, one active
// device per account, and answers from that state:
//   POST /api/collector/device/grant     a bearer for an active installation of the signed-in member
//   POST /api/collector/device/register  the automatic first registration of a new installation
//   POST /api/collector/device/activate  manual activation (also of a device the owner reset)
// Each takes the login cookie and a form with installation (64 hex) and name. Errors answer
// {"error": code} with the codes the app's CollectorDeviceState knows.
package com.brivino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectorApi {
    /** Where the app's embedded collector uploads its batches (ReceiverApi). */
    public static final String RECEIVER = WebsiteStandIn.SITE + "/api/collector/thin-batches";
    /** Lifetime of a bearer in seconds. */
    public static final long BEARER_SECONDS = 900;

    /** One installation linked to an account; active until the owner resets it. */
    private static final class Device {
        final WebsiteStandIn.Account account;
        String name;
        boolean active = true;

        Device(WebsiteStandIn.Account account, String name) {
            this.account = account;
            this.name = name;
        }
    }

    private static final class Bearer {
        final String installation;
        final long expiresAtMs;

        Bearer(String installation, long expiresAtMs) {
            this.installation = installation;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private final WebsiteStandIn site;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Bearer> bearers = new HashMap<>();
    private final Map<WebsiteStandIn.Account, String> scopes = new HashMap<>();
    private final Set<String> actionRequired = new HashSet<>();

    CollectorApi(WebsiteStandIn site) {
        this.site = site;
    }

    void register(HttpsServer server) {
        server.createContext("/api/collector/device/grant", exchange -> answer(exchange, "grant"));
        server.createContext("/api/collector/device/register", exchange -> answer(exchange, "register"));
        server.createContext("/api/collector/device/activate", exchange -> answer(exchange, "activate"));
    }

    /** The account scope that the member's grants name, where its uploads are kept. */
    public synchronized String scope(String member) {
        return scope(site.account(member));
    }

    /** The account scope of a live, unexpired bearer whose device is still active, or null. */
    public synchronized String bearerValid(String bearer) {
        Bearer held = bearer == null ? null : bearers.get(bearer);
        if (held == null || System.currentTimeMillis() >= held.expiresAtMs) return null;
        Device device = devices.get(held.installation);
        if (device == null || !device.active || !device.account.liveAccess) return null;
        return scope(device.account);
    }

    /** Links an installation to a member's account as its active device, as an earlier phone did. */
    public synchronized void linkDevice(String member, String installation) {
        devices.put(installation, new Device(site.account(member), "Lastz-hub Collector"));
    }

    /** The name the website holds for the member's device, or null when it has none. */
    public synchronized String deviceName(String member) {
        for (Device device : devices.values()) {
            if (device.account.name.equals(member)) return device.name;
        }
        return null;
    }

    /** The owner's reset in Command Admin: the member's devices stop being active. */
    public synchronized void resetDevices(String member) {
        for (Device device : devices.values()) {
            if (device.account.name.equals(member)) device.active = false;
        }
    }

    /** Marks a member as having an account security action to complete, or clears it. */
    public synchronized void requireAccountAction(String member, boolean required) {
        if (required) actionRequired.add(member);
        else actionRequired.remove(member);
    }

    private void answer(HttpExchange exchange, String action) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            WebsiteStandIn.reply(exchange, 405, "text/plain", "POST required");
            return;
        }
        Map<String, String> form = WebsiteStandIn.form(WebsiteStandIn.read(exchange));
        WebsiteStandIn.Account account = site.account(exchange);
        JSONObject result;
        int code;
        synchronized (this) {
            String installation = form.get("installation");
            String name = form.getOrDefault("name", "Lastz-hub Collector");
            Device device = installation == null ? null : devices.get(installation);
            String error = null;
            if (account == null) {
                code = 401;
                error = "signed_out";
            } else if (actionRequired.contains(account.name)) {
                code = 403;
                error = "account_action_required";
            } else if (!account.liveAccess) {
                code = 403;
                error = "subscription_required";
            } else if (installation == null || !installation.matches("[a-f0-9]{64}")) {
                code = 400;
                error = "installation_required";
            } else if (device != null && device.account != account) {
                code = 409;
                error = "installation_in_use";
            } else if ("grant".equals(action)) {
                code = device == null ? 409 : device.active ? 200 : 409;
                error = device == null ? "not_activated" : device.active ? null : "device_reset";
            } else if (device != null && device.active) {
                code = 200;
            } else if ("register".equals(action) && device != null) {
                // A reset device comes back only through manual activation.
                code = 409;
                error = "device_reset";
            } else if (hasOtherActive(account, installation)) {
                code = 409;
                error = "device_limit";
            } else {
                if (device == null) devices.put(installation, device = new Device(account, name));
                device.active = true;
                code = 200;
            }
            result = new JSONObject();
            try {
                if (error != null) {
                    result.put("error", error);
                } else {
                    device.name = name;
                    if ("grant".equals(action)) {
                        String bearer = WebsiteStandIn.token(32);
                        bearers.put(bearer, new Bearer(installation,
                                System.currentTimeMillis() + BEARER_SECONDS * 1000));
                        result.put("bearer", bearer)
                                .put("expires_in", BEARER_SECONDS)
                                .put("endpoint", RECEIVER)
                                .put("account_scope", scope(account));
                    } else {
                        result.put("status", "active");
                    }
                }
            } catch (org.json.JSONException impossible) {
                throw new IOException(impossible);
            }
        }
        WebsiteStandIn.json(exchange, code, result.toString());
    }

    private boolean hasOtherActive(WebsiteStandIn.Account account, String installation) {
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            if (entry.getValue().account == account && entry.getValue().active
                    && !entry.getKey().equals(installation)) {
                return true;
            }
        }
        return false;
    }

    /** A stable opaque scope per account, so uploads of different accounts stay apart. */
    private String scope(WebsiteStandIn.Account account) {
        return scopes.computeIfAbsent(account, key -> "account-" + WebsiteStandIn.token(12));
    }
}
