// Stand-in for the native packet forwarder, a device-level part (JNI library) that is not rebuilt
// here. It does not read the tun or forward packets: run() only blocks until stop(), keeping the
// service it was given. The collector chunks the native side would hand over (24-byte header of
// three big-endian longs, then payload) are given to it with offerCollectorChunk, into a bounded
// queue whose overflow counts as drops; a detected map request is given with offerWorldGetNewDetected,
// which calls the service back as the native side does.
package com.selridex.livecollector;

import java.util.ArrayDeque;

final class NativeForwarder {
    /**
     * Caps the backlog: with 256 chunks waiting, the next offer is refused and counted in drops.
     */
    private static final int MAX_CHUNKS = 256;
    /**
     * One monitor guards chunks, drops, stopped and service, and is also what run waits on and
     * stop notifies.
     */
    private static final Object LOCK = new Object();
    private static final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private static long drops;
    /**
     * Starts true, so a run without a prior prepareStart returns at once instead of blocking.
     */
    private static boolean stopped = true;
    private static ForwardingVpnService service;

    private NativeForwarder() { }

    static void prepareStart() {
        synchronized (LOCK) {
            // Must come before run; otherwise run sees stopped, returns 0 and never records the
            // service.
            stopped = false;
        }
    }

    /** Runs until stop() and returns 0, a normal stop. */
    static int run(int tunFd, ForwardingVpnService running) {
        synchronized (LOCK) {
            // After stop, service is not set, so a late run leaves nothing for
            // offerWorldGetNewDetected to call.
            if (!stopped) service = running;
            try {
                while (!stopped) LOCK.wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; run still returns 0 after an interrupt.
                Thread.currentThread().interrupt();
            } finally {
                // Cleared on every exit, so detection callbacks stop once run ends.
                service = null;
            }
        }
        return 0;
    }

    static void stop() {
        synchronized (LOCK) {
            stopped = true;
            service = null;
            // Wakes the waiting run, which then sees stopped and returns.
            LOCK.notifyAll();
        }
    }

    /** Stand-in for the native side's hand-off; false (and a drop) when the queue is full. */
    static boolean offerCollectorChunk(byte[] chunk) {
        synchronized (LOCK) {
            if (chunks.size() >= MAX_CHUNKS) {
                drops++;
                return false;
            }
            // Copied, so later writes to the caller's array do not change the queued chunk.
            chunks.add(chunk.clone());
            return true;
        }
    }

    /** Stand-in for the native side's detection call; false when no forwarding is running. */
    static boolean offerWorldGetNewDetected(int serverId) {
        ForwardingVpnService running;
        synchronized (LOCK) {
            running = service;
        }
        // The service is read under the lock but called outside it, so a slow callback does not
        // hold up stop or the chunk queue.
        if (running == null) return false;
        running.onWorldGetNewDetected(serverId);
        return true;
    }

    static byte[] pollCollectorChunk() {
        synchronized (LOCK) {
            // Null when empty; chunks come out in the order they were offered.
            return chunks.poll();
        }
    }

    static void clearCollectorChunks() {
        synchronized (LOCK) {
            // drops is not reset here, so the count keeps growing across clears.
            chunks.clear();
        }
    }

    static long collectorDrops() {
        synchronized (LOCK) {
            return drops;
        }
    }
}
