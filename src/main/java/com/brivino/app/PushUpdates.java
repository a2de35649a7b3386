/*
 * Handles opt-in announcement notifications delivered through a messaging topic. A settings dialog
 * and a one-time prompt store the user's choice and request the Android 13 permission when it is
 * needed. Every outcome is passed through the activity's onRequestPermissionsResult. reconcile
 * then subscribes or unsubscribes so the topic matches the choice and the permission, and stores
 * confirmed success in the subscribed flag. tokenChanged clears that flag to force a new
 * subscription, and notify posts a tappable notice on the channel. All state lives in the
 * push_updates preferences and is read fresh on each call, never cached.
 */
package com.brivino.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Public website and app announcements, delivered through the messaging client's topic. The user's
 * choice is kept in "enabled"; "subscribed" records what the messaging client last confirmed.
 */
final class PushUpdates {
  /**
   * The same id is used to create the channel and to build each notice, so both must agree.
   */
  static final String CHANNEL = "brivino_updates";
  static final String TOPIC = "updates";
  /** MainActivity.onRequestPermissionsResult routes this code back to reconcile. */
  static final int PERMISSION_REQUEST = 52;

  private PushUpdates() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("push_updates", Context.MODE_PRIVATE);
  }

  static boolean optedIn(Context context) {
    return prefs(context).getBoolean("enabled", false);
  }

  /** Android 13 and later also need the runtime notification permission. */
  private static boolean allowed(Context context) {
    // Below Android 13 the runtime check is skipped, but notifications turned off for the app
    // still make the result false.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
        && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  /**
   * The checks run in order, so the first missing step is reported: the choice, then Android's
   * permission, then a confirmed subscription.
   */
  static String status(Context context) {
    if (!optedIn(context)) {
      return NativeStrings.text(context, "Website and app announcements are off. Tap to enable.");
    }
    if (!allowed(context)) {
      return NativeStrings.text(
          context, "Allow notifications in Android settings to receive announcements.");
    }
    if (!prefs(context).getBoolean("subscribed", false)) {
      return NativeStrings.text(context, "Connecting update notifications. Tap to check settings.");
    }
    return NativeStrings.text(
        context, "Website and app announcements are on. No subscription needed.");
  }

  /** The More → Updates & notifications dialog. */
  static void manage(Activity activity) {
    // Read once while the dialog is built, so its buttons show the state at opening and are not
    // rebuilt after a choice.
    boolean on = optedIn(activity);
    AlertDialog.Builder builder =
        new AlertDialog.Builder(activity, R.style.Theme_BriviNo_CollectorDialog)
            .setTitle(NativeStrings.text(activity, "Updates & notifications"))
            .setMessage(
                status(activity)
                    + "\n\n"
                    + NativeStrings.text(
                        activity,
                        "Receive website announcements and new Lastz-hub app releases, even when the app is closed. Firebase uses an installation identifier to deliver these public notifications. No login or subscription is required. You can turn them off at any time.")
                    + "\n\n"
                    + NativeStrings.text(
                        activity,
                        "Automatic app installation is a separate option under App updates. Push delivery can be delayed when offline, restricted or force-stopped."))
            .setNegativeButton(NativeStrings.text(activity, "Close"), null);
    if (on) {
      builder.setPositiveButton(
          NativeStrings.text(activity, "Turn alerts off"),
          (dialog, which) -> {
            // Only the stored choice changes here. The topic is dropped later, when answer's
            // result reaches the activity's handler.
            prefs(activity).edit().putBoolean("enabled", false).apply();
            Toast.makeText(
                    activity,
                    NativeStrings.text(activity, "Update announcements turned off"),
                    Toast.LENGTH_SHORT)
                .show();
            answer(activity);
          });
      // The settings shortcut appears only when the user has opted in but Android blocks delivery,
      // the one case that needs action outside the app.
      if (!allowed(activity)) {
        builder.setNeutralButton(
            NativeStrings.text(activity, "Android settings"),
            (dialog, which) -> {
              try {
                activity.startActivity(
                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
              } catch (ActivityNotFoundException ignored) {
                // The status line still says what to allow.
              }
            });
      }
    } else {
      builder.setPositiveButton(
          NativeStrings.text(activity, "Enable notifications"), (dialog, which) -> enable(activity));
    }
    builder.show();
  }

  /** Offered once per installation, and only while announcements are off. */
  static void firstPrompt(Activity activity) {
    // Runs only when the activity can still show a dialog, the user has not opted in and no
    // earlier prompt was recorded.
    if (activity.isFinishing()
        || activity.isDestroyed()
        || optedIn(activity)
        || prefs(activity).getBoolean("prompted", false)) {
      return;
    }
    // Marked before the dialog is shown, so even a dismissed prompt is never offered again.
    prefs(activity).edit().putBoolean("prompted", true).apply();
    new AlertDialog.Builder(activity, R.style.Theme_BriviNo_CollectorDialog)
        .setTitle(NativeStrings.text(activity, "Stay up to date"))
        .setMessage(
            NativeStrings.text(
                activity,
                "Receive website announcements and new Lastz-hub app releases, even when the app is closed. Firebase uses an installation identifier to deliver these public notifications. No login or subscription is required. You can turn them off at any time."))
        .setPositiveButton(NativeStrings.text(activity, "Enable"), (dialog, which) -> enable(activity))
        .setNegativeButton(NativeStrings.text(activity, "Not now"), null)
        .show();
  }

  /** Saves the choice, then asks Android's permission when it is still missing. */
  private static void enable(Activity activity) {
    // The choice is stored before any system prompt, so a denied permission still leaves enabled
    // true, and status reports the missing permission.
    prefs(activity).edit().putBoolean("enabled", true).apply();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
    } else {
      // Below Android 13, or with the permission already granted, no system dialog will call back,
      // so answer delivers the result itself.
      answer(activity);
    }
  }

  /**
   * Without an Android prompt, the current permission state goes through the same result route a
   * prompt uses, so the activity reconciles and refreshes its status line.
   */
  private static void answer(Activity activity) {
    // The activity method is called directly with PERMISSION_REQUEST, so its handler runs at once
    // on this thread, as a real permission result would.
    activity.onRequestPermissionsResult(
        PERMISSION_REQUEST,
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {
          allowed(activity) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED
        });
  }

  /** Subscribes to or unsubscribes from the topic until it matches the choice and permission. */
  static void reconcile(Context context) {
    Context app = context.getApplicationContext();
    // wanted needs both the choice and the permission, so revoking the permission while opted in
    // also leads to an unsubscribe.
    boolean wanted = optedIn(app) && allowed(app);
    // A matching stored state skips the network entirely. For example, when opted in, allowed and
    // subscribed is true, the method returns at once.
    if (prefs(app).getBoolean("subscribed", false) == wanted) {
      return;
    }
    // The task completes asynchronously. A failure leaves subscribed unchanged, so a later
    // reconcile sees the mismatch again and retries.
    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    (wanted ? messaging.subscribeToTopic(TOPIC) : messaging.unsubscribeFromTopic(TOPIC))
        .addOnCompleteListener(
            task -> {
              // A result for a choice that has changed meanwhile is not recorded; the next
              // reconcile corrects it.
              if (task.isSuccessful() && (optedIn(app) && allowed(app)) == wanted) {
                prefs(app).edit().putBoolean("subscribed", wanted).apply();
              }
            });
  }

  /** Topic subscriptions belong to the old token, so they are made again for the new one. */
  static void tokenChanged(Context context) {
    // Clearing the flag first makes reconcile see a mismatch and subscribe again when wanted. When
    // not wanted, the stored false already matches and nothing is sent.
    prefs(context).edit().putBoolean("subscribed", false).apply();
    reconcile(context);
  }

  static void channel(Context context) {
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL,
            NativeStrings.text(context, "Website and app updates"),
            NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(
        NativeStrings.text(
            context,
            "Public Lastz-hub announcements and new app releases. No subscription required."));
    // Creating a channel that already exists updates its name and description, so calling this
    // before each notice keeps them in the current language.
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  /** Tapping the notice opens MainActivity with the extras handleIncoming reads. */
  static void notify(Context context, UpdateNotice notice) {
    channel(context);
    Intent open =
        new Intent(context, MainActivity.class)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("kind", notice.kind)
            .putExtra("path", notice.path)
            .putExtra("notice_id", notice.noticeId);
    // Each notice has its own request code, so a later notice does not replace an earlier one's
    // extras.
    int id = notice.noticeId.hashCode();
    // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent with the same request code.
    // FLAG_IMMUTABLE stops the sender's receiver from changing them.
    PendingIntent tap =
        PendingIntent.getActivity(
            context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String body = NativeStrings.text(context, notice.body);
    Notification notification =
        new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_update_notification)
            .setContentTitle(NativeStrings.text(context, notice.title))
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build();
    // The id serves as both the pending intent's request code and the notification id.
    context.getSystemService(NotificationManager.class).notify(id, notification);
  }
}
