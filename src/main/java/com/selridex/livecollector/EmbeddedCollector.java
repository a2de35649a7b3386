/*
 * Static entry points through which the host app localizes presentation, reads status, and starts,
 * pauses or resets collection. Localizers sit in volatile static fields, and the other calls hand
 * off to ThinCollectorManager or to the VPN service through intents.
 */
package com.selridex.livecollector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

/**
 * Small embedding facade for the host app.
 */
public final class EmbeddedCollector {
    /**
     * Volatile, so a localizer set on one thread is seen by the service's threads; the default
     * returns its input unchanged.
     */
    private static volatile ContextLocalizer presentationContext = c -> c;
    private static volatile TextLocalizer presentationText = (c, key) -> key;

    private EmbeddedCollector() { }

    public interface ContextLocalizer {
        Context localized(Context base);
    }

    public interface TextLocalizer {
        String localized(Context base, String word);
    }

    /**
     * Installs the context and text localizers used for presentation;
     * null restores the identity localizer.
     */
    public static void setPresentation(ContextLocalizer contexts, TextLocalizer words) {
        presentationContext = contexts == null ? c -> c : contexts;
        presentationText = words == null ? (c, key) -> key : words;
    }

    static Context presentationContext(Context base) {
        return presentationContext.localized(base);
    }

    static String presentationText(Context base, String key) {
        return presentationText.localized(base, key);
    }

    /** Refreshes the presentation of the running service. */
    public static void refreshPresentation(Context context) {
        ForwardingVpnService.refreshPresentation();
    }

    public static CollectorStatus status(Context context) {
        return ThinCollectorManager.get(context).status();
    }

    /** Latest service status, followed by the last service error if any. */
    public static String serviceStatus() {
        // When no failure is recorded, the status is returned alone.
        return ForwardingVpnService.latestStatus
                + (ForwardingVpnService.latestFailure.isEmpty()
                ? ""
                : "\nLast service error: " + ForwardingVpnService.latestFailure);
    }

    public static void configure(Context context, CollectorAuthorization authorization) {
        ThinCollectorManager.get(context).useAuthorization(authorization);
    }

    /**
     * Starts only when VPN permission is already granted, which is when prepare returns null, and
     * the manager allows it; otherwise nothing happens and no consent prompt is launched.
     */
    public static void startFromVisibleActivity(Activity activity) {
        if (VpnService.prepare(activity) == null
                && ThinCollectorManager.get(activity).allowedToStart()) {
            activity.startForegroundService(new Intent(activity, ForwardingVpnService.class)
                    .setAction(ForwardingVpnService.ACTION_START));
        }
    }

    public static void pause(Context context) {
        context.stopService(new Intent(context, ForwardingVpnService.class));
    }

    public static void clearPending(Context context) {
        ThinCollectorManager.get(context).clearScan();
    }

    /**
     * The manager is reset before the service is stopped.
     */
    public static void clearAccount(Context context) {
        ThinCollectorManager.get(context).configurationChanged();
        context.stopService(new Intent(context, ForwardingVpnService.class));
    }
}
