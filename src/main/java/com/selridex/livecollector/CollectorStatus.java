/*
 * Immutable status snapshot for the host app, from which state derives a single headline.
 */
package com.selridex.livecollector;

public final class CollectorStatus {
    public final boolean running;
    public final long lastObservationMs, lastUploadMs, confirmedBatches, droppedObservations;
    public final int pendingBatches, unbatchedObservations, waitingObservations;
    public final String result, receiver, lastRejection, storage, recentProfiles;
    public final CollectorSession.Snapshot session;

    /**
     * The checks run in priority order, so a running collector whose result is "HTTP 503" reports
     * an upload problem even if the receiver is also unavailable. A running status needs a
     * non-null result and receiver.
     */
    public String state() {
        if (!running) return "Collection stopped";
        if (result.startsWith("Upload unavailable") || result.startsWith("HTTP "))
            return "Upload connection needs attention";
        if (result.contains("rejected")) return "Upload rejected \u2014 review access and receiver";
        if (receiver.startsWith("Unavailable") || receiver.contains("not ready"))
            return "Receiver check unavailable";
        if (lastObservationMs==0) return "Waiting for game data";
        return "Collecting game observations";
    }

    /**
     * The pendingObservations argument is stored as unbatchedObservations.
     */
    CollectorStatus(boolean running, long lastObservation, long lastUploadMs,
                    int pendingBatches, int pendingObservations, String result, String receiver,
                    String rejection, int waitingObservations, long confirmedBatches,
                    long droppedObservations, String storage, String profiles,
                    CollectorSession.Snapshot session) {
        this.session=session; this.running=running; this.lastObservationMs=lastObservation;
        this.lastUploadMs=lastUploadMs; this.pendingBatches=pendingBatches;
        this.unbatchedObservations=pendingObservations; this.result=result; this.receiver=receiver;
        lastRejection=rejection; this.waitingObservations=waitingObservations;
        this.confirmedBatches=confirmedBatches; this.droppedObservations=droppedObservations;
        this.storage=storage; recentProfiles=profiles;
    }
}
