/*
 * Runs an app self-update as a scheduled job. onStartJob starts one worker thread per job. That
 * thread downloads the published release and checks its length and hash while copying. It then
 * compares the APK's identity and signing keys with the installed app, streams the file into a
 * PackageInstaller session and commits it. A shared AppUpdater.running flag allows only one worker
 * at a time, and a per-job Task holds the thread and a stop flag that onStopJob and onDestroy set.
 * The worker re-checks cancellation between steps, and its boolean result tells JobScheduler
 * whether to reschedule.
 */
package com.brivino.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateJobService extends JobService {
    /**
     * Keyed by job id so onStopJob can reach the worker for its job. Removal uses remove(key,
     * value), so a newer task registered under the same id is not dropped.
     */
    private final ConcurrentHashMap<Integer, Task> tasks = new ConcurrentHashMap<>();
    /**
     * jobFinished is always posted to the main thread, not called from the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // If another worker holds the running flag, this job ends at once with reschedule=true, so
        // it is retried later instead of running a second update in parallel.
        if (!AppUpdater.running.compareAndSet(false, true)) {
            main.post(() -> jobFinished(parameters, true));
            return true;
        }

        Task task = new Task();
        tasks.put(parameters.getJobId(), task);
        Context context = getApplicationContext();
        // The finally block clears the registry entry and the running flag even when runUpdate
        // throws, so a crash cannot lock out later jobs.
        task.thread = new Thread(() -> {
            boolean reschedule = false;
            try {
                reschedule = runUpdate(context, parameters, task.stopped);
            } finally {
                tasks.remove(parameters.getJobId(), task);
                AppUpdater.running.set(false);
                // An effectively final copy, needed for capture by the lambda below.
                boolean result = reschedule;
                main.post(() -> {
                    // Once onStopJob has run, the stop flag is set and jobFinished is skipped.
                    if (!task.stopped.get()) jobFinished(parameters, result);
                });
            }
        }, "website-app-update");
        task.thread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Task task = tasks.get(parameters.getJobId());
        if (task != null) {
            task.stopped.set(true);
            task.thread.interrupt();
        }
        // Asks for rescheduling when automatic updates are enabled or the job came from a manual
        // check.
        return AppUpdater.enabled(this) || parameters.getExtras().getBoolean("manual", false);
    }

    @Override
    public void onDestroy() {
        for (Task task : tasks.values()) {
            task.stopped.set(true);
            task.thread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * stopped is set from the main thread by onStopJob or onDestroy and read by the worker. thread
     * is assigned before it is started.
     */
    private static final class Task {
        final AtomicBoolean stopped = new AtomicBoolean();
        Thread thread;
    }

    /**
     * Returns true on any of these: the stop flag, a thread interrupt, a stored generation that
     * differs from the one this run started with, or, for automatic runs only, updates being
     * disabled or the app being in the foreground.
     */
    private static boolean cancelled(Context context, boolean manual, AtomicBoolean stopped,
                                     long generation) {
        return stopped.get()
            || Thread.currentThread().isInterrupted()
            || AppUpdater.prefs(context).getLong("generation", 0) != generation
            || (!manual && (!AppUpdater.enabled(context) || AppUpdater.foreground));
    }

    /**
     * A network counts as usable only with both INTERNET and VALIDATED capabilities. With no
     * active network the capabilities are null, so false is passed. Whether metered is acceptable
     * is decided together with the manual flag.
     */
    private static boolean networkAllowed(Context context, boolean manual) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return UpdateArtifact.networkAllowed(manual, capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            manager.isActiveNetworkMetered());
    }

    /**
     * Returns whether to reschedule. The guards run in order: expired manual request,
     * cancellation, install permission, network. Among them only the network guard returns true,
     * to wait for a suitable connection.
     */
    static boolean runUpdate(Context context, JobParameters parameters, AtomicBoolean stopped) {
        boolean manual = parameters.getExtras().getBoolean("manual", false);
        // Without a generation extra, the current stored value is used, so such a job is cancelled
        // only if the generation changes during the run.
        long generation = parameters.getExtras().getLong(
            "generation", AppUpdater.prefs(context).getLong("generation", 0));
        // A manual request without an expires extra reads 0 and is treated as expired.
        if (manual && System.currentTimeMillis() > parameters.getExtras().getLong("expires", 0)) {
            return false;
        } else if (cancelled(context, manual, stopped, generation)) {
            return false;
        } else if (!AppUpdater.permitted(context)) {
            AppUpdater.state(context,
                "Allow installs from Lastz-hub in Android settings, then check again.");
            return false;
        } else if (!networkAllowed(context, manual)) {
            AppUpdater.state(context, manual
                ? "No usable internet connection. Connect to Wi-Fi or mobile data and check again."
                : "Waiting for Wi-Fi or another unmetered connection.");
            return true;
        }

        File file = new File(context.getCacheDir(), "brivino-verified-update.apk");
        // -1 means no session has been created yet.
        int session = -1;
        // keep becomes true once the session is handed to Android, so the finally block leaves it
        // alone.
        boolean keep = false;
        // feedCode stays 0 until the feed fetch succeeds; the generic catch uses this to tell
        // whether a check happened.
        long feedCode = 0;
        try {
            AppUpdater.recover(context);
            // A stored session id of 0 or more is left from an earlier run. If it was marked
            // ready, it is committed again under the AppUpdater lock without a new download. A
            // manual run commits it always; an automatic run does so only when not waiting.
            // Otherwise the unfinished session is abandoned before starting over.
            if (AppUpdater.prefs(context).getInt("session", -1) >= 0) {
                if (AppUpdater.prefs(context).getBoolean("ready", false)) {
                    if (manual || !AppUpdater.prefs(context).getBoolean("waiting", false)) synchronized (AppUpdater.class) {
                        if (!cancelled(context, manual, stopped, generation)) AppUpdater.commit(context);
                    }
                    return false;
                }
                AppUpdater.abandon(context);
            }

            // Automatic runs fetch the feed at most once per 15 × 60000 = 900000 ms.
            if (!manual && System.currentTimeMillis() - AppUpdater.prefs(context)
                    .getLong("last_check", 0) < 15 * 60_000L) return false;

            AppUpdater.state(context, "Checking the Lastz-hub update feed…");
            AppRelease release = AppRelease.fetch(context.getPackageName());
            feedCode = release.code;
            if (!manual) AppUpdater.prefs(context).edit()
                .putLong("last_check", System.currentTimeMillis()).apply();

            long installed = AppUpdater.installed(context);
            if (release.code <= installed) {
                AppUpdater.state(context, "You have the latest published app.");
                return false;
            }
            // A manual run is bound to the version code the user reviewed. If the feed now offers
            // a different code, it stops.
            if (manual && release.code != parameters.getExtras().getLong("code", 0)) {
                AppUpdater.state(context,
                    "The published release changed. Check again to review the new version.");
                return false;
            } else if (!UpdateArtifact.eligible(manual, AppUpdater.enabled(context),
                    AppUpdater.permitted(context), AppUpdater.foreground, release.code,
                    installed, AppUpdater.prefs(context).getLong("blocked_code", 0))) {
                return false;
            }

            // Needs three times the release size free, e.g. a 40 MB release needs 120 MB usable in
            // the cache directory.
            if (context.getCacheDir().getUsableSpace() < release.bytes * 3) {
                AppUpdater.state(context,
                    "Not enough free storage for the update. Free some space and try again.");
                return false;
            }

            AppUpdater.downloadProgress(context, release, 0);
            HttpsURLConnection connection =
                (HttpsURLConnection) new URL(release.url).openConnection();
            // 300000 ms gives a five-minute overall deadline, checked by the cancel predicate; it
            // is separate from the 15 s connect and read timeouts.
            long deadline = SystemClock.elapsedRealtime() + 300_000L;
            try {
                // Redirects are not followed, so any 3xx response fails the 200 check. The
                // identity encoding keeps the received byte count comparable with release.bytes.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (connection.getResponseCode() != 200) throw new IOException("Update download unavailable");
                // -1 means the server sent no length, which is allowed here.
                if (connection.getContentLengthLong() != -1
                        && connection.getContentLengthLong() != release.bytes) {
                    throw new IOException("Wrong update length");
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(file)) {
                    // A one-element array lets the progress lambda update the last report time.
                    final long[] lastReport = {SystemClock.elapsedRealtime()};
                    // Besides the expected size and SHA-256, the cancel predicate stops the copy
                    // if the network stops being allowed or the deadline passes.
                    UpdateArtifact.copyVerified(input, output, release.bytes, release.sha256,
                        () -> cancelled(context, manual, stopped, generation)
                            || !networkAllowed(context, manual)
                            || SystemClock.elapsedRealtime() > deadline,
                        copied -> {
                            // Throttle progress reports, but always report completion.
                            long now = SystemClock.elapsedRealtime();
                            if (now - lastReport[0] >= 250 || copied == release.bytes) {
                                lastReport[0] = now;
                                AppUpdater.downloadProgress(context, release, copied);
                            }
                        });
                    // Flushes the file to disk before it is parsed for verification.
                    output.getFD().sync();
                }
            } finally {
                connection.disconnect();
            }

            AppUpdater.state(context, "Verifying app identity and signing key…");
            try {
                verifyPackage(context, file, release);
            } catch (Exception error) {
                // Recording blocked_code feeds the eligibility check above, so automatic runs skip
                // this version from then on.
                AppUpdater.prefs(context).edit()
                    .putLong("blocked_code", release.code).apply();
                AppUpdater.state(context,
                    "Update rejected: the app identity, signing key, version or Android "
                        + "requirements did not match. Your installed app is unchanged.");
                AppUpdater.notice(context, "Update verification failed",
                    "Lastz-hub kept your current app. This version will not be retried automatically.",
                    null);
                return false;
            }
            // InterruptedIOException is the pause signal handled by the first catch below.
            if (cancelled(context, manual, stopped, generation)) throw new InterruptedIOException();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            params.setAppLabel("Lastz-hub");
            params.setSize(release.bytes);
            params.setOriginatingUri(Uri.parse(release.url));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, UpdateArtifact.requiresInstallApproval decides whether
                // the installer must prompt the user.
                params.setRequireUserAction(UpdateArtifact.requiresInstallApproval(
                    manual, AppUpdater.enabled(context))
                    ? PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                    : PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
            }

            // The final cancel check, session creation and recording of the session happen under
            // the AppUpdater lock, the same lock held around commits. If recording fails, the
            // throw leads the finally block to abandon the session.
            synchronized (AppUpdater.class) {
                if (cancelled(context, manual, stopped, generation)) {
                    throw new InterruptedIOException();
                }
                session = AppUpdater.installer(context).createSession(params);
                if (!AppUpdater.newSession(context, session, release)) {
                    throw new IOException("Cannot save update state");
                }
            }
            try (PackageInstaller.Session install =
                     AppUpdater.installer(context).openSession(session)) {
                try (InputStream input = new FileInputStream(file);
                     OutputStream output = install.openWrite("base.apk", 0, release.bytes)) {
                    // The verified file is copied into the session with the same length and hash
                    // passed again, and fsync runs before the session is closed.
                    UpdateArtifact.copyVerified(input, output, release.bytes, release.sha256,
                        () -> cancelled(context, manual, stopped, generation));
                    install.fsync(output);
                }
            }

            // Before committing, the code re-checks cancellation and install permission, and that
            // the installed version has not already reached release.code.
            synchronized (AppUpdater.class) {
                if (cancelled(context, manual, stopped, generation)
                        || !AppUpdater.permitted(context)
                        || AppUpdater.installed(context) >= release.code) {
                    throw new InterruptedIOException();
                }
                // ready is written with the blocking commit(), so a later run that finds the
                // stored session commits it instead of abandoning it.
                if (!AppUpdater.prefs(context).edit()
                        .putBoolean("ready", true).commit()) {
                    throw new IOException("Cannot save update state");
                }
                AppUpdater.state(context,
                    "Verified update sent to Android. Approval may be required.");
                AppUpdater.commit(context);
            }
            // The session now belongs to Android; do not abandon it.
            keep = true;
            return false;
        } catch (InterruptedIOException cancelled) {
            AppUpdater.state(context, "Update download paused. Your installed app is unchanged.");
            // A pause reschedules only when the system did not stop the job and automatic updates
            // are enabled.
            return !stopped.get() && AppUpdater.enabled(context);
        } catch (Exception error) {
            AppUpdater.state(context,
                "Update could not be downloaded or verified. Your app is unchanged. "
                    + "Check your connection / storage and try again.");
            // Stamping last_check after a fetched release failed makes automatic runs wait the
            // 15-minute interval before retrying.
            if (feedCode > 0) AppUpdater.prefs(context).edit()
                .putLong("last_check", System.currentTimeMillis()).apply();
            return !stopped.get();
        } finally {
            // An uncommitted session is abandoned. The stored id is cleared only if it still names
            // this session, so one recorded in the meantime is kept.
            if (session >= 0 && !keep) {
                try { AppUpdater.installer(context).abandonSession(session); }
                catch (Exception ignored) {}
                synchronized (AppUpdater.class) {
                    if (AppUpdater.prefs(context).getInt("session", -1) == session) {
                        AppUpdater.clearSession(context);
                    }
                }
            }
            // The temporary APK is removed on every exit path.
            if (file.exists() && !file.delete()) {
                AppUpdater.state(context,
                    "The temporary update file will be replaced on the next check.");
            }
        }
    }

    /**
     * Returns the SHA-256 hex of each signing certificate. Android 9 and later uses signingInfo's
     * APK content signers; older versions use signatures. Missing data gives an empty set.
     */
    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] source = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
            : info.signatures;
        Set<String> result = new HashSet<>();
        if (source == null) return result;
        for (Signature signature : source) {
            result.add(UpdateArtifact.hex(MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())));
        }
        return result;
    }

    /**
     * Reads the installed and downloaded package info with the same flags and throws if the
     * archive cannot be parsed. It then passes package names, the three version codes, version
     * names, signer sets, the debuggable flag and minSdk against the device SDK to checkIdentity.
     * Any exception here is handled by the caller as a rejection.
     */
    private static void verifyPackage(Context context, File file, AppRelease release) throws Exception {
        PackageManager packages = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo current = packages.getPackageInfo(context.getPackageName(), flags);
        PackageInfo candidate = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (candidate == null || candidate.applicationInfo == null) throw new IOException("Invalid APK");

        UpdateArtifact.checkIdentity(
            context.getPackageName(), candidate.packageName,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode,
            release.code,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode,
            release.version, candidate.versionName, signers(current), signers(candidate),
            (candidate.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            candidate.applicationInfo.minSdkVersion, Build.VERSION.SDK_INT);
    }
}
