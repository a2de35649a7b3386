/*
 * Checks a server JSON response and turns its reminder object into an immutable notice whose id is
 * rebuilt from uid, state, deadline and minutes. parse first requires an ok response whose scope
 * equals a 64-character lowercase hex binding. It then reads every number through integer so that
 * only integral JSON values pass. Any time outside fixed bounds is rejected before a relative
 * timeout is computed.
 */
package com.brivino.app;

import org.json.JSONObject;

final class ShieldNotice {

    final String id;
    final String uid;
    final int state;
    final int minutes;
    final long timeoutMs;

    private ShieldNotice(String id, String uid, int state, int minutes, long timeoutMs) {
        this.id = id;
        this.uid = uid;
        this.state = state;
        this.minutes = minutes;
        this.timeoutMs = timeoutMs;
    }

    static boolean hex(String value) { return value != null && value.matches("[a-f0-9]{64}"); }

    /**
     * Only Integer or Long values are accepted, so a JSON double such as 5.0 or a numeric string
     * throws, and a missing key throws from get.
     */
    static long integer(JSONObject source, String name) throws Exception {
        Object value = source.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException();
        return ((Number) value).longValue();
    }

    static ShieldNotice parse(JSONObject response, String expectedBinding) throws Exception {
        if (!hex(expectedBinding) || !Boolean.TRUE.equals(response.opt("ok"))
                || !expectedBinding.equals(response.opt("scope"))) throw new IllegalArgumentException();
        JSONObject notice = response.getJSONObject("reminder");
        Object uidValue = notice.get("uid");
        if (!(uidValue instanceof String)) throw new IllegalArgumentException();
        String uid = (String) uidValue;
        // The uid must be 1 to 24 digits and not all zeros, so "007" passes and "000" fails.
        if (!uid.matches("[0-9]{1,24}") || uid.matches("0+")) throw new IllegalArgumentException();
        long state = integer(notice, "state");
        long minutes = integer(notice, "minutes");
        long deadline = integer(notice, "expires");
        long observed = integer(notice, "observed_ms");
        long now = integer(response, "server_now");
        long validUntil = integer(notice, "valid_until");
        String computed = uid + ":" + state + ":" + deadline + ":" + minutes;
        // The id must match its parts and every time must lie in a plausible window around the server clock.
        if (!computed.equals(notice.opt("id")) || state < 1 || state > 99_999
                || (minutes != 5 && minutes != 15 && minutes != 30)
                || now < 1_577_836_800L || now > 4_102_444_800L
                || deadline <= now || deadline > 4_102_444_800L || deadline - now > minutes * 60
                || observed < 1_577_836_800_000L || observed > (now + 60) * 1000
                || validUntil <= now || validUntil > deadline || validUntil > observed / 1000 + 86_400L)
            throw new IllegalArgumentException();
        // timeoutMs is the validity left on the server clock, in milliseconds; validUntil
        // 1_700_000_300 with now 1_700_000_000 gives 300_000. The int casts cannot overflow, since
        // state is at most 99_999 and minutes at most 30.
        return new ShieldNotice(computed, uid, (int) state, (int) minutes, (validUntil - now) * 1000L);
    }
}
