/*
 * Expires login cookies for two hosts in the WebView cookie store and runs a callback after every
 * asynchronous update reports back. Each host gets three setCookie calls, two host-only and one
 * domain-scoped, so the counter starts at 2 × 3 = 6. Each completion decrements it, and the one
 * that reaches zero flushes the store and runs afterClear.
 */
package com.brivino.app;

import android.webkit.CookieManager;

import java.util.concurrent.atomic.AtomicInteger;

final class WebsiteCookies {
    private WebsiteCookies() {}

    static void clearLogin(Runnable afterClear) {
        CookieManager manager = CookieManager.getInstance();
        String[] hosts = {"survivor-portal.example", "www.survivor-portal.example"};
        AtomicInteger waiting = new AtomicInteger(hosts.length * 3);

        // Runs the callback once every cookie update has completed.
        Runnable done = () -> {
            if (waiting.decrementAndGet() != 0) return;
            manager.flush();
            afterClear.run();
        };

        for (String host : hosts) {
            String site = "https://" + host + "/";

            // Expire the login cookies as host-only cookies.
            for (String name : new String[] { "last_z_guide", "__Host-lzh_remember" }) {
                // An empty value with Max-Age=0 removes the cookie; the callback ignores its
                // success flag, so a failed update still counts toward completion.
                manager.setCookie(
                        site,
                        name + "=; Max-Age=0; Path=/; Secure; HttpOnly; SameSite=Lax",
                        ok -> done.run());
            }

            // Also expire the domain-scoped form of the login cookie.
            manager.setCookie(site,
                    "last_z_guide=; Max-Age=0; Domain=" + host
                            + "; Path=/; Secure; HttpOnly; SameSite=Lax",
                    ok -> done.run());
        }
    }
}
