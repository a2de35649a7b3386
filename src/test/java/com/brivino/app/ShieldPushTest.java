/*
 * Robolectric tests of private shield reminders. Reminders are enabled from the collector status
 * summary, pushes built by site.shields are delivered to HubMessagingService, and the tests check
 * which ones become notifications. `enableFromSessionSummary` confirms the reminders dialog,
 * checks the activity requested permission with code 53, then grants POST_NOTIFICATIONS and
 * completes the request by hand. It returns the explanation view, which later ends with ON.
 * `waitFor` polls up to 200 rounds, each advancing the main looper 200 ms and sleeping 50 ms.
 */
package com.brivino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.brivino.standin.ShieldApi;
import com.brivino.standin.WebsiteStandIn;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShieldPushTest extends SiteTest {
  /**
   * Compared with endsWith, because the explanation text may start with other status.
   */
  private static final String ON =
      "Private reminders are on for this account. Thresholds and watches come from Live Tools.";
  private final Application app = RuntimeEnvironment.getApplication();

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      // Idling with a duration also runs callbacks posted with a delay of up to 200 ms.
      ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Signs the member in, opens the Session summary and enables reminders from it. */
  private TextView enableFromSessionSummary(String member) throws Exception {
    CookieManager.getInstance().setCookie(MainActivity.SITE + "/", site.signIn(member, true));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.showCollectorStatus();
    AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
    summary.findViewById(R.id.collector_status_reminders).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(53, shadowOf(activity).getLastRequestedPermission().requestCode);
    // The grant is recorded first so that permission checks made inside onRequestPermissionsResult
    // see it held.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(53, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
    return summary.findViewById(R.id.collector_status_explanation);
  }

  private static void deliver(Map<String, String> data, RemoteMessage.Notification notification) {
    // A fresh service instance is created for each delivery, so nothing is shared through service
    // fields between pushes.
    Robolectric.setupService(HubMessagingService.class)
        .onMessageReceived(new RemoteMessage(data, notification, "sender"));
  }

  private List<Notification> posted() {
    // Counts notifications on every channel, so a push posted anywhere would show up.
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void sessionSummaryEnablesRemindersThatPostAndDismiss()
      throws Exception {
    TextView status = enableFromSessionSummary("ann");
    waitFor(() -> status.getText().toString().endsWith(ON));

    // The arguments trace into the notification: member "ann", player "4242", State 17 and 15
    // minutes. They give the title "Shield reminder · 15 minutes" and text starting "Player 4242 ·
    // recorded State 17.".
    ShieldApi.Reminder reminder = site.shields.remind("ann", "4242", 17, 15);
    List<Map<String, String>> pushes = site.shields.push(reminder);
    // One push is produced for this single enabled installation.
    assertEquals(1, pushes.size());
    deliver(pushes.get(0), null);
    waitFor(() -> posted().size() == 1);
    Notification shown = posted().get(0);
    assertEquals("brivino_private_shields", shown.getChannelId());
    assertEquals("Shield reminder · 15 minutes", shown.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Player 4242 · recorded State 17."));
    // 15 minutes is 900,000 ms. The lower bound of 880,000 allows up to 20 seconds to pass between
    // the reminder being made and the notification being built.
    assertTrue(shown.getTimeoutAfter() > 880_000 && shown.getTimeoutAfter() <= 900_000);

    // Sending the notification's delete intent to the receiver acts like the user dismissing it,
    // and the site must then record reminder.id as dismissed.
    new ShieldDismissReceiver().onReceive(app, shadowOf(shown.deleteIntent).getSavedIntent());
    waitFor(() -> site.shields.dismissed().contains(reminder.id));

    // Another member signing in on the website turns the reminders off.
    CookieManager.getInstance().setCookie(MainActivity.SITE + "/", site.signIn("cy", true));
    ShieldPush.accountChanged(app, MainActivity.SITE, false);
    assertEquals("Account changed. Enable private reminders again for this account.",
        ShieldPush.status(app));
  }

  @Test
  public void pushesThatDoNotFitPostNothing() throws Exception {
    TextView status = enableFromSessionSummary("bo");
    waitFor(() -> status.getText().toString().endsWith(ON));

    // A valid push is copied and its binding replaced with a random 32-character token, so it no
    // longer matches this installation and must be dropped.
    Map<String, String> otherBinding = new HashMap<>(site.shields.push(site.shields.remind("bo", "11", 3, 5)).get(0));
    otherBinding.put("binding", WebsiteStandIn.token(32));
    deliver(otherBinding, null);
    // A notification part drops the push.
    deliver(site.shields.push(site.shields.remind("bo", "12", 3, 5)).get(0),
        new RemoteMessage.Notification("Shield", "reminder"));
    // A rescan recorded a new state under the old id.
    ShieldApi.Reminder staleId = site.shields.remind("bo", "13", 3, 5);
    // The state is changed after the reminder is recorded, so the push carries a state that
    // differs from the one the site recorded under this id.
    staleId.state = 4;
    deliver(site.shields.push(staleId).get(0), null);
    // Shown past the recorded expiry.
    ShieldApi.Reminder late = site.shields.remind("bo", "14", 3, 30);
    // Valid until 60 seconds past the recorded expiry.
    late.validUntil = late.expires + 60;
    deliver(site.shields.push(late).get(0), null);

    // Pushes are handled in order, so once a fitting one shows, none of the others did.
    deliver(site.shields.push(site.shields.remind("bo", "15", 3, 5)).get(0), null);
    // Only the last push fits, so exactly one notification must exist.
    waitFor(() -> posted().size() == 1);
    // The trailing space rules out a match on a longer player number such as "150".
    assertTrue(posted().get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("Player 15 "));
  }
}
