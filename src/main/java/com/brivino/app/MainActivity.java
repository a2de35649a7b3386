/*
 * Builds the whole interface in code from one activity: a header, a content frame and a bottom tab
 * bar, with native Home and More screens and web pages for the other tabs that are created only
 * when first needed. onCreate copies the chosen theme into the shared static colour fields before
 * any view is built, restores the cached feed and each page's web state, then selects a tab and
 * starts a feed fetch. A one-second tick on the main handler drives the clock, the header
 * animation, the install status and a feed retry every five minutes. Network work runs on a
 * single-thread executor and posts its results back to the handler. Navigation goes through
 * selectTab and openPage, which both respect the signing-out flag, and back handling steps from
 * the all-codes view through page history to Home.
 */
package com.brivino.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.selridex.livecollector.CollectorSession;
import com.selridex.livecollector.CollectorStatus;
import com.selridex.livecollector.EmbeddedCollector;

import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The colour fields are static and mutable so that every view helper (card, button, label,
 * rounded) reads the current theme when it builds a view. onCreate overwrites them before building
 * the header, so a view built earlier would keep the default palette. A theme change recreates the
 * activity because colours already baked into drawables never update.
 */
public final class MainActivity extends Activity {
  /**
   * Base origin for every default page URL, destination path and notification path. trusted()
   * checks hosts separately and does not read this constant.
   */
  static final String SITE = "https://www.survivor-portal.example";
  /**
   * Default palette, replaced in onCreate by the selected AppTheme. Being static, the current
   * values are shared by any instance of this activity in the process.
   */
  static int BG = 0xFF080E16;
  static int PANEL = 0xFF111D2A;
  static int LINE = 0xFF263647;
  static int TEXT = 0xFFF3F6FA;
  static int MUTED = 0xFFA5B5C7;
  static int ORANGE = 0xFFFF882E;
  static int TEAL = 0xFF55DBC7;

  /**
   * Tab indices double as positions in TABS, pages, tabs, tabLabels and tabIcons. MIGRATION is the
   * highest value, and selectTab maps anything outside 0..MIGRATION to HOME.
   */
  static final int HOME = 0;
  static final int COMMANDER = 1;
  static final int SVS = 2;
  static final int LIVE_DATA = 3;
  static final int ARTEMIS = 4;
  static final int MORE = 5;
  static final int MIGRATION = 6;
  /**
   * Request codes checked in onActivityResult: PICK_FILE answers fileCallback, and SAVE_FILE hands
   * the result to exports.
   */
  static final int PICK_FILE = 20;
  static final int SAVE_FILE = 21;
  /**
   * Only its length (seven) matters here: it sizes the page and tab arrays. Visible tab text comes
   * from tabLabel, which reads localized string resources instead.
   */
  static final String[] TABS = {
    "Home",
    "Commander",
    "SVS Planner",
    "Live Data",
    "Artemis",
    "More",
    "Migration Hub"
  };
  static final String[] ICONS = {"⌂", "♙", "⊕", "▥", "◇", "⋯", "⇄"};
  /**
   * Only these five tabs get bottom-bar buttons. SVS and ARTEMIS are reached from Home and More
   * cards, and selectTab highlights the More button while either of them is open.
   */
  private static final int[] TAB_ORDER = {HOME, COMMANDER, LIVE_DATA, MIGRATION, MORE};

  /**
   * Main-thread handler that runs all UI work posted from background threads, plus the tick, the
   * status-dialog refresh and the delayed retries. onDestroy clears every callback on it.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so a feed fetch and an update check never run at the same time; each queues
   * behind the other. onDestroy calls shutdownNow, and posted results then check destroyed.
   */
  final ExecutorService network = Executors.newSingleThreadExecutor();
  WebExports exports;
  /**
   * Filled lazily by page(). The save and restore loops start at index 1 and so never touch the
   * HOME slot. websiteSignedOut nulls every slot.
   */
  final FeaturePage[] pages = new FeaturePage[TABS.length];
  /**
   * These three arrays are filled only for TAB_ORDER entries; the other slots stay null, and
   * selectTab skips them.
   */
  private final LinearLayout[] tabs = new LinearLayout[TABS.length];
  private final TextView[] tabLabels = new TextView[TABS.length];
  private final ImageView[] tabIcons = new ImageView[TABS.length];
  private LinearLayout root;
  private TextView subtitle;
  private Button refresh;
  private FrameLayout content;
  private ScrollView home;
  private ScrollView more;
  private ScrollView allCodes;
  private TextView clock;
  private TextView clockDate;
  private TextView reset;
  private TextView roseCount;
  private TextView roseReward;
  private TextView roseWeek;
  private TextView codeCount;
  private LinearLayout codeRows;
  private TextView feedStatus;
  private AppTheme appearance;

  /**
   * Built once, on the first clock update, with the app language current at that moment. A
   * language change recreates the activity, which rebuilds the formatter.
   */
  private DateTimeFormatter clockDateFormat;

  private AutoCollector collector;

  private TextView collectionStatus;

  private TextView updateStatus;

  private TextView installStatus;

  /**
   * True only between onResume and onPause; it is one of the conditions for animating the header
   * logos.
   */
  private boolean foreground;

  /**
   * Prevents overlapping fetches. It is set before the executor task runs and cleared on the main
   * thread when the result arrives, even if the fetch failed.
   */
  private boolean fetching;

  /**
   * Starts true so that a feed restored from preferences is labelled as offline data until a live
   * fetch succeeds. Each fetch result then sets it to whether that fetch failed.
   */
  private boolean cached = true;
  private boolean checkingUpdate;


  /**
   * Elapsed time of the last successful fetch. onResume refetches when it is more than five
   * minutes old.
   */
  private long lastFetchElapsed;
  /**
   * Elapsed time of the last attempt, successful or not. The tick retries five minutes after it,
   * so a failing network is retried at most once every five minutes.
   */
  private long lastAttemptElapsed;


  private PublicFeed feed;

  /**
   * The current tab index. It is read by the back logic, refresh, tabFor fallbacks and the tick.
   */
  int selected = HOME;
  /**
   * Pending file-chooser answer. It must be answered once; onActivityResult and websiteSignedOut
   * clear it after answering, and onDestroy answers it with null.
   */
  ValueCallback<Uri[]> fileCallback;
  /**
   * When set, picked files go through the background image check in onActivityResult before they
   * are delivered.
   */
  boolean imageUpload;
  /**
   * Set in onDestroy. Every posted or background callback checks it before touching views.
   */
  boolean destroyed;
  /**
   * True while the all-codes screen replaces Home. selectTab clears it, and goBack uses it to
   * return to Home first.
   */
  private boolean showingAllCodes;
  /**
   * True from sign-out teardown until the collector confirms the login was cleared. While set,
   * selectTab does nothing and openPage retries later.
   */
  private boolean signingOut;
  /**
   * Migration hub address kept across sign-out. defaultUrl prefers it over the collector origin
   * when the Migration page is recreated, and it is saved in instance state.
   */
  private String signedOutMigrationReturn;
  private OnBackInvokedCallback backCallback;

  @Override
  protected void attachBaseContext(Context base) {
    // Wraps the base context so that every resource lookup, including getString in tabLabel,
    // resolves in the chosen app language. This must happen before any resource is read.
    super.attachBaseContext(AppLanguage.wrap(base));
  }

  /**
   * Maps a tab index to its localized label through a parallel array of string ids. An index above
   * MIGRATION throws ArrayIndexOutOfBoundsException, so callers pass only tab constants.
   */
  String tabLabel(int index) {
    return getString(new int[] {
        R.string.app_tab_home,
        R.string.app_tab_commander,
        R.string.app_tab_svs,
        R.string.app_tab_live_data,
        R.string.app_tab_artemis,
        R.string.app_tab_more,
        R.string.migration_hub
      }[index]);
  }

  /**
   * Server time anchored to the elapsed-realtime clock at sync, so the displayed clock does not
   * depend on the device wall clock. A zero server time means no sync yet, and clockNow falls back
   * to System.currentTimeMillis.
   */
  private long syncedServerTime;
  private long syncedElapsed;

  /**
   * Animated header drawables. updateHeaderAnimation starts or stops both of them together.
   */
  private HeaderLogoDrawable brandLogo;
  private HeaderLogoDrawable gameLogo;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The splash is installed before theme and layout work, and it receives the saved state.
    StartupSplash.install(this, state);
    appearance = AppTheme.selected(this);
    // Copy the theme into the static palette before any builder runs, since card, button, label
    // and divider read these fields at creation time.
    BG = appearance.background;
    PANEL = appearance.panel;
    LINE = appearance.line;
    TEXT = appearance.text;
    MUTED = appearance.muted;
    ORANGE = appearance.accent;
    TEAL = appearance.good;
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    // Export state is restored before the UI exists, so a save started before recreation can still
    // complete in onActivityResult.
    exports = new WebExports(this);
    exports.restoreState(state);
    collector = AutoCollector.get(this);
    root = column();
    root.setBackgroundColor(BG);
    // The insets listener is attached before content is added, and requestApplyInsets below makes
    // it run once the root is attached.
    fitSystemBars();
    root.addView(buildHeader(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    root.addView(divider(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
    content = new FrameLayout(this);
    // Zero height with weight 1 makes the content frame fill whatever space the header, the two
    // dividers and the tab bar leave.
    root.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(divider(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
    root.addView(buildTabs(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    home = buildHome();
    more = buildMore();
    // Home and More are the first children of content. Pages added later by page() become further
    // children, which is why selectTab hides every child before showing one.
    content.addView(home);
    content.addView(more);
    setContentView(root);
    root.requestApplyInsets();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On API 33 and later, back is routed through the dispatcher. When goBack has nothing left
      // to undo, the activity finishes, matching the default back behaviour.
      backCallback =
          () -> {
            if (!goBack()) {
              finish();
            }
          };
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(
              OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }
    try {
      // A corrupt or unparsable cached feed is dropped by the catch below, and the feed stays
      // null.
      String cachedFeed = getPreferences(MODE_PRIVATE).getString("public_feed", "");
      if (!cachedFeed.isEmpty()) {
        feed = new PublicFeed(cachedFeed, 0);
      }
    } catch (Exception ignored) {
      // A malformed cache must not prevent the live page from opening.
    }
    // Rendered before selectTab so that the Home labels already show cached values or the waiting
    // text on first display.
    renderFeed();
    if (state != null) {
      signedOutMigrationReturn = state.getString("signed_out_migration_return");
      // State saved without navigation_version counts as the older layout, in which Live Data had
      // no slot, so indices from LIVE_DATA upward shift by one. For example, a legacy "page3"
      // restores into tab 4 (ARTEMIS), and legacy pages are read only for i = 1..4.
      boolean legacyNavigation = state.getInt("navigation_version", 1) < 2;
      for (int i = 1; i < (legacyNavigation ? MORE : pages.length); i++) {
        Bundle pageState = state.getBundle("page" + i);
        if (pageState != null) {
          int tab = legacyNavigation && i >= LIVE_DATA ? i + 1 : i;
          // page() creates the FeaturePage and adds its frame to content before its web state is
          // restored.
          FeaturePage page = page(tab);
          page.migrationReturn = pageState.getString("migration_return");
          page.web.restoreState(pageState);
        }
      }
      int tab = state.getInt("tab", HOME);
      // The saved tab gets the same legacy shift, so a legacy tab 4 becomes MORE (5). selectTab
      // clamps any out-of-range value to HOME.
      selectTab(legacyNavigation && tab >= LIVE_DATA ? tab + 1 : tab);
    } else {
      selectTab(HOME);
    }
    // The launch intent is handled only on a fresh start, so a recreate (theme or language change,
    // for example) does not open its target again.
    if (state == null) {
      handleIncoming(getIntent());
    }
    // A fetch always starts, even with a cached feed. The fetch itself does nothing if one is
    // already running.
    fetchFeed();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newest intent, whose extras handleIncoming then
    // consumes.
    setIntent(intent);
    handleIncoming(intent);
  }

  private void handleIncoming(Intent intent) {
    // Each recognised extra is removed after use, so the same intent is not acted on again.
    if (intent.getBooleanExtra("open_live_tools", false)) {
      intent.removeExtra("open_live_tools");
      openPage(LIVE_DATA, SITE + "/Decode/expiring-shields.php");
      return;
    }
    if (intent.getBooleanExtra("open_app_updates", false)) {
      intent.removeExtra("open_app_updates");
      selectTab(MORE);
      // Posted so that the More screen is already shown when the update manager runs.
      handler.post(() -> AppUpdater.manage(this));
      return;
    }
    // A notification payload. Only the kind, path and notice_id extras are copied for
    // UpdateNotice.parse, and a RuntimeException from parsing or path handling shows a toast
    // instead of navigating.
    if (intent.hasExtra("kind") || intent.hasExtra("google.message_id")) {
      try {
        Map<String, String> data = new HashMap<>();
        for (String key : new String[] {"kind", "path", "notice_id"}) {
          if (intent.getStringExtra(key) != null) {
            data.put(key, intent.getStringExtra(key));
          }
        }
        UpdateNotice notice = UpdateNotice.parse(data, null, null);
        if (notice.kind.equals("app")) {
          handler.post(() -> checkAppUpdate(true));
        } else {
          // The notice path is appended to SITE, and tabFor picks the tab with More as fallback.
          // For example, a path starting "/Decode/" opens in LIVE_DATA, and "/svs-planner/" opens
          // in SVS.
          openPage(tabFor(Uri.parse(SITE + notice.path), MORE), SITE + notice.path);
        }
      } catch (RuntimeException malformed) {
        toast(getString(R.string.app_update_link_unavailable));
      }
      // These extras are removed whether parsing succeeded or failed.
      intent.removeExtra("kind");
      intent.removeExtra("path");
      intent.removeExtra("google.message_id");
      return;
    }
    Uri data = intent.getData();
    // A link is opened only for a trusted https site URI. It stays in Migration when that tab is
    // current; otherwise tabFor defaults to Commander.
    if (trusted(data)) {
      openPage(tabFor(data, selected == MIGRATION ? MIGRATION : COMMANDER), data.toString());
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    exports.saveState(state);
    state.putInt("tab", selected);
    // Marks the current index layout, so the restore in onCreate skips the legacy shift.
    state.putInt("navigation_version", 2);
    state.putString("signed_out_migration_return", signedOutMigrationReturn);
    // Each created page stores its WebView history and migration return in its own "pageN" bundle,
    // which is the key onCreate reads back.
    for (int i = 1; i < pages.length; i++) {
      if (pages[i] != null) {
        Bundle pageState = new Bundle();
        pages[i].web.saveState(pageState);
        pageState.putString("migration_return", pages[i].migrationReturn);
        state.putBundle("page" + i, pageState);
      }
    }
    // super is called last, so the system adds its own view state after the app keys.
    super.onSaveInstanceState(state);
  }

  /**
   * Kept as a field so the same instance can be removed and re-posted by onResume, onPause and
   * focus changes.
   */
  private final Runnable pushPrompt = () -> PushUpdates.firstPrompt(this);

  @Override
  protected void onResume() {
    super.onResume();
    // Removing the tick first keeps repeated resumes from starting two one-second chains.
    handler.removeCallbacks(tick);
    handler.post(tick);
    foreground = true;
    updateHeaderAnimation();
    AppUpdater.resume(this);
    installStatus.setText(AppUpdater.status(this));
    PushUpdates.reconcile(this);
    updateStatus.setText(PushUpdates.status(this));
    ShieldPush.reconcile(this, false);
    handler.removeCallbacks(pushPrompt);
    // The first-run push prompt waits four seconds and is cancelled if the activity pauses sooner.
    handler.postDelayed(pushPrompt, 4000);
    // Check for an app update on the first resume and then at most every six hours (21,600,000 ms
    // of elapsed time). lastUpdateCheck is set when a check starts, even if it later fails.
    if (lastUpdateCheck == 0 || SystemClock.elapsedRealtime() - lastUpdateCheck > 21_600_000) {
      checkAppUpdate(false);
    }
    // The collector reports status text through this callback. The null check covers calls that
    // arrive before the More screen exists.
    collector.resume(
        this,
        status -> {
          if (collectionStatus != null) {
            collectionStatus.setText(status);
          }
        });
    // Only the visible page resumes; selectTab already paused the others.
    FeaturePage page = pages[selected];
    if (page != null) {
      page.resume();
    }
    // A background resume refetches only when a feed is already shown and the last success is over
    // five minutes old. With no feed, the tick's attempt timer handles retries.
    if (feed != null && SystemClock.elapsedRealtime() - lastFetchElapsed > 300_000) {
      fetchFeed();
    }
  }

  /**
   * Elapsed-realtime time of the last update check. Zero means no check has run in this instance.
   */
  private long lastUpdateCheck;

  @Override
  protected void onPause() {
    // Cleared before updateHeaderAnimation so the logos stop while the activity is paused.
    foreground = false;
    updateHeaderAnimation();
    AppUpdater.pause(this);
    handler.removeCallbacks(pushPrompt);
    collector.pause(this);
    handler.removeCallbacks(tick);
    for (FeaturePage page : pages) {
      if (page != null) {
        page.pause();
      }
    }
    // Flush cookies so that web sessions survive if the process is killed while in the background.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    foreground = false;
    updateHeaderAnimation();
    destroyed = true;
    // Drops the tick, prompt, retry and dialog-refresh callbacks. Work that background threads
    // post afterwards still runs, and it checks destroyed.
    handler.removeCallbacksAndMessages(null);
    network.shutdownNow();
    exports.destroy();
    // Answers a pending chooser with null so the page is not left waiting; the field is not
    // cleared here.
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
    }
    for (FeaturePage page : pages) {
      if (page != null) {
        // Page cleanup runs before the WebView is stopped and destroyed.
        page.destroy();
        page.web.stopLoading();
        page.web.destroy();
      }
    }
    super.onDestroy();
  }

  /**
   * The logos animate only when the activity is in the foreground and focused, system animators
   * are enabled, and power saving is off. The tick calls this every second, so a power-saver
   * change takes effect within about a second.
   */
  private void updateHeaderAnimation() {
    PowerManager power = getSystemService(PowerManager.class);
    boolean running =
        foreground
            && hasWindowFocus()
            && ValueAnimator.areAnimatorsEnabled()
            && (power == null || !power.isPowerSaveMode());
    if (brandLogo != null) {
      if (running) {
        brandLogo.start();
      } else {
        brandLogo.stop();
      }
    }
    if (gameLogo != null) {
      if (running) {
        gameLogo.start();
      } else {
        gameLogo.stop();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Pre-API-33 back path, using the same goBack order as the dispatcher callback.
    if (!goBack()) {
      super.onBackPressed();
    }
  }

  /**
   * Steps back in a fixed order: all-codes view, then web history, then the native More list, then
   * Home from Migration or any other tab. It returns false only on Home with nothing to undo,
   * which lets the system leave.
   */
  private boolean goBack() {
    hideKeyboard();
    if (showingAllCodes) {
      selectTab(HOME);
      return true;
    }
    FeaturePage page = pages[selected];
    if (page != null && page.frame.getVisibility() == View.VISIBLE) {
      if (page.goBack()) {
        return true;
      }
      // Re-selecting More hides the page frame and shows the native More list, because selectTab
      // hides every content child and then shows `more`.
      if (selected == MORE) {
        selectTab(MORE);
        return true;
      }
      if (selected == MIGRATION) {
        selectTab(HOME);
        return true;
      }
    }
    if (selected != HOME) {
      selectTab(HOME);
      return true;
    }
    return false;
  }

  private void fitSystemBars() {
    // Below API 30 the window keeps the system's own inset fitting, and no padding is applied.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return;
    }
    getWindow().setDecorFitsSystemWindows(false);
    root.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          // Pads the root by the largest of system bars, cutout and keyboard on each side, so the
          // tab bar sits above the keyboard. Returning CONSUMED stops children from applying the
          // same insets again.
          Insets bars =
              insets.getInsets(
                  WindowInsets.Type.systemBars()
                      | WindowInsets.Type.displayCutout()
                      | WindowInsets.Type.ime());
          view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
          return WindowInsets.CONSUMED;
        });
  }

  /**
   * The header is a fixed row: brand logo, a weighted title block that takes the spare width, then
   * the game, appearance and refresh buttons at 48 dp each.
   */
  private LinearLayout buildHeader() {
    LinearLayout header = row();
    header.setMinimumHeight(dp(60));
    header.setPadding(dp(16), dp(6), dp(10), dp(6));

    ImageView logo = new ImageView(this);
    brandLogo = new HeaderLogoDrawable(getDrawable(R.drawable.app_icon));
    logo.setImageDrawable(brandLogo);
    logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    header.addView(logo, new LayoutParams(dp(34), dp(34)));

    LinearLayout titles = column();
    titles.setPaddingRelative(dp(10), 0, 0, 0);
    TextView title = label("LAST Z HUB", 17, TEXT, true);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    titles.addView(title);
    // The subtitle shows the theme name in upper case with Locale.ROOT, so the result does not
    // depend on the device language.
    subtitle = label(appearance.name.toUpperCase(Locale.ROOT), 9, ORANGE, true);
    subtitle.setLetterSpacing(0.12f);
    subtitle.setSingleLine(true);
    subtitle.setEllipsize(TextUtils.TruncateAt.END);
    titles.addView(subtitle);
    header.addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

    ImageButton openGame = new ImageButton(this);
    gameLogo = new HeaderLogoDrawable(getDrawable(R.drawable.app_icon));
    openGame.setImageDrawable(gameLogo);
    openGame.setScaleType(ImageView.ScaleType.FIT_CENTER);
    openGame.setPadding(dp(8), dp(8), dp(8), dp(8));
    openGame.setContentDescription(getString(R.string.open_last_z));
    openGame.setTooltipText(getString(R.string.open_last_z));
    openGame.setBackground(
        new RippleDrawable(
            ColorStateList.valueOf(ORANGE & 0x00FFFFFF | 0x33000000),
            rounded(PANEL, LINE, 10),
            null));
    openGame.setOnClickListener(v -> openLastZ());
    header.addView(openGame, new LayoutParams(dp(48), dp(48)));

    Button appearanceButton = button("◈", this::showAppearance, false);
    appearanceButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
    appearanceButton.setContentDescription(getString(R.string.app_appearance));
    appearanceButton.setTooltipText(getString(R.string.app_appearance));
    header.addView(appearanceButton, new LayoutParams(dp(48), dp(48)));

    // On Home, refresh refetches the feed. On other tabs it reloads the visible page's current
    // URL, and a hidden page is left alone.
    refresh = button("↻", () -> {
      if (selected == HOME) {
        fetchFeed();
      } else {
        FeaturePage page = pages[selected];
        if (page != null && page.frame.getVisibility() == View.VISIBLE) {
          page.load(page.web.getUrl());
        }
      }
    }, false);
    refresh.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
    refresh.setContentDescription(getString(R.string.app_refresh_screen));
    header.addView(refresh, new LayoutParams(dp(48), dp(48)));
    return header;
  }

  private LinearLayout buildTabs() {
    // Two rows are used for large fonts (scale 1.5 or more) or screens narrower than 330 dp. With
    // three columns, index % 3 starts new rows at 0 and 3, giving rows of three and two tabs.
    boolean twoRows = largeText() || getResources().getConfiguration().screenWidthDp < 330;
    int columns = twoRows ? 3 : TAB_ORDER.length;
    LinearLayout container = column();
    container.setPadding(dp(6), dp(4), dp(6), dp(4));
    LinearLayout currentRow = null;
    for (int index = 0; index < TAB_ORDER.length; index++) {
      if (index % columns == 0) {
        currentRow = row();
        container.addView(currentRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
      int tabIndex = TAB_ORDER[index];
      LinearLayout tab = column();
      tab.setGravity(Gravity.CENTER);
      tab.setPadding(dp(2), dp(8), dp(2), dp(6));
      tab.setMinimumHeight(dp(66));
      tab.setFocusable(true);
      tab.setContentDescription(getString(R.string.app_tab_description, tabLabel(tabIndex)));
      tab.setOnClickListener(v -> selectTab(tabIndex));
      tabIcons[tabIndex] = new ImageView(this);
      tabIcons[tabIndex].setImageDrawable(new NavGlyph(tabIndex, MUTED));
      tabIcons[tabIndex].setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      tab.addView(tabIcons[tabIndex], new LayoutParams(dp(23), dp(23)));
      tabLabels[tabIndex] = label(tabLabel(tabIndex), 10, MUTED, true);
      tabLabels[tabIndex].setGravity(Gravity.CENTER);
      tabLabels[tabIndex].setPadding(0, dp(5), 0, 0);
      // A two-line minimum height keeps tabs equally tall when some labels wrap and others do not.
      tabLabels[tabIndex].setMinHeight(2 * tabLabels[tabIndex].getLineHeight());
      tab.addView(tabLabels[tabIndex]);
      tabs[tabIndex] = tab;
      currentRow.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
    return container;
  }

  /**
   * Stacks three layers: the cropped theme photo, a gradient from transparent to near-black, and
   * text pinned to the bottom. clipToOutline trims the photo to the rounded background.
   */
  private FrameLayout themeArt(AppTheme theme, int heightDp, String kicker, String detail) {
    FrameLayout layout = new FrameLayout(this);
    layout.setMinimumHeight(dp(heightDp));
    layout.setBackground(rounded(theme.panel, theme.line, theme.radius));
    layout.setClipToOutline(true);

    ImageView photo = new ImageView(this);
    photo.setImageResource(theme.art);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    layout.addView(photo, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    View shade = new View(this);
    shade.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0x00000000, 0xEE080B09}));
    layout.addView(shade, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    LinearLayout text = column();
    text.setPadding(dp(18), dp(14), dp(18), dp(14));
    text.addView(label(kicker, 23, 0xFFFFF4E5, true));
    TextView name = label(detail, 11, 0xFFEEE0CC, false);
    name.setPadding(0, dp(4), 0, 0);
    text.addView(name);
    layout.addView(
        text,
        new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    return layout;
  }

  private void addSection(LinearLayout parent, String text) {
    TextView label = label(text, 12, MUTED, true);
    label.setLetterSpacing(0.09f);
    label.setPadding(0, dp(24), 0, dp(10));
    parent.addView(label);
  }

  private void addGap(LinearLayout parent, int dp) {
    parent.addView(new View(this), new LayoutParams(LayoutParams.MATCH_PARENT, dp(dp)));
  }

  /**
   * The icon argument is a tab index, which selects the NavGlyph shape drawn in the accent colour.
   */
  private LinearLayout quickAction(String text, int icon, Runnable action) {
    LinearLayout cell = card();
    cell.setGravity(Gravity.CENTER);
    cell.setMinimumHeight(dp(92));
    ImageView glyph = new ImageView(this);
    glyph.setImageDrawable(new NavGlyph(icon, ORANGE));
    glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    cell.addView(glyph, new LayoutParams(dp(26), dp(26)));
    TextView caption = label(text, 12, TEXT, true);
    caption.setGravity(Gravity.CENTER);
    caption.setPadding(0, dp(8), 0, 0);
    cell.addView(caption);
    cell.setFocusable(true);
    cell.setContentDescription(text);
    cell.setOnClickListener(v -> action.run());
    return cell;
  }

  private ScrollView buildHome() {
    LinearLayout layout = column();
    layout.setPadding(dp(16), dp(16), dp(16), dp(20));
    // A width of -1 is MATCH_PARENT. The art is 244 dp tall at large font scales and 176 dp
    // otherwise, and the same value sets the minimum height.
    layout.addView(
        themeArt(
            appearance,
            largeText() ? 244 : 176,
            getString(R.string.app_survival_hq),
            appearance.name),
        new LayoutParams(-1, dp(largeText() ? 244 : 176)));
    addGap(layout, 12);

    LinearLayout clockCard = card();
    clockCard.addView(kicker(getString(R.string.app_apocalypse_time), ORANGE));
    // Monospace, single-line and left-to-right keep the ticking digits from shifting width or
    // reversing order in right-to-left languages.
    clock = label("--:--:--", largeText() ? 23 : 34, ORANGE, true);
    clock.setSingleLine(true);
    clock.setTextDirection(View.TEXT_DIRECTION_LTR);
    clock.setTypeface(Typeface.create("monospace", Typeface.BOLD));
    clock.setPadding(0, dp(8), 0, dp(4));
    clockCard.addView(clock);
    clockDate = label("", 11, MUTED, false);
    clockCard.addView(clockDate);
    reset = label("", 12, TEXT, false);
    reset.setPadding(0, dp(6), 0, 0);
    clockCard.addView(reset);
    layout.addView(clockCard);
    addGap(layout, 12);

    LinearLayout rose = card();
    LinearLayout roseHeader = row();
    roseHeader.addView(label(getString(R.string.app_lucky_rose), 13, TEXT, true),
        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    roseCount = label("—", 30, ORANGE, true);
    roseHeader.addView(roseCount);
    rose.addView(roseHeader);
    roseReward = label(getString(R.string.app_checking_week), 12, TEXT, false);
    rose.addView(roseReward);
    roseWeek = label("", 11, MUTED, false);
    roseWeek.setPadding(0, dp(5), 0, 0);
    rose.addView(roseWeek);
    layout.addView(rose);

    addSection(layout, getString(R.string.app_your_tools));
    // At large font scale the quick actions stack in a column with 8 dp vertical spacers;
    // otherwise they share a row with equal weights and 8 dp horizontal spacers.
    LinearLayout actions = largeText() ? column() : row();
    Runnable[] targets =
        new Runnable[] {
          () -> selectTab(SVS),
          () -> selectTab(ARTEMIS),
          this::openLastZ
        };
    String[] labels =
        new String[] {
          getString(R.string.app_tab_svs),
          getString(R.string.app_tab_artemis),
          getString(R.string.open_last_z)
        };
    // Glyph indices for the three actions. The game launcher reuses the HOME glyph.
    int[] icons = new int[] {SVS, ARTEMIS, HOME};
    for (int index = 0; index < targets.length; index++) {
      if (index > 0) {
        actions.addView(
            new View(this),
            largeText() ? new LayoutParams(LayoutParams.MATCH_PARENT, dp(8)) : new LayoutParams(dp(8), 1));
      }
      actions.addView(
          quickAction(labels[index], icons[index], targets[index]),
          largeText()
              ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
              : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
    layout.addView(actions);

    addSection(layout, getString(R.string.app_daily_supplies));
    LinearLayout codes = card();
    LinearLayout codeHeader = row();
    codeHeader.addView(label(getString(R.string.app_gift_codes), 18, TEXT, true),
        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    codeCount = label("", 11, TEAL, true);
    codeHeader.addView(codeCount);
    codes.addView(codeHeader);
    TextView codeHint = label(getString(R.string.app_gift_hint), 12, MUTED, false);
    codeHint.setPadding(0, dp(5), 0, dp(12));
    codes.addView(codeHint);
    codeRows = column();
    codes.addView(codeRows);
    Button allCodes = button(getString(R.string.app_all_gift_codes), this::showAllCodes, true);
    LayoutParams allParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    allParams.topMargin = dp(10);
    codes.addView(allCodes, allParams);
    layout.addView(codes);

    addGap(layout, 12);
    // The click handler sends hub paths to the Migration tab instead of opening them in the More
    // page.
    addDestination(
        layout,
        getString(R.string.migration_hub),
        getString(R.string.migration_detail),
        "/migration-hub/");

    feedStatus = label(getString(R.string.app_checking_hub), 11, MUTED, false);
    feedStatus.setGravity(Gravity.CENTER);
    feedStatus.setPadding(0, dp(8), 0, dp(8));
    layout.addView(feedStatus);
    return scroll(layout);
  }

  private ScrollView buildMore() {
    LinearLayout layout = column();
    layout.setPadding(dp(16), dp(18), dp(16), dp(24));
    layout.addView(label(getString(R.string.app_your_hub), 27, TEXT, true));
    TextView intro = label(getString(R.string.app_hub_description), 13, MUTED, false);
    intro.setPadding(0, dp(6), 0, dp(8));
    layout.addView(intro);
    // A missing or blank version name simply leaves out the version line.
    try {
      String versionName =
          getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      if (versionName != null && !versionName.trim().isEmpty()) {
        TextView version =
            label(NativeStrings.format(this, R.string.update_installed_version, versionName),
                13,
                MUTED,
                false);
        version.setPadding(0, 0, 0, dp(16));
        layout.addView(version);
      }
    } catch (PackageManager.NameNotFoundException ignored) {
      // The package must be present for this activity to run.
    }

    LinearLayout themeCard = card();
    // Art height is 168 dp at large font scales and 96 dp otherwise, and the same value is used
    // for the layout height.
    int artHeight = largeText() ? 168 : 96;
    themeCard.addView(themeArt(appearance, artHeight, getString(R.string.app_appearance),
            appearance.name),
        new LayoutParams(LayoutParams.MATCH_PARENT, dp(artHeight)));
    TextView themeAction = label(getString(R.string.app_choose_themes), 13, TEXT, true);
    themeAction.setPadding(0, dp(12), 0, 0);
    themeCard.addView(themeAction);
    themeCard.setContentDescription(getString(R.string.app_appearance));
    themeCard.setFocusable(true);
    themeCard.setOnClickListener(v -> showAppearance());
    layout.addView(themeCard);

    addSection(layout, getString(R.string.app_plan_explore));
    addNativeDestination(
        layout,
        getString(R.string.app_tab_svs),
        getString(R.string.app_plan_capital),
        () -> selectTab(SVS));
    addNativeDestination(
        layout,
        getString(R.string.app_tab_artemis),
        getString(R.string.app_open_assistant),
        () -> selectTab(ARTEMIS));
    addNativeDestination(
        layout,
        getString(R.string.app_text_generator),
        getString(R.string.app_text_generator_detail),
        () -> startActivity(new Intent(this, TextGeneratorActivity.class)));
    addDestination(layout, getString(R.string.app_game_tools), getString(R.string.app_game_tools_detail), "/?tool=strategy#tools");
    addDestination(layout, getString(R.string.app_research_trees), getString(R.string.app_research_trees_detail), "/research-v2/");
    addDestination(layout, getString(R.string.app_guides), getString(R.string.app_guides_detail), "/guides");

    addSection(layout, getString(R.string.app_community));
    addDestination(layout, getString(R.string.app_marketplace), getString(R.string.app_marketplace_detail), "/marketplace/");
    addDestination(layout, getString(R.string.app_messages), getString(R.string.app_messages_detail), "/marketplace/?view=inbox");
    addDestination(layout, getString(R.string.app_survivor_forum), getString(R.string.app_survivor_forum_detail), "/forum");
    addDestination(layout, getString(R.string.app_alliance), getString(R.string.app_alliance_detail), "/alliance");
    addNativeDestination(
        layout,
        getString(R.string.join_discord),
        getString(R.string.discord_description),
        this::openDiscord);
    addNativeDestination(
        layout,
        getString(R.string.support_hub),
        getString(R.string.donation_description),
        this::openDonation);
    // This card and the session-summary card below use fixed English text rather than string
    // resources.
    addNativeDestination(
        layout,
        "Expiring shields",
        "15, 30 and 60 minute lists with watched-player alerts",
        () -> openPage(LIVE_DATA, SITE + "/Decode/expiring-shields.php"));
    addNativeDestination(
        layout,
        "Session summary",
        "Capture progress, uploads and private shield notifications",
        this::showCollectorStatus);

    addSection(layout, getString(R.string.app_account_settings));
    addDestination(layout, getString(R.string.app_your_account), getString(R.string.app_your_account_detail), "/login?return_to=%2Fcommander-profile");
    addDestination(layout, getString(R.string.app_account_security), getString(R.string.app_account_security_detail), "/account-security");
    addNativeDestination(
        layout,
        getString(R.string.app_language),
        AppLanguage.selectionLabel(this),
        this::showLanguage);
    LinearLayout collectorCard = card();
    collectorCard.addView(label(getString(R.string.app_collector_device), 16, TEXT, true));
    // Initial collector text. onResume's callback replaces it with live status.
    collectionStatus = label(collector.displayStatus(), 12, MUTED, false);
    collectorCard.addView(collectionStatus);
    collectorCard.setFocusable(true);
    collectorCard.setContentDescription(getString(R.string.app_collector_device));
    collectorCard.setOnClickListener(v -> collector.review());
    layout.addView(collectorCard);
    addGap(layout, 10);

    LinearLayout notifications = card();
    notifications.addView(label(getString(R.string.app_updates_notifications), 16, TEXT, true));
    // Initial status texts. onResume, selectTab(MORE), the tick and permission results refresh
    // them.
    updateStatus = label(PushUpdates.status(this), 12, MUTED, false);
    notifications.addView(updateStatus);
    notifications.setFocusable(true);
    notifications.setOnClickListener(v -> PushUpdates.manage(this));
    layout.addView(notifications);
    addGap(layout, 10);
    LinearLayout appUpdates = card();
    appUpdates.addView(label(getString(R.string.app_app_updates), 16, TEXT, true));
    installStatus = label(AppUpdater.status(this), 12, MUTED, false);
    appUpdates.addView(installStatus);
    appUpdates.addView(
        new UpdateProgressView(this, true),
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    appUpdates.setFocusable(true);
    appUpdates.setOnClickListener(v -> AppUpdater.manage(this));
    layout.addView(appUpdates);
    addGap(layout, 10);
    addDestination(layout, getString(R.string.app_whats_new), getString(R.string.app_whats_new_detail), "/whats-new");
    Button full = button(getString(R.string.app_open_full_site),
        () -> external(Uri.parse(SITE + "/")), false);
    layout.addView(full, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return scroll(layout);
  }

  /**
   * Native destinations run a local action. addDestination instead loads a site path in a web
   * page.
   */
  private void addNativeDestination(
      LinearLayout parent, String label, String detail, Runnable action) {
    LinearLayout cell = card();
    cell.addView(label(label + "  ›", 16, TEXT, true));
    TextView description = label(detail, 12, MUTED, false);
    description.setPadding(0, dp(4), 0, 0);
    cell.addView(description);
    cell.setFocusable(true);
    cell.setContentDescription(label);
    cell.setOnClickListener(v -> action.run());
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(10);
    parent.addView(cell, params);
  }

  /**
   * The dialog is created before the buttons so each button's action can dismiss it. Picking a
   * different theme saves it and recreates the activity, because colours are already baked into
   * every built view. The current theme gets an accent border and a "selected" label.
   */
  void showAppearance() {
    LinearLayout cards = column();
    cards.setPadding(dp(16), dp(8), dp(16), dp(10));
    AlertDialog dialog =
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(getString(R.string.app_appearance))
            .setNegativeButton(R.string.collector_status_close, null)
            .create();
    for (AppTheme theme : AppTheme.ALL) {
      LinearLayout item = column();
      item.setPadding(dp(10), dp(10), dp(10), dp(10));
      item.setBackground(
          rounded(
              theme.panel,
              theme.id.equals(appearance.id) ? theme.accent : theme.line,
              theme.radius));
      item.addView(themeArt(theme, largeText() ? 210 : 104, theme.name,
              theme.id.equals(appearance.id) ? getString(R.string.app_current_theme) : theme.detail),
          new LayoutParams(-1, dp(largeText() ? 210 : 104)));
      Button choose =
          button(
              theme.id.equals(appearance.id)
                  ? getString(R.string.app_selected_theme, theme.name)
                  : getString(R.string.app_use_theme, theme.name),
              () -> {
                if (!theme.id.equals(appearance.id)) {
                  AppTheme.save(this, theme);
                  dialog.dismiss();
                  recreate();
                } else {
                  dialog.dismiss();
                }
              },
              true);
      choose.setBackground(rounded(theme.accent, theme.accent, 8));
      choose.setTextColor(theme.background);
      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.topMargin = dp(8);
      item.addView(choose, params);
      cards.addView(item);
      addGap(cards, 12);
    }
    ScrollView scroll = new ScrollView(this);
    scroll.addView(cards);
    dialog.setView(scroll);
    dialog.show();
    // The rounded background and the button colour are applied after show(), since getButton
    // returns the button only once the dialog is shown.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(rounded(PANEL, LINE, appearance.radius));
    }
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ORANGE);
  }

  private void showLanguage() {
    // The autonym list is cloned so that replacing entry 0 with "use phone language" does not
    // alter the shared array. TAGS is indexed by the same position.
    String[] choices = AppLanguage.AUTONYMS.clone();
    choices[0] = getString(R.string.app_use_phone_language);
    new AlertDialog.Builder(this, R.style.Theme_BriviNo_CollectorDialog)
        .setTitle(R.string.app_language)
        .setSingleChoiceItems(
            choices,
            AppLanguage.selectedIndex(this),
            (dialog, which) -> {
              dialog.dismiss();
              // Only an accepted selection triggers the follow-up work. Cookies are flushed first,
              // and channels are re-registered only if they already exist, so none are created for
              // features never used.
              if (AppLanguage.select(this, AppLanguage.TAGS[which])) {
                CookieManager.getInstance().flush();
                NotificationManager notifications =
                    getSystemService(NotificationManager.class);
                if (notifications.getNotificationChannel("brivino_updates") != null) {
                  PushUpdates.channel(this);
                }
                if (notifications.getNotificationChannel("brivino_private_shields") != null) {
                  ShieldPush.channel(this);
                }
                if (notifications.getNotificationChannel("brivino_install_updates") != null) {
                  AppUpdater.channel(this);
                }
                // Collector presentation is refreshed before recreate so its text follows the new
                // language.
                EmbeddedCollector.refreshPresentation(this);
                recreate();
              }
            })
        .setNegativeButton(R.string.collector_status_close, null)
        .show();
  }

  /**
   * Hub paths switch to the Migration tab. Every other path opens in the More tab's web page,
   * prefixed with SITE.
   */
  private void addDestination(LinearLayout parent, String label, String detail, String path) {
    LinearLayout cell = card();
    cell.addView(label(label + "   ›", 16, TEXT, true));
    TextView description = label(detail, 12, MUTED, false);
    description.setPadding(0, dp(4), 0, 0);
    cell.addView(description);
    cell.setFocusable(true);
    cell.setOnClickListener(
        v -> {
          if (MigrationRoute.isHub(SITE + path)) {
            selectTab(MIGRATION);
          } else {
            openPage(MORE, SITE + path);
          }
        });
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(10);
    parent.addView(cell, params);
  }

  /**
   * Builds the collector dialog and refreshes its text every second while it is showing. The
   * dismiss listener removes the refresh, and destroyed also stops it. Clearing pending data runs
   * on its own thread with the application context, so it does not hold this activity.
   */
  void showCollectorStatus() {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this, R.style.Theme_BriviNo_CollectorDialog);
    LayoutInflater inflater = LayoutInflater.from(builder.getContext());
    View view =
        inflater.inflate(R.layout.collector_status_dialog, null);
    TextView text = view.findViewById(R.id.collector_status_facts);
    TextView explanation = view.findViewById(R.id.collector_status_explanation);
    TextView recentProfiles = view.findViewById(R.id.collector_recent_profiles);
    TextView captureSummary = view.findViewById(R.id.collector_session_summary);
    view.findViewById(R.id.collector_clear_pending)
        .setOnClickListener(
            button ->
                new AlertDialog.Builder(this, R.style.Theme_BriviNo_CollectorDialog)
                    .setTitle(R.string.collector_clear_pending)
                    .setMessage(R.string.collector_clear_pending_confirm)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(
                        R.string.collector_clear_pending,
                        (confirmation, which) ->
                            new Thread(
                                    () ->
                                        EmbeddedCollector.clearPending(getApplicationContext()),
                                    "Clear-Collector-Pending")
                                .start())
                    .show());
    view.findViewById(R.id.collector_status_permissions)
        .setOnClickListener(button -> collector.review());
    view.findViewById(R.id.collector_status_reminders)
        .setOnClickListener(button -> ShieldPush.manage(this));
    AlertDialog dialog =
        builder
        .setCustomTitle(inflater.inflate(R.layout.collector_status_title, null))
        .setView(view)
        .setPositiveButton(R.string.collector_status_close, null)
        .create();
    view.findViewById(R.id.collector_expiring_shields)
        .setOnClickListener(
            button -> {
              dialog.dismiss();
              openPage(LIVE_DATA, SITE + "/Decode/expiring-shields.php");
            });
    Runnable refresh =
        new Runnable() {
          @Override
          public void run() {
            // Stopping here also ends the rescheduling chain, because the postDelayed at the end
            // is never reached.
            if (!dialog.isShowing() || destroyed) {
              return;
            }
            CollectorStatus status = EmbeddedCollector.status(MainActivity.this);
            // VpnService.prepare returns null when VPN permission is already granted. Without it,
            // the heading names the missing permission instead of the collector state.
            boolean vpn = VpnService.prepare(MainActivity.this) == null;
            String heading =
                !vpn ? getString(R.string.app_vpn_permission_needed) : status.state();
            text.setText(
                NativeStrings.text(MainActivity.this, heading)
                    + "\n"
                    + getString(
                        R.string.app_vpn_status,
                        getString(vpn ? R.string.app_approved : R.string.app_not_approved))
                    + "\n\n"
                    + getString(
                        R.string.collector_capture_progress,
                        statusTime(status.lastObservationMs),
                        status.waitingObservations,
                        status.confirmedBatches,
                        statusTime(status.lastUploadMs))
                    + "\n"
                    + status.storage
                    + (status.droppedObservations == 0
                        ? ""
                        : "\n"
                            + getString(
                                R.string.collector_capture_dropped,
                                status.droppedObservations))
                    + "\n"
                    + getString(
                        R.string.app_pending_batches,
                        Integer.toString(status.pendingBatches))
                    + "\n"
                    + getString(
                        R.string.app_unbatched_observations,
                        Integer.toString(status.unbatchedObservations))
                    + "\n\n"
                    + NativeStrings.text(MainActivity.this, status.result)
                    + "\n"
                    + getString(
                        R.string.app_receiver,
                        NativeStrings.text(MainActivity.this, status.receiver))
                    + (!"None".equals(status.lastRejection)
                        ? "\n"
                            + getString(
                                R.string.app_last_rejection,
                                NativeStrings.text(MainActivity.this, status.lastRejection))
                        : "")
                    + "\n"
                    + NativeStrings.text(
                        MainActivity.this, EmbeddedCollector.serviceStatus())
                    + "\n\n"
                    + NativeStrings.text(
                        MainActivity.this, collector.displayStatus()));
            CollectorSession.Snapshot capture = status.session;
            // Duration is split into whole hours and minutes, so 3725 seconds shows as "1h 2m",
            // with leftover seconds dropped.
            long captureSeconds = capture.durationSeconds(System.currentTimeMillis());
            captureSummary.setText(
                capture.startedMs == 0
                    ? "SESSION SUMMARY\nStart collection to begin a session."
                    : "SESSION SUMMARY"
                        + (capture.endedMs > 0 ? " · Completed" : " · Current")
                        + "\nStarted: "
                        + statusTime(capture.startedMs)
                        + "\nDuration: "
                        + captureSeconds / 3600
                        + "h "
                        + (captureSeconds % 3600) / 60
                        + "m"
                        + "\nMap responses: "
                        + capture.mapResponses
                        + "\nProfile responses: "
                        + capture.profileResponses
                        + "\nSanitized captures saved: "
                        + capture.queued
                        + "\nCould not save: "
                        + capture.unsaved
                        + "\nUpload batches confirmed: "
                        + capture.confirmedBatches
                        + "\nCaptures currently waiting: "
                        + status.waitingObservations
                        + "\n\nThis collection run on this phone. Repeated scans count as responses. "
                        + "Uploads may include earlier queued captures. Summary resets after restart or account change.");
            recentProfiles.setText(
                getString(R.string.collector_recent_heading, status.recentProfiles));
            explanation.setText(
                getString(R.string.collector_saved_explanation)
                    + "\n\n"
                    + ShieldPush.status(MainActivity.this));
            // Reschedules itself every second. The dismiss listener removes it from the handler.
            handler.postDelayed(this, 1_000);
          }
        };
    dialog.setOnDismissListener(value -> handler.removeCallbacks(refresh));
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.collector_dialog_text));
    handler.post(refresh);
  }

  /**
   * Zero or negative times show as "none this process". Other times are formatted in the app
   * language and the device time zone.
   */
  private String statusTime(long time) {
    if (time <= 0) return getString(R.string.app_none_this_process);
    return DateTimeFormatter.ofPattern(
            "MMM d, HH:mm:ss z", Locale.forLanguageTag(AppLanguage.effectiveTag(this)))
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(time));
  }

  private void openLastZ() {
    // A null launch intent means the package is not installed or has no launcher entry.
    Intent intent = getPackageManager().getLaunchIntentForPackage("com.readygo.barrel.gp");
    if (intent == null) {
      toast(getString(R.string.last_z_not_installed));
      return;
    }
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException unavailable) {
      toast(getString(R.string.last_z_cannot_open));
    }
  }

  /**
   * First tries the invite link in a specific app package. If that fails, it lets any browsable
   * handler open the link; if nothing can, it shows a toast.
   */
  private void openDiscord() {
    Intent browserIntent =
        new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.discord_invite_url)))
            .addCategory(Intent.CATEGORY_BROWSABLE);
    try {
      startActivity(new Intent(browserIntent).setPackage("com.discord"));
    } catch (ActivityNotFoundException | SecurityException noApp) {
      try {
        startActivity(browserIntent);
      } catch (ActivityNotFoundException | SecurityException noBrowser) {
        toast(getString(R.string.discord_cannot_open));
      }
    }
  }

  private void openDonation() {
    try {
      startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donation_url)))
              .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException | SecurityException unavailable) {
      toast(getString(R.string.donation_cannot_open));
    }
  }

  /**
   * Central navigation. It is ignored during sign-out, clamps the index, pauses every other page,
   * hides all content children, restyles the tab bar and shows the chosen screen. A web page loads
   * its default URL only when it has neither a current nor a requested URL, so revisiting a tab
   * keeps its place.
   */
  void selectTab(int index) {
    if (signingOut) {
      return;
    }
    selected = index < 0 || index > MIGRATION ? HOME : index;
    showingAllCodes = false;
    hideKeyboard();
    for (FeaturePage page : pages) {
      if (page != null && page.tab != selected) {
        page.pause();
      }
    }
    for (int i = 0; i < content.getChildCount(); i++) {
      content.getChildAt(i).setVisibility(View.GONE);
    }
    for (int i = 0; i < tabs.length; i++) {
      if (tabs[i] == null) {
        continue;
      }
      // More stays highlighted while SVS or Artemis is open, since those tabs have no bottom
      // button of their own.
      boolean active =
          i == selected
              || (i == MORE && (selected == SVS || selected == ARTEMIS));
      tabs[i].setSelected(active);
      tabLabels[i].setTextColor(active ? ORANGE : MUTED);
      ((NavGlyph) tabIcons[i].getDrawable()).tint(active ? ORANGE : MUTED);
      tabs[i].setBackground(rounded(active ? PANEL : BG, active ? LINE : BG, appearance.radius));
    }
    subtitle.setText(appearance.name.toUpperCase(Locale.ROOT));
    // INVISIBLE rather than GONE keeps the header layout steady. Refresh is disabled on Home only
    // while a fetch is running.
    refresh.setVisibility(selected == MORE ? View.INVISIBLE : View.VISIBLE);
    refresh.setEnabled(!fetching || selected != HOME);
    if (selected == HOME) {
      home.setVisibility(View.VISIBLE);
      updateClock();
    } else if (selected == MORE) {
      more.setVisibility(View.VISIBLE);
      updateStatus.setText(PushUpdates.status(this));
      installStatus.setText(AppUpdater.status(this));
    } else {
      FeaturePage page = page(selected);
      page.frame.setVisibility(View.VISIBLE);
      page.resume();
      if (page.web.getUrl() == null && page.requestedUrl == null) {
        page.load(defaultUrl(selected));
      }
    }
  }

  /**
   * Migration prefers the address saved at sign-out, then falls back to the collector's origin.
   * Other tabs use fixed site paths, and anything unmatched, including More, gets the guides page.
   */
  String defaultUrl(int index) {
    if (index == MIGRATION) {
      return signedOutMigrationReturn != null
          ? signedOutMigrationReturn
          : collector.websiteOrigin() + "/migration-hub/";
    }
    if (index == LIVE_DATA) return SITE + "/Decode/";
    if (index == COMMANDER) return SITE + "/commander-profile";
    if (index == SVS) return SITE + "/svs-planner/";
    if (index == ARTEMIS) return SITE + "/?view=artemis";
    return SITE + "/guides";
  }

  void openPage(int index, String url) {
    // During sign-out the request is retried every 100 ms until signingOut clears or the activity
    // is destroyed.
    if (signingOut) {
      // Replay the request once sign-out cleanup has finished.
      String requested = url;
      handler.postDelayed(
          () -> {
            if (!destroyed) {
              openPage(index, requested);
            }
          },
          100);
      return;
    }
    if (index == MIGRATION) {
      // Migration URLs are moved onto the collector's current origin before the duplicate check.
      url = migrationUrl(url);
    }
    FeaturePage page = page(index);
    // Loading is skipped when the page is already at, or already loading, this exact URL, so a
    // repeat tap does not restart it.
    if (!url.equals(page.web.getUrl()) && !url.equals(page.requestedUrl)) {
      page.load(url);
    }
    selectTab(index);
    // selectTab(MORE) shows the native More list, so for a More destination the list is hidden
    // again and the page frame shown in its place.
    if (index == MORE) {
      more.setVisibility(View.GONE);
      page.frame.setVisibility(View.VISIBLE);
      refresh.setVisibility(View.VISIBLE);
      page.resume();
    }
  }

  String migrationUrl(String url) {
    if (!MigrationRoute.trusted(url)) {
      return url;
    }
    return Uri.parse(url)
        .buildUpon()
        .encodedAuthority(Uri.parse(collector.websiteOrigin()).getEncodedAuthority())
        .build()
        .toString();
  }

  /**
   * Creates the page on first use and adds its frame as a full-size child of content, where
   * selectTab controls its visibility.
   */
  private FeaturePage page(int index) {
    if (pages[index] == null) {
      pages[index] = new FeaturePage(this, index);
      content.addView(
          pages[index].frame,
          new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    return pages[index];
  }

  /**
   * Server time advanced by the elapsed time since sync. For example, server time 1,000,000 synced
   * at elapsed 5,000 gives 1,003,000 at elapsed 8,000.
   */
  private long clockNow() {
    if (syncedServerTime == 0) {
      return System.currentTimeMillis();
    }
    return syncedServerTime + SystemClock.elapsedRealtime() - syncedElapsed;
  }

  private void updateClock() {
    // The clock updates only while the Home screen itself is visible, which saves work on every
    // tick elsewhere.
    if (clock == null || selected != HOME || showingAllCodes) {
      return;
    }
    long now = clockNow();
    clock.setText(PublicFeed.clock(now));
    if (clockDateFormat == null) {
      clockDateFormat =
          DateTimeFormatter.ofPattern(
              "EEE, MMM d", Locale.forLanguageTag(AppLanguage.effectiveTag(this)));
    }
    // The date uses PublicFeed's fixed game offset, not the device zone, and is set only when the
    // text changes.
    String date =
        clockDateFormat.format(
            Instant.ofEpochMilli(now).atOffset(PublicFeed.APOCALYPSE));
    if (!date.contentEquals(clockDate.getText())) {
      clockDate.setText(date);
    }
    // Time to reset is shown as zero-padded hours and minutes. For example, 3725 seconds gives
    // "01" and "02", and leftover seconds are dropped.
    long seconds = PublicFeed.secondsUntilReset(now);
    reset.setText(
        getString(
            R.string.app_reset_in,
            String.format(Locale.ROOT, "%02d", seconds / 3600),
            String.format(Locale.ROOT, "%02d", (seconds % 3600) / 60)));
    renderRose();
  }

  /**
   * Marks the fetch as running, then fetches off the main thread. A failure leaves the old feed in
   * place. The result is applied on the main thread, where it resyncs the clock, caches the raw
   * feed and re-renders.
   */
  private void fetchFeed() {
    if (fetching || destroyed) {
      return;
    }
    fetching = true;
    lastAttemptElapsed = SystemClock.elapsedRealtime();
    if (selected == HOME) {
      refresh.setEnabled(false);
    }
    feedStatus.setText(getString(R.string.app_updating_hub));
    network.execute(
        () -> {
          PublicFeed value = null;
          try {
            value = PublicFeed.fetch();
          } catch (Exception ignored) {
            // The cached feed remains visible when the website cannot be reached.
          }
          PublicFeed fetched = value;
          handler.post(
              () -> {
                if (destroyed) {
                  return;
                }
                fetching = false;
                refresh.setEnabled(true);
                cached = fetched == null;
                if (fetched != null) {
                  feed = fetched;
                  lastFetchElapsed = SystemClock.elapsedRealtime();
                  // Only a positive server time resyncs the clock. Otherwise the previous anchor,
                  // or the device clock, stays in use.
                  if (fetched.serverTime > 0) {
                    syncedServerTime = fetched.serverTime;
                    syncedElapsed = lastFetchElapsed;
                  }
                  // The raw text is stored under the same key onCreate reads, so the next launch
                  // starts from this feed.
                  getPreferences(MODE_PRIVATE)
                      .edit()
                      .putString("public_feed", fetched.raw)
                      .apply();
                }
                renderFeed();
                updateClock();
                // An open all-codes screen is rebuilt so it lists the new codes.
                if (showingAllCodes) {
                  showAllCodes();
                }
              });
        });
  }

  private void renderFeed() {
    // Code rows are cleared first, so repeated renders never stack duplicates.
    codeRows.removeAllViews();
    if (feed == null) {
      roseCount.setText("—");
      roseReward.setText(getString(R.string.app_waiting_website));
      codeRows.addView(label(getString(R.string.app_connect_codes), 13, MUTED, false));
      feedStatus.setText(getString(R.string.app_data_unavailable));
      return;
    }
    renderRose();
    codeCount.setText(getString(R.string.app_codes_listed, Integer.toString(feed.codes.size())));
    // Home shows at most the first three codes; the full list is on the all-codes screen.
    for (int i = 0; i < Math.min(3, feed.codes.size()); i++) {
      addCode(codeRows, feed.codes.get(i));
    }
    if (feed.codes.isEmpty()) {
      codeRows.addView(label(getString(R.string.app_no_codes), 13, MUTED, false));
    }
    String checked = "Lastz-hub";
    // A timestamp that cannot be parsed counts as stale.
    boolean stale = true;
    try {
      Instant checkedInstant = Instant.parse(feed.checkedAt);
      // A feed counts as stale once its check time is more than six hours (21,600,000 ms) behind
      // the synced clock.
      stale = clockNow() - checkedInstant.toEpochMilli() > 6 * 60 * 60 * 1_000L;
      checked =
          getString(
              R.string.app_checked_at,
              DateTimeFormatter.ofPattern(
                      "MMM d, h:mm a", Locale.forLanguageTag(AppLanguage.effectiveTag(this)))
                  .format(checkedInstant.atZone(ZoneId.systemDefault())));
    } catch (Exception ignored) {
      // Preserve the product label when the source timestamp is malformed.
    }
    // The prefix is "offline saved" when the last fetch failed, "saved from website" when the data
    // is stale or its status is not "live", and empty otherwise. It goes before the checked-at
    // text.
    feedStatus.setText(
        (cached
                ? getString(R.string.app_offline_saved)
                : ((stale || !"live".equals(feed.status))
                    ? getString(R.string.app_saved_website)
                    : ""))
            + checked);
  }

  /**
   * The rose values are shown only while currentRose accepts the synced time. Outside that window
   * a dash and a "check shortly" note appear instead.
   */
  private void renderRose() {
    if (feed == null) return;
    boolean current = feed.currentRose(clockNow());
    roseCount.setText(current ? Integer.toString(feed.roses) : "—");
    roseReward.setText(
        current
            ? NativeStrings.text(this, feed.reward)
            : getString(R.string.app_awaiting_rose));
    roseWeek.setText(
        current
            ? (cached ? getString(R.string.app_saved_prefix) : "") + NativeStrings.text(this, feed.duration)
            : getString(R.string.app_check_shortly));
  }

  /**
   * Each code becomes a left-to-right monospace button that copies the bare code to the clipboard,
   * followed by a one-pixel divider.
   */
  private void addCode(LinearLayout parent, String code) {
    Button entry =
        button(
            code + "   ⧉",
            () -> {
              ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
              clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_gift_code), code));
              toast(getString(R.string.app_gift_copied));
            },
            false);
    entry.setTextDirection(View.TEXT_DIRECTION_LTR);
    entry.setTypeface(Typeface.create("monospace", Typeface.BOLD));
    entry.setTextSize(13);
    entry.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    entry.setContentDescription(getString(R.string.app_copy_code, code));
    parent.addView(entry, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    parent.addView(divider(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
  }

  /**
   * Any earlier all-codes view is removed before rebuilding, so a refetch replaces it. selectTab
   * only hides it, and it stays in content until the next rebuild.
   */
  private void showAllCodes() {
    if (allCodes != null) {
      content.removeView(allCodes);
    }
    LinearLayout page = column();
    page.setPadding(dp(20), dp(20), dp(20), dp(20));
    page.addView(button(getString(R.string.app_back_home), () -> selectTab(HOME), false));
    page.addView(label(getString(R.string.app_gift_codes), 26, TEXT, true));
    TextView text = label(getString(R.string.app_code_detail), 13, MUTED, false);
    text.setPadding(0, dp(8), 0, dp(16));
    page.addView(text);
    if (feed != null) {
      for (String code : feed.codes) {
        addCode(page, code);
      }
    }
    // With no feed or an empty code list, a hint to refresh is shown instead.
    if (feed == null || feed.codes.isEmpty()) {
      page.addView(label(getString(R.string.app_no_codes_refresh), 14, MUTED, false));
    }
    Button redemption =
        button(
            getString(R.string.app_open_redemption),
            () -> openPage(COMMANDER, SITE + "/commander-profile#giftBox"),
            true);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(20);
    page.addView(redemption, params);
    allCodes = scroll(page);
    content.addView(allCodes);
    home.setVisibility(View.GONE);
    showingAllCodes = true;
  }

  /**
   * Checks run in order: a URL that returns to the hub, a Migration fallback, then path prefixes.
   * For example, "/svs-planner/x" gives SVS, while "/commander-profile/x" falls back, because
   * Commander needs an exact path.
   */
  int tabFor(Uri uri, int fallback) {
    if (MigrationRoute.returnsToHub(uri.toString())) return MIGRATION;
    if (fallback == MIGRATION) return MIGRATION;
    String path = uri.getPath() == null ? "/" : uri.getPath();
    if (path.startsWith("/Decode/")) return LIVE_DATA;
    if (path.startsWith("/svs-planner")) return SVS;
    if (path.equals("/commander-profile") || path.equals("/link-last-z")) return COMMANDER;
    return fallback;
  }

  void websiteSignedOut(FeaturePage source) {
    // Ignored when a sign-out is already running, the activity is gone, or the calling page is no
    // longer the one held in its slot.
    if (signingOut || destroyed || pages[source.tab] != source) {
      return;
    }
    FeaturePage migration = pages[MIGRATION];
    if (migration != null && MigrationRoute.isHub(migration.migrationReturn)) {
      signedOutMigrationReturn = migration.migrationReturn;
    }
    // Home is selected before signingOut is set, because selectTab does nothing once the flag is
    // on.
    selectTab(HOME);
    signingOut = true;
    for (int i = 0; i < pages.length; i++) {
      FeaturePage page = pages[i];
      if (page != null) {
        // Each slot is cleared before teardown, so later page() calls create fresh pages. WebView
        // destroy is posted to run after this method returns.
        pages[i] = null;
        page.destroy();
        page.web.stopLoading();
        content.removeView(page.frame);
        handler.post(page.web::destroy);
      }
    }
    if (fileCallback != null) {
      fileCallback.onReceiveValue(null);
      fileCallback = null;
      imageUpload = false;
    }
    ShieldPush.accountChanged(this, collector.websiteOrigin(), true);
    // Navigation stays blocked until the collector's callback clears signingOut.
    collector.clearWebsiteLogin(
        () -> {
          signingOut = false;
          if (!destroyed) {
            toast(getString(R.string.app_signed_out));
          }
        });
  }

  void collectorAccountChanged(String origin, boolean personalProfileSynced) {
    if (signingOut) return;
    Uri uri = Uri.parse(origin);
    if (trusted(uri)) {
      String trustedOrigin = "https://" + uri.getHost().toLowerCase(Locale.ROOT);
      collector.accountChanged(trustedOrigin, personalProfileSynced);
      ShieldPush.accountChanged(this, collector.websiteOrigin(), personalProfileSynced);
    }
  }

  /**
   * Accepts only https, with no user info, the default or 443 port, and the site host with or
   * without its www prefix, compared without case. A null URI is rejected.
   */
  static boolean trusted(Uri uri) {
    return uri != null
        && "https".equalsIgnoreCase(uri.getScheme())
        && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && ("www.survivor-portal.example".equalsIgnoreCase(uri.getHost())
            || "survivor-portal.example".equalsIgnoreCase(uri.getHost()));
  }

  void external(Uri uri) {
    try {
      if ("intent".equals(uri.getScheme()) || "lastzapp".equals(uri.getScheme())) {
        if ("intent".equals(uri.getScheme())) {
          // For intent URIs only the embedded data URI is used. An intent with no data becomes
          // null and falls through to the return.
          uri = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        if (uri != null
            && "lastzapp".equals(uri.getScheme())
            && "login".equals(uri.getHost())) {
          // A login link is forwarded only with a UUID-shaped token (8-4-4-4-12 hex digits) and a
          // trusted source URL, and it goes only to the game's package.
          String token = uri.getQueryParameter("token");
          String source = uri.getQueryParameter("url");
          if (token != null
              && token.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
              && source != null
              && trusted(Uri.parse(source))) {
            startActivity(
                new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage("com.readygo.barrel.gp"));
          }
        }
        return;
      }
      // Schemes outside this list get an "unsupported link" toast instead of an intent.
      if (!"https".equals(uri.getScheme())
          && !"http".equals(uri.getScheme())
          && !"mailto".equals(uri.getScheme())
          && !"tel".equals(uri.getScheme())
          && !"tg".equals(uri.getScheme())
          && !"discord".equals(uri.getScheme())
          && !"whatsapp".equals(uri.getScheme())) {
        toast(getString(R.string.app_unsupported_link));
        return;
      }
      // The chooser leaves out this activity, so a site link is not routed back into the app. Any
      // failure, including no handler, ends in a toast.
      startActivity(
          Intent.createChooser(
                  new Intent(Intent.ACTION_VIEW, uri)
                      .addCategory(Intent.CATEGORY_BROWSABLE),
                  getString(R.string.app_open_with))
              .putExtra(
                  Intent.EXTRA_EXCLUDE_COMPONENTS,
                  new ComponentName[] {new ComponentName(this, MainActivity.class)}));
    } catch (Exception failure) {
      toast(getString(R.string.app_could_not_open_app));
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The collector sees every result first, whatever the request code.
    collector.activityResult(this, request, result);
    if (request == PICK_FILE && fileCallback != null) {
      Uri[] uris = null;
      if (result == RESULT_OK && data != null) {
        // Multiple picks arrive as ClipData, a single pick as data. A cancelled or empty result
        // leaves uris null.
        if (data.getClipData() != null) {
          uris = new Uri[data.getClipData().getItemCount()];
          for (int index = 0; index < uris.length; index++) {
            uris[index] = data.getClipData().getItemAt(index).getUri();
          }
        } else if (data.getData() != null) {
          uris = new Uri[] {data.getData()};
        }
      }
      ValueCallback<Uri[]> callback = fileCallback;
      // The callback is taken and cleared before the async check, so no later path can answer it a
      // second time.
      fileCallback = null;
      if (imageUpload && uris != null) {
        Uri[] selected = uris;
        new Thread(
                () -> {
                  // Image uploads accept exactly one file, so any multi-selection starts invalid
                  // and is rejected after the first item. A file must have an allowed image type,
                  // open to a non-null stream, and hold between 1 and 2,097,152 bytes; reading
                  // stops as soon as the limit is passed.
                  boolean valid = selected.length == 1;
                  for (Uri uri : selected) {
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                      String type = getContentResolver().getType(uri);
                      if (!ExportPolicy.imageType(type) || input == null) {
                        valid = false;
                        break;
                      }
                      byte[] scratch = new byte[8192];
                      int read;
                      int total = 0;
                      while ((read = input.read(scratch)) != -1) {
                        total += read;
                        if (total > 2_097_152) {
                          valid = false;
                          break;
                        }
                      }
                      valid &= total > 0;
                    } catch (Exception invalid) {
                      valid = false;
                    }
                    if (!valid) {
                      break;
                    }
                  }
                  boolean finalValid = valid;
                  handler.post(
                      () -> {
                        // After destroy the page still gets an answer, null, without a toast.
                        if (destroyed) {
                          callback.onReceiveValue(null);
                        } else {
                          callback.onReceiveValue(finalValid ? selected : null);
                          if (!finalValid) {
                            toast(getString(R.string.migration_image_invalid));
                          }
                        }
                      });
                },
                "recruitment-image-check")
            .start();
      } else {
        callback.onReceiveValue(uris);
      }
      // The flag is reset for every PICK_FILE result, so the next chooser starts without the image
      // check unless it sets the flag again.
      imageUpload = false;
    }
    if (request == SAVE_FILE) {
      exports.result(result, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // The collector handles its own request codes before the shield and update permissions are
    // checked.
    collector.permissionResult(this, request);
    // Shield reminder notification permission.
    if (request == 53) {
      if (ShieldPush.allowed(this)) {
        ShieldPush.reconcile(this, true);
      } else {
        ShieldPush.disable(this);
      }
    }
    // Update notification permission.
    if (request == PushUpdates.PERMISSION_REQUEST) {
      PushUpdates.reconcile(this);
      updateStatus.setText(PushUpdates.status(this));
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    updateHeaderAnimation();
    // Regaining focus restarts the four-second push prompt delay.
    if (focused && !destroyed) {
      handler.removeCallbacks(pushPrompt);
      handler.postDelayed(pushPrompt, 4000);
    }
  }


  /**
   * Only one check runs at a time. The installed version defaults to Long.MAX_VALUE, so if it
   * cannot be read nothing is offered. An automatic check offers a release only when its code
   * differs from the last one offered or a day has passed; an explicit check always offers it and
   * reports each outcome in a toast.
   */
  void checkAppUpdate(boolean explicit) {
    if (checkingUpdate || destroyed) {
      return;
    }
    checkingUpdate = true;
    lastUpdateCheck = SystemClock.elapsedRealtime();
    if (explicit) {
      toast(getString(R.string.app_checking_update));
    }
    network.execute(
        () -> {
          AppRelease latest = null;
          long installed = Long.MAX_VALUE;
          try {
            latest = AppRelease.fetch(getPackageName());
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            installed =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
          } catch (Exception offlineOrRejected) {
            // Automatic checks never block the app; explicit checks explain themselves.
          }
          AppRelease found = latest;
          long currentVersion = installed;
          handler.post(
              () -> {
                checkingUpdate = false;
                if (destroyed) {
                  return;
                }
                if (found == null) {
                  if (explicit) {
                    toast(getString(R.string.app_update_unavailable));
                  }
                } else if (found.code <= currentVersion) {
                  if (explicit) {
                    toast(getString(R.string.app_latest_app));
                  }
                } else {
                  SharedPreferences releases =
                      getSharedPreferences("app_releases", MODE_PRIVATE);
                  if (explicit
                      || releases.getLong("offered_code", 0) != found.code
                      || System.currentTimeMillis()
                          - releases.getLong("offered_at", 0)
                          >= 24 * 60 * 60 * 1000L) {
                    offerRelease(found, 0);
                  }
                }
              });
        });
  }

  /**
   * Waits for window focus, retrying once a second up to twenty times, then gives up. The offered
   * code and time are saved before the dialog shows, so the daily limit applies even if the user
   * ignores it.
   */
  private void offerRelease(AppRelease release, int attempts) {
    if (destroyed) {
      return;
    }
    if (!hasWindowFocus()) {
      if (attempts < 20) {
        handler.postDelayed(() -> offerRelease(release, attempts + 1), 1_000);
      }
      return;
    }
    getSharedPreferences("app_releases", MODE_PRIVATE)
        .edit()
        .putLong("offered_code", release.code)
        .putLong("offered_at", System.currentTimeMillis())
        .apply();
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.app_release_available, release.version))
        .setMessage(
            NativeStrings.text(this, release.notes)
                + "\n\n"
                + getString(R.string.app_release_explanation))
        .setPositiveButton(
            getString(R.string.app_download_update),
            (dialog, which) -> AppUpdater.request(this, release))
        .setNegativeButton(getString(R.string.app_later), (dialog, which) -> {})
        .show();
  }

  /**
   * Runs every second while resumed. It updates the clock and logo animation, refreshes install
   * status only on More and only when the text changes, and retries the feed five minutes after
   * the last attempt.
   */
  private final Runnable tick =
      new Runnable() {
        @Override
        public void run() {
          updateClock();
          updateHeaderAnimation();
          if (selected == MORE && installStatus != null) {
            String updateState = AppUpdater.status(MainActivity.this);
            if (!updateState.contentEquals(installStatus.getText())) {
              installStatus.setText(updateState);
            }
          }
          if (SystemClock.elapsedRealtime() - lastAttemptElapsed > 300_000) {
            fetchFeed();
          }
          handler.postDelayed(this, 1_000);
        }
      };

  /**
   * Hides the keyboard for whichever view currently has focus. With no focused view there is
   * nothing to hide.
   */
  private void hideKeyboard() {
    View activeView = getCurrentFocus();
    if (activeView != null) {
      InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
    }
  }

  void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  LinearLayout row() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  private LinearLayout card() {
    LinearLayout layout = column();
    layout.setPadding(dp(14), dp(16), dp(14), dp(14));
    layout.setBackground(rounded(PANEL, LINE, appearance.radius));
    return layout;
  }

  private View divider() {
    View view = new View(this);
    view.setBackgroundColor(LINE);
    return view;
  }

  /**
   * "tnum" selects tabular figures so digits keep equal widths. Bold here means the medium
   * sans-serif family, not a synthetic bold.
   */
  TextView label(String value, int sp, int color, boolean bold) {
    TextView text = new TextView(this);
    text.setText(value);
    text.setTextSize(sp);
    text.setTextColor(color);
    text.setFontFeatureSettings("tnum");
    if (bold) {
      text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
    return text;
  }

  private TextView kicker(String value, int color) {
    TextView text = label(value, 10, color, true);
    text.setLetterSpacing(0.04f);
    return text;
  }

  /**
   * Primary buttons get an accent fill and dark background-colour text; the others are transparent
   * with normal text. Both are at least 48 dp tall.
   */
  Button button(String value, Runnable action, boolean primary) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(13);
    button.setTextColor(primary ? BG : TEXT);
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setPadding(dp(12), dp(8), dp(12), dp(8));
    button.setBackground(
        rounded(primary ? ORANGE : Color.TRANSPARENT, primary ? ORANGE : Color.TRANSPARENT, 10));
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * The radius is given in dp and converted here, and the stroke is always 1 dp.
   */
  private GradientDrawable rounded(int fill, int stroke, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radius));
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  /**
   * fillViewport stretches short content to the full height, and the match-parent layout params
   * let it fill the content frame.
   */
  private ScrollView scroll(View child) {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    scroll.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    return scroll;
  }

  /**
   * Large text means a system font scale of 1.5 or more. That switches several layouts to stacked,
   * taller variants.
   */
  private boolean largeText() {
    return getResources().getConfiguration().fontScale >= 1.5f;
  }

  /**
   * Converts dp to pixels and rounds to the nearest pixel. For example, 34 dp at density 2.75 is
   * 93.5, which rounds to 94.
   */
  int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
