/*
 * Decides which queue each collected message goes to and what the receiver supports. queue picks
 * one of three queues from the command name and the intelligence setting. Capabilities turns the
 * receiver's answer into flags, each gated on ready. The static helpers derive profile and
 * player-stats support and status labels from those flags. one is the shared test that every
 * version field must pass.
 */
package com.selridex.livecollector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Which queue a message goes to and what the receiver's capability check allows. */
final class CollectorReceiverPolicy {
    /** Error codes the receiver may name; anything else is shown as "unspecified". */
    private static final Set<String> ERRORS = new HashSet<>(Arrays.asList(
            "unauthorized", "invalid_transport", "invalid_content_type", "batch_too_large",
            "invalid_or_oversized_gzip", "invalid_batch", "method_not_allowed",
            "server_requirements_not_met", "storage_unavailable"));

    enum Queue { MAP, INTELLIGENCE, PROFILE_INFO }

    private CollectorReceiverPolicy() { }

    /**
     * Individual profiles have their own queue. Intelligence commands, and user info while the
     * intelligence route is enabled, go to the intelligence queue; everything else to the map
     * queue (user info there is the fallback route).
     */
    static Queue queue(String command, boolean intelligenceEnabled) {
        // Checked first, so this command always goes to PROFILE_INFO whatever the intelligence
        // setting.
        if ("get.new.user.info".equals(command)) return Queue.PROFILE_INFO;
        // E.g. get.user.info.multi with intelligenceEnabled false falls through to MAP unless it
        // is listed in COMMANDS.
        if (Arrays.asList(CollectorIntelligence.COMMANDS).contains(command)
                || (intelligenceEnabled && "get.user.info.multi".equals(command))) {
            return Queue.INTELLIGENCE;
        }
        return Queue.MAP;
    }

    /** The queue's ready batch, or null while the receiver does not support it. */
    static CollectorBatchQueue.Batch profileBatch(CollectorBatchQueue queue, boolean supported,
                                                  long now) {
        // When unsupported, ready is not called at all, so the queue's batches stay where they
        // are.
        return supported ? queue.ready(now) : null;
    }

    /** A version counts only as an integral 1 (Integer or Long), as the receipt check does. */
    static boolean one(Object version) {
        // A Double 1.0 or the String "1" gives false; Integer 1 and Long 1 both give true.
        return (version instanceof Integer || version instanceof Long)
                && ((Number) version).longValue() == 1;
    }

    /**
     * A not-ready answer keeps the profile support from the last ready check.
     */
    static boolean profileCapability(boolean previous, Capabilities capabilities) {
        // E.g. previous true and a not-ready answer keeps true, while a ready answer without
        // profile_info_version 1 turns it to false.
        return capabilities.ready ? capabilities.profileInfo : previous;
    }

    /** Player statistics need a ready receiver that advertises both profile info and stats. */
    static boolean playerStatsCapability(Capabilities capabilities, Object playerStatsVersion) {
        return capabilities.ready && capabilities.profileInfo && one(playerStatsVersion);
    }

    /**
     * Null, non-strings and unknown strings all map to unspecified, so only codes in ERRORS are
     * returned.
     */
    static String error(Object code) {
        return code instanceof String && ERRORS.contains(code) ? (String) code : "unspecified";
    }

    static String route(boolean intelligence, boolean userInfo) {
        // Intelligence wins when both flags are true.
        return intelligence ? "intelligence" : userInfo ? "user-info fallback"
                : "Profile upload disabled";
    }

    static String profileStatus(boolean supported, boolean checked) {
        // checked only matters when unsupported: it chooses between the upgrade message and the
        // waiting one.
        return supported ? "Supported" : checked
                ? "Receiver upgrade needed (profile_info_version=1)"
                : "Waiting for receiver support";
    }

    /** The receiver's answer to the capability check. */
    static final class Capabilities {
        final boolean ready;
        final boolean discovery;
        final boolean protobuf;
        final boolean userInfo;
        final boolean intelligence;
        final boolean profileInfo;

        /**
         * Ready needs a 2xx code, protocol_version and privacy_schema of 1 and status "ready";
         * every other capability needs ready plus its own version 1, and protobuf discovery needs
         * discovery as well.
         */
        Capabilities(int responseCode, Object protocolVersion, Object privacySchema, Object status,
                     Object discoveryVersion, Object discoveryProtobufVersion,
                     Object userInfoVersion, Object intelligenceVersion,
                     Object profileInfoVersion) {
            // E.g. code 204 with both versions 1 and status "ready" gives true; code 300, or
            // status "Ready", gives false, since equals is case-sensitive.
            ready = responseCode >= 200 && responseCode < 300 && one(protocolVersion)
                    && one(privacySchema) && "ready".equals(status);
            discovery = ready && one(discoveryVersion);
            // Built on discovery, so a protobuf version of 1 alone leaves protobuf false.
            protobuf = discovery && one(discoveryProtobufVersion);
            userInfo = ready && one(userInfoVersion);
            intelligence = ready && one(intelligenceVersion);
            profileInfo = ready && one(profileInfoVersion);
        }
    }
}
