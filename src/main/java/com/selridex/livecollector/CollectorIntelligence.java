/*
 * Lists the commands counted as intelligence and defines the uid test used to decide which
 * profiles and player rows are kept.
 */
package com.selridex.livecollector;

/** Intelligence commands and the uid rule shared by the decoder and the recent profiles. */
final class CollectorIntelligence {
    /**
     * Counted one by one in Decoder.intelligenceCommands and uploaded on the intelligence route
     * only while the receiver supports it.
     */
    static final String[] COMMANDS = {
            "alliance.get.info", "alliance.get.members", "rank.get.list", "world.get.march"
    };

    private CollectorIntelligence() { }

    /** A uid is a string of 1 to 24 digits that is not all zeros. */
    static boolean uid(Object value) {
        // Examples: "123" and "0012" pass, while "000", a 25-digit string and any non-String
        // value, even a Long, fail.
        return value instanceof String && ((String) value).matches("[0-9]{1,24}")
                && !((String) value).matches("0+");
    }
}
