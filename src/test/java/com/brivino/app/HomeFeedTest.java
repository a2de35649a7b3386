/*
 * Robolectric tests that load a feed fixture into the site once per class, launch Home through the
 * AppJobsTest helpers and read the rendered text. `home` polls up to 200 times 50 ms, idling the
 * main looper between checks, until a status text appears. It returns the activity either way, so
 * a missing status shows up as a failed assertion rather than a hang. The offline test stops the
 * server, so it must restart it and reload the fixture in finally, since `site` is shared with
 * later tests.
 */
package com.brivino.app;

import static com.brivino.app.AppJobsTest.find;
import static com.brivino.app.AppJobsTest.launch;
import static com.brivino.app.AppJobsTest.launcher;
import static com.brivino.app.AppJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.brivino.standin.WebsiteStandIn;

import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Home's public feed from the website stand-in, the gift codes, and the cached copy offline. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest extends SiteTest {
  /**
   * Resolved against the working directory the tests run in.
   */
  private static final Path FEED = Path.of("stubs/host/feed.json");
  /**
   * Order matters: the first three codes must appear on Home, and all five only after "All gift
   * codes" is tapped.
   */
  private static final String[] CODES = {"LASTZ2025", "ROSEWEEK", "SURVIVOR77", "HQBOOST", "ZOMBIEFREE"};

  @BeforeClass public static void feed() throws Exception {
    site.feed.load(FEED);
  }

  /** Launches Home and waits, bounded, until its feed status shows the given text. */
  private static MainActivity home(String status) throws InterruptedException {
    MainActivity activity = launch(launcher());
    View root = activity.getWindow().getDecorView();
    for (int i = 0; i < 200 && find(root, status) == null; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    return activity;
  }

  @Test public void homeShowsTheFetchedFeedAndCopiesACode() throws Exception {
    MainActivity activity = home("Checked ");
    View root = activity.getWindow().getDecorView();
    // The clock shows the hour of the stand-in's Date header (allowing for an hour turning over).
    long now = System.currentTimeMillis();
    // substring(0, 3) keeps only the hour and colon, e.g. "14:". The second check, 10 seconds
    // earlier, covers an hour that ended between the response and this line.
    assertTrue(find(root, PublicFeed.clock(now).substring(0, 3)) != null
        || find(root, PublicFeed.clock(now - 10_000).substring(0, 3)) != null);
    assertNotNull(find(root, "Reset in "));
    assertNotNull(find(root, "3"));
    assertNotNull(find(root, NativeStrings.text(activity, "+20% construction speed")));
    for (int i = 0; i < CODES.length; i++) {
      // The code doubles as the failure message. It is expected to be present exactly when i < 3.
      assertEquals(CODES[i], i < 3, find(root, CODES[i]) != null);
    }
    tap(root, "All gift codes");
    for (String code : CODES) assertNotNull(code, find(root, code));
    tap(root, CODES[4]);
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(CODES[4], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void offlineHomeKeepsTheCachedFeed() throws Exception {
    home("Checked ");
    // The first launch cached the feed, so with the server stopped the second launch can only show
    // the saved copy.
    WebsiteStandIn.stop();
    try {
      View root = home("Offline").getWindow().getDecorView();
      assertNotNull(find(root, "Offline · saved copy · Checked "));
      assertNotNull(find(root, CODES[0]));
      assertNotNull(find(root, "Saved · 2 hours"));
    } finally {
      site = WebsiteStandIn.start();
      site.feed.load(FEED);
    }
  }
}
