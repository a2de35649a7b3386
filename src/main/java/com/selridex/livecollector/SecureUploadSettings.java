/*
 * Reads the collector's upload settings from one private preferences file. Each getter reads the
 * stored value on every call and has its own default, so upload and thin-receiver confirmation
 * stay off until set, while discovery defaults to on.
 */
package com.selridex.livecollector;

import android.content.Context;
import android.content.SharedPreferences;

/** Standalone upload settings, kept in the app's private preferences on this phone. */
final class SecureUploadSettings {
    private final SharedPreferences preferences;

    SecureUploadSettings(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences("collector_upload_settings",
                Context.MODE_PRIVATE);
    }

    boolean enabled() { return preferences.getBoolean("upload_enabled", false); }

    boolean thinReceiverConfirmed() {
        return preferences.getBoolean("thin_receiver_confirmed", false);
    }

    String apiKey() { return preferences.getString("api_key", ""); }

    String endpoint() { return preferences.getString("endpoint", ""); }

    /** Discovery sends only command names and shapes, so it is on unless turned off. */
    boolean discoveryEnabled() { return preferences.getBoolean("discovery_enabled", true); }
}
