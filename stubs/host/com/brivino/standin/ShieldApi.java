// Part of the website stand-in (see WebsiteStandIn): the website's private shield reminders. It
// registers a device's messaging token for the signed-in member (one binding per member and
// token), holds the reminders the member's watches raise, issues a ticket per registered device
// for each (the shield_sync data the website would push through Firebase Cloud Messaging, which
// isn't here: a test or a try hands it to HubMessagingService), answers the reminder behind a
// ticket from its own clock and state, and records dismissals.
package com.brivino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ShieldApi {
    /** A reminder the website holds for a member, with the fields the app reads; tests may change them. */
    public static final class Reminder {
        public final String account;
        public String id;
        public String uid;
        public int state;
        public int minutes;
        /** Recorded shield expiry, epoch seconds. */
        public long expires;
        /** When the shield was observed, epoch milliseconds. */
        public long observedMs;
        /** Until when the reminder is shown, epoch seconds. */
        public long validUntil;

        Reminder(String account) {
            this.account = account;
        }
    }

    private static final class Ticket {
        final String binding;
        final Reminder reminder;

        Ticket(String binding, Reminder reminder) {
            this.binding = binding;
            this.reminder = reminder;
        }
    }

    private final WebsiteStandIn site;
    /** member name + "\n" + device token → binding. */
    private final Map<String, String> bindings = new LinkedHashMap<>();
    /** binding → member name. */
    private final Map<String, String> owners = new HashMap<>();
    private final List<Reminder> reminders = new ArrayList<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final List<String> dismissed = new ArrayList<>();

    ShieldApi(WebsiteStandIn site) {
        this.site = site;
    }

    void register(HttpsServer server) {
        server.createContext("/api/shields/register", this::registerDevice);
        server.createContext("/api/shields/reminder", this::reminder);
        server.createContext("/api/shields/dismiss", this::dismiss);
    }

    /**
     * Holds a reminder for the member's watched player: the shield observed now expires in the
     * given threshold (5, 15 or 30 minutes) and the reminder is shown until then.
     */
    public synchronized Reminder remind(String account, String uid, int state, int minutes) {
        Reminder reminder = new Reminder(account);
        reminder.uid = uid;
        reminder.state = state;
        reminder.minutes = minutes;
        reminder.observedMs = System.currentTimeMillis();
        reminder.expires = reminder.observedMs / 1000 + minutes * 60L;
        reminder.validUntil = reminder.expires;
        reminder.id = uid + ":" + state + ":" + reminder.expires + ":" + minutes;
        reminders.add(reminder);
        return reminder;
    }

    /** Issues a ticket for the reminder to each device of its member; returns the shield_sync data pushed to each. */
    public synchronized List<Map<String, String>> push(Reminder reminder) {
        List<Map<String, String>> pushes = new ArrayList<>();
        if (!reminders.contains(reminder)) return pushes;
        for (Map.Entry<String, String> entry : owners.entrySet()) {
            if (!entry.getValue().equals(reminder.account)) continue;
            String ticket = WebsiteStandIn.token(16);
            tickets.put(ticket, new Ticket(entry.getKey(), reminder));
            Map<String, String> data = new HashMap<>();
            data.put("kind", "shield_sync");
            data.put("binding", entry.getKey());
            data.put("ticket", ticket);
            pushes.add(data);
        }
        return pushes;
    }

    /** The ids of the reminders dismissed on a device, in order. */
    public synchronized List<String> dismissed() {
        return new ArrayList<>(dismissed);
    }

    private void registerDevice(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            WebsiteStandIn.json(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}");
            return;
        }
        String token = WebsiteStandIn.form(WebsiteStandIn.read(exchange)).get("token");
        WebsiteStandIn.Account account = site.account(exchange);
        if (account == null) {
            WebsiteStandIn.json(exchange, 401, "{\"ok\":false,\"error\":\"sign_in_required\"}");
            return;
        }
        if (token == null || token.isEmpty()) {
            WebsiteStandIn.json(exchange, 400, "{\"ok\":false,\"error\":\"token_required\"}");
            return;
        }
        String binding;
        synchronized (this) {
            binding = bindings.computeIfAbsent(account.name + "\n" + token, key -> WebsiteStandIn.token(32));
            owners.put(binding, account.name);
        }
        WebsiteStandIn.json(exchange, 200, "{\"ok\":true,\"binding\":\"" + binding + "\"}");
    }

    /** The ticket's reminder, or null when the ticket wasn't issued to that binding. */
    private synchronized Reminder issued(Map<String, String> form) {
        Ticket ticket = tickets.get(form.get("ticket"));
        return ticket != null && ticket.binding.equals(form.get("binding")) ? ticket.reminder : null;
    }

    private void reminder(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebsiteStandIn.form(WebsiteStandIn.read(exchange));
        Reminder reminder = issued(form);
        if (!"POST".equals(exchange.getRequestMethod()) || reminder == null) {
            WebsiteStandIn.json(exchange, 403, "{\"ok\":false,\"error\":\"unknown_ticket\"}");
            return;
        }
        String answer;
        synchronized (this) {
            answer = "{\"ok\":true,\"scope\":\"" + form.get("binding") + "\""
                    + ",\"server_now\":" + System.currentTimeMillis() / 1000
                    + ",\"reminder\":{\"id\":" + JSONObject.quote(reminder.id)
                    + ",\"uid\":" + JSONObject.quote(reminder.uid)
                    + ",\"state\":" + reminder.state
                    + ",\"minutes\":" + reminder.minutes
                    + ",\"expires\":" + reminder.expires
                    + ",\"observed_ms\":" + reminder.observedMs
                    + ",\"valid_until\":" + reminder.validUntil + "}}";
        }
        WebsiteStandIn.json(exchange, 200, answer);
    }

    private void dismiss(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebsiteStandIn.form(WebsiteStandIn.read(exchange));
        Reminder reminder = issued(form);
        if (!"POST".equals(exchange.getRequestMethod()) || reminder == null) {
            WebsiteStandIn.json(exchange, 403, "{\"ok\":false,\"error\":\"unknown_ticket\"}");
            return;
        }
        synchronized (this) {
            dismissed.add(reminder.id);
        }
        WebsiteStandIn.json(exchange, 200, "{\"ok\":true}");
    }
}
