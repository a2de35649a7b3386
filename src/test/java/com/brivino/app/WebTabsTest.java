/*
 * Drives MainActivity's web tabs through the WebView shadows: each tab's first load, link routing
 * between tabs, back navigation, load errors with retry, injected script and app-served assets,
 * and the hub's image-only upload. Tests call the WebViewClient and WebChromeClient callbacks
 * directly with requests built by WebsiteHostsTest.request, in place of a real WebView. A fresh
 * activity is built before each test, while the website runs for the whole class.
 */
package com.brivino.app;

import static com.brivino.app.WebsiteHostsTest.SITE;
import static com.brivino.app.WebsiteHostsTest.await;
import static com.brivino.app.WebsiteHostsTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 4 (web tabs in FeaturePage) and job 10's upload check. */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest extends SiteTest {
  private MainActivity app;

  @Before
  public void start() {
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void eachTabLoadsItsPageAndLinksRouteToTheirTab() {
    // Indexed by tab number; null entries are skipped, and index 0 is never read because the loop
    // starts at 1.
    String[] paths = {null, "/commander-profile", "/svs-planner/", "/Decode/", "/?view=artemis",
        null, "/migration-hub/"};
    for (int tab = 1; tab < paths.length; tab++) {
      if (paths[tab] == null) continue;
      app.selectTab(tab);
      assertEquals(SITE + paths[tab], shadowOf(app.pages[tab].web).getLastLoadedUrl());
    }
    app.selectTab(MainActivity.COMMANDER);
    WebView commander = app.pages[MainActivity.COMMANDER].web;
    // Clicking the view that shows the UID-checking text is expected to load the link page in the
    // commander tab.
    AppJobsTest.find(app.pages[MainActivity.COMMANDER].frame, app.getString(R.string.app_checking_uid))
        .performClick();
    assertEquals(SITE + "/link-last-z", shadowOf(commander).getLastLoadedUrl());
    WebViewClient client = shadowOf(commander).getWebViewClient();
    String shields = SITE + "/Decode/expiring-shields.php";
    // True means the commander WebView does not load the link; the app selects the live data tab
    // and loads it there.
    assertTrue(client.shouldOverrideUrlLoading(commander, request(shields, "GET", true, false)));
    assertEquals(MainActivity.LIVE_DATA, app.selected);
    WebView live = app.pages[MainActivity.LIVE_DATA].web;
    assertEquals(shields, shadowOf(live).getLastLoadedUrl());
    // A legacy Live Data tool link is rewritten to the Decode index.
    shadowOf(live).getWebViewClient().shouldOverrideUrlLoading(live,
        request(SITE + "/Decode/live-tools.php?tool=x", "GET", true, false));
    assertEquals(SITE + "/Decode/", shadowOf(live).getLastLoadedUrl());
    // A link to the site root leaves the web tabs and returns to the home tab.
    assertTrue(shadowOf(live).getWebViewClient().shouldOverrideUrlLoading(live,
        request(SITE + "/", "GET", true, false)));
    assertEquals(MainActivity.HOME, app.selected);
  }

  @Test
  public void backStepsThroughThePageHistoryThenReturnsHome() {
    app.selectTab(MainActivity.COMMANDER);
    WebView web = app.pages[MainActivity.COMMANDER].web;
    shadowOf(web).pushEntryToHistory(SITE + "/commander-profile");
    shadowOf(web).pushEntryToHistory(SITE + "/link-last-z");
    // With two history entries, the first back press goes back inside the WebView and keeps the
    // tab.
    app.onBackPressed();
    assertEquals(SITE + "/commander-profile", web.getUrl());
    assertEquals(MainActivity.COMMANDER, app.selected);
    // The page commit is reported before the second press; with no earlier entry left, back then
    // selects home.
    shadowOf(web).getWebViewClient().onPageCommitVisible(web, SITE + "/commander-profile");
    app.onBackPressed();
    assertEquals(MainActivity.HOME, app.selected);
  }

  @Test
  public void failedLoadShowsTheErrorAndRetryLoadsAgain() {
    app.selectTab(MainActivity.LIVE_DATA);
    FeaturePage page = app.pages[MainActivity.LIVE_DATA];
    shadowOf(page.web).getWebViewClient()
        .onReceivedError(page.web, request(SITE + "/Decode/", "GET", true, false), null);
    assertTrue(AppJobsTest.find(page.frame, app.getString(R.string.app_connection_failed)).isShown());
    View retry = AppJobsTest.find(page.frame, app.getString(R.string.app_try_again));
    retry.performClick();
    // Retry must reload exactly once and hide itself.
    assertEquals(1, shadowOf(page.web).getReloadInvocations());
    assertFalse(retry.isShown());
  }

  @Test
  public void pagesGetTheInjectedScriptsAndTheAppServedAssetsOnTheWebsiteOnly() throws Exception {
    app.selectTab(MainActivity.COMMANDER);
    WebView web = app.pages[MainActivity.COMMANDER].web;
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageCommitVisible(web, SITE + "/commander-profile");
    // Committing a website page makes the app evaluate its injected script.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__lzhUpdatePresentation"));
    // The app answers the theme stylesheet itself: it carries the selected theme's background as
    // hex and not the literal colour checked next.
    String css = read(client.shouldInterceptRequest(web,
        request(SITE + "/__brivino_android_theme.css", "GET", false, false)));
    assertTrue(css.contains(AppTheme.hex(AppTheme.selected(app).background)));
    assertFalse(css.contains("#080e16"));
    assertTrue(read(client.shouldInterceptRequest(web,
        request(SITE + "/assets/i18n/fr.json", "GET", false, false))).contains("Se déconnecter"));
    // The same asset path on another host returns null, so the app serves nothing there and the
    // WebView loads it normally.
    assertNull(client.shouldInterceptRequest(web,
        request("https://elsewhere.example/assets/i18n/fr.json", "GET", false, false)));
  }

  @Test
  public void hubImageUploadAsksForAnImageAndRefusesAnythingElse() throws Exception {
    app.selectTab(MainActivity.MIGRATION);
    WebView hub = app.pages[MainActivity.MIGRATION].web;
    AtomicReference<Object> answer = new AtomicReference<>();
    ValueCallback<Uri[]> callback = uris -> answer.set(uris == null ? "refused" : uris);
    shadowOf(hub).getWebChromeClient().onShowFileChooser(hub, callback, accepting("image/*"));
    Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
    assertArrayEquals(new String[] {"image/jpeg", "image/png", "image/webp"},
        picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // A small CSV is written at the cache path whose tail matches the picked URI, giving the app a
    // real file that is not an image.
    File text = new File(app.getCacheDir(), "shared-exports/upload/notes.csv");
    text.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(text)) {
      out.write("a,b\n".getBytes(StandardCharsets.UTF_8));
    }
    shadowOf(app).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.brivino.app.exports/upload/notes.csv")));
    // The refusal reaches the page as a null array, which the callback records as refused; await
    // lets background checking finish.
    assertEquals("refused", await(answer::get));
    assertEquals(app.getString(R.string.migration_image_invalid), ShadowToast.getTextOfLatestToast());
  }

  private static String read(WebResourceResponse response) throws Exception {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Chooser parameters whose only varied value is the single accept type; createIntent returns
   * null, so the app must build the picker intent checked above.
   */
  private static WebChromeClient.FileChooserParams accepting(String type) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {type}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }
}
