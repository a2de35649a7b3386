/*
 * Supplies the grant that decides whether collected data may be forwarded. An implementation
 * returns a Grant from current(), which may throw. A Grant counts as active only while forwarding
 * is allowed and the clock is still before its expiry.
 */
package com.selridex.livecollector;

public interface CollectorAuthorization {
    Grant current() throws Exception;

    default boolean rejected(Grant grant) {
        return true;
    }

    final class Grant {
        public final boolean forwardingAllowed;
        public final String bearer;
        public final String accountScope;
        public final long expiresAtMs;
        public final String endpoint;

        public Grant(boolean forwardingAllowed, String bearer, long expiresAtMs) {
            this(forwardingAllowed, bearer, expiresAtMs, "");
        }

        public Grant(boolean forwardingAllowed, String bearer, long expiresAtMs, String endpoint) {
            this(forwardingAllowed, bearer, expiresAtMs, endpoint, "");
        }

        public Grant(boolean forwardingAllowed, String bearer, long expiresAtMs, String endpoint, String accountScope) {
            this.accountScope = accountScope;
            this.forwardingAllowed = forwardingAllowed;
            this.bearer = bearer;
            this.expiresAtMs = expiresAtMs;
            this.endpoint = endpoint;
        }

        /**
         * Expiry is exclusive. With expiresAtMs 1000, a nowMs of 999 is active and 1000 is not. A
         * false forwardingAllowed makes the grant inactive at any time.
         */
        public boolean active(long nowMs) {
            return forwardingAllowed && nowMs < expiresAtMs;
        }
    }
}
