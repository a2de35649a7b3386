/*
 * Robolectric tests that drive MainActivity against the shared `site` object from SiteTest. They
 * check that the More tab's collector card authorizes this installation, follows the device states
 * the website reports, and that sign-out drops the grant and stops ForwardingVpnService. Each test
 * stores a session cookie in CookieManager before building the activity, so it starts already
 * signed in. `approve` runs first so that VPN preparation and notification permission already
 * count as granted. Background work is observed by polling with `await`, which also drains the
 * main looper, and by consuming the started-service queue in `started`.
 */
package com.brivino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivino.standin.WebsiteStandIn;
import com.selridex.livecollector.ForwardingVpnService;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGenerator;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

/** Job 12: the Collector device, its authorization with the website and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AutoCollectorTest extends SiteTest {
  /**
   * Reassigned before every test and used to reach the shadow application for services,
   * permissions and shared preferences.
   */
  private Application app;

  @Before
  public void approve() {
    app = RuntimeEnvironment.getApplication();
    // A null prepare result means VpnService.prepare reports consent as already given, so starting
    // collection needs no consent activity.
    ShadowVpnService.setPrepareResult(null);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  private MainActivity signedIn(String member) {
    // Appending WebsiteStandIn.token(4) to the member name gives each test its own account on the
    // shared site. The cookie returned by signIn is stored for the site root so the activity's
    // requests carry it.
    CookieManager.getInstance()
        .setCookie(MainActivity.SITE + "/", site.signIn(member + WebsiteStandIn.token(4), true));
    // setup() takes the activity through create, start and resume, so the More tab and its card
    // exist when the method returns.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Checks once, then runs up to 200 rounds of a 50 ms sleep followed by a main-looper idle, about
   * 10 seconds in all. The sleep lets background threads progress, and the idle runs what they
   * posted back to the main thread. If the condition is never met, assertTrue fails the test.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    boolean reached = done.getAsBoolean();
    for (int i = 0; i < 200 && !reached; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      reached = done.getAsBoolean();
    }
    assertTrue(reached);
  }

  /**
   * Returns the first match or null. The flags choose between matching visible text and matching
   * content description.
   */
  private static View withText(View root, String text, int flags) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, text, flags);
    return found.isEmpty() ? null : found.get(0);
  }

  private boolean started() {
    // Each getNextStartedService call removes one intent from the queue, so this consumes starts
    // up to the first ForwardingVpnService START intent. Any later starts stay queued for the next
    // call.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (ForwardingVpnService.class.getName().equals(intent.getComponent().getClassName())
          && "com.selridex.livecollector.START".equals(intent.getAction())) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void firstRegistrationAuthorizesTheDeviceAndStartsCollection() throws Exception {
    MainActivity activity = signedIn("ann");
    activity.selectTab(MainActivity.MORE);
    View root = activity.getWindow().getDecorView();
    // The service start is awaited first; the card's status text is checked only after collection
    // has actually been requested.
    await(this::started);
    await(() -> withText(root, "Automatic collection is enabled for Last Z.", View.FIND_VIEWS_WITH_TEXT) != null);
    // The card text must begin with "Authorized", then a line break, then the collector label.
    assertTrue(((TextView) withText(root, "Automatic collection", View.FIND_VIEWS_WITH_TEXT))
        .getText().toString().startsWith("Authorized\nLastz-hub Collector · "));
    AutoCollector collector = AutoCollector.get(activity);
    // The bearer the app received has to be accepted by the site's collector registry, which
    // returns non-null for a valid bearer.
    assertNotNull(site.collector.bearerValid(collector.grant.bearer));
    assertEquals("https://www.survivor-portal.example/api/collector/thin-batches",
        collector.grant.endpoint);
  }

  @Test
  public void manualChecksAskTheWebsite() throws Exception {
    String member = "dee" + WebsiteStandIn.token(4);
    // The login form is posted directly, with redirects off, so the 303 response and its
    // Set-Cookie header can be read. That cookie becomes the app's session.
    HttpsURLConnection form = (HttpsURLConnection) new URL(MainActivity.SITE + "/login").openConnection();
    form.setInstanceFollowRedirects(false);
    form.setDoOutput(true);
    form.getOutputStream().write(("account=" + member).getBytes(StandardCharsets.UTF_8));
    assertEquals(303, form.getResponseCode());
    CookieManager.getInstance().setCookie(MainActivity.SITE + "/", form.getHeaderField("Set-Cookie"));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.selectTab(MainActivity.MORE);
    View root = activity.getWindow().getDecorView();
    // Until site.signIn(member, true) runs, the card shows Subscription Required. After it, only a
    // manual check through the review's positive button turns the card to Authorized.
    await(() -> withText(root, "Subscription Required", View.FIND_VIEWS_WITH_TEXT) != null);

    site.signIn(member, true);
    review(root, AlertDialog.BUTTON_POSITIVE);
    await(() -> withText(root, "Authorized", View.FIND_VIEWS_WITH_TEXT) != null);

    // The first neutral-menu trip picks item 0 to open the rename dialog. The second picks item 2,
    // and the await passes only once the site has recorded the new name.
    review(root, AlertDialog.BUTTON_NEUTRAL);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(rename).getView()).setText("Field phone");
    rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    review(root, AlertDialog.BUTTON_NEUTRAL);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    await(() -> "Field phone".equals(site.collector.deviceName(member)));

    // Once the site resets the account's devices, a manual check must report Authorization Reset.
    site.collector.resetDevices(member);
    review(root, AlertDialog.BUTTON_POSITIVE);
    await(() -> withText(root, "Authorization Reset", View.FIND_VIEWS_WITH_TEXT) != null);
  }

  /** Opens the Collector device card's review and presses one of its buttons. */
  private static void review(View root, int button) {
    // The card is found by its content description, taken from the string resource. The chosen
    // button is pressed on the latest dialog, and the idle runs any work the click posted.
    withText(root, root.getContext().getString(R.string.app_collector_device),
        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void secondInstallationOfTheAccountIsShownTheDeviceLimit() throws Exception {
    String member = "bea" + WebsiteStandIn.token(4);
    CookieManager.getInstance().setCookie(MainActivity.SITE + "/", site.signIn(member, true));
    // A second, freshly generated identity is linked to the account before launch, so this
    // installation arrives after another device.
    site.collector.linkDevice(member, InstallationIdentity.generate(new java.security.SecureRandom()));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.selectTab(MainActivity.MORE);
    View root = activity.getWindow().getDecorView();
    await(() -> withText(root, "Device Limit Reached", View.FIND_VIEWS_WITH_TEXT) != null);
    withText(root, activity.getString(R.string.app_collector_device),
        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
    ShadowAlertDialog review = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Collector Device — Device Limit Reached", review.getTitle().toString());
    assertTrue(review.getMessage().toString()
        .startsWith(CollectorDeviceState.DEVICE_LIMIT.guidance()));
    // No START intent for the VPN service may have been queued while the device limit applies.
    assertFalse(started());
    // Only the manual state survives a restart.
    assertEquals(CollectorDeviceState.DEVICE_LIMIT, CollectorDeviceState.restore(
        app.getSharedPreferences("collector_device", 0).getString("state", null)));
  }

  @Test
  public void signingOutClearsTheGrantAndTheLibraryAccount() throws Exception {
    MainActivity activity = signedIn("cat");
    AutoCollector collector = AutoCollector.get(activity);
    // The grant arrives asynchronously, so sign-out is simulated only after it exists.
    await(() -> collector.grant != null);
    // Drains earlier stop intents so the getNextStoppedService call below sees only the stop
    // caused by sign-out.
    while (shadowOf(app).getNextStoppedService() != null) { }
    activity.openPage(MainActivity.COMMANDER, MainActivity.SITE + "/commander-profile");
    // Sign-out is reported from the commander page opened just before, rather than from the tab
    // that is showing.
    activity.websiteSignedOut(activity.pages[MainActivity.COMMANDER]);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(collector.grant);
    Intent stopped = shadowOf(app).getNextStoppedService();
    assertEquals(ForwardingVpnService.class.getName(), stopped.getComponent().getClassName());
    assertTrue(collector.displayStatus().startsWith("Sign In Required"));
  }

  @Test
  public void aKeyLeftWithoutItsIdentityFileIsReplaced() throws Exception {
    // A first run that stopped after making the key and before writing the identity file.
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder("brivino_collector_installation_v1",
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    // The key now exists while no identity file does.
    generator.generateKey();
    // loadOrCreate has to produce a valid identity despite the existing key. The second call must
    // return the same value, which shows the identity was stored.
    String identity = InstallationIdentity.loadOrCreate(app);
    assertTrue(InstallationIdentity.valid(identity));
    assertEquals(identity, InstallationIdentity.loadOrCreate(app));
  }
}
