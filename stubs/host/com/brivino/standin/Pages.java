// Part of the website stand-in (see WebsiteStandIn): the website's migration hub pages, which the
// app's Migration tab shows. An organizer (a signed-in member) keeps a roster of the commanders who
// applied to move to their state; the hub lists it and exports it as a CSV download, the export
// the app saves or shares. Tests record applications with apply().
package com.brivino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Pages {
    private final WebsiteStandIn site;
    /** Organizer name to the applications received: {commander, state, power}. */
    private final Map<String, List<String[]>> rosters = new HashMap<>();

    Pages(WebsiteStandIn site) {
        this.site = site;
    }

    void register(HttpsServer server) {
        server.createContext("/migration-hub", this::hub);
    }

    /** Records an application from a commander to the organizer's roster. */
    public synchronized void apply(String organizer, String commander, int state, long power) {
        rosters.computeIfAbsent(organizer, key -> new ArrayList<>())
                .add(new String[] {commander, Integer.toString(state), Long.toString(power)});
    }

    private synchronized List<String[]> roster(String organizer) {
        return new ArrayList<>(rosters.getOrDefault(organizer, List.of()));
    }

    private void hub(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        WebsiteStandIn.Account account = site.account(exchange);
        if (account == null) {
            // Signed out: the sign-in form, or a redirect to it for the export.
            if (path.equals("/migration-hub/export.csv")) {
                exchange.getResponseHeaders().add("Location", "/login");
                WebsiteStandIn.reply(exchange, 303, "text/plain", "");
            } else {
                WebsiteStandIn.reply(exchange, 200, "text/html; charset=utf-8",
                        "<!doctype html><main><h1 data-i18n=migration_hub>Migration Hub</h1>"
                                + "<form method=post action=/login><input name=account></form></main>");
            }
            return;
        }
        if (path.equals("/migration-hub/export.csv")) {
            StringBuilder csv = new StringBuilder("commander,state,power\r\n");
            for (String[] row : roster(account.name)) {
                csv.append(cell(row[0])).append(',').append(row[1]).append(',').append(row[2]).append("\r\n");
            }
            exchange.getResponseHeaders().add("Content-Disposition",
                    "attachment; filename=\"migration-roster.csv\"");
            WebsiteStandIn.reply(exchange, 200, "text/csv; charset=utf-8", csv.toString());
        } else if (path.equals("/migration-hub") || path.equals("/migration-hub/")) {
            StringBuilder html = new StringBuilder("<!doctype html><main><h1 data-i18n=migration_hub>"
                    + "Migration Hub</h1><table class=roster-card><tr><th>Commander<th>State<th>Power");
            for (String[] row : roster(account.name)) {
                html.append("<tr><td>").append(escape(row[0])).append("<td>").append(row[1])
                        .append("<td>").append(row[2]);
            }
            html.append("</table><a class=button href=/migration-hub/export.csv download "
                    + "data-i18n=export_roster>Export roster</a></main>");
            WebsiteStandIn.reply(exchange, 200, "text/html; charset=utf-8", html.toString());
        } else {
            WebsiteStandIn.reply(exchange, 404, "text/plain", "not found");
        }
    }

    private static String cell(String value) {
        return value.matches("[^,\"\r\n]*") ? value : "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
