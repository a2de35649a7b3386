/*
 * Filters cookie headers down to two named cookies that must match strict patterns. request builds
 * an outgoing Cookie value and returns an empty string when anything is rejected. response
 * rewrites an incoming Set-Cookie header with fixed attributes, or returns null.
 */
package com.brivino.app;

import java.util.Locale;

final class LoginCookies {
    private LoginCookies() {}

    static String request(String cookie) {
        // Any oversized or multi-line input is rejected as a whole.
        if (cookie == null || cookie.length() > 16_384 || cookie.contains("\r") || cookie.contains("\n")) return "";
        String guide = "", remember = "";
        for (String item : cookie.split(";")) {
            String value = item.trim();
            if (value.startsWith("last_z_guide=")) {
                // A second copy of either cookie, or one that fails its pattern, voids the whole
                // result.
                if (!guide.isEmpty() || !value.matches("last_z_guide=[A-Za-z0-9,-]{16,256}")) return "";
                guide = value;
            } else if (value.startsWith("__Host-lzh_remember=")) {
                if (!remember.isEmpty() || !value.matches("__Host-lzh_remember=[a-f0-9]{32}\\.[a-f0-9]{64}")) return "";
                remember = value;
            }
        }
        // Returns whichever cookies were found, joined with "; " when both are present.
        return guide.isEmpty() ? remember : remember.isEmpty() ? guide : guide + "; " + remember;
    }

    static String response(String header) {
        if (header == null || header.length() > 2_048 || header.contains("\r") || header.contains("\n")) return null;
        String pair = header.split(";", 2)[0].trim();
        if (pair.matches("last_z_guide=[A-Za-z0-9,-]{16,256}"))
            return pair + "; Path=/; Secure; HttpOnly; SameSite=Lax";
        // The remember cookie is accepted only as a deletion: an empty or "deleted" value together
        // with a Max-Age=0 attribute.
        if ((!pair.equals("__Host-lzh_remember=") && !pair.equals("__Host-lzh_remember=deleted"))
                || !header.toLowerCase(Locale.ROOT).matches(".*;\\s*max-age=0(?:;.*)?")) return null;
        return "__Host-lzh_remember=; Max-Age=0; Path=/; Secure; HttpOnly; SameSite=Lax";
    }
}
