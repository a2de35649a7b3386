/*
 * Pulls raw captured chunks from NativeForwarder on a 100 ms capture thread and decodes them with
 * CollectorProtocol.Decoder. Each decoded message goes into one of five batch queues: ordinary,
 * discovery, intelligence, individual profile or player stats. An upload thread wakes every second
 * and sends at most one ready batch by HTTPS POST, then acknowledges, rejects or retries it
 * according to the receipt. A periodic GET probe reads the receiver's capabilities and turns
 * optional message kinds on or off. A generation counter, bumped by start, stop,
 * configurationChanged and clearScan, lets in-flight capture and upload work see that state was
 * reset and drop its result. captureLock guards the decoder and queues, the object monitor guards
 * lifecycle state and the open connection, and where both are held the monitor is taken first.
 */
package com.selridex.livecollector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ThinCollectorManager {
    /**
     * Created lazily by get and shared by every caller in the process.
     */
    private static ThinCollectorManager instance;
    private final Context context;
    private final SecureUploadSettings settings;
    /**
     * The decoder's flags and counters are written under captureLock, and its partial streams are
     * discarded on every reset.
     */
    private final CollectorProtocol.Decoder decoder = new CollectorProtocol
            .Decoder();
    /**
     * Ordinary queue: it receives every message the receiver policy does not route elsewhere, and
     * bindQueues persists it under the "map" folder.
     */
    private final CollectorBatchQueue batches = new CollectorBatchQueue();
    /**
     * Discovery summaries are kept in memory only; bindQueues never binds or imports this queue,
     * and it is emptied whenever the probe changes the protobuf mode.
     */
    private final CollectorBatchQueue discoveryBatches =
            new CollectorBatchQueue();
    private final CollectorBatchQueue intelligenceBatches =
            new CollectorBatchQueue();
    private final CollectorBatchQueue profileInfoBatches =
            new CollectorBatchQueue();
    private final CollectorBatchQueue playerStatsBatches =
            new CollectorBatchQueue();
    private final CollectorRecentProfiles recentProfiles =
            new CollectorRecentProfiles();
    /**
     * Lives under getNoBackupFilesDir, so Android auto backup leaves pending batches out of
     * backups.
     */
    private final File queueRoot;
    /**
     * True when the manifest flag is set, and also when the package meta-data cannot be read at
     * all.
     */
    private final boolean embedded;
    private final String apkVersion;
    /**
     * Round-robin index, from 0 to 2, over the optional queues; it is only read and written on the
     * upload thread.
     */
    private int optionalQueueCursor;
    private volatile CollectorAuthorization authorization;
    /**
     * Key derived from the endpoint and the account scope; when a new grant yields a different
     * key, the queues are reloaded from a fresh folder.
     */
    private volatile String queueBinding = "";
    /**
     * Stays true while an on-disk clear has failed, so bindQueues retries the purge before it
     * prepares the folder again.
     */
    private volatile boolean purgeRequired;
    /**
     * Capture does no decoding while this is false, so no message is accepted before the queues
     * are bound to disk.
     */
    private volatile boolean queueReady;
    private volatile String storageNotice =
            "Waiting for account verification";
    private final CollectorSession session = new CollectorSession();
    private ScheduledExecutorService captureWorker;
    private ScheduledExecutorService uploadWorker;
    /**
     * The connection currently in flight, kept so that stop and the reset methods can disconnect
     * it and unblock the upload thread.
     */
    private volatile HttpsURLConnection connection;
    private volatile boolean running;
    private volatile boolean pausedForAuth;
    private volatile String lastResult = "Not started";
    private volatile String snapshot = "PASSIVE THIN COLLECTOR\n"
            + "Stopped; no observations in this process";
    /**
     * Newest observedAt across live messages and batches reloaded from disk; 0 means none since
     * the last reset.
     */
    private volatile long lastObservation;
    private volatile long lastSuccess;
    /**
     * Each tick copies this into a token, and results from a tick whose token no longer matches
     * are discarded.
     */
    private volatile long generation;
    /**
     * Only written on the capture thread, which limits display rebuilds to one per second.
     */
    private long lastSnapshotAt;
    /**
     * Rebuilt under captureLock and returned by status without locking, so callers never wait on
     * the capture thread.
     */
    private volatile CollectorStatus cachedStatus;
    private volatile boolean discoverySupported;
    private volatile boolean profileInfoSupported;
    private volatile boolean profileInfoChecked;
    private volatile boolean playerStatsSupported;
    /**
     * Time of the last probe attempt. 0 forces a probe on the next upload tick, and setting it to
     * now after a rejection holds the next probe off for 60 s.
     */
    private volatile long discoveryProbeAt;
    private volatile long lastProbeSuccess;
    private volatile String lastProbeResult = "Not checked";
    private volatile String lastBatchFailure = "None";
    /**
     * Time of the last optional upload; an optional batch can take the ordinary queue's turn once
     * 3 s have passed since then.
     */
    private volatile long lastOptionalUpload;
    private volatile long intelligenceFallbacks;
    /**
     * Native drop count at the last clearScan, so the display shows only drops since then.
     */
    private volatile long nativeDropBaseline;
    /**
     * Guards the decoder, the queues and the capability flags that capture reads while it routes
     * messages.
     */
    private final Object captureLock = new Object();

    /**
     * Holds the application context rather than the caller's context, so the singleton does not
     * keep an activity alive.
     */
    static synchronized ThinCollectorManager get(Context context) {
        if (instance == null) {
            instance = new ThinCollectorManager(context
                    .getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the embedded flag, sets the decoder defaults, installs the default authorization and
     * caches the app version. No threads start here.
     */
    private ThinCollectorManager(Context context) {
        this.context = context;
        settings = new SecureUploadSettings(context);
        queueRoot = new File(context.getNoBackupFilesDir(),
                "collector-pending-v1");
        boolean hostOwns;
        try {
            Bundle values = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            hostOwns = values != null && values.getBoolean(
                    "com.selridex.livecollector.EMBEDDED_HOST", false);
        } catch (Exception ignored) {
            // An unreadable manifest is treated as embedded, whose default grant is inactive, so
            // collection cannot run without a host.
            hostOwns = true;
        }
        this.embedded = hostOwns;
        // Truck routes are excluded from this collector.
        this.decoder.excludeTruckRoutes = true;
        // Both kinds are enabled in the decoder, but their batches are only sent once the probe
        // reports receiver support.
        this.decoder.profileInfoEnabled = true;
        this.decoder.playerStatsEnabled = true;
        // Embedded default: an inactive grant with an empty string and expiry 0, so nothing runs
        // until the host calls useAuthorization. Standalone: each current() call rebuilds the
        // grant from settings, never expires, and carries the API key only while upload is enabled
        // and the thin receiver is confirmed.
        authorization = hostOwns
                ? () -> new CollectorAuthorization.Grant(false, "",
                0L)
                : () -> new CollectorAuthorization.Grant(true,
                settings.enabled() && settings.thinReceiverConfirmed()
                        ? settings.apiKey() : "", Long.MAX_VALUE);
        // Falls back to "unknown" when the package lookup throws; the value is attached to every
        // batch added or flushed.
        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        apkVersion = version;
        cachedStatus = readStatus();
    }

    /**
     * Only an embedded collector may swap its authorization source; a standalone one always reads
     * its key from settings.
     */
    synchronized void useAuthorization(CollectorAuthorization value) {
        if (!embedded) {
            throw new IllegalStateException(
                    "Embedded authorization requires a host app");
        }
        authorization = value;
    }

    /**
     * Does nothing if already running. Capabilities must be verified again by a probe, while saved
     * queues and their bound state are kept, so batches restored from disk resume uploading.
     */
    synchronized boolean start() {
        if (running) {
            return true;
        }
        long now = System.currentTimeMillis();
        session.start(now);
        running = true;
        pausedForAuth = false;
        generation++;
        discoverySupported = false;
        discoveryProbeAt = 0L;
        lastProbeResult = "Waiting for receiver check";
        lastProbeSuccess = 0L;
        // Drops chunks captured before this start, so old traffic is never fed to a fresh session.
        NativeForwarder.clearCollectorChunks();
        synchronized (captureLock) {
            decoder.discardStreams();
            decoder.discovery.clear();
            discoveryBatches.clear();
            // Every optional route starts off and is turned back on only by a successful probe.
            decoder.discovery.protobufEnabled = false;
            decoder.userInfoEnabled = false;
            decoder.intelligenceEnabled = false;
            decoder.gameDataEnabled = false;
            profileInfoSupported = false;
            profileInfoChecked = false;
            playerStatsSupported = false;
        }
        // Single-thread executors keep each tick on one thread. With fixed delay, a slow tick
        // pushes the next one back instead of overlapping it.
        captureWorker = Executors.newSingleThreadScheduledExecutor(runnable ->
                new Thread(runnable, "LastZ-Frame-Privacy"));
        uploadWorker = Executors.newSingleThreadScheduledExecutor(runnable ->
                new Thread(runnable, "LastZ-Batch-Upload"));
        // Capture runs 100 ms after each tick ends; upload runs at once and then one second after
        // each tick ends.
        captureWorker.scheduleWithFixedDelay(
                this::capture, 100, 100, TimeUnit.MILLISECONDS);
        uploadWorker.scheduleWithFixedDelay(
                this::upload, 0, 1, TimeUnit.SECONDS);
        lastResult = "Collecting; waiting for verified messages";
        cachedStatus = readStatus();
        return true;
    }

    /**
     * Any exception from the authorization source counts as not allowed.
     */
    boolean allowedToStart() {
        try {
            return authorization.current().active(System.currentTimeMillis());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The generation bump makes a running tick discard its result, and disconnecting unblocks an
     * upload blocked on network I/O. Queues and their files are kept for the next start.
     */
    synchronized void stop() {
        running = false;
        generation++;
        session.stop(System.currentTimeMillis());
        if (captureWorker != null) {
            captureWorker.shutdownNow();
        }
        if (uploadWorker != null) {
            uploadWorker.shutdownNow();
        }
        captureWorker = null;
        uploadWorker = null;
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        NativeForwarder.clearCollectorChunks();
        synchronized (captureLock) {
            decoder.discardStreams();
        }
        lastResult = "Collection stopped; saved uploads resume when "
                + "collection restarts";
        snapshot = makeDisplay();
        cachedStatus = readStatus();
    }

    /**
     * A full reset for new settings: it wipes on-disk and in-memory queues, capability flags and
     * counters, but leaves the workers running. The next upload tick must bind the queues and
     * probe again.
     */
    synchronized void configurationChanged() {
        lastSuccess = 0L;
        lastObservation = 0L;
        generation++;
        pausedForAuth = false;
        discoverySupported = false;
        discoveryProbeAt = 0L;
        lastProbeResult = "Waiting for receiver check";
        lastProbeSuccess = 0L;
        lastBatchFailure = "None";
        intelligenceFallbacks = 0L;
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        // discardSavedUploads must run under captureLock, because it clears queueReady and
        // recentProfiles, which capture reads.
        synchronized (captureLock) {
            discardSavedUploads();
            batches.clear();
            discoveryBatches.clear();
            intelligenceBatches.clear();
            profileInfoBatches.clear();
            playerStatsBatches.clear();
            decoder.discovery.clear();
            decoder.discovery.protobufEnabled = false;
            decoder.userInfoEnabled = false;
            decoder.intelligenceEnabled = false;
            decoder.gameDataEnabled = false;
            profileInfoSupported = false;
            profileInfoChecked = false;
            playerStatsSupported = false;
            decoder.discardStreams();
            NativeForwarder.clearCollectorChunks();
        }
        lastResult = "Settings saved; thin receiver confirmation required";
        snapshot = makeDisplay();
        cachedStatus = readStatus();
    }

    /**
     * Empties every queue, the decoder and the saved files, but keeps the workers, the connection
     * settings and the probed capabilities.
     */
    synchronized void clearScan() {
        generation++;
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        synchronized (captureLock) {
            discardSavedUploads();
            NativeForwarder.clearCollectorChunks();
            decoder.clear();
            batches.clear();
            discoveryBatches.clear();
            intelligenceBatches.clear();
            profileInfoBatches.clear();
            playerStatsBatches.clear();
        }
        // The session is cleared and, if collection is running, restarted at once, so its counters
        // begin from this moment.
        session.clear();
        if (running) {
            session.start(System.currentTimeMillis());
        }
        // Example: if the native counter reads 40 now and 45 later, the display shows 5 drops.
        nativeDropBaseline = NativeForwarder.collectorDrops();
        lastSuccess = 0L;
        lastObservation = 0L;
        intelligenceFallbacks = 0L;
        lastBatchFailure = "None";
        lastResult = "Scan cleared; forwarding unchanged";
        snapshot = makeDisplay();
        cachedStatus = readStatus();
    }

    /**
     * Callers hold captureLock. Clearing queueReady forces bindQueues to rebuild on the next
     * upload. If the delete throws, purgeRequired stays true and capture stays paused until a
     * later bind purges successfully.
     */
    private void discardSavedUploads() {
        queueReady = false;
        queueBinding = "";
        purgeRequired = true;
        recentProfiles.clear();
        try {
            CollectorQueueStore.clear(queueRoot);
            purgeRequired = false;
            storageNotice = "Saved uploads cleared";
        } catch (IOException ignored) {
            storageNotice = "Could not clear saved uploads; collection "
                    + "paused";
        }
    }

    /**
     * Returns true only when the four persisted queues are bound to the folder that matches the
     * current endpoint and scope. Any storage error sets queueReady to false, which pauses
     * capture.
     */
    private boolean bindQueues(CollectorAuthorization.Grant grant, long token,
                               long now) {
        try {
            // Embedded mode keys storage on the host's account scope and standalone mode on the
            // API key, so switching accounts or keys never mixes pending batches.
            String scope = embedded ? grant.accountScope : grant.bearer;
            if (scope.isEmpty()) {
                storageNotice = "Waiting for verified account identity";
                return false;
            }
            String binding = CollectorQueueStore.binding(
                    embedded ? grant.endpoint : settings.endpoint(), scope);
            // The token is checked under both locks, so a reset that ran while the binding was
            // computed wins and nothing is bound.
            synchronized (this) {
                synchronized (captureLock) {
                    if (!running || token != generation) {
                        return false;
                    }
                    // Same binding as before: nothing is reloaded, and batches in memory stay.
                    if (queueReady && binding.equals(queueBinding)) {
                        return true;
                    }
                    // In-memory contents are dropped before binding, because the folder being
                    // bound may belong to another account.
                    batches.clear();
                    intelligenceBatches.clear();
                    profileInfoBatches.clear();
                    playerStatsBatches.clear();
                    recentProfiles.clear();
                    if (purgeRequired) {
                        CollectorQueueStore.clear(queueRoot);
                        purgeRequired = false;
                    }
                    CollectorQueueStore.prepare(queueRoot, binding);
                    // The two arrays are paired by index, so each queue must sit at the same
                    // position as its folder name.
                    CollectorBatchQueue[] importedQueues = {
                            batches, intelligenceBatches,
                            profileInfoBatches, playerStatsBatches};
                    String[] importedFolders = {
                            "map", "intelligence", "profiles", "stats"};
                    for (int i = 0; i < 4; i++) {
                        importedQueues[i].bind(new File(queueRoot,
                                importedFolders[i]), now);
                        // Batches restored from disk count toward lastObservation and are listed
                        // in recentProfiles as not yet uploaded.
                        for (CollectorBatchQueue.Batch batch :
                                importedQueues[i].snapshot()) {
                            lastObservation = Math.max(lastObservation,
                                    recentProfiles.batch(batch, false));
                        }
                    }
                    queueBinding = binding;
                    queueReady = true;
                    storageNotice = "Pending uploads saved privately on "
                            + "this phone";
                    return true;
                }
            }
        } catch (Exception ignored) {
            queueReady = false;
            storageNotice = "Saved uploads unavailable; check phone storage "
                    + "or clear pending captures";
            lastResult = storageNotice;
            return false;
        }
    }

    /**
     * A storage failure in any of the four persisted queues overrides the notice; the discovery
     * queue is not checked.
     */
    private String storageStatus() {
        return batches.storageFailed()
                || intelligenceBatches.storageFailed()
                || profileInfoBatches.storageFailed()
                || playerStatsBatches.storageFailed()
                ? "Phone storage error; some captures could not be saved"
                : storageNotice;
    }

    /**
     * Each tick drains up to eight native chunks, routes the decoded messages, then flushes and
     * expires the queues and may queue one discovery summary.
     */
    private void capture() {
        if (!running) {
            return;
        }
        // The token is read before the lock, so a reset that happens while the tick waits for
        // captureLock is caught by the check below.
        long token = generation;
        synchronized (captureLock) {
        if (!running || token != generation) {
            return;
        }
        // Chunks stay in the native buffer until the queues are bound; only the status is
        // refreshed.
        if (!queueReady) {
            cachedStatus = readStatus();
            return;
        }
        try {
            decoder.discovery.enabled = settings.discoveryEnabled();
            // The limit of eight chunks per tick keeps captureLock short, so the lifecycle methods
            // and status reads are not starved.
            for (int i = 0; i < 8; i++) {
                byte[] chunk = NativeForwarder.pollCollectorChunk();
                if (chunk == null) {
                    break;
                }
                try {
                    // Layout: three big-endian longs (connection id, stream id, observed time) and
                    // then the payload. A chunk of 24 bytes or fewer carries no payload and is
                    // only zeroed.
                    if (chunk.length > 24) {
                        ByteBuffer header = ByteBuffer.wrap(chunk);
                        long connectionId = header.getLong();
                        long streamId = header.getLong();
                        long observedAt = header.getLong();
                        decoder.feed(connectionId, streamId, observedAt,
                                chunk, 24, chunk.length - 24,
                                message -> {
                                    try {
                                        // Checked again for each message, so messages decoded
                                        // after a reset are not queued.
                                        if (running && token == generation) {
                                            CollectorReceiverPolicy.Queue
                                                    target = CollectorReceiverPolicy
                                                    .queue(message.command,
                                                            decoder
                                                            .intelligenceEnabled);
                                            // The player-stats encoding takes precedence over the
                                            // policy's routing. A PROFILE_INFO or INTELLIGENCE
                                            // target picks its own queue, and anything else goes
                                            // to the ordinary queue.
                                            CollectorBatchQueue selected =
                                                    "sanitized-player-stats-v1"
                                                            .equals(message
                                                            .encoding)
                                                            ? playerStatsBatches
                                                            : target
                                                            == CollectorReceiverPolicy
                                                            .Queue
                                                            .PROFILE_INFO
                                                            ? profileInfoBatches
                                                            : target
                                                            == CollectorReceiverPolicy
                                                            .Queue
                                                            .INTELLIGENCE
                                                            ? intelligenceBatches
                                                            : batches;
                                            // add reports whether the queue accepted the message,
                                            // and the session and recentProfiles record that
                                            // outcome either way.
                                            boolean admitted = selected.add(
                                                    message, apkVersion,
                                                    System.currentTimeMillis());
                                            recentProfiles.captured(message,
                                                    admitted);
                                            session.captured(message.command,
                                                    message.encoding, admitted);
                                            lastObservation = Math.max(
                                                    lastObservation,
                                                    message.observedAt);
                                        }
                                    } catch (Exception ignored) {
                                        // A failure while routing one message is counted as not
                                        // admitted and does not stop the other messages in the
                                        // chunk.
                                        session.captured(message.command,
                                                message.encoding, false);
                                        recentProfiles.captured(message, false);
                                        lastResult = "Capture could not be "
                                                + "saved; check available "
                                                + "phone storage";
                                    }
                                });
                    }
                } finally {
                    // Runs even when decoding throws, so captured bytes do not stay in the array.
                    Arrays.fill(chunk, (byte) 0);
                }
            }
            // The four persisted queues seal pending messages into batches once they are due.
            batches.flushDue(apkVersion, System.currentTimeMillis());
            intelligenceBatches.flushDue(apkVersion, System.currentTimeMillis());
            profileInfoBatches.flushDue(apkVersion, System.currentTimeMillis());
            playerStatsBatches.flushDue(apkVersion, System.currentTimeMillis());
            long now = System.currentTimeMillis();
            discoveryBatches.expire(now);
            intelligenceBatches.expire(now);
            profileInfoBatches.expire(now);
            playerStatsBatches.expire(now);
            // A discovery summary is queued only while fewer than two ordinary and two discovery
            // batches are waiting, so discovery never crowds out game data. It is flushed at once,
            // so each summary becomes its own batch.
            if (discoverySupported && settings.discoveryEnabled()
                    && batches.depth() < 2 && discoveryBatches.depth() < 2) {
                CollectorProtocol.Message discovery = decoder.discovery
                        .poll(now);
                if (discovery != null) {
                    discoveryBatches.add(discovery, apkVersion, now);
                    discoveryBatches.flush(apkVersion, now);
                }
            }
            // Example: with lastSnapshotAt at 10000, ticks at 10100 through 10900 skip the rebuild
            // and the tick at 11000 or later rebuilds.
            if (now - lastSnapshotAt >= 1000) {
                snapshot = makeDisplay();
                cachedStatus = readStatus();
                lastSnapshotAt = now;
            }
        } catch (Exception ignored) {
            lastResult = "Observer error; forwarding continues";
            // After an unexpected error, partial streams are dropped so later chunks are not
            // appended to corrupt state.
            decoder.discardStreams();
        }
        }
    }

    static URL endpoint(String configured) throws Exception {
        URI uri = new URI(configured);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getFragment() != null
                || uri.getQuery() != null) {
            throw new IllegalArgumentException();
        }
        return uri.toURL();
    }

    /**
     * May lag by up to about a second while capture runs, and stays frozen while the queues are
     * unbound.
     */
    CollectorStatus status() {
        return cachedStatus;
    }

    private CollectorStatus readStatus() {
        synchronized (captureLock) {
            // Queue depth and pending counts include the discovery queue; waiting, acknowledged
            // and dropped totals cover only the four persisted queues.
            return new CollectorStatus(running, lastObservation, lastSuccess,
                batches.depth() + discoveryBatches.depth()
                        + intelligenceBatches.depth()
                        + profileInfoBatches.depth()
                        + playerStatsBatches.depth(),
                batches.pendingCount() + discoveryBatches.pendingCount()
                        + intelligenceBatches.pendingCount()
                        + profileInfoBatches.pendingCount()
                        + playerStatsBatches.pendingCount(),
                lastResult, lastProbeResult, lastBatchFailure,
                batches.waitingMessages() + intelligenceBatches.waitingMessages()
                        + profileInfoBatches.waitingMessages()
                        + playerStatsBatches.waitingMessages(),
                batches.acknowledged + intelligenceBatches.acknowledged
                        + profileInfoBatches.acknowledged
                        + playerStatsBatches.acknowledged,
                batches.dropped + intelligenceBatches.dropped
                        + profileInfoBatches.dropped
                        + playerStatsBatches.dropped,
                storageStatus(), recentProfiles.display(),
                session.snapshot());
        }
    }

    /**
     * One upload tick: it checks the grant and settings, binds the queues, may probe, picks at
     * most one batch and posts it. It then acknowledges, rejects or retries that batch under the
     * monitor, unless a reset happened meanwhile.
     */
    private void upload() {
        long token = generation;
        if (!running) {
            return;
        }
        long now = System.currentTimeMillis();
        // Only the ordinary queue is expired here; capture expires the others.
        this.batches.expire(now);
        CollectorBatchQueue selectedQueue = batches;
        CollectorBatchQueue.Batch selected = null;
        HttpsURLConnection current = null;
        try {
            CollectorAuthorization.Grant grant = authorization.current();
            // An expired grant asks ForwardingVpnService to stop, which stops collection from
            // outside this class.
            if (!grant.active(now)) {
                lastResult = "Collector authorization expired";
                context.startService(new Intent(context,
                        ForwardingVpnService.class)
                        .setAction(ForwardingVpnService.ACTION_STOP));
                return;
            }
            if (!embedded && !settings.enabled()) {
                lastResult = "HTTPS upload disabled";
                return;
            }
            if (!embedded && !settings.thinReceiverConfirmed()) {
                lastResult = "Waiting for website thin-batch endpoint (v1)";
                return;
            }
            // Set only after a standalone 401 or 403, and cleared only by start or
            // configurationChanged, so a rejected key is not retried every second.
            if (pausedForAuth) {
                return;
            }
            if (grant.bearer.isEmpty()) {
                lastResult = "Collector upload key required";
                return;
            }
            if (!bindQueues(grant, token, now)) {
                return;
            }
            // discoveryProbeAt is 0 after start and configuration changes, so the first eligible
            // tick always probes.
            if (now - discoveryProbeAt >= 60_000L) {
                probeDiscovery(grant, token, now);
            }
            selected = batches.ready(now);
            // The intelligence queue is offered only while the last probe enabled it; the policy
            // gates the profile and stats queues on their support flags.
            CollectorBatchQueue.Batch intelligenceBatch =
                    decoder.intelligenceEnabled
                            ? intelligenceBatches.ready(now) : null;
            CollectorBatchQueue.Batch profileBatch = CollectorReceiverPolicy
                    .profileBatch(profileInfoBatches, profileInfoSupported,
                            now);
            CollectorBatchQueue.Batch statsBatch = CollectorReceiverPolicy
                    .profileBatch(playerStatsBatches, playerStatsSupported,
                            now);
            // An optional batch replaces the ordinary one when no ordinary batch is ready, or when
            // 3 s have passed since the last optional upload. With ordinary traffic flowing,
            // optional queues therefore get at most one turn per 3 s.
            if (selected == null || now - lastOptionalUpload >= 3_000) {
                // Rotate through the ready optional batches.
                CollectorBatchQueue[] optionalQueues =
                        {intelligenceBatches, profileInfoBatches,
                                playerStatsBatches};
                CollectorBatchQueue.Batch[] optionalBatches =
                        {intelligenceBatch, profileBatch, statsBatch};
                for (int offset = 0; offset < optionalBatches.length;
                     offset++) {
                    // Example: with the cursor at 1, no profile batch but a stats batch ready,
                    // index 1 is skipped and index 2 is chosen, and the cursor wraps to 0 so
                    // intelligence is checked first next time.
                    int index = (optionalQueueCursor + offset)
                            % optionalBatches.length;
                    if (optionalBatches[index] != null) {
                        selected = optionalBatches[index];
                        selectedQueue = optionalQueues[index];
                        optionalQueueCursor = (index + 1)
                                % optionalBatches.length;
                        lastOptionalUpload = now;
                        break;
                    }
                }
            }
            if (selected == null) {
                // Discovery is sent only when the ordinary queue holds no batches and no pending
                // messages.
                if (this.batches.depth() > 0 || this.batches.pendingCount() > 0) {
                    return;
                }
                if (now - discoveryProbeAt >= 60_000L) {
                    probeDiscovery(grant, token, now);
                }
                if (discoverySupported && settings.discoveryEnabled()) {
                    selectedQueue = discoveryBatches;
                    selected = selectedQueue.ready(now);
                }
                if (selected == null) {
                    return;
                }
            }
            CollectorBatchQueue queue = selectedQueue;
            CollectorBatchQueue.Batch sending = selected;
            current = (HttpsURLConnection) endpoint(embedded
                    ? grant.endpoint : settings.endpoint())
                    .openConnection();
            // A 3xx response is not followed, so the bearer header is never sent to another
            // location, and the response ends in the branches below instead.
            current.setInstanceFollowRedirects(false);
            current.setConnectTimeout(8_000);
            current.setReadTimeout(10_000);
            current.setRequestMethod("POST");
            current.setDoOutput(true);
            current.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            // The body is the batch's stored gzip bytes, so its exact length is known and
            // fixed-length streaming avoids buffering.
            current.setRequestProperty("Content-Encoding", "gzip");
            current.setRequestProperty("Authorization",
                    "Bearer " + grant.bearer);
            current.setRequestProperty("X-Collector-Protocol", "1");
            // The receipt must echo this id in batch_id before the batch counts as acknowledged.
            current.setRequestProperty("Idempotency-Key", sending.id);
            current.setFixedLengthStreamingMode(sending.gzip.length);
            // The connection is registered under the monitor with a token check, so stop can
            // disconnect it. After a reset it returns before sending, and the finally block closes
            // it.
            synchronized (this) {
                if (!running || token != generation) {
                    return;
                }
                connection = current;
            }
            try (OutputStream output = current.getOutputStream()) {
                output.write(sending.gzip);
            }
            int responseCode = current.getResponseCode();
            // A null receipt, from an empty, oversized or non-JSON body, can never match, so the
            // request ends in the retry branch.
            JSONObject receipt = readAck(current, responseCode);
            synchronized (this) {
                if (!running || token != generation) {
                    return;
                }
                // A 401 or 403 neither retries nor rejects the batch; it stays queued. Embedded
                // mode asks the authorization source whether the grant is now refused and stops
                // the VPN service only if so; standalone mode pauses uploads.
                if (responseCode == 401 || responseCode == 403) {
                    lastBatchFailure = batchFailure(queue, responseCode,
                            receipt);
                    if (embedded && !authorization.rejected(grant)) {
                        return;
                    }
                    pausedForAuth = !embedded;
                    lastResult = "Upload authorization rejected";
                    if (embedded) {
                        context.stopService(new Intent(context,
                                ForwardingVpnService.class));
                    }
                    return;
                }
                // protocol_version must be an integral JSON number equal to 1 (a value parsed as
                // 1.0 does not match), and batch_id must equal this batch's id.
                Object responseVersion = receipt == null ? null
                        : receipt.opt("protocol_version");
                boolean receiptMatches = (responseVersion instanceof Integer
                        || responseVersion instanceof Long)
                        && ((Number) responseVersion).longValue() == 1
                        && sending.id.equals(receipt.opt("batch_id"));
                // The status text is only trusted from a matching receipt; otherwise it is empty.
                String status = receiptMatches
                        && receipt.opt("status") instanceof String
                        ? (String) receipt.opt("status") : "";
                // A batch leaves the queue only on a 2xx response that the queue's acknowledge
                // accepts.
                if (responseCode >= 200 && responseCode < 300
                        && queue.acknowledge(sending,
                        receiptMatches ? sending.id : "", status,
                        receiptMatches)) {
                    recentProfiles.batch(sending, true);
                    session.uploaded();
                    lastSuccess = System.currentTimeMillis();
                    lastResult = (queue == playerStatsBatches ? "Player stats"
                            : queue == profileInfoBatches
                            ? "Individual profile batch "
                            : queue == discoveryBatches
                            ? "Discovery batch "
                            : queue == intelligenceBatches
                            ? "Intelligence batch "
                            : "Batch ") + status;
                } else if (receiptMatches && "rejected".equals(status)) {
                    // A rejected stats batch is kept rather than dropped: stats are switched off
                    // until a later probe re-enables them, and that probe waits 60 s.
                    if (queue == playerStatsBatches) {
                        playerStatsSupported = false;
                        discoveryProbeAt = System.currentTimeMillis();
                        lastBatchFailure = batchFailure(queue, responseCode,
                                receipt);
                        lastResult = "Player stats waiting for receiver upgrade";
                        return;
                    }
                    // For the other queues a rejection discards the batch and switches that route
                    // off, so no more batches of that kind are offered until the receiver reports
                    // support again.
                    queue.reject(sending);
                    lastBatchFailure = batchFailure(queue, responseCode,
                            receipt);
                    if (queue == discoveryBatches) {
                        discoverySupported = false;
                    }
                    // Profile rejection also turns off player stats, which receive profile-style
                    // batches too, and holds the next probe off for 60 s.
                    if (queue == profileInfoBatches) {
                        synchronized (captureLock) {
                            profileInfoSupported = false;
                            profileInfoChecked = false;
                            playerStatsSupported = false;
                        }
                        discoveryProbeAt = System.currentTimeMillis();
                    }
                    // Intelligence rejection turns off intelligence and game data decoding under
                    // captureLock and counts one fallback for the display.
                    if (queue == intelligenceBatches) {
                        synchronized (captureLock) {
                            decoder.intelligenceEnabled = false;
                            decoder.gameDataEnabled = false;
                        }
                        intelligenceFallbacks++;
                        discoveryProbeAt = System.currentTimeMillis();
                    }
                    lastResult = "Batch rejected by receiver";
                } else {
                    // Any other outcome, such as a 5xx or a 2xx without a matching receipt,
                    // schedules a retry; the random value jitters the delay inside
                    // CollectorBatchQueue.
                    queue.retry(sending, System.currentTimeMillis(),
                            Math.random());
                    lastBatchFailure = batchFailure(queue, responseCode,
                            receipt) + "; acknowledgement did not match";
                    lastResult = "HTTP " + responseCode + "; no matching "
                            + "acknowledgement, bounded retry";
                }
            }
        } catch (Exception ignored) {
            // Network or parse failures retry the chosen batch unless a reset happened meanwhile,
            // in which case it is left as the reset found it.
            synchronized (this) {
                if (running && token == generation) {
                    if (selected != null) {
                        selectedQueue.retry(
                                selected, System.currentTimeMillis(),
                                Math.random());
                    }
                    lastResult = "Upload unavailable; bounded retry (no "
                            + "payload logged)";
                }
            }
        } finally {
            // The identity check keeps this tick from clearing a connection registered by a newer
            // request.
            if (current != null) {
                current.disconnect();
            }
            synchronized (this) {
                if (connection == current) {
                    connection = null;
                }
            }
        }
    }

    /**
     * Asks the receiver by GET which optional message kinds it accepts and updates the decoder and
     * support flags to match. It runs on the upload thread and shares the connection slot with
     * uploads.
     */
    private void probeDiscovery(CollectorAuthorization.Grant grant, long token,
                                long now) {
        // Stamped first, so a failed or rejected probe also waits 60 s before the next try.
        discoveryProbeAt = now;
        HttpsURLConnection current = null;
        try {
            current = (HttpsURLConnection) endpoint(embedded
                    ? grant.endpoint : settings.endpoint()).openConnection();
            current.setInstanceFollowRedirects(false);
            current.setConnectTimeout(8_000);
            current.setReadTimeout(10_000);
            current.setRequestMethod("GET");
            current.setRequestProperty("Authorization",
                    "Bearer " + grant.bearer);
            // Registered under the monitor with a token check so that stop can abort the probe.
            synchronized (this) {
                if (!running || token != generation) {
                    return;
                }
                connection = current;
            }
            int responseCode = current.getResponseCode();
            JSONObject body = readAck(current, responseCode);
            // A 401 or 403 changes no capability flags. Only an embedded grant that the
            // authorization source confirms as rejected turns discovery off and stops the VPN
            // service.
            if (responseCode == 401 || responseCode == 403) {
                synchronized (this) {
                    if (running && token == generation) {
                        lastProbeResult = "HTTP " + responseCode
                                + "; authorization rejected";
                        if (embedded && authorization.rejected(grant)) {
                            discoverySupported = false;
                            context.stopService(new Intent(context,
                                    ForwardingVpnService.class));
                        }
                    }
                }
                return;
            }
            // An absent or unreadable body is treated as empty, so every capability reads as
            // missing rather than failing.
            if (body == null) {
                body = new JSONObject();
            }
            CollectorReceiverPolicy.Capabilities capabilities =
                    new CollectorReceiverPolicy.Capabilities(responseCode,
                            body.opt("protocol_version"),
                            body.opt("privacy_schema"), body.opt("status"),
                            body.opt("discovery_version"),
                            body.opt("discovery_protobuf_version"),
                            body.opt("user_info_version"),
                            body.opt("intelligence_version"),
                            body.opt("profile_info_version"));
            boolean ready = capabilities.ready;
            boolean discovery = capabilities.discovery;
            synchronized (this) {
                if (running && token == generation) {
                    boolean protobuf = capabilities.protobuf;
                    synchronized (captureLock) {
                        decoder.userInfoEnabled = capabilities.userInfo;
                        decoder.intelligenceEnabled = capabilities.intelligence;
                        // Game data needs a ready receiver, intelligence support and
                        // game_data_version exactly equal to Integer 1.
                        decoder.gameDataEnabled = capabilities.ready
                                && capabilities.intelligence
                                && Integer.valueOf(1).equals(
                                body.opt("game_data_version"));
                        // The policy receives the previous profile flag, so the new value can
                        // depend on what an earlier probe verified.
                        profileInfoSupported = CollectorReceiverPolicy
                                .profileCapability(profileInfoSupported,
                                        capabilities);
                        playerStatsSupported = CollectorReceiverPolicy
                                .playerStatsCapability(capabilities,
                                        body.opt("player_stats_version"));
                        // profileInfoChecked only changes on a ready response, which moves the
                        // display's profile status off its unchecked state.
                        if (capabilities.ready) {
                            profileInfoChecked = true;
                        }
                        // Discovery summaries built in one mode are not sent after a switch to the
                        // other.
                        if (decoder.discovery.protobufEnabled != protobuf) {
                            // Pending discovery data is discarded whenever
                            // the protobuf mode changes.
                            decoder.discovery.clear();
                            discoveryBatches.clear();
                            decoder.discovery.protobufEnabled = protobuf;
                        }
                    }
                    discoverySupported = discovery;
                    if (ready) {
                        lastProbeSuccess = now;
                    }
                    // Example: "HTTP 200; ready; user-info=1; intelligence=0; profile-info=1;
                    // player-stats=0; discovery=1".
                    lastProbeResult = "HTTP " + responseCode + "; "
                            + (ready ? "ready" : "not ready")
                            + "; user-info="
                            + (decoder.userInfoEnabled ? 1 : 0)
                            + "; intelligence="
                            + (decoder.intelligenceEnabled ? 1 : 0)
                            + "; profile-info="
                            + (profileInfoSupported ? 1 : 0)
                            + "; player-stats="
                            + (playerStatsSupported ? 1 : 0)
                            + "; discovery=" + (discovery ? 1 : 0);
                }
            }
        } catch (Exception ignored) {
            // A failed probe turns off only discovery; the intelligence, user-info, profile and
            // stats flags keep their last probed values.
            synchronized (this) {
                if (running && token == generation) {
                    discoverySupported = false;
                    // Profile capabilities from the last successful check
                    // are kept.
                    lastProbeResult = "Unavailable; retaining last verified "
                            + "profile capabilities";
                }
            }
        } finally {
            if (current != null) {
                current.disconnect();
            }
            synchronized (this) {
                if (connection == current) {
                    connection = null;
                }
            }
        }
    }

    private String batchFailure(CollectorBatchQueue queue, int responseCode,
                                JSONObject receipt) {
        // Builds a label such as "Intelligence HTTP 422; " followed by the text
        // CollectorReceiverPolicy.error returns for the receipt's error field, or for null when
        // there is no receipt.
        return (queue == playerStatsBatches ? "Player stats"
                : queue == profileInfoBatches
                ? "Individual profile"
                : queue == intelligenceBatches ? "Intelligence"
                : queue == discoveryBatches
                ? "Discovery" : "Ordinary") + " HTTP " + responseCode
                + "; " + CollectorReceiverPolicy.error(receipt == null
                ? null : receipt.opt("error"));
    }

    private static JSONObject readAck(HttpsURLConnection current,
                                      int responseCode) {
        // Reads the normal stream below 400 and the error stream otherwise, returning null on any
        // failure instead of throwing.
        try (InputStream input = responseCode < 400 ? current.getInputStream()
                : current.getErrorStream()) {
            if (input == null) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads in 512-byte steps and checks the limit before each write, so a body of exactly
            // 4096 bytes is accepted and one of 4097 bytes returns null.
            byte[] buffer = new byte[512];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Oversized or malformed responses are not treated as a
                // receipt.
                if (output.size() + read > 4096) {
                    return null;
                }
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(),
                    StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the last text built by makeDisplay, refreshed by capture at most once per second and
     * by the lifecycle methods.
     */
    String display() {
        return snapshot;
    }

    /**
     * Runs under captureLock, so the decoder counters and queue figures in one snapshot are read
     * together.
     */
    private String makeDisplay() {
        synchronized (captureLock) {
        StringBuilder builder = new StringBuilder()
                .append("PASSIVE THIN COLLECTOR\n")
                .append(running ? "Forwarding requested / observer active"
                        : "Stopped")
                .append("\nVerified relevant responses  ");
        // The headline total sums every command counter, including those not listed below.
        long relevant = 0;
        for (long count : decoder.commands) {
            relevant += count;
        }
        builder.append(relevant);
        for (int index = 0; index < CollectorProtocol.COMMANDS.length;
             index++) {
            // The first five command names are always listed; the others appear only once seen.
            if (index < 5 || decoder.commands[index] > 0) {
                builder.append('\n').append(CollectorProtocol.COMMANDS[index])
                        .append("  ").append(decoder.commands[index]);
            }
        }
        // A state of 0 or less shows as Unknown. The drop count is measured from the baseline and
        // floored at 0.
        builder.append("\nDetected State  ")
                .append(decoder.state > 0 ? decoder.state : "Unknown")
                .append("\nviewLvl  ")
                .append(decoder.viewLevel == null ? "Unknown"
                        : decoder.viewLevel)
                .append("\nNative handoff drops  ")
                .append(Math.max(0,
                        NativeForwarder.collectorDrops() - nativeDropBaseline))
                .append("\nStream gaps/evictions  ").append(decoder.gaps)
                .append("\nUnsupported responses  ").append(decoder.unsupported)
                .append("\nMalformed candidates  ").append(decoder.malformed)
                .append("\nFields omitted for privacy  ")
                .append(decoder.stripped);
        // Player statistics show as Ready only while the last probe confirmed support.
        builder.append("\nPlayer statistics receiver  ")
                .append(playerStatsSupported
                        ? "Ready" : "Waiting for player_stats_version=1")
                .append("\nPlayer statistics queued  ")
                .append(playerStatsBatches.depth())
                .append("\nPlayer statistics acknowledged  ")
                .append(playerStatsBatches.acknowledged)
                .append("\nPlayer statistics dropped (limits/age)  ")
                .append(playerStatsBatches.dropped);
        builder.append("\nIntelligence receiver  ")
                .append(decoder.intelligenceEnabled
                        ? "Ready" : "Update/support pending");
        // The route label depends on the intelligence and user-info flags from the last probe.
        builder.append("\nProfile upload path  ")
                .append(CollectorReceiverPolicy.route(decoder
                        .intelligenceEnabled, decoder.userInfoEnabled))
                .append("\nReceiver check  ").append(lastProbeResult)
                .append("\nLast ready receiver check  ")
                .append(lastProbeSuccess == 0 ? "Never"
                        : Instant.ofEpochMilli(lastProbeSuccess))
                .append("\nIntelligence rejections disabling route  ")
                .append(intelligenceFallbacks)
                .append("\nMigration records prepared / intelligence  ")
                .append(decoder.migrationIntelligence)
                .append("\nMigration records prepared / fallback  ")
                .append(decoder.migrationFallback)
                .append("\nIndividual profile receiver  ")
                .append(CollectorReceiverPolicy.profileStatus(
                        profileInfoSupported, profileInfoChecked))
                .append("\nget.new.user.info  ")
                .append(decoder.profileInfoResponses)
                .append("\nIndividual profiles skipped (invalid UID)  ")
                .append(decoder.profileInfoSkipped)
                .append("\nMigration records prepared / individual profile  ")
                .append(decoder.migrationProfileInfo)
                .append("\nIndividual profile batches acknowledged  ")
                .append(profileInfoBatches.acknowledged)
                .append("\nIndividual profile batches rejected  ")
                .append(profileInfoBatches.rejected)
                .append("\nIndividual profile queue  ")
                .append(profileInfoBatches.depth()).append(" / ")
                .append(64)
                .append("\nIndividual profiles awaiting batching  ")
                .append(profileInfoBatches.pendingCount())
                .append("\nIndividual profile observations dropped "
                        + "(limits/age)  ")
                .append(profileInfoBatches.dropped)
                .append("\nLast batch failure  ").append(lastBatchFailure);
        // Intelligence counters are listed for every command, including those still at zero.
        for (int index = 0; index < CollectorIntelligence.COMMANDS.length;
             index++) {
            builder.append('\n')
                    .append(CollectorIntelligence.COMMANDS[index])
                    .append("  ").append(decoder.intelligenceCommands[index]);
        }
        builder.append("\nIntelligence batches acknowledged  ")
                .append(intelligenceBatches.acknowledged)
                .append("\nIntelligence batches rejected  ")
                .append(intelligenceBatches.rejected)
                .append("\nIntelligence queue  ")
                .append(intelligenceBatches.depth()).append(" / ")
                .append(64)
                .append("\nTruck collection  Disabled");
        // The ordinary queue's counters are read under that queue's own monitor. The limits shown
        // are literals here: 2097152 bytes is 2 MiB.
        synchronized (batches) {
            builder.append("\n\nUPLOAD\n").append(lastResult)
                    .append("\nQueued batches  ").append(batches.depth())
                    .append(" / ")
                    .append(64)
                    .append("\nQueue bytes  ").append(batches.bytes())
                    .append(" / ")
                    .append(2097152)
                    .append("\nMessages awaiting batching  ")
                    .append(batches.pendingCount())
                    .append("\nAcknowledged batches  ")
                    .append(batches.acknowledged)
                    .append("\nAcknowledged compressed bytes  ")
                    .append(batches.bytesUploaded)
                    .append("\nDropped observations (limits/age)  ")
                    .append(batches.dropped)
                    .append("\nRejected batches  ").append(batches.rejected);
        }
        // Shown in ISO-8601 form through Instant, or Never while no acknowledgement has been
        // recorded since the last reset.
        builder.append("\nLast acknowledgement  ")
                .append(lastSuccess == 0 ? "Never"
                        : Instant.ofEpochMilli(lastSuccess));
        // Reports Disabled when settings turn discovery off, whatever the receiver supports.
        builder.append("\n\nCOMMAND DISCOVERY\n")
                .append(!settings.discoveryEnabled() ? "Disabled"
                        : discoverySupported
                        ? "Names/shapes only; receiver ready"
                        : "Waiting for Decode discovery update")
                .append("\nCommand names pending  ").append(decoder.discovery
                        .pending()).append(" / ")
                .append(CollectorDiscovery.MAX_COMMANDS)
                .append("\nDiscovery observations sampled  ")
                .append(decoder.discovery.sampled)
                .append("\nDiscovery observations omitted "
                        + "(limits/privacy/age)  ")
                .append(decoder.discovery.omitted)
                .append("\nDiscovery batches queued  ")
                .append(discoveryBatches.depth()).append(" / 2")
                .append("\nDiscovery batches acknowledged  ")
                .append(discoveryBatches.acknowledged)
                .append("\nDiscovery summaries dropped (queue/age/retries)  ")
                .append(discoveryBatches.dropped)
                .append("\nDiscovery batches rejected  ")
                .append(discoveryBatches.rejected);
        // The string is stored in the volatile snapshot by the callers, so readers never see a
        // half-built display.
        return builder.toString();
        }
    }
}
