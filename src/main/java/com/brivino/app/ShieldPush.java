/*
 * Runs private shield reminders for the signed-in account. The dialog records the opt-in and
 * starts registration. reconcile then sends the messaging token and the login cookies to the
 * website and stores the binding it returns. enqueue turns later pushes for that binding into
 * fetched reminders or reported dismissals, all in order on one background thread. Results land in
 * the shield_push preferences, which status reads to describe the current step, and accountChanged
 * compares a hash of the current login cookies with the registered one. show posts each reminder
 * with a delete intent to ShieldDismissReceiver that carries the binding and ticket.
 */
package com.brivino.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Private shield reminders: the opt-in, this device's registration with the website for the
 * signed-in account, and the reminders that shield_sync pushes announce.
 */
final class ShieldPush {
  static final String CHANNEL = "brivino_private_shields";
  private static final String ON =
      "Private reminders are on for this account. Thresholds and watches come from Live Tools.";
  private static final String OFF = "Private shield reminders are off.";
  private static final String PERMISSION =
      "Private reminders need Android notification permission.";
  private static final String ACCOUNT =
      "Account changed. Enable private reminders again for this account.";
  private static final String CONNECT =
      "Private reminders could not connect. Check internet and website setup, then reopen this screen.";
  private static final String SETUP = "Website private-reminder setup is required.";
  /** One worker, so pushes are fetched and dismissals sent in the order they arrive. */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

  private ShieldPush() {}

  /**
   * Preferences: enabled (the user's choice), binding (what the website returned), login (SHA-256
   * of the login cookies it was registered with) and state: on, connect, setup or account.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("shield_push", Context.MODE_PRIVATE);
  }

  /** Creates the channel, or renames it in the app language when it exists. */
  static void channel(Context context) {
    // IMPORTANCE_HIGH applies when the channel is first created. For an existing channel only the
    // name and description are updated, and the importance the user chose is kept.
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL,
            NativeStrings.text(context, "Private shield reminders"),
            NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(
        NativeStrings.text(
            context,
            "Your account's watched players and alliances. Requires fresh recorded shield data."));
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  /** Android 13+ permission, the app's notifications and this channel (once it exists) allowed. */
  static boolean allowed(Context context) {
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    // A channel not created yet counts as allowed, while a channel the user set to no importance
    // blocks reminders.
    NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
        && notifications.areNotificationsEnabled()
        && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }

  static String status(Context context) {
    SharedPreferences prefs = prefs(context);
    // Read before the enabled check because an account switch turns reminders off and leaves
    // account as the reason.
    String state = prefs.getString("state", "");
    if (!prefs.getBoolean("enabled", false)) {
      return NativeStrings.text(context, "account".equals(state) ? ACCOUNT : OFF);
    }
    if (!allowed(context)) return NativeStrings.text(context, PERMISSION);
    // Until a registration has succeeded, the reminders are not connected.
    return NativeStrings.text(
        context, "on".equals(state) ? ON : "setup".equals(state) ? SETUP : CONNECT);
  }

  static void manage(MainActivity activity) {
    new AlertDialog.Builder(activity, R.style.Theme_BriviNo_CollectorDialog)
        .setTitle(NativeStrings.text(activity, "Private shield reminders"))
        .setMessage(
            NativeStrings.text(
                activity,
                "Use your saved Live Tools watches and 30-, 15-, and 5-minute settings. Opting in registers this device privately to your current account. A live connection and fresh verified shield observation are required. Delivery may be delayed; an expired timer means Rescan to confirm."))
        .setPositiveButton(
            NativeStrings.text(activity, "Enable for this account"),
            (dialog, which) -> {
              // Clearing the binding, login and state forces a fresh registration. The empty state
              // makes status show the connecting message until registration succeeds.
              prefs(activity)
                  .edit()
                  .putBoolean("enabled", true)
                  .remove("binding")
                  .remove("login")
                  .putString("state", "")
                  .apply();
              // Created before allowed is consulted, so the check sees the real channel.
              channel(activity);
              // MainActivity.onRequestPermissionsResult routes request 53 back here.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                  && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                      != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, 53);
              } else {
                // force skips the already-on shortcut, so registration runs whenever reminders are
                // allowed.
                reconcile(activity, true);
              }
            })
        .setNegativeButton(
            NativeStrings.text(activity, "Turn off"), (dialog, which) -> disable(activity))
        .setNeutralButton(
            NativeStrings.text(activity, "Watchlist & settings"),
            (dialog, which) ->
                activity.openPage(
                    MainActivity.LIVE_DATA, MainActivity.SITE + "/Decode/expiring-shields.php"))
        .show();
  }

  static void disable(Context context) {
    // Local only: the website is not told. enqueue ignores pushes as soon as enabled is false and
    // the binding is gone.
    prefs(context)
        .edit()
        .putBoolean("enabled", false)
        .remove("binding")
        .remove("login")
        .putString("state", "")
        .apply();
  }

  /**
   * Registers this device for the signed-in account while reminders are enabled and allowed.
   * Without force, a device already registered is left as it is.
   */
  static void reconcile(Context context, boolean force) {
    Context app = context.getApplicationContext();
    SharedPreferences prefs = prefs(app);
    // Without force, a state of on means a registration already succeeded. Any other state,
    // including connect or setup, retries.
    if (!prefs.getBoolean("enabled", false)
        || !allowed(app)
        || !force && "on".equals(prefs.getString("state", ""))) {
      return;
    }
    // The cookies are read on the calling thread before the token arrives, so registration uses
    // the login that is current at the call.
    String login = LoginCookies.request(CookieManager.getInstance().getCookie(MainActivity.SITE));
    FirebaseMessaging.getInstance()
        .getToken()
        .addOnCompleteListener(
            task -> {
              if (!task.isSuccessful() || task.getResult() == null) {
                // A failed or empty token request is reported as not connected, and no request is
                // sent.
                prefs.edit().putString("state", "connect").apply();
                return;
              }
              String token = task.getResult();
              WORK.execute(
                  () -> {
                    // Starts as connect, so an exception or an answer that is refused ends in that
                    // state.
                    String state = "connect";
                    try {
                      JSONObject answer =
                          post(
                              "/api/shields/register",
                              login,
                              "token=" + URLEncoder.encode(token, "UTF-8"));
                      // A 404 means the website lacks the endpoint, which is reported as setup
                      // rather than as a connection failure.
                      if (answer == null) {
                        state = "setup";
                      } else if (Boolean.TRUE.equals(answer.opt("ok"))
                          && ShieldNotice.hex(answer.optString("binding"))
                          && prefs.getBoolean("enabled", false)) {
                        // Accepted only with ok exactly true, a hex binding and reminders still
                        // enabled. The login fingerprint is stored with the binding so
                        // accountChanged can detect a different login later.
                        prefs
                            .edit()
                            .putString("binding", answer.getString("binding"))
                            .putString("login", fingerprint(login))
                            .putString("state", "on")
                            .apply();
                        // Returning here skips the fallback write below, which would otherwise
                        // replace on with connect.
                        return;
                      }
                    } catch (Exception failed) {
                      // No connection, or the website refused: reported as not connected.
                    }
                    prefs.edit().putString("state", state).apply();
                  });
            });
  }

  /**
   * Acts on a shield_sync push (or, with dismissed, on the user dismissing its reminder) for the
   * binding this device holds; anything else is ignored.
   */
  static void enqueue(Context context, String binding, String ticket, boolean dismissed) {
    Context app = context.getApplicationContext();
    SharedPreferences prefs = prefs(app);
    // A push for any other binding, such as one issued before re-registration, is dropped without
    // a network call.
    if (!prefs.getBoolean("enabled", false)
        || !ShieldNotice.hex(binding)
        || !binding.equals(prefs.getString("binding", null))
        || ticket == null) {
      return;
    }
    WORK.execute(
        () -> {
          try {
            String form = "binding=" + binding + "&ticket=" + URLEncoder.encode(ticket, "UTF-8");
            if (dismissed) {
              // Dismissals send no cookie and ignore the answer. The binding and ticket in the
              // form identify the reminder.
              post("/api/shields/dismiss", "", form);
              return;
            }
            JSONObject answer = post("/api/shields/reminder", "", form);
            // A 404 means there is no reminder endpoint, so nothing is shown.
            if (answer == null) return;
            // Throws for anything that is not a reminder for this binding with plausible times.
            show(app, ShieldNotice.parse(answer, binding), binding, ticket);
          } catch (Exception ignored) {
            // Nothing is posted.
          }
        });
  }

  private static void show(Context context, ShieldNotice notice, String binding, String ticket) {
    channel(context);
    String body =
        String.format(
            NativeStrings.text(
                context,
                "Player %1$s · recorded State %2$s. Recorded shield expiry is approaching. Rescan to confirm; this is not proof of an unshielded player."),
            notice.uid,
            notice.state);
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands it the extra through
    // onNewIntent instead of stacking another copy.
    Intent open =
        new Intent(context, MainActivity.class)
            .putExtra("open_live_tools", true)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Carries the binding and ticket, so swiping the reminder away can report the dismissal for
    // exactly this ticket.
    Intent dismiss =
        new Intent(context, ShieldDismissReceiver.class)
            .putExtra("binding", binding)
            .putExtra("ticket", ticket);
    // setTimeoutAfter removes the reminder after notice.timeoutMs. Every tap intent shares request
    // code 53, while each ticket's hash gives it its own delete intent.
    Notification notification =
        new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_update_notification)
            .setContentTitle(
                String.format(
                    NativeStrings.text(context, "Shield reminder · %1$s minutes"), notice.minutes))
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setSubText(NativeStrings.text(context, "Private Live Tools reminder"))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setTimeoutAfter(notice.timeoutMs)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    53,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setDeleteIntent(
                PendingIntent.getBroadcast(
                    context,
                    ticket.hashCode(),
                    dismiss,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
    // Tagged by the reminder id, so a repeated sync replaces its reminder.
    context.getSystemService(NotificationManager.class).notify(notice.id, 53, notification);
  }

  /**
   * Another login than the one the binding was registered with turns reminders off. The login
   * cookies decide; origin and personalProfileSynced concern the collector.
   */
  static void accountChanged(Context context, String origin, boolean personalProfileSynced) {
    SharedPreferences prefs = prefs(context);
    // No stored login means no registration has succeeded, so there is nothing to compare.
    String registered = prefs.getString("login", null);
    if (!prefs.getBoolean("enabled", false) || registered == null) return;
    String login = LoginCookies.request(CookieManager.getInstance().getCookie(MainActivity.SITE));
    // Any change in the cookie string changes the hash, which disables reminders for the account
    // that was registered.
    if (!registered.equals(fingerprint(login))) {
      // The state account makes status show the account-changed message while reminders are off.
      prefs
          .edit()
          .putBoolean("enabled", false)
          .remove("binding")
          .remove("login")
          .putString("state", "account")
          .apply();
    }
  }

  private static String fingerprint(String login) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte value :
          MessageDigest.getInstance("SHA-256").digest(login.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", value & 0xff));
      }
      return hex.toString();
    } catch (Exception unavailable) {
      // Every Java platform must provide SHA-256, so this path is not expected to run.
      throw new IllegalStateException(unavailable);
    }
  }

  /**
   * Posts a form to the website and returns its JSON answer; null when the website has no such
   * endpoint (404). Any other status throws.
   */
  private static JSONObject post(String path, String cookie, String form) throws Exception {
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(MainActivity.SITE + path).openConnection();
    try {
      // Redirects are not followed, so a 3xx counts as a non-200 status and throws below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // An empty cookie leaves the header out, and reminder and dismissal posts rely on the form
      // alone.
      if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(form.getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode completes the request with the body written above and waits for the
      // status.
      int code = connection.getResponseCode();
      if (code == 404) return null;
      if (code != 200) throw new IllegalStateException("HTTP " + code);
      try (InputStream stream = connection.getInputStream();
          ByteArrayOutputStream body = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[2048];
        for (int read; (read = stream.read(buffer)) != -1; ) {
          // The answer is capped at 16 KiB.
          if (body.size() + read > 16384) throw new IllegalArgumentException();
          body.write(buffer, 0, read);
        }
        // A body that is not a JSON object throws JSONException, which callers treat like any
        // other failure.
        return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
      }
    } finally {
      // Runs on every exit, including the 404 return and any exception.
      connection.disconnect();
    }
  }
}
