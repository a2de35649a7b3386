/*
 * Counts one collection session's captures, queue outcomes, map and profile responses, and
 * confirmed uploads. Counting happens only between start and stop; afterwards the counters stay
 * frozen until start or clear resets them, and snapshot copies them under the same lock.
 */
package com.selridex.livecollector;

/** Session telemetry counters. */
public final class CollectorSession {
    /**
     * A started value of 0 means no session, and an ended value of 0 means the session is still
     * running.
     */
    private long started, ended, captures, uploads, profiles, maps, unsaved, queued;

    public synchronized void start(long now) {
        started = now; ended=0; captures=0; uploads=0; profiles=0; maps=0; unsaved=0; queued=0;
    }
    /**
     * Records the end only once, and only for a started session.
     */
    public synchronized void stop(long now) { if (started>0 && ended==0) ended=now; }
    public synchronized void clear() { started=0; ended=0; captures=0; uploads=0; profiles=0; maps=0; unsaved=0; queued=0; }

    /**
     * Each capture lands in exactly one of queued or unsaved, so captures always equals their sum.
     */
    public synchronized void captured(String command, String encoding, boolean enqueued) {
        if (started==0 || ended!=0) return;
        captures++;
        if (enqueued) queued++; else unsaved++;
        if ("world.get.new".equals(command)
                && "sanitized-params-v1".equals(encoding)) maps++;
        if ("sanitized-player-stats-v1".equals(encoding)) profiles++;
    }

    public synchronized void uploaded() { if (started>0 && ended==0) uploads++; }

    public synchronized Snapshot snapshot() {
        return new Snapshot(started, ended, captures, queued, unsaved, maps, profiles, uploads);
    }

    public static final class Snapshot {
        public final long startedMs, endedMs, captures, queued, unsaved, mapResponses, profileResponses, confirmedBatches;
        Snapshot(long started, long ended, long captures, long queued, long unsaved,
                 long maps, long profiles, long uploads) {
            startedMs=started; endedMs=ended; this.captures=captures; this.queued=queued;
            this.unsaved=unsaved; mapResponses=maps; profileResponses=profiles; confirmedBatches=uploads;
        }
        /**
         * Truncates to whole seconds, uses now while the session is running and never returns a
         * negative value; for example, a start at 1000 and now at 3500 gives 2.
         */
        public long durationSeconds(long now) {
            return startedMs==0 ? 0 : Math.max(0, ((endedMs!=0?endedMs:now)-startedMs)/1000);
        }
    }
}
