/*
 * Robolectric tests that start MainActivity from different intents and drive its UI by the text it
 * shows. launch builds and resumes the activity, then drains the main looper. find walks the view
 * tree depth-first for a shown TextView by text prefix. tap climbs from that view to the nearest
 * ancestor with a click listener, clicks it and drains the looper again, so dialogs and toasts
 * exist before the assertions. AppUpdaterTest reuses launch and tap.
 */
package com.brivino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start, incoming intents, appearance, language, outside apps and the collector status dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends SiteTest {
  static MainActivity launch(Intent intent) {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // Without idling, work posted to the main thread during setup would not yet have run when the
    // test asserts.
    ShadowLooper.idleMainLooper();
    return activity;
  }

  static Intent launcher() {
    return RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.brivino.app");
  }

  /** The shown TextView whose text starts with the given text, or null. */
  static TextView find(View view, String text) {
    // A view that is not VISIBLE prunes its whole subtree, even where the children themselves are
    // visible.
    if (view.getVisibility() != View.VISIBLE) return null;
    // Matching is by prefix: e.g. find(root, "Use ") returns the first shown text beginning with
    // "Use ".
    if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // Depth-first, so the first match in child order wins when several views share the prefix.
        TextView found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Clicks the nearest clickable view that holds the shown text. */
  static void tap(View root, String text) {
    // The text must be shown and some ancestor must have a click listener; otherwise view becomes
    // null and the loop throws.
    View view = find(root, text);
    while (!view.hasOnClickListeners()) view = (View) view.getParent();
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

  static String loaded(MainActivity activity, int tab) {
    // Prefers the tab's requestedUrl when set, else the URL its web view reports.
    return activity.pages[tab].requestedUrl != null
        ? activity.pages[tab].requestedUrl : activity.pages[tab].web.getUrl();
  }

  @Test public void launcherOpensHomeWithTabsAndHeadings() {
    View root = launch(launcher()).getWindow().getDecorView();
    // Each expected text doubles as the assertion message, naming the missing one on failure.
    for (String text : new String[] {"Home", "Commander", "Live Data", "Migration hub", "More",
        "APOCALYPSE TIME", "Lucky Rose", "Gift codes", "All gift codes"}) {
      assertTrue(text, find(root, text) != null);
    }
  }

  @Test public void incomingIntentsOpenTheirTabs() {
    MainActivity activity = launch(launcher().putExtra("open_live_tools", true));
    assertEquals(MainActivity.LIVE_DATA, activity.selected);
    // The open_live_tools extra selects LIVE_DATA and loads the expiring-shields page under SITE.
    assertEquals(MainActivity.SITE + "/Decode/expiring-shields.php", loaded(activity, MainActivity.LIVE_DATA));

    // A link on this host opens the SVS tab, while the same path on another host below stays on
    // HOME.
    activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://survivor-portal.example/svs-planner/")));
    assertEquals(MainActivity.SVS, activity.selected);

    activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/svs-planner/")));
    assertEquals(MainActivity.HOME, activity.selected);

    // A path without a leading slash is refused with a toast and leaves HOME selected.
    activity = launch(launcher().putExtra("kind", "website").putExtra("path", "no-slash"));
    assertEquals("The update link is unavailable.", ShadowToast.getTextOfLatestToast());
    assertEquals(MainActivity.HOME, activity.selected);
  }

  @Test public void appearanceSavesTheChosenTheme() {
    MainActivity activity = launch(launcher());
    String before = AppTheme.selected(activity).id;
    // The dialog's first shown "Use " control switches the theme, so the saved id must differ from
    // the one read before.
    tap(activity.getWindow().getDecorView(), "◈");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    tap(dialog.getWindow().getDecorView(), "Use ");
    assertNotEquals(before, AppTheme.selected(activity).id);
  }

  @Test public void languageChoiceIsSaved() {
    MainActivity activity = launch(launcher());
    activity.selectTab(MainActivity.MORE);
    tap(activity.getWindow().getDecorView(), "Language");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Picks item index 2 in the language list, which the saved index must then equal.
    shadowOf(dialog).clickOnItem(2);
    ShadowLooper.idleMainLooper();
    assertEquals(2, AppLanguage.selectedIndex(activity));
  }

  @Test public void outsideAppsFallBackWhenNotInstalled() {
    // checkActivities(true) makes starting an activity fail when no installed activity resolves
    // the intent, which is what triggers each fallback toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    MainActivity activity = launch(launcher());
    View root = activity.getWindow().getDecorView();
    java.util.ArrayList<View> found = new java.util.ArrayList<>();
    // Found by content description, because find reads only TextView text.
    root.findViewsWithText(found, "Open Last Z", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    found.get(0).performClick();
    assertEquals(activity.getString(R.string.last_z_not_installed), ShadowToast.getTextOfLatestToast());
    activity.selectTab(MainActivity.MORE);
    tap(root, "Join Discord");
    assertEquals(activity.getString(R.string.discord_cannot_open), ShadowToast.getTextOfLatestToast());
    tap(root, activity.getString(R.string.support_hub));
    assertEquals(activity.getString(R.string.donation_cannot_open), ShadowToast.getTextOfLatestToast());
    // An ftp link is refused with the unsupported-link toast.
    activity.external(Uri.parse("ftp://files.example/list"));
    assertEquals(activity.getString(R.string.app_unsupported_link), ShadowToast.getTextOfLatestToast());
  }

  @Test public void sessionSummaryShowsTheCollectorStatus() {
    MainActivity activity = launch(launcher());
    activity.selectTab(MainActivity.MORE);
    tap(activity.getWindow().getDecorView(), "Session summary");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    TextView facts = dialog.findViewById(R.id.collector_status_facts);
    assertTrue(facts.getText().toString().contains("VPN: "));
    TextView recent = dialog.findViewById(R.id.collector_recent_profiles);
    assertTrue(recent.getText().toString().startsWith("Recent profiles\n"));
    // Clearing pending items asks for confirmation first; the test checks only the confirmation
    // message.
    dialog.findViewById(R.id.collector_clear_pending).performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.collector_clear_pending_confirm),
        shadowOf(confirm).getMessage().toString());
  }
}
