package com.selridex.livecollector;

import java.util.concurrent.atomic.AtomicLong;

/** Counts world map detections in memory without retaining packet contents. */
final class InMemoryTrafficObserver {
    private final AtomicLong detections = new AtomicLong();

    /**
     * serverId is not stored. Only the running total is kept, and it starts at 1.
     */
    long recordDetection(int serverId) {
        return detections.incrementAndGet();
    }

    long detectionCount() { return detections.get(); }
}
