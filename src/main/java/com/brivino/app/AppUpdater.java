/*
 * Keeps everything about app updates in one private preferences file: the automatic-updates
 * switch, the status text the user sees, download progress and the record of at most one
 * PackageInstaller session. Manual and automatic checks are JobScheduler jobs with fixed ids, so
 * scheduling the same kind again replaces the pending job. A committed session's result comes back
 * in MainActivity's intent, and manage() passes it to handleStatus before it builds its dialog.
 * recover() brings the saved session record in line with the sessions the installer still holds.
 * Session changes take the class lock, either through static synchronized methods or explicit
 * blocks, so they do not interleave.
 */
package com.brivino.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App updates: the automatic-updates setting, the saved update state, the JobScheduler jobs that
 * run UpdateJobService, and the PackageInstaller session those jobs hand to Android. Session
 * methods are static synchronized, so they share the class lock that UpdateJobService takes.
 */
final class AppUpdater {
  /**
   * Only read in this class, by status(), which replaces an expired "Starting" text only while
   * this flag is clear.
   */
  static final AtomicBoolean running = new AtomicBoolean();
  /**
   * Set by resume() and pause(); nothing in this class reads it.
   */
  static volatile boolean foreground;

  /**
   * Channel id; channel() creates the channel again before every notice, which for an existing id
   * only refreshes its name and description.
   */
  private static final String CHANNEL = "brivino_install_updates";
  /**
   * The two job kinds have separate ids, so a manual and an automatic job can be pending at once
   * and disable() can cancel only the automatic one.
   */
  private static final int AUTOMATIC_JOB = 7101;
  private static final int MANUAL_JOB = 7102;
  /**
   * Used both as the notification id, so each notice replaces the last, and as the request code of
   * the default tap intent.
   */
  private static final int NOTICE = 7103;
  /** A manual request that has not started within 30 minutes (1,800,000 ms) is dropped. */
  private static final long REQUEST_LIFETIME = 30 * 60_000L;
  /**
   * status() matches this exact text with equals, so the saved state must be written from this
   * constant.
   */
  private static final String STARTING = "Starting your update. Checking the connection…";

  private AppUpdater() {}

  /**
   * Keys in this file: enabled, state, copied, bytes, session, code, ready, waiting, generation,
   * expires and blocked_code.
   */
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
  }

  static boolean enabled(Context context) {
    return prefs(context).getBoolean("enabled", false);
  }

  /** Android lets this app install packages. */
  static boolean permitted(Context context) {
    return context.getPackageManager().canRequestPackageInstalls();
  }

  /** This app's version code; Long.MAX_VALUE when it cannot be read, so nothing counts as newer. */
  static long installed(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // Android P and later give the full long version code; older versions give the int
      // versionCode widened to long.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    } catch (Exception unreadable) {
      return Long.MAX_VALUE;
    }
  }

  /** Saves English status text; ending a download's progress with it. */
  static void state(Context context, String text) {
    // Removing copied and bytes marks the saved state as a plain message rather than download
    // progress.
    prefs(context).edit().putString("state", text).remove("copied").remove("bytes").apply();
  }

  /** The setting's summary, as More → App updates shows it when no state is saved. */
  private static String summary(Context context) {
    // When automatic updates are off, the permission is not consulted at all.
    if (!enabled(context)) {
      return "Check for an update or enable automatic updates.";
    }
    return permitted(context)
        ? "Automatic updates on · Wi-Fi / unmetered only."
        : "Automatic updates paused · allow installs from Lastz-hub.";
  }

  static String status(Context context) {
    SharedPreferences prefs = prefs(context);
    String state = prefs.getString("state", null);
    // A manual request that never started keeps its "Starting" text; once it has expired it says
    // so instead.
    if (STARTING.equals(state) && !running.get()
        && System.currentTimeMillis() > prefs.getLong("expires", 0)) {
      state = "The old update request expired. Check again when ready.";
    }
    // Saved states and summaries are English keys; the translation happens here, at display time.
    return NativeStrings.text(context, state == null ? summary(context) : state);
  }

  static void downloadProgress(Context context, AppRelease release, long copied) {
    // Example: 12,500,000 of 50,000,000 bytes gives 25. An unknown size of 0 always shows 0 rather
    // than dividing by zero.
    long percent = release.bytes > 0 ? copied * 100 / release.bytes : 0;
    // The first report, at zero bytes, leaves the percentage out.
    String text = copied == 0
        ? String.format(Locale.ROOT, "Downloading Lastz-hub %1$s…", release.version)
        : String.format(Locale.ROOT, "Downloading Lastz-hub %1$s · %2$s%%", release.version, percent);
    prefs(context).edit()
        .putString("state", text)
        .putLong("copied", copied)
        .putLong("bytes", release.bytes)
        .apply();
  }

  static PackageInstaller installer(Context context) {
    return context.getApplicationContext().getPackageManager().getPackageInstaller();
  }

  /** Records a new session for release; false if the record could not be written. */
  static synchronized boolean newSession(Context context, int session, AppRelease release) {
    // commit() writes synchronously and returns whether it succeeded. A new session always starts
    // with ready and waiting false, and its version code is kept so recover() can later tell
    // whether it was installed.
    return prefs(context).edit()
        .putInt("session", session)
        .putLong("code", release.code)
        .putBoolean("ready", false)
        .putBoolean("waiting", false)
        .commit();
  }

  /**
   * Hands the recorded session to Android. Its status comes back to MainActivity as an
   * open_app_updates intent, which opens manage(), where handleStatus reads it.
   */
  static synchronized void commit(Context context) {
    // The id is -1 when no session is recorded; any failure to open or commit the session leads to
    // the catch below.
    int id = prefs(context).getInt("session", -1);
    Intent status = new Intent(context, MainActivity.class)
        .putExtra("open_app_updates", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The session id is the request code, so every session gets its own PendingIntent. The intent
    // must be mutable because the installer adds its status extras to it.
    PendingIntent sender = PendingIntent.getActivity(context, id, status,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    // Try-with-resources closes only this handle to the session; the commit itself goes on in the
    // system.
    try (PackageInstaller.Session session = installer(context).openSession(id)) {
      session.commit(sender.getIntentSender());
    } catch (Exception failed) {
      // abandon() writes its own "Interrupted" text, so the failure text must be written after it
      // to be the one that remains.
      abandon(context);
      state(context, "Could not finish the update. Check again.");
    }
  }

  /** Abandons the recorded session, if any, and forgets it. */
  static synchronized void abandon(Context context) {
    int id = prefs(context).getInt("session", -1);
    // With no recorded session, nothing is abandoned and the state text stays as it is, but the
    // record is still cleared.
    if (id >= 0) {
      try {
        installer(context).abandonSession(id);
      } catch (Exception gone) {
        // Android already dropped it.
      }
      state(context, "Interrupted update cleared. Your installed app is unchanged.");
    }
    clearSession(context);
  }

  static synchronized void clearSession(Context context) {
    // Written synchronously, so a recover() or newSession() that runs straight after sees no
    // session.
    prefs(context).edit()
        .remove("session").remove("code").remove("ready").remove("waiting")
        .commit();
  }

  /**
   * Brings the record in line with Android: sessions of this app that are not recorded (left by a
   * run that died) are abandoned, and a recorded session Android no longer has is forgotten.
   */
  static synchronized void recover(Context context) {
    PackageInstaller installer = installer(context);
    int id = prefs(context).getInt("session", -1);
    // Any of this app's sessions that is not the recorded one is abandoned; with no record (id
    // -1), every session is abandoned.
    for (PackageInstaller.SessionInfo info : installer.getMySessions()) {
      if (info.getSessionId() != id) {
        try {
          installer.abandonSession(info.getSessionId());
        } catch (Exception gone) {
          // Already gone.
        }
        state(context, "Interrupted update cleared. Your installed app is unchanged.");
      }
    }
    // The installer no longer knows the recorded session, so it was either installed or dropped.
    // Comparing version codes decides which: recorded 42 with 42 now installed means installed, 41
    // means it did not finish. A missing code reads as Long.MAX_VALUE, which counts as installed
    // only when installed() could not read the version.
    if (id >= 0 && installer.getSessionInfo(id) == null) {
      state(context, installed(context) >= prefs(context).getLong("code", Long.MAX_VALUE)
          ? "Update installed. Open Lastz-hub to resume the Collector."
          : "The previous update did not finish. Check for update to try again.");
      clearSession(context);
    }
  }

  static String channel(Context context) {
    // The channel name and description are translated each time, so re-creating the channel keeps
    // them in the current language.
    NotificationChannel channel = new NotificationChannel(CHANNEL,
        NativeStrings.text(context, "App installation updates"),
        NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(
        NativeStrings.text(context, "Download status and Android installation approvals."));
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    return CHANNEL;
  }

  /** Posts an update notice; tapping it opens tap, or More → App updates when tap is null. */
  static void notice(Context context, String title, String text, PendingIntent tap) {
    if (tap == null) {
      // The default tap carries open_app_updates, which brings the user to the update dialog. It
      // is immutable because nothing fills it in.
      tap = PendingIntent.getActivity(context, NOTICE,
          new Intent(context, MainActivity.class)
              .putExtra("open_app_updates", true)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    String body = NativeStrings.text(context, text);
    // BigTextStyle lets the whole message show when the notification is expanded, instead of a
    // single line.
    Notification notification = new Notification.Builder(context, channel(context))
        .setSmallIcon(R.drawable.ic_update_notification)
        .setContentTitle(NativeStrings.text(context, title))
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build();
    // On Android 13 and later posting can be refused without the notification permission; the
    // notice is then simply skipped.
    try {
      context.getSystemService(NotificationManager.class).notify(NOTICE, notification);
    } catch (SecurityException notAllowed) {
      // Without notification permission the state in More → App updates still tells.
    }
  }

  /** Schedules UpdateJobService; background jobs wait for an unmetered network. */
  static boolean schedule(Context context, boolean manual, long delayMs) {
    // Each call gets a fresh bundle, so an automatic job carries only the manual flag.
    return schedule(context, manual, delayMs, new PersistableBundle());
  }

  private static JobScheduler scheduler(Context context) {
    return context.getApplicationContext().getSystemService(JobScheduler.class);
  }

  private static boolean schedule(Context context, boolean manual, long delayMs,
      PersistableBundle extras) {
    // The job receives this flag in its extras to tell the two kinds apart.
    extras.putBoolean("manual", manual);
    // Manual downloads may use any network, as the dialog text says; background jobs wait for an
    // unmetered one.
    JobInfo job = new JobInfo.Builder(manual ? MANUAL_JOB : AUTOMATIC_JOB,
            new ComponentName(context, UpdateJobService.class))
        .setRequiredNetworkType(manual ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED)
        .setMinimumLatency(delayMs)
        .setExtras(extras)
        .build();
    try {
      // Only RESULT_SUCCESS counts. A refusal thrown by the scheduler, such as too many pending
      // jobs, also returns false.
      return scheduler(context).schedule(job) == JobScheduler.RESULT_SUCCESS;
    } catch (RuntimeException refused) {
      return false;
    }
  }

  /** The user accepted the offer of release. */
  static void request(Activity activity, AppRelease release) {
    // Without install permission, nothing is scheduled: the state explains the step and the dialog
    // can open the settings page.
    if (!permitted(activity)) {
      state(activity, "Allow installs from Lastz-hub in Android settings, then check again.");
      new AlertDialog.Builder(activity)
          .setTitle(NativeStrings.text(activity, "Allow Lastz-hub updates"))
          .setMessage(NativeStrings.text(activity,
              "Android needs permission for Lastz-hub to install its own updates. Allow it on the next screen, then return and tap Check for update. Automatic updates remain optional."))
          .setPositiveButton(NativeStrings.text(activity, "Open Android settings"),
              (dialog, which) -> openSettings(activity))
          .setNegativeButton(NativeStrings.text(activity, "Not now"), null)
          .show();
      return;
    }
    // Each request gets the next generation number (3 becomes 4), and that number, the expiry and
    // the offered version code travel to the job in its extras.
    long generation = prefs(activity).getLong("generation", 0) + 1;
    long expires = System.currentTimeMillis() + REQUEST_LIFETIME;
    // This is a synchronous commit, so the generation and expiry are saved before the job is
    // scheduled.
    prefs(activity).edit().putLong("generation", generation).putLong("expires", expires).commit();
    PersistableBundle extras = new PersistableBundle();
    extras.putLong("code", release.code);
    extras.putLong("expires", expires);
    extras.putLong("generation", generation);
    String text;
    if (schedule(activity, true, 0L, extras)) {
      // "Starting" is written only once the job is accepted; status() may later show it as
      // expired.
      state(activity, STARTING);
      text = "Starting update. Progress is shown in More → App updates.";
    } else {
      text = "Android could not schedule this download. Please try again.";
      state(activity, text);
    }
    Toast.makeText(activity, NativeStrings.text(activity, text), Toast.LENGTH_LONG).show();
  }

  /** More → App updates. */
  static void manage(MainActivity activity) {
    // The installer's answer is handled first, so the dialog built below already shows its
    // outcome.
    handleStatus(activity, activity.getIntent());
    boolean enabled = enabled(activity);
    boolean permitted = permitted(activity);
    // newSession() sets ready to false. The dialog offers Finish update instead of Check for
    // update only when a session is recorded and ready is true.
    boolean waiting = prefs(activity).getInt("session", -1) >= 0
        && prefs(activity).getBoolean("ready", false);
    String setting = !enabled
        ? "Automatic updates off."
        : permitted
            ? "Automatic updates on · Wi-Fi / unmetered only."
            : "Automatic updates paused · allow installs from Lastz-hub.";
    String message = status(activity);
    // When no state is saved and automatic updates are on, status() returns the same line as
    // setting, so it is shown once. When they are off, the summary differs from "Automatic updates
    // off.", and both lines appear.
    if (!message.equals(NativeStrings.text(activity, setting))) {
      message = NativeStrings.text(activity, setting) + "\n\n" + message;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(NativeStrings.text(activity, "App updates"))
        .setMessage(message + "\n\n"
            + NativeStrings.text(activity, enabled
                ? "Automatic checks run in the background. Android may ask you to approve installation."
                : "Manual downloads can use Wi-Fi or mobile data.")
            + " " + NativeStrings.text(activity, "The signed update will be checked before installation."));
    if (waiting) {
      builder.setPositiveButton(NativeStrings.text(activity, "Finish update"),
          (dialog, which) -> finish(activity));
    } else {
      builder.setPositiveButton(NativeStrings.text(activity, "Check for update"),
          (dialog, which) -> activity.checkAppUpdate(true));
    }
    if (enabled) {
      builder.setNegativeButton(NativeStrings.text(activity, "Turn automatic off"),
          (dialog, which) -> disable(activity));
    } else {
      builder.setNegativeButton(NativeStrings.text(activity, "Enable automatic"),
          (dialog, which) -> confirmEnable(activity));
    }
    if (!permitted) {
      builder.setNeutralButton(NativeStrings.text(activity, "Android settings"),
          (dialog, which) -> openSettings(activity));
    }
    builder.show();
  }

  private static void confirmEnable(MainActivity activity) {
    new AlertDialog.Builder(activity)
        .setTitle(NativeStrings.text(activity, "Enable automatic app updates?"))
        .setMessage(NativeStrings.text(activity,
            "Lastz-hub will check its website and download signed updates over Wi-Fi or another unmetered connection while the app is in the background. Android 12+ can install eligible updates automatically; other phones may show an Update prompt.\n\nUpdating closes the app and stops the Collector. Open Lastz-hub afterwards to resume collection. Your account, linked UID and settings are kept. You can turn this off in More → App updates.\n\nNext, allow Lastz-hub to install its own updates in Android settings. No Google Play or developer options are needed."))
        .setPositiveButton(NativeStrings.text(activity, "Enable automatic"), (dialog, which) -> {
          // Removing the saved state lets status() fall back to the setting's summary. The
          // automatic job is then scheduled with no delay.
          prefs(activity).edit().putBoolean("enabled", true).remove("state").apply();
          if (!schedule(activity, false, 0L)) {
            state(activity, "Android could not schedule background updates. Use Check for update.");
          } else if (!permitted(activity)) {
            state(activity, "Open Android settings and allow installs from Lastz-hub.");
            openSettings(activity);
          }
        })
        .setNegativeButton(NativeStrings.text(activity, "Cancel"), null)
        .show();
  }

  private static void disable(Context context) {
    prefs(context).edit().putBoolean("enabled", false).apply();
    // Only the automatic job is cancelled; a manual job that is already pending stays scheduled.
    scheduler(context).cancel(AUTOMATIC_JOB);
    state(context,
        "Automatic updates turned off. An installation Android already started may finish.");
  }

  /** Finish update: hands the verified session that waits for approval to Android again. */
  private static void finish(Context context) {
    // Holding the class lock keeps handleStatus from changing the waiting flag or state between
    // these steps. commit() takes the same lock again, which Java allows.
    synchronized (AppUpdater.class) {
      // The flag is cleared before committing again; handleStatus sets it back if Android again
      // asks for approval.
      prefs(context).edit().putBoolean("waiting", false).apply();
      state(context, "Waiting for Android’s update check…");
      commit(context);
    }
  }

  /**
   * Reads the installer's answer to a committed session, which arrives in MainActivity's intent,
   * and removes it so it acts once.
   */
  private static void handleStatus(Activity activity, Intent intent) {
    if (intent == null || !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
      return;
    }
    // A status extra that cannot be read is treated as a generic failure.
    int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    // These extras are removed from the activity's own intent, so showing the dialog again, or
    // re-creating the activity, does not repeat the action.
    intent.removeExtra(PackageInstaller.EXTRA_STATUS);
    intent.removeExtra(Intent.EXTRA_INTENT);
    synchronized (AppUpdater.class) {
      if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        // The session stays ready; Finish update commits it again.
        prefs(activity).edit().putBoolean("waiting", true).apply();
        state(activity, "Android needs your approval. Tap Finish update to continue.");
        if (confirm != null) {
          try {
            // This is the system's confirmation screen, supplied with the pending-user-action
            // status.
            activity.startActivity(confirm);
          } catch (RuntimeException unavailable) {
            state(activity, "Android needs approval. Open App updates and tap Finish update.");
          }
        }
      } else if (result == PackageInstaller.STATUS_SUCCESS) {
        // The install succeeded, so the record is cleared without abandoning anything.
        clearSession(activity);
        state(activity, "Update installed. Open Lastz-hub to resume the Collector.");
        notice(activity, "Lastz-hub updated",
            "Open Lastz-hub to resume collection. Your account and settings are kept.", null);
      } else if (result == PackageInstaller.STATUS_FAILURE_ABORTED) {
        // The user cancelled: automatic runs skip this version.
        prefs(activity).edit().putLong("blocked_code", prefs(activity).getLong("code", 0)).apply();
        // abandon() writes its "Interrupted" text first; the cancellation text below replaces it.
        abandon(activity);
        state(activity,
            "Update cancelled. Automatic retry paused for this version; use Check for update when ready.");
      } else {
        // Every other status, including an unreadable one, abandons the session and leaves the
        // installed app as it was.
        abandon(activity);
        state(activity,
            "Android could not install the update. Your current app is unchanged. Check storage / install permissions and try again.");
        notice(activity, "App update not installed",
            "Your existing app is unchanged. Open App updates to try again.", null);
      }
    }
  }

  private static void openSettings(Activity activity) {
    try {
      // The package: URI opens this app's entry in the install-from-unknown-sources settings, not
      // the general list.
      activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())));
    } catch (RuntimeException unavailable) {
      // If no settings screen can open, the state text gives the same instruction.
      state(activity, "Open Android settings and allow installs from Lastz-hub.");
    }
  }

  static void resume(Activity activity) {
    foreground = true;
  }

  /** Leaving the app lets the automatic job run in the background. */
  static void pause(Activity activity) {
    foreground = false;
    // Each time the app leaves the foreground with automatic updates on, the automatic job is
    // rescheduled with no delay, replacing any pending one.
    if (enabled(activity)) {
      schedule(activity, false, 0L);
    }
  }
}
