// Stand-in for the website www.survivor-portal.example (its public feed, collector API, receiver,
// shield reminders and exports) and the update host www.app-host.example, which can't be had here.
// One small HTTPS server on 127.0.0.1:443 with a certificate that the build makes with keytool;
// the tests and the start point the host names here with a hosts file (-Djdk.net.hosts.file) and
// trust the certificate with a truststore (-Djavax.net.ssl.trustStore). It keeps its state in
// memory and computes every answer from that state and from what it is given.
package com.brivino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebsiteStandIn {
    public static final String SITE = "https://www.survivor-portal.example";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static WebsiteStandIn running;

    /** A website member: the name signs in, liveAccess is the Live Intelligence subscription. */
    public static final class Account {
        public final String name;
        public volatile boolean liveAccess;

        Account(String name, boolean liveAccess) {
            this.name = name;
            this.liveAccess = liveAccess;
        }
    }

    private final HttpsServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    public final FeedApi feed = new FeedApi(this);
    public final CollectorApi collector = new CollectorApi(this);
    public final ReceiverApi receiver = new ReceiverApi(this);
    public final UpdateHost updates = new UpdateHost(this);
    public final ShieldApi shields = new ShieldApi(this);
    public final Pages pages = new Pages(this);

    private WebsiteStandIn() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("standin.keystore", "target/stand-in/website.p12"))) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/login", this::login);
        server.createContext("/logout", this::logout);
        feed.register(server);
        collector.register(server);
        receiver.register(server);
        updates.register(server);
        shields.register(server);
        pages.register(server);
        server.start();
    }

    /** Starts the stand-in, or returns the one already running in this class loader. */
    public static synchronized WebsiteStandIn start() throws Exception {
        if (running == null) running = new WebsiteStandIn();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** Creates the member if needed and signs it in; returns the login cookie pair it was given. */
    public synchronized String signIn(String name, boolean liveAccess) {
        Account account = accounts.computeIfAbsent(name, key -> new Account(key, liveAccess));
        account.liveAccess = liveAccess;
        String session = token(24);
        sessions.put(session, account);
        return "last_z_guide=" + session;
    }

    /** The member signed in by the request's login cookie, or null. */
    public synchronized Account account(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String item : header.split(";")) {
            String pair = item.trim();
            if (pair.startsWith("last_z_guide=") && sessions.containsKey(pair.substring(13))) {
                return sessions.get(pair.substring(13));
            }
        }
        return null;
    }

    public synchronized Account account(String name) {
        return accounts.get(name);
    }

    private void login(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 200, "text/html", "<form method=post><input name=account></form>");
            return;
        }
        String name = form(read(exchange)).get("account");
        if (name == null || name.isEmpty()) {
            reply(exchange, 400, "text/plain", "account required");
            return;
        }
        // The form grants no Live Intelligence: a new member starts without it and an existing
        // member keeps the flag it has; only a test's own signIn(name, true) grants it.
        String login;
        synchronized (this) {
            Account existing = accounts.get(name);
            login = signIn(name, existing != null && existing.liveAccess);
        }
        exchange.getResponseHeaders().add("Set-Cookie", login + "; Path=/; Secure; HttpOnly; SameSite=Lax");
        exchange.getResponseHeaders().add("Location", "/commander-profile");
        reply(exchange, 303, "text/plain", "");
    }

    private void logout(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        synchronized (this) {
            if (header != null) {
                for (String item : header.split(";")) {
                    String pair = item.trim();
                    if (pair.startsWith("last_z_guide=")) sessions.remove(pair.substring(13));
                }
            }
        }
        exchange.getResponseHeaders().add("Set-Cookie", "last_z_guide=; Max-Age=0; Path=/; Secure; HttpOnly");
        exchange.getResponseHeaders().add("Location", "/");
        reply(exchange, 302, "text/plain", "");
    }

    /** A random lowercase hex token of the given number of bytes. */
    public static String token(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** The request body, at most 8 MiB. */
    public static byte[] readBytes(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > 8 << 20) throw new IOException("body too large");
            }
            return out.toByteArray();
        }
    }

    public static String read(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange), StandardCharsets.UTF_8);
    }

    /** Parses an application/x-www-form-urlencoded body or query. */
    public static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void json(HttpExchange exchange, int code, String json) throws IOException {
        reply(exchange, code, "application/json", json);
    }
}
