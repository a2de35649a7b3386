/*
 * Robolectric tests of the in-app updater, from offer to install session. setUp marks the
 * installed app as signed with key a1, gives the network internet and validated capabilities,
 * launches MainActivity, and clears its startup dialogs. Each test publishes an APK built with
 * aapt on the test site and drives the offer or the More screen. It then runs the scheduled job's
 * work directly through UpdateJobService.runUpdate, using JobParameters built by reflection.
 * announceSigner supplies the signer that Android's parse would read, keyed to the cache path the
 * updater verifies.
 */
package com.brivino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivino.standin.WebsiteStandIn;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest extends SiteTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Context app;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // INTERNET plus VALIDATED makes the active network count as usable for the checks at resume
    // and in the job.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    // The installed app is signed with key "a1".
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .signingInfo = signing("a1");
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    settle(); // the automatic check at resume finds nothing published
    // PushUpdates' first prompt takes the window's focus, which an offer waits for.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
    controller.windowFocusChanged(true);
  }

  @After
  public void withdraw() throws Exception {
    // Removes this test's releases so the next test's startup check finds nothing published.
    site.updates.clear();
  }

  @Test
  public void explicitCheckOffersReleaseAndJobVerifiesAndHandsItToAndroid() throws Exception {
    File apk = apk(2, "1.1.0");
    site.updates.publish(apk);
    // An explicit check, whose offer title must name version 1.1.0.
    activity.checkAppUpdate(true);
    settle();
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(offer).getTitle().toString().contains("1.1.0"));
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Accepting the offer schedules exactly one job, flagged manual and carrying versionCode 2.
    JobInfo job = onlyJob();
    assertTrue(job.getExtras().getBoolean("manual"));
    assertEquals(2, job.getExtras().getLong("code"));

    // Robolectric cannot read an APK's signing block, so the test gives Android's parse of the
    // downloaded file (package, versions, flags read from it for real) with its signer.
    announceSigner(apk, "a1");
    // The job's work runs inside this call, which returns false once it has finished.
    assertFalse(UpdateJobService.runUpdate(app, parameters(job), new AtomicBoolean()));
    SharedPreferences prefs = AppUpdater.prefs(app);
    assertEquals("Verified update sent to Android. Approval may be required.",
        prefs.getString("state", null));
    assertTrue(prefs.getBoolean("ready", false));
    int session = prefs.getInt("session", -1);
    assertNotNull(AppUpdater.installer(app).getSessionInfo(session));
    // The verified copy is gone from the cache after the hand-off, while its session remains.
    assertFalse(new File(app.getCacheDir(), "brivino-verified-update.apk").exists());

    // Android asks for approval; Finish update hands the same session to Android again.
    AppJobsTest.launch(new Intent(app, MainActivity.class).putExtra("open_app_updates", true)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
    // Relaunching with STATUS_PENDING_USER_ACTION opens the manage dialog whose positive button
    // reads Finish update.
    AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(NativeStrings.text(app, "Finish update"),
        manage.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    manage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Waiting for Android’s update check…", prefs.getString("state", null));
    // Finish reuses the stored session id instead of creating a new session.
    assertEquals(session, prefs.getInt("session", -1));
    assertNotNull(AppUpdater.installer(app).getSessionInfo(session));
  }

  @Test
  public void releaseSignedByAnotherKeyIsRejectedAndBlocked() throws Exception {
    File apk = apk(3, "1.2.0");
    site.updates.publish(apk);
    // Fetches and requests the release directly, skipping the offer dialog, yet still schedules
    // the single job.
    AppRelease release = AppRelease.fetch(app.getPackageName());
    AppUpdater.request(activity, release);
    // Signer b2 differs from the installed a1, so verification must refuse the download.
    announceSigner(apk, "b2");
    assertFalse(UpdateJobService.runUpdate(app, parameters(onlyJob()), new AtomicBoolean()));
    SharedPreferences prefs = AppUpdater.prefs(app);
    assertTrue(prefs.getString("state", "").startsWith("Update rejected"));
    // The refused versionCode 3 is stored as blocked, no session id is kept, the installed version
    // stays 1 and no install session is left open.
    assertEquals(3, prefs.getLong("blocked_code", 0));
    assertEquals(-1, prefs.getInt("session", -1));
    assertEquals(1, AppUpdater.installed(app));
    assertTrue(AppUpdater.installer(app).getMySessions().isEmpty());
  }

  @Test
  public void moreAppUpdatesTurnsAutomaticUpdatesOnAndOff() throws Exception {
    activity.selectTab(MainActivity.MORE);
    AppJobsTest.tap(activity.getWindow().getDecorView(), activity.getString(R.string.app_app_updates));
    shadowOf(Looper.getMainLooper()).idle();
    // Negative on the first dialog, then positive on the one that follows, is the order that turns
    // automatic updates on.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(AppUpdater.enabled(app));
    JobInfo job = onlyJob();
    assertFalse(job.getExtras().getBoolean("manual"));
    // The automatic path schedules a non-manual job restricted to unmetered networks.
    assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

    AppJobsTest.tap(activity.getWindow().getDecorView(), activity.getString(R.string.app_app_updates));
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(NativeStrings.text(app, "Turn automatic off"),
        manage.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // Turning automatic updates off cancels every pending job and sets a status noting that an
    // installation already started may still finish.
    manage.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(AppUpdater.enabled(app));
    assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    assertEquals(
        "Automatic updates turned off. An installation Android already started may finish.",
        AppUpdater.status(app));
  }

  /** Waits for MainActivity's network executor, then runs what it posted. */
  private void settle() throws Exception {
    // Blocks until the executor has run an empty task submitted after the pending work; idling the
    // main looper then delivers what that work posted.
    activity.network.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private JobInfo onlyJob() {
    java.util.List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
    // Every caller relies on exactly one pending job.
    assertEquals(1, jobs.size());
    return jobs.get(0);
  }

  private File apk(int code, String version) throws Exception {
    File dir = folder.newFolder();
    File manifest = new File(dir, "AndroidManifest.xml");
    // A minimal manifest fixing package, versionCode and versionName; e.g. apk(2, "1.1.0") yields
    // code 2 and name 1.1.0.
    Files.writeString(manifest.toPath(), "<manifest xmlns:android="
        + "\"http://schemas.android.com/apk/res/android\" package=\"com.brivino.app\""
        + " android:versionCode=\"" + code + "\" android:versionName=\"" + version + "\">"
        + "<uses-sdk android:minSdkVersion=\"26\"/><application/></manifest>");
    File apk = new File(dir, "update.apk");
    // Needs the aapt tool and framework-res.apk on the machine running the tests; a nonzero exit
    // fails the test.
    Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
        "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
        .inheritIO().start();
    assertEquals(0, aapt.waitFor());
    return apk;
  }

  private void announceSigner(File apk, String key) {
    PackageManager packages = app.getPackageManager();
    PackageInfo parsed = packages.getPackageArchiveInfo(apk.getPath(), 0);
    // Android's real parse of the built file carries no signer, since aapt output is unsigned; the
    // signer is then added by hand.
    assertNull(parsed.signingInfo);
    parsed.signingInfo = signing(key);
    // Registered under the updater's cache path, so its parse of the downloaded copy returns this
    // info with the chosen signer.
    shadowOf(packages).setPackageArchiveInfo(
        new File(app.getCacheDir(), "brivino-verified-update.apk").getAbsolutePath(), parsed);
  }

  private static SigningInfo signing(String key) {
    SigningInfo info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(key)});
    return info;
  }

  /** JobScheduler's parameters for job (their constructor is hidden). */
  private static JobParameters parameters(JobInfo job) throws Exception {
    for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
      Class<?>[] types = constructor.getParameterTypes();
      // Uses the first declared constructor that takes a PersistableBundle.
      if (!java.util.Arrays.asList(types).contains(PersistableBundle.class)) continue;
      Object[] args = new Object[types.length];
      boolean id = false;
      for (int i = 0; i < types.length; i++) {
        // The first int parameter is taken as the job id; e.g. (int, PersistableBundle, boolean)
        // receives the id, the extras and false.
        if (types[i] == int.class && !id) {
          args[i] = job.getId();
          id = true;
        } else if (types[i] == PersistableBundle.class) {
          args[i] = job.getExtras();
        } else if (types[i].isPrimitive()) {
          // A one-element primitive array yields that type's default, such as 0 or false; other
          // reference parameters stay null.
          args[i] = Array.get(Array.newInstance(types[i], 1), 0);
        }
      }
      // Needed because the constructor is not public.
      constructor.setAccessible(true);
      return (JobParameters) constructor.newInstance(args);
    }
    throw new AssertionError("no JobParameters constructor");
  }
}
