/*
 * Runs a foreground VpnService whose tunnel carries only the Last-Z package's traffic and hands
 * the tunnel descriptor to NativeForwarder on a worker thread. onStartCommand claims the
 * per-instance running flag, then the static workerActive flag under FORWARDER_LOCK, so a new
 * session cannot begin while an earlier worker thread is still tearing down. The native side calls
 * back into protectSocket and onWorldGetNewDetected. Status text goes to
 * latestStatus/latestFailure, to an app-internal broadcast and to the notification. A session ends
 * on a STOP intent, on revocation or destruction, on task removal if configured, or when the
 * native loop returns.
 */
package com.selridex.livecollector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Scoped VpnService that routes Last-Z app traffic through a native forwarder. */
public final class ForwardingVpnService extends VpnService {
    static final String ACTION_START = "com.selridex.livecollector.START";
    static final String ACTION_STOP = "com.selridex.livecollector.STOP";
    static final String ACTION_STATUS = "com.selridex.livecollector.STATUS";
    static final String EXTRA_STATUS = "status";
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "forwarding";
    private static final String LAST_Z_PACKAGE = "com.readygo.barrel.gp";
    /**
     * FORWARDER_LOCK guards workerActive, which is static because a worker thread can outlive the
     * service instance that started it.
     */
    private static final Object FORWARDER_LOCK = new Object();
    private static boolean workerActive;
    /**
     * The weak reference lets refreshPresentation reach the live service without keeping a
     * destroyed one in memory.
     */
    private static WeakReference<ForwardingVpnService> presentationService = new WeakReference<>(null);
    private final Handler presentationHandler = new Handler(Looper.getMainLooper());
    private Context canonicalContext;
    private String lastNotificationText = "";

    private final AtomicBoolean running = new AtomicBoolean();
    private final InMemoryTrafficObserver observer = new InMemoryTrafficObserver();
    private Thread forwardingThread;
    /**
     * These fields are static and volatile so other components and threads can read the last
     * status without holding a service reference.
     */
    static volatile String latestStatus = "Collection is stopped.";
    static volatile String latestFailure = "";

    /**
     * Status strings are always resolved in English through a lazily cached context.
     * buildNotification later localizes them for display with EmbeddedCollector.presentationText.
     */
    private String statusString(int resourceId, Object... arguments) {
        if (canonicalContext == null) {
            Configuration configuration = new Configuration(getResources().getConfiguration());
            configuration.setLocale(Locale.ENGLISH);
            canonicalContext = createConfigurationContext(configuration);
        }
        return arguments.length == 0
                ? canonicalContext.getString(resourceId)
                : canonicalContext.getString(resourceId, arguments);
    }

    static void refreshPresentation() {
        ForwardingVpnService service = presentationService.get();
        if (service == null) return;
        // The rebuild is posted to the main looper and is skipped once the session is no longer
        // running.
        service.presentationHandler.post(() -> {
            if (!service.running.get()) return;
            service.createNotificationChannel();
            service.getSystemService(NotificationManager.class)
                    .notify(NOTIFICATION_ID, service.buildNotification(service.lastNotificationText));
        });
    }

    @Override public void onCreate() {
        super.onCreate();
        presentationService = new WeakReference<>(this);
        createNotificationChannel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A STOP request is handled before the running check, so it works during an active
        // session.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) { stopForwarding(); return START_NOT_STICKY; }
        if (running.get()) return START_NOT_STICKY;
        latestFailure = "";
        // The foreground notification is shown before the checks below, so every failure path
        // afterwards removes it with stopForeground(true).
        startForeground(NOTIFICATION_ID, buildNotification(statusString(R.string.forwarding_starting)));
        if (running.compareAndSet(false, true)) {
            synchronized (FORWARDER_LOCK) {
                // workerActive still being set means an earlier forwarder thread has not finished
                // its cleanup. running is reset here so a later Start can retry.
                if (workerActive) {
                    running.set(false);
                    reportFailure("Previous forwarding session is stopping. Try Start again shortly.");
                    stopForeground(true);
                    stopSelf();
                } else {
                    workerActive = true;
                    startForwarding();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        stopForwarding();
        // The reference is cleared only if it still points at this instance, because a newer
        // instance's onCreate may already have replaced it.
        if (presentationService.get() == this) presentationService.clear();
        super.onDestroy();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        if (getResources().getBoolean(R.bool.stop_scan_on_task_removed)) stopForwarding();
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onRevoke() { stopForwarding(); super.onRevoke(); }
    @Override public IBinder onBind(Intent intent) { return super.onBind(intent); }

    @Override protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("LastZLiveCollector thin diagnostics v1");
        writer.println("forwarding_running=" + running.get());
        writer.println(ThinCollectorManager.get(this).display());
    }

    public boolean protectSocket(int socket) { return protect(socket); }
    public void onWorldGetNewDetected(int serverId) {
        // The running count comes from the observer, and the notification is updated directly.
        long count = observer.recordDetection(serverId);
        String status = statusString(R.string.world_map_detected, count);
        broadcastStatus(status);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(status));
    }

    private void startForwarding() {
        if (!ThinCollectorManager.get(this).allowedToStart()) {
            // Each early exit resets both workerActive and running; leaving either set would
            // refuse every later start.
            workerActive = false; running.set(false); reportFailure("Collector authorization is unavailable or expired.");
            stopForeground(true); stopSelf(); return;
        }
        ParcelFileDescriptor tun = establishScopedTun();
        if (tun == null) { workerActive = false; running.set(false); stopForeground(true); stopSelf(); return; }
        // detachFd hands ownership of the raw descriptor to the native forwarder, so the
        // ParcelFileDescriptor no longer closes it.
        int tunFd = tun.detachFd();
        NativeForwarder.prepareStart();
        ThinCollectorManager.get(this).start();
        forwardingThread = new Thread(() -> {
            // run blocks until the forwarder ends. A result of 0 is reported as a normal stop, and
            // any other value is formatted into the failure message.
            int result = NativeForwarder.run(tunFd, this);
            synchronized (FORWARDER_LOCK) {
                ThinCollectorManager.get(this).stop();
                running.set(false);
                String stopStatus = result == 0 ? statusString(R.string.forwarding_stopped)
                        : statusString(R.string.forwarding_failed, result);
                if (result != 0) latestFailure = stopStatus;
                broadcastStatus(stopStatus);
                stopForeground(true);
                stopSelf();
                // workerActive is cleared last while still inside the lock, so a new start cannot
                // begin until this cleanup has finished.
                workerActive = false;
            }
        }, "LastZ-Forwarder");
        forwardingThread.start();
        String attachedStatus = statusString(R.string.detection_armed);
        broadcastStatus(attachedStatus);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(attachedStatus));
    }

    private ParcelFileDescriptor establishScopedTun() {
        if (prepare(this) != null) {
            reportFailure(statusString(R.string.vpn_permission_required));
            return null;
        }
        try { getPackageManager().getPackageInfo(LAST_Z_PACKAGE, 0); }
        catch (PackageManager.NameNotFoundException exception) {
            reportFailure(statusString(R.string.last_z_not_installed));
            return null;
        }

        Builder builder = new Builder()
                .setSession(statusString(R.string.app_name))
                .setMtu(1500)
                .addAddress("10.77.0.1", 32)
                .addRoute("0.0.0.0", 0)
                .addAddress("fd77:1a57:7a00::1", 128)
                .addRoute("::", 0)
                .setBlocking(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
        // addAllowedApplication limits the tunnel to Last-Z, and it throws again if the package
        // disappeared after the earlier check.
        try { builder.addAllowedApplication(LAST_Z_PACKAGE); }
        catch (PackageManager.NameNotFoundException exception) {
            reportFailure(statusString(R.string.last_z_not_installed));
            return null;
        }
        addCurrentDnsServers(builder);
        try {
            // establish can return null, for example when VPN permission was withdrawn, so both
            // the null case and the exceptions are reported as failures.
            ParcelFileDescriptor fd = builder.establish();
            if (fd == null) reportFailure(statusString(R.string.tun_establish_failed));
            return fd;
        } catch (IllegalStateException | SecurityException exception) {
            reportFailure(statusString(R.string.tun_establish_failed));
            return null;
        }
    }

    private void addCurrentDnsServers(Builder builder) {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        Network network = connectivityManager.getActiveNetwork();
        LinkProperties properties =
                network == null ? null : connectivityManager.getLinkProperties(network);
        // The tunnel reuses the active network's resolvers. If there is no active network, no link
        // properties or an empty DNS list, the public fallback below is used instead.
        List<InetAddress> servers = properties == null ? null : properties.getDnsServers();
        if (servers == null || servers.isEmpty()) {
            // No DNS servers known for the active network; fall back to public resolvers.
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("2606:4700:4700::1111");
            return;
        }
        for (InetAddress server : servers) builder.addDnsServer(server);
    }

    private void stopForwarding() {
        ThinCollectorManager.get(this).stop();
        // getAndSet calls NativeForwarder.stop at most once per session, while the stopped status
        // is broadcast on every call.
        if (running.getAndSet(false)) NativeForwarder.stop();
        broadcastStatus(statusString(R.string.forwarding_stopped));
        stopForeground(true);
        stopSelf();
    }

    private void broadcastStatus(String status) {
        latestStatus = status;
        Intent intent = new Intent(ACTION_STATUS).setPackage(getPackageName()).putExtra(EXTRA_STATUS, status);
        // The broadcast is limited to this package and to receivers holding the package's INTERNAL
        // permission.
        sendBroadcast(intent, getPackageName() + ".INTERNAL");
    }

    private void reportFailure(String status) {
        latestFailure = status;
        broadcastStatus(status);
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                EmbeddedCollector.presentationContext(this).getString(R.string.forwarding_channel),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(EmbeddedCollector.presentationContext(this)
                .getString(R.string.forwarding_channel_description));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private Notification buildNotification(String text) {
        // The raw text is stored so that refreshPresentation can rebuild the same notification
        // later, for example after a language change.
        lastNotificationText = text;
        String localizedText = EmbeddedCollector.presentationText(this, text);
        PendingIntent launch = null;
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            // PendingIntent requires an explicit mutability flag on newer Android versions;
            // FLAG_UPDATE_CURRENT replaces the extras of any existing intent with request code 0.
            launch = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(statusString(R.string.app_name)).setContentText(localizedText).setContentIntent(launch)
                .setOngoing(true).build();
    }
}
