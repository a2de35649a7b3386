/*
 * Decides whether a URL is an https address on one of two fixed hosts, and follows nested
 * return_to query parameters to find a migration hub URL. destination recurses through resolved
 * return_to values and returns the first hub URL it reaches, or null.
 */
package com.brivino.app;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class MigrationRoute {

    private MigrationRoute() {}

    /**
     * Requires the https scheme, no user info, the default port or 443, and an exact host match; a
     * malformed URI gives false.
     */
    static boolean trusted(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("survivor-portal.example".equalsIgnoreCase(uri.getHost())
                    || "www.survivor-portal.example".equalsIgnoreCase(uri.getHost()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean isHub(String value) {
        if (!trusted(value)) return false;
        String path = URI.create(value).getPath();
        return "/migration-hub".equals(path) || path.startsWith("/migration-hub/");
    }

    static boolean returnsToHub(String value) { return destination(value) != null; }

    static String destination(String value) { return destination(value, 0); }

    private static String destination(String value, int depth) {
        // Depth 0 is the original URL, so at most three nested return_to hops are followed.
        if (depth > 3 || !trusted(value)) return null;
        if (isHub(value)) return value;
        String query = URI.create(value).getRawQuery();
        if (query == null) return null;
        for (String part : query.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length != 2 || !pair[0].equals("return_to")) continue;
            try {
                String nested = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
                // Relative values resolve against the current URL; a decode or parse failure only
                // skips that parameter.
                String target = destination(URI.create(value).resolve(nested).toString(), depth + 1);
                if (target != null) return target;
            } catch (Exception ignored) {}
        }
        return null;
    }
}
