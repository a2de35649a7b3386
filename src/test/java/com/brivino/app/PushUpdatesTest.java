package com.brivino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Update announcements: opt-in, first prompt and notices received by HubMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushUpdatesTest extends SiteTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private static void receive(Map<String, String> data, RemoteMessage.Notification shown) {
    Robolectric.setupService(HubMessagingService.class)
        .onMessageReceived(new RemoteMessage(data, shown, "/topics/" + PushUpdates.TOPIC));
  }

  private List<Notification> posted() {
    List<Notification> all =
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    all.removeIf(n -> !PushUpdates.CHANNEL.equals(n.getChannelId()));
    return all;
  }

  /** The showing dialog with this title, or null. */
  private static AlertDialog dialog(String title) {
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      if (shown.isShowing() && shown instanceof AlertDialog
          && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
        return (AlertDialog) shown;
      }
    }
    return null;
  }

  /** Taps More → Updates & notifications and the dialog's first button. */
  private static void toggle(MainActivity activity) {
    activity.selectTab(MainActivity.MORE);
    AppJobsTest.tap(activity.getWindow().getDecorView(),
        activity.getString(R.string.app_updates_notifications));
    dialog("Updates & notifications").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test public void optingInFromMoreSubscribesAndAnAppNoticeSchedulesTheCheck() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = AppJobsTest.launch(AppJobsTest.launcher());
    View root = activity.getWindow().getDecorView();
    toggle(activity);
    assertTrue(FirebaseMessaging.getInstance().subscriptions().contains(PushUpdates.TOPIC));
    assertNotNull(AppJobsTest.find(root, "Website and app announcements are on."));

    int jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs().size();
    receive(Map.of("kind", "app", "notice_id", "r-142"), null);
    assertEquals(jobs + 1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    assertEquals("A new Lastz-hub version is available.",
        posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    toggle(activity);
    assertFalse(FirebaseMessaging.getInstance().subscriptions().contains(PushUpdates.TOPIC));
    assertNotNull(AppJobsTest.find(root, "Website and app announcements are off."));
  }

  @Test public void websiteNoticeOpensItsPageInItsTab() {
    receive(Map.of("kind", "website", "path", "/svs-planner/?week=3", "notice_id", "svs-3"),
        new RemoteMessage.Notification("  SVS\u0007 week ", "Plans are open"));
    Notification notice = posted().get(0);
    assertEquals("SVS week", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    MainActivity activity =
        AppJobsTest.launch(shadowOf(notice.contentIntent).getSavedIntent());
    assertEquals(MainActivity.SVS, activity.selected);
    assertEquals(MainActivity.SITE + "/svs-planner/?week=3",
        AppJobsTest.loaded(activity, MainActivity.SVS));
  }

  @Test public void malformedNoticesPostNothing() {
    receive(Map.of("kind", "website", "path", "//evil.example/x", "notice_id", "a"), null);
    receive(Map.of("kind", "website", "path", "https://evil.example/", "notice_id", "b"), null);
    receive(Map.of("kind", "website", "notice_id", "c"), null);
    receive(Map.of("kind", "survey", "path", "/whats-new", "notice_id", "d"), null);
    receive(Map.of("kind", "website", "path", "/whats-new", "notice_id", "e f"), null);
    assertTrue(posted().isEmpty());
  }

  @Test public void firstPromptIsOfferedOnceAndAsksForThePermission() {
    MainActivity activity = AppJobsTest.launch(AppJobsTest.launcher());
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    dialog("Stay up to date").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(52, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals("Allow notifications in Android settings to receive announcements.",
        PushUpdates.status(activity));

    ShadowDialog.reset();
    Robolectric.buildActivity(MainActivity.class, AppJobsTest.launcher()).setup();
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    assertNull(dialog("Stay up to date"));
  }
}
