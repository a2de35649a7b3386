/*
 * Authorizes this installation for collection with the website and starts the embedded collector
 * from the visible activity. One instance per application keeps the device state (saved by enum
 * name), a short-lived grant and the latest English message, and the embedded collector calls
 * current() and rejected() on it to get or renew the grant. Website calls run one at a time on a
 * worker thread under the instance lock; results are reported on the main thread to the listener
 * of the visible activity. Collection starts only when the state is AUTHORIZED, Android's VPN
 * approval is in place and the notification permission has been asked for once.
 */
package com.brivino.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Toast;

import com.selridex.livecollector.CollectorAuthorization;
import com.selridex.livecollector.EmbeddedCollector;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/**
 * The app's side of collection: it authorizes this installation with the website, registers it
 * the first time, shows the Collector device card and dialogs, and starts the embedded collector
 * from the visible activity once it is authorized and Android's VPN approval is given.
 */
final class AutoCollector implements CollectorAuthorization {
  /**
   * These paths are appended to MainActivity.SITE in post().
   */
  private static final String GRANT = "/api/collector/device/grant";
  private static final String REGISTER = "/api/collector/device/register";
  private static final String ACTIVATE = "/api/collector/device/activate";
  /**
   * Request codes matched in activityResult and permissionResult.
   */
  private static final int VPN_REQUEST = 50;
  private static final int NOTIFICATION_REQUEST = 51;
  /** A grant is renewed once less than a minute of it is left. */
  private static final long RENEW_MS = 60_000;
  /**
   * Returned to the embedded collector in place of null: an empty bearer with expiry 0.
   */
  private static final Grant NONE = new Grant(false, "", 0L);
  /**
   * Guarded by the static synchronized get().
   */
  private static AutoCollector instance;

  private final Context context;
  private final SharedPreferences preferences;
  private final InitialCollectorRegistration registration;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * With a single worker thread, manual checks, automatic checks and activations run strictly one
   * after another.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Written by the worker and read on the main thread, hence volatile.
   */
  private volatile CollectorDeviceState state;
  /** English key of the latest progress or outcome; shown localized under the state. */
  private volatile String message;
  /**
   * Set by accountChanged and returned by websiteOrigin; post() always uses MainActivity.SITE.
   */
  private volatile String origin = MainActivity.SITE;
  /**
   * Stays null until InstallationIdentity.loadOrCreate succeeds; post() sends it and the device
   * card shows its suffix.
   */
  private volatile String installation;
  /** Login cookies of the last check, or null before the first one in this process. */
  private volatile String checkedCookies;
  /**
   * Written under the instance lock: directly, or inside the synchronized authorize() that calls
   * accept().
   */
  Grant grant;
  /**
   * The visible activity, its listener and notificationAsked are only used from the main thread:
   * lifecycle calls, dialogs and posted reports.
   */
  private Activity visible;
  private Consumer<String> listener;
  private boolean notificationAsked;

  private AutoCollector(Context context) {
    this.context = context;
    preferences = context.getSharedPreferences("collector_device", Context.MODE_PRIVATE);
    registration =
        new InitialCollectorRegistration(
            new InitialCollectorRegistration.Store() {
              @Override
              public boolean consumed() {
                return preferences.getBoolean("initial_registration_used", false);
              }

              @Override
              public boolean consume() {
                return preferences.edit().putBoolean("initial_registration_used", true).commit();
              }
            });
    String saved = preferences.getString("state", null);
    // An installation that was bound or blocked before has used its automatic first registration.
    if (InitialCollectorRegistration.priorBindingOrBlock(saved)) {
      try {
        registration.rememberUsed();
      } catch (IllegalStateException unsaved) {
        // Retried on the next start; automatic checks stay as they are until then.
      }
    }
    // The saved enum name is turned back into the state, so the card shows the last known outcome
    // before any new check.
    state = CollectorDeviceState.restore(saved);
    // A saved CHECKING state gets a neutral progress message; any other state shows its own
    // guidance.
    message = state == CollectorDeviceState.CHECKING ? "Checking collection access…" : state.guidance();
    EmbeddedCollector.setPresentation(AppLanguage::wrap, NativeStrings::text);
    // From now on, the library asks this object for grants through current() and rejected().
    EmbeddedCollector.configure(context, this);
  }

  /** One per application; the embedded collector keeps the authorization it was configured with. */
  static synchronized AutoCollector get(Context context) {
    Context application = context.getApplicationContext();
    // A different application context, such as a new Application object, gets a fresh instance, so
    // the library is configured again with it.
    if (instance == null || instance.context != application) {
      instance = new AutoCollector(application);
    }
    return instance;
  }

  void resume(Activity activity, Consumer<String> statusListener) {
    visible = activity;
    listener = statusListener;
    // The first resume in a process records the current login. Until then, accountChanged returns
    // at once because there is nothing to compare.
    if (checkedCookies == null) {
      checkedCookies = cookies();
    }
    report();
    if (registration.permitsAutomaticCheck(state)) {
      check(false);
    }
  }

  void pause(Activity activity) {
    // Only the activity that registered clears the listener, so an older activity pausing after a
    // newer one resumed does not cut the newer one off.
    if (visible == activity) {
      visible = null;
      listener = null;
    }
  }

  String displayStatus() {
    // The template itself is translated; its arguments are the title, the device name, an optional
    // installation suffix and the current message.
    return String.format(
        text("%1$s\n%2$s%3$s\n%4$s\nTap for device options."),
        text(state.title),
        text(name()),
        installation == null ? "" : " · " + InstallationIdentity.suffix(installation),
        text(message));
  }

  String websiteOrigin() {
    return origin;
  }

  /** A changed login clears the library's account and checks the new account. */
  void accountChanged(String trustedOrigin, boolean personalProfileSynced) {
    // The origin is updated even when the login has not changed.
    origin = trustedOrigin;
    String cookies = cookies();
    if (checkedCookies == null || cookies.equals(checkedCookies)) {
      return;
    }
    synchronized (this) {
      grant = null;
    }
    checkedCookies = cookies;
    // The library's account is cleared before any new check, so collection does not go on for the
    // old account.
    EmbeddedCollector.clearAccount(context);
    if (registration.permitsAutomaticCheck(state)) {
      say("Checking the current website account…");
      check(false);
    } else {
      say("Website account changed. Check access again.");
    }
  }

  void clearWebsiteLogin(Runnable done) {
    // The work runs in the callback, once the website login is cleared; the grant is dropped and
    // the state becomes SIGNED_OUT before done runs.
    WebsiteCookies.clearLogin(
        () -> {
          synchronized (this) {
            grant = null;
          }
          checkedCookies = cookies();
          EmbeddedCollector.clearAccount(context);
          settle(CollectorDeviceState.SIGNED_OUT);
          done.run();
        });
  }

  void activityResult(Activity activity, int request, int result) {
    if (request != VPN_REQUEST) {
      return;
    }
    if (result == Activity.RESULT_OK) {
      startCollection(activity);
    } else {
      Toast.makeText(activity, text("Collection permission was not approved."), Toast.LENGTH_LONG)
          .show();
      say("Collection permission has not been approved. Tap to review.");
    }
  }

  /** The foreground notification's permission was answered; collection starts either way. */
  void permissionResult(Activity activity, int request) {
    // startCollection checks the state and VPN approval again, so a denied notification permission
    // still lets collection start.
    if (request == NOTIFICATION_REQUEST) {
      startCollection(activity);
    }
  }

  @Override
  public Grant current() {
    // This may block the library's calling thread on the instance lock and on a network request.
    Grant value = authorize(false);
    return value == null ? NONE : value;
  }

  /** The receiver refused the bearer: a new grant is asked for, and only its absence counts. */
  @Override
  public boolean rejected(Grant refused) {
    synchronized (this) {
      // Compared by identity, so a newer grant obtained meanwhile by another thread is kept, and
      // only the refused one is dropped.
      if (grant == refused) {
        grant = null;
      }
    }
    // True only when no grant can be had now; a fresh grant means the refusal is answered.
    return authorize(false) == null;
  }

  /**
   * Returns the current grant, asking the website for one when there is none, it nears expiry or
   * the login changed; null when access is not granted, with the state saying why. Manual-only
   * states are asked again only when manual is set.
   */
  private synchronized Grant authorize(boolean manual) {
    long now = System.currentTimeMillis();
    String cookies = cookies();
    // Reuse needs the same login and more than RENEW_MS left. Example: 90,000 ms left is reused;
    // 45,000 ms left asks again.
    if (grant != null && cookies.equals(checkedCookies) && grant.expiresAtMs - now > RENEW_MS) {
      return grant;
    }
    if (!manual && !registration.permitsAutomaticCheck(state)) {
      return null;
    }
    // The login is recorded before asking, so later comparisons measure against the account that
    // was checked.
    checkedCookies = cookies;
    // With no login cookies, the state becomes SIGNED_OUT without a network request.
    if (cookies.isEmpty()) {
      settle(CollectorDeviceState.SIGNED_OUT);
      return null;
    }
    try {
      installation = InstallationIdentity.loadOrCreate(context);
    } catch (Exception unavailable) {
      settle(CollectorDeviceState.IDENTITY_ERROR);
      return null;
    }
    say("Checking Collector authorization…");
    try {
      JSONObject answer = post(GRANT, cookies);
      // When claim() allows the one automatic registration, the device is registered and a grant
      // is asked for again, only if the registration answered 200. Otherwise the registration's
      // own answer goes to accept(), so its error sets the state.
      if (registration.claim(answer.optInt("code"), answer.optString("error"), true)) {
        say("Registering this Collector automatically…");
        answer = post(REGISTER, cookies);
        if (answer.optInt("code") == 200) {
          answer = post(GRANT, cookies);
        }
      }
      return accept(answer, now);
    } catch (Exception failed) {
      // A network or JSON failure sets UNAVAILABLE but keeps an unexpired grant, both here and in
      // settle().
      settle(CollectorDeviceState.UNAVAILABLE);
      return grant != null && grant.active(now) ? grant : null;
    }
  }

  /** A 200 answer carries the grant; any other gives the state its error code names. */
  private Grant accept(JSONObject answer, long now) {
    if (answer.optInt("code") == 200) {
      grant =
          new Grant(
              true,
              answer.optString("bearer"),
              now + answer.optLong("expires_in") * 1000,
              answer.optString("endpoint"),
              answer.optString("account_scope"));
      settle(CollectorDeviceState.AUTHORIZED);
      return grant;
    }
    // An error the state maps to UNAVAILABLE keeps an unexpired grant in use, as a network failure
    // does.
    settle(CollectorDeviceState.fromServer(answer.optString("error")));
    return state == CollectorDeviceState.UNAVAILABLE && grant != null && grant.active(now)
        ? grant
        : null;
  }

  /** Saves the state, drops the grant and stops collection when access is gone, and reports. */
  private void settle(CollectorDeviceState next) {
    CollectorDeviceState previous = state;
    state = next;
    // The enum name is saved so the constructor can restore it after a restart.
    preferences.edit().putString("state", next.name()).apply();
    if (next == CollectorDeviceState.AUTHORIZED) {
      // The ready message is set only on entering AUTHORIZED, so a grant renewal does not
      // overwrite a later message such as the collection one.
      if (previous != CollectorDeviceState.AUTHORIZED) {
        message = "Automatic collection is ready.";
      }
    } else if (next == CollectorDeviceState.UNAVAILABLE
        && grant != null
        && grant.active(System.currentTimeMillis())) {
      message = "Checking connection; the current short authorization has not expired.";
    } else {
      message = next.guidance();
      synchronized (this) {
        grant = null;
      }
      if (previous == CollectorDeviceState.AUTHORIZED) {
        EmbeddedCollector.pause(context);
      }
    }
    // The listener belongs to the activity, so reports always run on the main thread.
    handler.post(this::report);
  }

  private void check(boolean manual) {
    worker.execute(
        () -> {
          // A manual check drops the saved grant first, so it always asks the website.
          synchronized (this) {
            if (manual) {
              grant = null;
            }
            // The outer lock makes dropping the grant and asking again one step that no current()
            // call can split.
            authorize(manual);
          }
          // checked() runs on the main thread, where it may start collection in the visible
          // activity.
          handler.post(this::checked);
        });
  }

  private void checked() {
    report();
    // Collection starts only when an activity is visible, because VPN approval and permissions
    // need one.
    if (state == CollectorDeviceState.AUTHORIZED && visible != null) {
      startCollection(visible);
    }
  }

  /** Manual activation; it also uses up the automatic first registration. */
  private void activate() {
    say("Checking Collector authorization…");
    worker.execute(
        () -> {
          synchronized (this) {
            try {
              installation = InstallationIdentity.loadOrCreate(context);
            } catch (Exception unavailable) {
              settle(CollectorDeviceState.IDENTITY_ERROR);
              handler.post(this::checked);
              return;
            }
            try {
              // The automatic registration is used up before the request. A failed write throws,
              // which the catch reports as unconfirmed.
              registration.rememberUsed();
              JSONObject answer = post(ACTIVATE, cookies());
              if (answer.optInt("code") == 200) {
                grant = null;
                // Activation succeeded: the old grant is dropped and authorize(true) asks again,
                // even in states where only manual checks are allowed.
                authorize(true);
              } else if (CollectorDeviceState.fromServer(answer.optString("error"))
                  != CollectorDeviceState.UNAVAILABLE) {
                settle(CollectorDeviceState.fromServer(answer.optString("error")));
              } else {
                say("Activation could not be confirmed. Tap Check again before trying activation again.");
              }
            } catch (Exception failed) {
              say("Activation could not be confirmed. Tap Check again before trying activation again.");
            }
          }
          handler.post(this::checked);
        });
  }

  /** Starts collection once authorized and approved; asks for the notification permission first. */
  private void startCollection(Activity activity) {
    if (state != CollectorDeviceState.AUTHORIZED) {
      return;
    }
    // A non-null intent from prepare means Android still needs VPN approval; review() then offers
    // Approve.
    if (VpnService.prepare(activity) != null) {
      say("Collection needs Android VPN approval. Tap to review.");
      return;
    }
    // On Android 13 and later, the notification permission is asked for once per instance. Its
    // answer comes back through permissionResult into this method, and a denial is not asked
    // again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !notificationAsked
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      notificationAsked = true;
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
      return;
    }
    try {
      // Any refusal from the library leaves the state as it is and only changes the message.
      EmbeddedCollector.startFromVisibleActivity(activity);
      say("Automatic collection is enabled for Last Z.");
    } catch (RuntimeException refused) {
      say("Android could not connect collection. Check VPN settings.");
    }
  }

  void review() {
    Activity activity = visible;
    if (activity == null) {
      return;
    }
    CollectorDeviceState shown = state;
    // Approval takes priority over activation and checking: it is offered only when authorized and
    // the VPN is not yet approved.
    boolean approval =
        shown == CollectorDeviceState.AUTHORIZED && VpnService.prepare(activity) != null;
    // && binds tighter than ||, so NOT_ACTIVATED offers activation only once the automatic
    // registration is used up, while RESET always does.
    boolean activation =
        shown == CollectorDeviceState.RESET
            || shown == CollectorDeviceState.NOT_ACTIVATED && !registration.available();
    AlertDialog.Builder dialog =
        new AlertDialog.Builder(activity, R.style.Theme_BriviNo_CollectorDialog)
            .setTitle(String.format(text("Collector Device — %1$s"), text(shown.title)))
            .setMessage(
                text(shown.guidance())
                    + "\n\n"
                    + text("Device name")
                    + ": "
                    + text(name())
                    + (installation == null
                        ? ""
                        : " · " + InstallationIdentity.suffix(installation)))
            .setNeutralButton(text("Device options"), (d, which) -> options(activity))
            .setNegativeButton(text("Close"), null);
    if (approval) {
      dialog.setPositiveButton(text("Approve"), (d, which) -> consent(activity));
    } else if (activation) {
      dialog.setPositiveButton(text("Activate this Collector"), (d, which) -> confirmActivation(activity));
    } else {
      dialog.setPositiveButton(text("Check again"), (d, which) -> manualCheck());
    }
    dialog.show();
  }

  private void manualCheck() {
    say("Checking Collector authorization…");
    check(true);
  }

  private void options(Activity activity) {
    new AlertDialog.Builder(activity, R.style.Theme_BriviNo_CollectorDialog)
        .setTitle(text("Collector device options"))
        .setItems(
            new String[] {
              text("Change device name"), text("Android VPN settings"), text("Check access again")
            },
            (d, which) -> {
              // The item index follows the array order: rename, VPN settings, check again.
              if (which == 0) {
                rename(activity);
              } else if (which == 1) {
                try {
                  activity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
                } catch (ActivityNotFoundException missing) {
                  Toast.makeText(activity, text("Android VPN approval is unavailable."), Toast.LENGTH_LONG)
                      .show();
                }
              } else {
                manualCheck();
              }
            })
        .setNegativeButton(text("Close"), null)
        .show();
  }

  private void rename(Activity activity) {
    EditText input = new EditText(activity);
    input.setSingleLine(true);
    input.setText(name());
    new AlertDialog.Builder(activity, R.style.Theme_BriviNo_CollectorDialog)
        .setTitle(text("Collector device name"))
        .setMessage(
            text("Choose a short label. Do not include a phone number or other private information."))
        .setView(input)
        .setPositiveButton(
            text("Save"),
            (d, which) -> {
              // The typed name goes through nickname() before it is saved, the same function
              // name() applies when reading it.
              preferences
                  .edit()
                  .putString("device_name", InstallationIdentity.nickname(input.getText().toString()))
                  .apply();
              report();
            })
        .setNegativeButton(text("Cancel"), null)
        .show();
  }

  private void confirmActivation(Activity activity) {
    new AlertDialog.Builder(activity, R.style.Theme_BriviNo_CollectorDialog)
        .setTitle(text("Activate this Collector?"))
        .setMessage(
            String.format(
                text(
                    "Lastz-hub will check your Live Intelligence access and register this installation if your account has no active Collector. This never replaces another device. Your device name is %1$s."),
                text(name())))
        .setPositiveButton(text("Activate"), (d, which) -> activate())
        .setNegativeButton(text("Cancel"), null)
        .show();
  }

  /** The consent text comes first; Android's own approval follows and answers in activityResult. */
  private void consent(Activity activity) {
    new AlertDialog.Builder(activity, R.style.Theme_BriviNo_CollectorDialog)
        .setTitle(text("Automatic Last Z collection"))
        .setMessage(
            text(
                "Lastz-hub needs Android VPN permission to collect Last Z game data while you play.\n\nIt observes Last Z game traffic through an Android VPN and sends filtered map observations and unsupported-command summaries to Lastz-hub in the background. Raw passwords, messages and session values are not uploaded.\n\nCollection requires Live Intelligence access and this device's server authorization. After approval, it starts when you open this app. Android shows an ongoing notification and lets you disconnect in VPN settings. Another VPN cannot run alongside it. Other apps are not collected."))
        .setPositiveButton(
            text("Approve"),
            (d, which) -> {
              // Approval is checked again at tap time; if it is already given, collection starts
              // without the system dialog.
              Intent approval = VpnService.prepare(activity);
              if (approval == null) {
                startCollection(activity);
                return;
              }
              try {
                // Android's answer arrives in activityResult under VPN_REQUEST.
                activity.startActivityForResult(approval, VPN_REQUEST);
              } catch (ActivityNotFoundException missing) {
                Toast.makeText(activity, text("Android VPN approval is unavailable."), Toast.LENGTH_LONG)
                    .show();
              }
            })
        .setNegativeButton(
            text("Not now"),
            (d, which) -> say("Collection permission has not been approved. Tap to review."))
        .show();
  }

  private String name() {
    // With no saved name, nickname(null) supplies the default label.
    return InstallationIdentity.nickname(preferences.getString("device_name", null));
  }

  private String cookies() {
    // Only the cookies of MainActivity.SITE are used, after LoginCookies.request prepares them; an
    // empty result means signed out.
    return LoginCookies.request(CookieManager.getInstance().getCookie(MainActivity.SITE));
  }

  private String text(String key) {
    return NativeStrings.text(context, key);
  }

  private void say(String key) {
    // The message changes at once; the report follows on the main thread.
    message = key;
    handler.post(this::report);
  }

  private void report() {
    // With no visible activity, the update is dropped; the next resume reports the current status.
    if (listener != null) {
      listener.accept(displayStatus());
    }
  }

  /** Posts this installation and its name with the login cookies; the answer gains its HTTP code. */
  private JSONObject post(String path, String cookies) throws Exception {
    // MainActivity.SITE must be an https URL, or the cast throws, which callers handle like any
    // other failed request.
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(MainActivity.SITE + path).openConnection();
    try {
      // Both connect and read time out after 8 seconds, so the worker, and any thread waiting on
      // the instance lock, is held at most that long per stage.
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.setRequestProperty("Cookie", cookies);
      try (OutputStream out = connection.getOutputStream()) {
        // The body is a URL-encoded form: the installation identity as it is and the device name
        // encoded as UTF-8.
        out.write(
            ("installation="
                    + installation
                    + "&name="
                    + URLEncoder.encode(name(), "UTF-8"))
                .getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in =
          code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
          body.write(buffer, 0, n);
        }
      }
      String json = body.toString("UTF-8").trim();
      // An empty body becomes an empty object. The HTTP code always overwrites any "code" field: a
      // 403 with {"error":"x"} becomes {"error":"x","code":403}.
      return (json.isEmpty() ? new JSONObject() : new JSONObject(json)).put("code", code);
    } finally {
      // Disconnecting in finally releases the connection on both paths, success and exception.
      connection.disconnect();
    }
  }
}
