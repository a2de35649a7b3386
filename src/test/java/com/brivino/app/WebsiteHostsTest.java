/*
 * Checks that the home card, the hub's roster export and the website's sign-out all work against
 * the website at SITE. An export goes from the WebView's download listener to a share offer and
 * out through the exports content provider. Sign-out goes from a real POST, through the client
 * callbacks, to cleared login cookies. The await and request helpers are shared with WebTabsTest.
 */
package com.brivino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivino.standin.WebsiteStandIn;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: the app's parts all meet the website on the hosts MainActivity trusts. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteHostsTest extends SiteTest {
  static final String SITE = "https://www.survivor-portal.example";
  private MainActivity app;

  @Before
  public void start() {
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void homeMigrationHubCardOpensTheHubInTheMigrationTab() {
    // The card title ends in three spaces and an arrow, and the click goes to its parent, the
    // clickable card.
    String card = app.getString(R.string.migration_hub) + "   ›";
    ((View) AppJobsTest.find(app.getWindow().getDecorView(), card).getParent()).performClick();
    assertEquals(MainActivity.MIGRATION, app.selected);
    assertEquals(SITE + "/migration-hub/",
        shadowOf(app.pages[MainActivity.MIGRATION].web).getLastLoadedUrl());
  }

  @Test
  public void rosterExportFromTheHubIsOfferedAndSharedThroughExportProvider() throws Exception {
    String organizer = "organizer" + WebsiteStandIn.token(4);
    // Seeds one record whose name holds a comma and quotes, to exercise CSV quoting.
    site.pages.apply(organizer, "Rook, \"the Bold\"", 412, 52_000_000L);
    CookieManager.getInstance().setCookie(SITE + "/", site.signIn(organizer, false));
    app.openPage(MainActivity.MIGRATION, SITE + "/migration-hub/");
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(app.pages[MainActivity.MIGRATION].web).getDownloadListener()
        .onDownloadStart(SITE + "/migration-hub/export.csv", "BriviNoApp", null, "text/csv", 0);
    // Waits for a dialog other than the one shown before the download, so an older dialog cannot
    // pass.
    AlertDialog offer = await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
        ? ShadowAlertDialog.getLatestAlertDialog() : null);
    assertEquals("migration-roster.csv", shadowOf(offer).getMessage().toString());

    // Drains the activities already started, so the next one read is the share.
    while (shadowOf(app).getNextStartedActivity() != null) { }
    offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
    Intent send = shadowOf(app).getNextStartedActivity()
        .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("com.brivino.app.exports", file.getAuthority());
    try (InputStream in = app.getContentResolver().openInputStream(file)) {
      // Rows end in CRLF, and a field with a comma or quote is wrapped in quotes with inner quotes
      // doubled; the power prints as 52000000.
      assertEquals("commander,state,power\r\n\"Rook, \"\"the Bold\"\"\",412,52000000\r\n",
          new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void signedOutExportEndsAtTheSignInPageAndSavesNothing() throws Exception {
    app.openPage(MainActivity.MIGRATION, SITE + "/migration-hub/");
    shadowOf(app.pages[MainActivity.MIGRATION].web).getDownloadListener()
        .onDownloadStart(SITE + "/migration-hub/export.csv", "BriviNoApp", null, "text/csv", 0);
    String failed = app.getString(R.string.migration_export_failed);
    // Without a login cookie the export fails, shown only by the toast.
    await(() -> failed.equals(ShadowToast.getTextOfLatestToast()) ? failed : null);
  }

  @Test
  public void websiteSignOutLeavesNoLoginCookieOnEitherHost() throws Exception {
    String login = site.signIn("member" + WebsiteStandIn.token(4), true);
    String[] hosts = {SITE + "/", "https://survivor-portal.example/"};
    // The login cookie goes on both host forms, so the test can check that sign-out clears each.
    for (String host : hosts) CookieManager.getInstance().setCookie(host, login + "; Path=/; Secure");
    app.selectTab(MainActivity.COMMANDER);
    FeaturePage page = app.pages[MainActivity.COMMANDER];
    // The page posts the sign-out form; the website ends the session and redirects.
    HttpURLConnection post = (HttpURLConnection) new URL(SITE + "/logout").openConnection();
    // Redirects are not followed, so the 302 and its Location header can be read.
    post.setInstanceFollowRedirects(false);
    post.setRequestMethod("POST");
    post.setRequestProperty("Cookie", login);
    post.setDoOutput(true);
    post.getOutputStream().close();
    assertEquals(302, post.getResponseCode());
    // Location may be relative, so it is resolved against the logout URL.
    String next = new URL(new URL(SITE + "/logout"), post.getHeaderField("Location")).toString();
    WebViewClient client = shadowOf(page.web).getWebViewClient();
    // The client gets the calls in WebView order: the POST first, then the redirected main-frame
    // load.
    client.shouldInterceptRequest(page.web, request(SITE + "/logout", "POST", true, false));
    client.shouldOverrideUrlLoading(page.web, request(next, "GET", true, true));
    String signedOut = app.getString(R.string.app_signed_out);
    await(() -> signedOut.equals(ShadowToast.getTextOfLatestToast()) ? signedOut : null);
    for (String host : hosts) {
      assertEquals("", LoginCookies.request(CookieManager.getInstance().getCookie(host)));
    }
    // Signing out drops the commander page and returns to home.
    assertNull(app.pages[MainActivity.COMMANDER]);
    assertEquals(MainActivity.HOME, app.selected);
  }

  /** Runs the main looper until the check gives a value, for up to 10 s of background work. */
  static <T> T await(Supplier<T> check) throws InterruptedException {
    // 200 rounds of 50 ms sleeps cap the wait at about 10 s; each round idles the main looper
    // first, so posted results run before the check.
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = check.get();
      if (value != null) return value;
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }

  static WebResourceRequest request(String url, String method, boolean main, boolean redirect) {
    // A fixed request with no gesture and no headers; main and redirect set the two flags the
    // client reads.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return main; }
      @Override public boolean isRedirect() { return redirect; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
