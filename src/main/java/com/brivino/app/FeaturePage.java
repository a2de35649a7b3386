/*
 * Runs one tab of the app as a WebView page with its own header buttons and a loading and error
 * overlay drawn over the WebView. The WebViewClient serves a few same-site subresources from app
 * assets, sends navigations to other tabs or to app.external, and spots the end of a website
 * sign-out. Once a page commits, present() injects presentationScript once per document and hides
 * the overlay after the next visual-state callback. Every async JavaScript callback checks
 * documentGeneration, which resetDocument() bumps, so replies from an older document are dropped.
 * The live-data tab gates its overlay on an in-page access probe, the commander tab reads UID
 * status every second while resumed, and blob or data exports are read through page JavaScript
 * before going to app.exports.
 */
package com.brivino.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeaturePage {
    /**
     * Script text cache keyed by asset name and shared by every page in the process; readAsset
     * locks on this map, so concurrent first reads of a name load it once.
     */
    private static final Map<String, String> ASSETS = new HashMap<>();
    final WebView web;
    /**
     * URL this page was last told to load or saw start; load() compares against it to skip repeat
     * requests, and the retry button reloads it.
     */
    String requestedUrl;
    /**
     * Page the migration tab's return button goes back to; onPageStarted fills it from
     * MigrationRoute.destination, and while null the button loads the tab's default URL.
     */
    String migrationReturn;
    final int tab;
    final FrameLayout frame;
    final MainActivity app;
    /**
     * Set by error() and cleared by loading(); while true, present() does nothing and the overlay
     * stays on the error message.
     */
    private boolean failed;
    private boolean resumed;
    private final LinearLayout overlay;
    private final ProgressBar spinner;
    private final TextView message;
    private final Button retry;
    private Button migrationAction;
    private Button uidAction;
    /**
     * Per-document flags that resetDocument() clears, so each new document gets the full
     * presentation and UID scripts injected exactly once.
     */
    private boolean presentationInstalled;
    private boolean uidInstalled;
    /**
     * Export state: exportPolling stops a second poll loop from starting, exportDocument holds the
     * URL the export began on, and exportName is the file name the page reported, or empty.
     */
    private boolean exportPolling;
    private String exportDocument;
    private String exportName = "";
    /**
     * Bumped on every document reset; async callbacks capture it and give up if it has changed, so
     * a late reply never touches a newer page.
     */
    private int documentGeneration;
    private boolean documentReady;
    /**
     * Login cookie string captured when the page started; the live access check compares it with
     * the current cookies to notice a sign-in change.
     */
    private String documentLoginCookies;
    /**
     * True only at construction or while a live-data document is waiting for an access check:
     * onPageStarted clears it, and resume() and pause() set it again once a document is ready.
     */
    private boolean liveAccessRequired = true;
    private boolean liveAccessRunning;
    private int liveAccessGeneration;
    private boolean disposed;
    /**
     * Back-navigation guard: historyBackFrom and historyBackAt record where and when goBack()
     * started, and historyBackPending makes the next goBack() return false.
     */
    private boolean historyBackPending;
    private String historyBackFrom;
    private long historyBackAt;
    /**
     * Volatile because shouldInterceptRequest, which sets it, runs off the UI thread while the
     * navigation callbacks that read it do not.
     */
    private volatile boolean logoutPosted;
    private AlertDialog jsDialog;
    private final String uidScript;
    private final String presentationScript;
    /**
     * Polls UID status every second while the page is resumed and the activity is alive; resume()
     * removes any queued copy before posting, and pause() removes it, so at most one chain runs.
     */
    private final Runnable uidTicker = new Runnable() {
        @Override
        public void run() {
            if (resumed && !app.destroyed) {
                // Only reads the status global; the script that fills it is injected by
                // refreshUidStatus once the document is ready.
                if (tab == MainActivity.COMMANDER && documentReady && isTrustedPage()) readUidStatus();
                app.handler.postDelayed(this, 1000L);
            }
        }
    };

    FeaturePage(MainActivity owner, int tabIndex) {
        app = owner;
        tab = tabIndex;
        // Only COMMANDER uses the UID status script, so other tabs skip the asset read.
        uidScript = tab == MainActivity.COMMANDER ? readAsset("uid-status.js") : "";
        // Built once per page: the mobile and image scripts, a label global, the language global
        // (JSONObject.quote turns the language into a JS string literal), then the language and
        // presentation scripts, so each global exists before the scripts that follow it in the
        // same evaluation.
        presentationScript = readAsset("migration-mobile.js") + "\n"
                + imageSetup() + readAsset("migration-images.js")
                + "\nwindow.__LZH_APP_LANGUAGE={language:" + JSONObject.quote(
                AppLanguage.webLanguage(app))
                + "};\n" + readAsset("app-language.js") + "\n"
                + readAsset("app-presentation.js");

        // The whole tab starts hidden; this class never shows it, it only fills it.
        frame = new FrameLayout(app);
        frame.setBackgroundColor(MainActivity.BG);
        frame.setVisibility(View.GONE);
        LinearLayout page = app.column();
        // The migration tab gets a full-width return button above the page; it stays hidden until
        // a non-hub migration page starts or is presented.
        if (tab == MainActivity.MIGRATION) {
            migrationAction = app.button(
                    app.getString(R.string.migration_return), () -> {
                        String target = migrationReturn;
                        load(target == null ? app.defaultUrl(tab) : target);
                    }, false);
            migrationAction.setVisibility(View.GONE);
            page.addView(migrationAction, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Live-data header: one button reloads the tab's default page, the other opens collector
        // status; each takes half the width through layout weight 1.
        if (tab == MainActivity.LIVE_DATA) {
            LinearLayout header = app.row();
            header.setPadding(app.dp(8), app.dp(4), app.dp(8), app.dp(4));
            header.addView(app.button(app.getString(R.string.app_tab_live_data),
                    () -> load(app.defaultUrl(tab)), true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(app.button(app.getString(R.string.app_collector_status),
                    app::showCollectorStatus, false),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            page.addView(header);
        }
        // Commander header: a profile shortcut plus uidAction, whose label and enabled state
        // follow the page's UID status.
        if (tab == MainActivity.COMMANDER) {
            LinearLayout header = app.row();
            header.setPadding(app.dp(12), app.dp(4), app.dp(12), app.dp(4));
            header.addView(app.button(app.getString(R.string.app_my_profile),
                    () -> load(MainActivity.SITE + "/commander-profile"), false),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            uidAction = app.button(app.getString(R.string.app_checking_uid),
                    () -> load(MainActivity.SITE + "/link-last-z"), true);
            // Disabled until readUidStatus reports a state other than checking.
            uidAction.setEnabled(false);
            header.addView(uidAction,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            page.addView(header);
        }
        // Zero height with weight 1 makes the content area fill whatever the header leaves.
        FrameLayout content = new FrameLayout(app);
        page.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        frame.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        web = new WebView(app);
        web.setBackgroundColor(MainActivity.BG);
        content.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added to the same FrameLayout after the WebView, so it covers the page while loading or
        // after an error.
        overlay = app.column();
        overlay.setGravity(Gravity.CENTER);
        overlay.setPadding(app.dp(28), app.dp(28), app.dp(28), app.dp(28));
        overlay.setBackgroundColor(MainActivity.BG);
        spinner = new ProgressBar(app);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(MainActivity.ORANGE));
        overlay.addView(spinner, new LinearLayout.LayoutParams(app.dp(32), app.dp(32)));
        message = app.label(app.getString(R.string.app_opening, app.tabLabel(tab)), 16,
                MainActivity.TEXT, false);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, app.dp(20), 0, app.dp(16));
        overlay.addView(message);
        // Goes through load(), which swaps a null or untrusted requestedUrl for the tab's default
        // page.
        retry = app.button(app.getString(R.string.app_try_again), () -> load(requestedUrl),
                true);
        retry.setVisibility(View.GONE);
        overlay.addView(retry);
        content.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // JavaScript and DOM storage stay on because every injected script and prompt bridge needs
        // them.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // File and content URLs are blocked and mixed content refused, so only network and
        // intercepted responses fill the page.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // Appends an app marker to the stock user agent instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " BriviNoApp/2.0");
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are accepted for the page's own site only; third-party cookies stay off for this
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Notes whether the latest main-frame /logout request was a POST; a GET sets it
                // false, so only a posted logout can later count as signing out.
                if (request.isForMainFrame() && MainActivity.trusted(uri)
                        && "/logout".equals(uri.getPath())) {
                    logoutPosted = "POST".equals(request.getMethod());
                }
                // Theme CSS is built by AppTheme on each request and sent with no-store, so a
                // theme change shows on the next fetch; a query string makes the request fall
                // through to the network.
                if (!request.isForMainFrame()
                        && "GET".equals(request.getMethod())
                        && MainActivity.trusted(uri)
                        && "/__brivino_android_theme.css".equals(uri.getPath())
                        && uri.getQuery() == null) {
                    try {
                        Map<String, String> headers = Collections.singletonMap(
                                "Cache-Control", "no-store");
                        return new WebResourceResponse("text/css", "UTF-8", 200, "OK",
                                headers, new ByteArrayInputStream(AppTheme.cssBytes(app)));
                    } catch (IOException e) {
                        return null;
                    }
                }
                // Hero image for the selected theme, streamed from a raw resource with no-store
                // like the CSS above.
                if (!request.isForMainFrame()
                        && "GET".equals(request.getMethod())
                        && MainActivity.trusted(uri)
                        && "/__brivino_theme_hero.png".equals(uri.getPath())
                        && uri.getQuery() == null) {
                    Map<String, String> headers = Collections.singletonMap(
                            "Cache-Control", "no-store");
                    return new WebResourceResponse("image/png", null, 200, "OK",
                            headers, app.getResources().openRawResource(
                            AppTheme.selected(app).art));
                }
                // The remaining overrides apply only to trusted subresource GETs; main-frame and
                // non-GET requests go straight to the default handling.
                if (!request.isForMainFrame()
                        && "GET".equals(request.getMethod())
                        && MainActivity.trusted(uri)) {
                    String path = uri.getPath();
                    // Two fixed paths map to bundled assets, and the first path alone decides the
                    // type: game-data.css gives text/css from resources-page.css, otherwise JSON
                    // from resources-finder-i18n.json.
                    if ("/Decode/game-data.css".equals(path)
                            || "/Decode/game-data/finder-i18n.json".equals(path)) {
                        boolean stylesheet = "/Decode/game-data.css".equals(path);
                        try {
                            Map<String, String> headers = Collections.singletonMap(
                                    "Cache-Control", "no-store");
                            return new WebResourceResponse(
                                    stylesheet ? "text/css" : "application/json",
                                    "UTF-8", 200, "OK", headers,
                                    app.getAssets().open(stylesheet
                                            ? "resources-page.css"
                                            : "resources-finder-i18n.json"));
                        } catch (IOException ignored) {
                            return null;
                        }
                    }
                    // Prefixes the bundled script with a line that sets the language global,
                    // joined through SequenceInputStream so the asset is never copied into one
                    // buffer.
                    if ("/Decode/game-data.js".equals(path)) {
                        byte[] bootstrap = ("window.__LZH_APP_LANGUAGE={language:"
                                + JSONObject.quote(AppLanguage.webLanguage(app))
                                + "};\n").getBytes(StandardCharsets.UTF_8);
                        try {
                            Map<String, String> headers = Collections.singletonMap(
                                    "Cache-Control", "no-store");
                            return new WebResourceResponse(
                                    "application/javascript", "UTF-8", 200, "OK",
                                    headers, new SequenceInputStream(
                                    new ByteArrayInputStream(bootstrap),
                                    app.getAssets().open("resources-page.js")));
                        } catch (IOException ignored) {
                            return null;
                        }
                    }
                    // Only this path requires an empty query; the translator and i18n paths below
                    // match with any query.
                    if ("/__brivino_app_language.css".equals(path)
                            && uri.getQuery() == null) {
                        try {
                            return new WebResourceResponse("text/css", "UTF-8",
                                    app.getAssets().open("app-language.css"));
                        } catch (IOException ignored) {
                            return null;
                        }
                    }
                    // Both the site's translator path and the app path get the same bundled
                    // translator, again prefixed with the language global.
                    if ("/assets/translator.js".equals(path)
                            || "/__brivino_app_translator.js".equals(path)) {
                        byte[] bootstrap = ("window.__LZH_APP_LANGUAGE={language:"
                                + JSONObject.quote(AppLanguage.webLanguage(app))
                                + "};\n").getBytes(StandardCharsets.UTF_8);
                        try {
                            return new WebResourceResponse(
                                    "application/javascript", "UTF-8",
                                    new SequenceInputStream(
                                    new ByteArrayInputStream(bootstrap),
                                    app.getAssets().open("app-translator.js")));
                        } catch (IOException ignored) {
                            return null;
                        }
                    }
                    // Only the listed language codes match, so a request path never reaches the
                    // assets folder unchecked; for example /assets/i18n/zh-TW.json is served from
                    // i18n/zh-TW.json.
                    if (path != null && path.matches(
                            "/assets/i18n/(en|es|pt|fr|de|tr|ru|ar|ko|ja|zh-CN|zh-TW|it|th|id|vi)\\.json")) {
                        try {
                            return new WebResourceResponse("application/json", "UTF-8",
                                    app.getAssets().open(
                                    "i18n/" + path.substring(path.lastIndexOf('/') + 1)));
                        } catch (IOException ignored) {
                            return null;
                        }
                    }
                }
                // Anything not matched above goes to the network as usual.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so a destroyed page goes nowhere.
                if (disposed) return true;
                Uri uri = request.getUrl();
                // Subframes may load trusted URLs in place; any other subframe navigation is
                // cancelled.
                if (!request.isForMainFrame()) return !MainActivity.trusted(uri);
                // Untrusted top-level links never load here; they go to app.external only when
                // this page is in front and showing a trusted page, and are dropped otherwise.
                if (!MainActivity.trusted(uri)) {
                    if (resumed && isTrustedPage()) app.external(uri);
                    return true;
                }
                // Rewrites the URL through AppLiveRoutes and reloads through load() when the
                // canonical form differs.
                String canonical = AppLiveRoutes.destination(uri.toString());
                if (!canonical.equals(uri.toString())) {
                    load(canonical);
                    return true;
                }
                // A redirect away from /logout right after a posted logout means the sign-out
                // finished, so the app is told and the redirect target is not loaded.
                if (logoutPosted && request.isRedirect()
                        && !"/logout".equals(uri.getPath())) {
                    logoutPosted = false;
                    app.websiteSignedOut(FeaturePage.this);
                    return true;
                }
                // While paused the page may navigate freely; tab routing and history bookkeeping
                // below apply only to the tab in front.
                if (!resumed) return false;
                // A user tap starts a fresh navigation, so any pending back guard is dropped.
                if (request.hasGesture() && !request.isRedirect()) resetHistoryBack();
                // Migration links are passed through app.migrationUrl and reloaded when it changes
                // them; redirects are left alone.
                if (tab == MainActivity.MIGRATION && !request.isRedirect()) {
                    String migration = app.migrationUrl(uri.toString());
                    if (!migration.equals(uri.toString())) {
                        load(migration);
                        return true;
                    }
                }
                String path = uri.getPath();
                // A bare root URL with no query or fragment belongs to HOME, and the root with
                // fragment "artemis" to ARTEMIS; neither loads here.
                if ("/".equals(path) && uri.getQuery() == null
                        && (uri.getFragment() == null || uri.getFragment().isEmpty())) {
                    app.selectTab(MainActivity.HOME);
                    return true;
                }
                if ("/".equals(path) && "artemis".equals(uri.getFragment())) {
                    app.selectTab(MainActivity.ARTEMIS);
                    return true;
                }
                // A URL owned by another tab is opened there and cancelled here.
                int owner = app.tabFor(uri, tab);
                if (owner != tab) {
                    app.openPage(owner, uri.toString());
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (disposed) return;
                // A new document invalidates every callback and flag tied to the previous one.
                resetDocument();
                resetUidAction();
                // Cleared here so a fresh document is shown without a live access check; resume()
                // or pause() set it again.
                liveAccessRequired = false;
                // Cookie snapshot is taken only for trusted URLs; null makes a later live access
                // check reload the default page.
                documentLoginCookies = MainActivity.trusted(Uri.parse(url))
                        ? LoginCookies.request(CookieManager.getInstance().getCookie(url))
                        : null;
                exportPolling = false;
                if (tab == MainActivity.MIGRATION) {
                    // A migration URL carrying a payload sets the return target, and the return
                    // button is hidden on the hub itself.
                    String payload = MigrationRoute.destination(url);
                    if (payload != null) migrationReturn = app.migrationUrl(payload);
                    if (migrationAction != null) {
                        migrationAction.setVisibility(
                                MigrationRoute.isHub(url) ? View.GONE : View.VISIBLE);
                    }
                }
                requestedUrl = url;
                loading();
                // If an untrusted page still starts loading, it is stopped and the overlay shows
                // an external-page error.
                if (!MainActivity.trusted(Uri.parse(url))) {
                    view.stopLoading();
                    error(app.getString(R.string.app_page_external));
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Presenting at first paint lets the presentation script run before the load
                // finishes; present() makes sure it is injected only once.
                historyCommitted(url);
                present();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (disposed) return;
                // Posted logout without a redirect: when any trusted page other than /logout
                // finishes, the sign-out is treated as done.
                if (logoutPosted && MainActivity.trusted(Uri.parse(url))
                        && !"/logout".equals(Uri.parse(url).getPath())) {
                    logoutPosted = false;
                    app.websiteSignedOut(FeaturePage.this);
                    return;
                }
                logoutPosted = false;
                historyCommitted(url);
                present();
                // Cookies are flushed to storage and the app told about a possible account change
                // after each trusted load.
                if (MainActivity.trusted(Uri.parse(url))) {
                    CookieManager.getInstance().flush();
                    app.collectorAccountChanged(url, false);
                }
                // A marketplace URL that loads without a .market-shell element shows the pending
                // message; evaluateJavascript returns JSON, so false arrives as the string false,
                // and the URL check drops replies from pages left since.
                if (isMarketplace(Uri.parse(url))) {
                    view.evaluateJavascript("!!document.querySelector('.market-shell')",
                            value -> {
                                if (!app.destroyed && url.equals(web.getUrl())
                                        && "false".equals(value)) {
                                    error(app.getString(R.string.app_market_pending));
                                }
                            });
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // Catches same-document URL changes that start no new page; only after a full
                // load, so partial loads wait for onPageFinished.
                if (view.getProgress() == 100) {
                    historyCommitted(url);
                    present();
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend,
                    Message resend) {
                // Decline the resubmission and load the page again with a fresh request.
                dontResend.sendToTarget();
                // Target choice: requestedUrl if trusted, else the WebView's URL if trusted, else
                // the tab default; posted so the reload starts after this callback returns.
                String raw = requestedUrl != null && MainActivity.trusted(Uri.parse(requestedUrl))
                        ? requestedUrl
                        : view.getUrl();
                String target = raw != null && MainActivity.trusted(Uri.parse(raw))
                        ? raw
                        : app.defaultUrl(tab);
                view.post(() -> {
                    if (!disposed && !app.destroyed) {
                        resetDocument();
                        requestedUrl = target;
                        loading();
                        view.loadUrl(target);
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError webError) {
                // Subresource failures are ignored; only a failed main document shows the
                // connection error and cancels a pending logout.
                if (request.isForMainFrame()) {
                    logoutPosted = false;
                    error(app.getString(R.string.app_connection_failed));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    logoutPosted = false;
                    // A marketplace 404 shows the pending message and status 500 or higher shows a
                    // hub error; other 4xx pages are shown as the server sent them.
                    if (response.getStatusCode() == 404
                            && isMarketplace(request.getUrl())) {
                        error(app.getString(R.string.app_market_pending));
                    } else if (response.getStatusCode() >= 500) {
                        error(app.getString(R.string.app_hub_unavailable));
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                    SslError sslError) {
                // Certificate errors are always refused, never proceeded past.
                handler.cancel();
                error(app.getString(R.string.app_secure_connection_failed));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String text,
                    final JsResult result) {
                // Alerts get only an OK button; confirm and beforeunload dialogs also get Cancel.
                return dialog(url, text, result, false);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String text,
                    final JsResult result) {
                return dialog(url, text, result, true);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String text,
                    final JsResult result) {
                return dialog(url, text, result, true);
            }


            @Override
            public boolean onJsPrompt(WebView view, String url, String text,
                    String value, final JsPromptResult result) {
                // Prompts from trusted pages double as a bridge: two fixed message texts trigger
                // app actions, any other text opens a real prompt dialog, and prompts from
                // untrusted pages are cancelled.
                if (MainActivity.trusted(Uri.parse(url)) && isTrustedPage()) {
                    // Copy request: a null or longer than 65,536 character value is refused;
                    // otherwise it goes to the clipboard and the page gets ok.
                    if ("__lzh_copy_v1__".equals(text)) {
                        if (value == null || value.length() > 65536) {
                            result.cancel();
                            return true;
                        }
                        ClipboardManager clipboard =
                                (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(
                                ClipData.newPlainText("Last Z Hub", value));
                        app.toast(app.getString(R.string.migration_copy_done));
                        result.confirm("ok");
                        return true;
                    }
                    // Export ready: records the name and the current document, and starts
                    // pollExport unless a poll is already running.
                    if ("__lzh_export_ready_v1__".equals(text)) {
                        exportName = value;
                        exportDocument = web.getUrl();
                        if (!exportPolling) {
                            exportPolling = true;
                            pollExport(0);
                        }
                        result.confirm("ok");
                        return true;
                    }
                    // The dialog is kept in jsDialog so destroy() can cancel it; the OK, Cancel
                    // and cancel-listener paths each settle the JsPromptResult.
                    final EditText input = new EditText(app);
                    input.setText(value);
                    jsDialog = new AlertDialog.Builder(app,
                            R.style.Theme_BriviNo_CollectorDialog)
                            .setTitle(R.string.migration_website_dialog)
                            .setMessage(text)
                            .setView(input)
                            .setPositiveButton(android.R.string.ok,
                                    (ignored, button) -> result.confirm(
                                    input.getText().toString()))
                            .setNegativeButton(android.R.string.cancel,
                                    (ignored, button) -> result.cancel())
                            .setOnCancelListener(ignored -> result.cancel())
                            .create();
                    jsDialog.show();
                    return true;
                }
                // Prompts from untrusted pages are cancelled without showing anything.
                result.cancel();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // Returning false for untrusted pages lets WebView cancel the chooser itself.
                if (!isTrustedPage()) return false;
                // A pending chooser callback is answered with null before being replaced, so no
                // earlier request is left waiting.
                if (app.fileCallback != null) app.fileCallback.onReceiveValue(null);
                app.fileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                String[] types = params.getAcceptTypes();
                // Accept types joined and lower-cased; for example image/png and .JPG become
                // image/png,.jpg.
                String accepted = types == null
                        ? ""
                        : String.join(",", types).toLowerCase(Locale.ROOT);
                // Hub pages asking for images, or asking for nothing specific, get an image-only
                // picker limited to JPEG, PNG and WebP.
                app.imageUpload = MigrationRoute.isHub(web.getUrl())
                        && (accepted.isEmpty() || accepted.contains("image")
                        || accepted.contains(".jpg") || accepted.contains(".jpeg")
                        || accepted.contains(".png") || accepted.contains(".webp"));
                // Otherwise the page's own types are passed on only when the first one contains a
                // slash, so a list starting with an extension such as .csv leaves the picker at
                // any type.
                if (app.imageUpload) {
                    intent.setType("image/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES,
                            new String[]{"image/jpeg", "image/png", "image/webp"});
                } else if (types != null && types.length > 0
                        && !types[0].isEmpty() && types[0].contains("/")) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
                }
                // Multiple selection follows the page's chooser mode.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // With no activity able to open documents, the callback gets null at once and the
                // shared picker state is cleared.
                try {
                    app.startActivityForResult(intent, MainActivity.PICK_FILE);
                } catch (Exception e) {
                    callback.onReceiveValue(null);
                    app.fileCallback = null;
                    app.imageUpload = false;
                }
                return true;
            }
        });
        // Every download goes through download(), which ignores untrusted pages.
        web.setDownloadListener((url, agent, disposition, mimeType, length) ->
                download(url, agent, disposition, mimeType));
    }

    /**
     * Shows a native dialog for a trusted page's JavaScript dialog; cancel adds a Cancel button,
     * and dismissing always cancels the JsResult.
     */
    private boolean dialog(String url, String text, final JsResult result,
            boolean cancel) {
        if (!MainActivity.trusted(Uri.parse(url)) || !isTrustedPage()) {
            result.cancel();
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(app,
                R.style.Theme_BriviNo_CollectorDialog)
                .setTitle(R.string.migration_website_dialog)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok,
                        (ignored, button) -> result.confirm())
                .setOnCancelListener(ignored -> result.cancel());
        if (cancel) {
            builder.setNegativeButton(android.R.string.cancel,
                    (ignored, button) -> result.cancel());
        }
        jsDialog = builder.create();
        jsDialog.show();
        return true;
    }

    /**
     * disposed is set first so callbacks already queued bail out; an open JavaScript dialog is
     * cancelled, which settles its result through the cancel listener.
     */
    void destroy() {
        disposed = true;
        pause();
        if (jsDialog != null && jsDialog.isShowing()) jsDialog.cancel();
    }

    /**
     * Null or untrusted input becomes the tab default, then goes through the same canonical and
     * migration rewrites as link clicks.
     */
    void load(String raw) {
        String url = raw == null || !MainActivity.trusted(Uri.parse(raw))
                ? app.defaultUrl(tab)
                : raw;
        url = AppLiveRoutes.destination(url);
        if (tab == MainActivity.MIGRATION) url = app.migrationUrl(url);
        // A repeat request for the URL already loading is ignored; after an error or once the
        // document is ready, the same URL loads again.
        if (failed || documentReady || !url.equals(requestedUrl)) {
            resetHistoryBack();
            resetDocument();
            resetUidAction();
            requestedUrl = url;
            loading();
            // Same URL as shown reloads, otherwise a new load starts.
            if (url.equals(web.getUrl())) web.reload();
            else web.loadUrl(url);
        }
    }

    /**
     * Returns true when a back navigation was started here; false leaves the back press to the
     * caller, and so does any press while a guarded back is still pending.
     */
    boolean goBack() {
        if (disposed) return false;
        if (historyBackPending) {
            resetHistoryBack();
            return false;
        }
        WebBackForwardList history = web.copyBackForwardList();
        String current = web.getUrl();
        if (current == null && history.getCurrentItem() != null) {
            current = history.getCurrentItem().getUrl();
        }
        // Walks back from the entry before the current one, skipping null, identical and untrusted
        // URLs; for example at index 3, with index 2 equal to the current URL and index 1 a
        // different trusted page, the offset is 1 - 3 = -2.
        for (int index = history.getCurrentIndex() - 1; index >= 0; index--) {
            String target = history.getItemAtIndex(index).getUrl();
            if (target == null || target.equals(current)
                    || !MainActivity.trusted(Uri.parse(target))) continue;
            historyBackPending = true;
            historyBackFrom = current;
            historyBackAt = SystemClock.uptimeMillis();
            requestedUrl = target;
            // Loading is stopped first so the history jump is not raced by the current load.
            int offset = index - history.getCurrentIndex();
            web.stopLoading();
            // In a ready trusted document the jump runs through history.go so the page's own
            // history handlers see it; otherwise WebView navigates natively.
            if (documentReady && !failed && isTrustedPage()) {
                web.evaluateJavascript("history.go(" + offset + ");", null);
            } else {
                web.goBackOrForward(offset);
            }
            return true;
        }
        return false;
    }

    private void resetHistoryBack() {
        historyBackPending = false;
        historyBackFrom = null;
        historyBackAt = 0L;
    }

    /**
     * Keeps the back guard while the old URL recommits within 3 seconds of the press; any other
     * URL clears it, and a recommit after that window leaves it as it was.
     */
    private void historyCommitted(String url) {
        if (historyBackFrom != null) {
            if (historyBackFrom.equals(url)
                    && SystemClock.uptimeMillis() - historyBackAt < 3_000L) {
                historyBackPending = true;
            } else if (!historyBackFrom.equals(url)) {
                historyBackPending = false;
            }
        }
    }

    /**
     * Does nothing if already resumed, so repeated calls cannot start a second ticker.
     */
    void resume() {
        if (!resumed) {
            resumed = true;
            web.onResume();
            // A ready live-data document needs a fresh access check on every resume, and stays
            // covered until checkLiveAccess passes.
            if (documentReady && tab == MainActivity.LIVE_DATA) {
                liveAccessRequired = true;
                overlay.setVisibility(View.VISIBLE);
            }
            // A fully loaded trusted page gets present() again, which either injects or only
            // updates the presentation.
            if (web.getProgress() == 100 && isTrustedPage()) present();
            if (documentReady) refreshUidStatus();
            if (documentReady && tab == MainActivity.LIVE_DATA) checkLiveAccess();
            app.handler.removeCallbacks(uidTicker);
            if (tab == MainActivity.COMMANDER) app.handler.post(uidTicker);
        }
    }

    /**
     * Bumping liveAccessGeneration makes any in-flight access poll ignore its result, and a ready
     * live page is covered again until the next check.
     */
    void pause() {
        if (resumed && tab == MainActivity.LIVE_DATA) {
            liveAccessRequired = true;
            liveAccessRunning = false;
            liveAccessGeneration++;
            if (documentReady && !failed) overlay.setVisibility(View.VISIBLE);
        }
        resumed = false;
        web.onPause();
        app.handler.removeCallbacks(uidTicker);
    }

    /**
     * Login cookies for the URL now shown, reduced by LoginCookies.request to the form stored in
     * documentLoginCookies.
     */
    private String loginCookies() {
        return LoginCookies.request(CookieManager.getInstance().getCookie(web.getUrl()));
    }

    /**
     * Runs only for the resumed live-data tab with a ready document and no check already running.
     */
    private void checkLiveAccess() {
        if (disposed || app.destroyed || !resumed || tab != MainActivity.LIVE_DATA || !documentReady
                || liveAccessRunning || !liveAccessRequired) return;
        String url = web.getUrl();
        String cookies = loginCookies();
        // A failed page, a non-private document, or cookies changed since the page started skip
        // the probe and reload the default page.
        if (failed || !LivePageAccess.isPrivateDocument(url)
                || documentLoginCookies == null
                || !documentLoginCookies.equals(cookies)) {
            load(app.defaultUrl(tab));
            return;
        }
        // The access id and document generation are captured so replies from an older check or
        // document are ignored.
        liveAccessRunning = true;
        int access = ++liveAccessGeneration;
        int generation = documentGeneration;
        loading();
        // The page script aborts any earlier probe, sends a HEAD request to /Decode/ with
        // same-origin credentials, aborts after 5 seconds, and stores status, final URL and done
        // under the new id.
        String script = "(()=>{const old=window.__lzhLiveAccess;if(old&&old.controller)old.controller.abort();"
                + "const controller=new AbortController(),s=window.__lzhLiveAccess={id:" + access
                + ",done:false,controller};"
                + "const timer=setTimeout(()=>controller.abort(),5000);"
                + "fetch(new URL('/Decode/',location.href).href,{method:'HEAD',credentials:'same-origin',"
                + "cache:'no-store',signal:controller.signal})"
                + ".then(r=>{s.status=r.status;s.url=r.url;}).catch(()=>{s.status=0;s.url='';})"
                + ".finally(()=>{clearTimeout(timer);s.done=true;});return true;})()";
        // Polling starts once the probe script has been evaluated.
        web.evaluateJavascript(script, ignored ->
                pollLiveAccess(access, generation, url, cookies, 0));
    }

    private void pollLiveAccess(int access, int generation, String url,
                                String cookies, int attempt) {
        // Same guard as the reply below: a pause, new check, new document or URL change ends the
        // poll silently.
        if (disposed || app.destroyed || !resumed || !liveAccessRunning
                || access != liveAccessGeneration
                || generation != documentGeneration
                || !url.equals(web.getUrl())) return;
        web.evaluateJavascript("(()=>{const s=window.__lzhLiveAccess;"
                + "return s&&{id:s.id,done:s.done,status:s.status,url:s.url};})()", value -> {
            if (disposed || app.destroyed || !resumed || !liveAccessRunning
                    || access != liveAccessGeneration
                    || generation != documentGeneration
                    || !url.equals(web.getUrl())) return;
            try {
                JSONObject state = new JSONObject(value);
                // A reply with another id counts as a failure and falls through to reloading the
                // default page.
                if (state.optInt("id") != access) throw new IllegalStateException("Stale access check");
                // Retries every 100 ms while the probe is unfinished, up to attempt 60, about 6
                // seconds, which outlasts the page's 5 second abort.
                if (!state.optBoolean("done") && attempt < 60) {
                    app.handler.postDelayed(
                            () -> pollLiveAccess(access, generation, url, cookies, attempt + 1),
                            100L);
                    return;
                }
                liveAccessRunning = false;
                // The page stays only when the probe finished and LivePageAccess.canRetain accepts
                // the result with both cookie snapshots; anything else reloads the default page.
                if (state.optBoolean("done") && LivePageAccess.canRetain(
                        url, state.optString("url"), state.optInt("status"),
                        documentLoginCookies, cookies, loginCookies())) {
                    liveAccessRequired = false;
                    overlay.setVisibility(View.GONE);
                    return;
                }
            } catch (Exception ignored) {
                liveAccessRunning = false;
            }
            load(app.defaultUrl(tab));
        });
    }

    /**
     * Resets the UID button to checking and disables it, for the commander tab only.
     */
    private void resetUidAction() {
        if (uidAction == null) return;
        uidAction.setText(app.getString(R.string.app_checking_uid));
        uidAction.setEnabled(false);
    }

    private void refreshUidStatus() {
        if (tab != MainActivity.COMMANDER || !documentReady || !isTrustedPage() || app.destroyed) return;
        resetUidAction();
        // The status script is injected with the first refresh of each document; later calls only
        // ask it to refresh.
        String script = (uidInstalled ? "" : uidScript + "\n")
                + "window.__lzhUidUi&&window.__lzhUidUi.refresh();";
        uidInstalled = true;
        int generation = documentGeneration;
        web.evaluateJavascript(script, ignored -> {
            if (generation == documentGeneration && !disposed) readUidStatus();
        });
    }

    /**
     * Maps the page's UID state to the button label; an unknown state gives the check label with
     * the button enabled.
     */
    private void readUidStatus() {
        String url = web.getUrl();
        web.evaluateJavascript("window.__lzhUidStatus||null", value -> {
            if (app.destroyed || !documentReady || !url.equals(web.getUrl())
                    || uidAction == null) return;
            try {
                // The global may be null, which arrives as the string null; JSONObject rejects it
                // and the catch leaves an enabled check button.
                JSONObject status = new JSONObject(value);
                String state = status.optString("state");
                String label = state.equals("active")
                        ? app.getString(R.string.app_uid_linked)
                        : state.equals("unlinked")
                        ? app.getString(R.string.app_link_uid)
                        : state.equals("reauthorize")
                        ? app.getString(R.string.app_reconnect_uid)
                        : state.equals("signed_out")
                        ? app.getString(R.string.app_sign_in)
                        : app.getString(state.equals("checking")
                        ? R.string.app_checking_uid : R.string.app_check_uid);
                uidAction.setText(label);
                uidAction.setEnabled(!state.equals("checking"));
                uidAction.setContentDescription(state.equals("active")
                        ? app.getString(R.string.app_uid_linked_detail) : label);
            } catch (Exception ignored) {
                uidAction.setText(app.getString(R.string.app_check_uid));
                uidAction.setEnabled(true);
            }
        });
    }

    /**
     * Shows the spinner and opening text and clears failed, so present() may run again.
     */
    private void loading() {
        failed = false;
        spinner.setVisibility(View.VISIBLE);
        message.setText(app.getString(R.string.app_opening, app.tabLabel(tab)));
        retry.setVisibility(View.GONE);
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the message with a retry button and sets failed, which blocks present() until the next
     * loading().
     */
    private void error(String text) {
        failed = true;
        spinner.setVisibility(View.GONE);
        message.setText(text);
        retry.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * False while the WebView has no URL yet.
     */
    private boolean isTrustedPage() {
        return web.getUrl() != null && MainActivity.trusted(Uri.parse(web.getUrl()));
    }

    /**
     * Matches /marketplace and anything below /marketplace/, but not a path such as /marketplaces.
     */
    private static boolean isMarketplace(Uri uri) {
        String path = uri.getPath();
        return MainActivity.trusted(uri) && ("/marketplace".equals(path)
                || path != null && path.startsWith("/marketplace/"));
    }

    /**
     * Bumping both counters invalidates pending presentation, UID and access callbacks at once.
     */
    private void resetDocument() {
        documentGeneration++;
        documentReady = false;
        presentationInstalled = false;
        uidInstalled = false;
        liveAccessRunning = false;
        liveAccessGeneration++;
        documentLoginCookies = null;
    }

    /**
     * First call per document injects the whole presentation script; later calls only run the
     * page's update hook, and only once the document is ready.
     */
    private void present() {
        if (disposed || failed || !isTrustedPage() || app.destroyed) return;
        if (migrationAction != null) {
            migrationAction.setVisibility(
                    MigrationRoute.isHub(web.getUrl()) ? View.GONE : View.VISIBLE);
        }
        if (presentationInstalled) {
            if (documentReady) {
                web.evaluateJavascript(
                        "window.__lzhUpdatePresentation&&window.__lzhUpdatePresentation();",
                        null);
            }
            return;
        }
        // Marked before the async evaluation so a second present() during it does not inject
        // again.
        presentationInstalled = true;
        final int generation = documentGeneration;
        web.evaluateJavascript(presentationScript, ignored -> {
            if (disposed || failed || app.destroyed || generation != documentGeneration) return;
            documentReady = true;
            refreshUidStatus();
            if (tab == MainActivity.LIVE_DATA && liveAccessRequired) {
                checkLiveAccess();
                return;
            }
            // The overlay is hidden only after the injected presentation has reached the screen,
            // and never on live data while an access check is still required.
            web.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    if (!disposed && !failed && !app.destroyed
                            && generation == documentGeneration
                            && (tab != MainActivity.LIVE_DATA || !liveAccessRequired)) {
                        overlay.setVisibility(View.GONE);
                    }
                }
            });
        });
    }

    /**
     * Keys and string ids are paired by index; the result is a script line assigning a JSON object
     * of localised labels to a window global.
     */
    private String imageSetup() {
        String[] keys = {"recruit", "findState", "applications", "select", "save"};
        int[] ids = {R.string.migration_recruit, R.string.migration_find_state,
                R.string.migration_applications, R.string.migration_select_image,
                R.string.migration_image_save};
        JSONObject labels = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                labels.put(keys[i], app.getString(ids[i]));
            }
        } catch (Exception ignored) {
            // Keep the labels resolved so far.
        }
        // JSONObject.toString gives the object as JSON text, which is also a valid JavaScript
        // literal.
        return "window.__lzhImageLabels=" + labels + ";\n";
    }

    /**
     * Reads a whole asset as UTF-8 in 4 KB chunks and caches it; a missing asset throws
     * IllegalStateException, so the page cannot be built without its scripts.
     */
    private String readAsset(String name) {
        synchronized (ASSETS) {
            String cached = ASSETS.get(name);
            if (cached != null) return cached;
            try (InputStream input = app.getAssets().open(name);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                String value = output.toString(StandardCharsets.UTF_8.name());
                ASSETS.put(name, value);
                return value;
            } catch (Exception e) {
                throw new IllegalStateException("Presentation missing", e);
            }
        }
    }

    private void download(String url, String agent, String disposition, String mime) {
        if (!isTrustedPage()) return;
        exportDocument = web.getUrl();
        // Blob URLs can only be read inside the page, so the page fetches the blob, refuses
        // anything over 8,388,608 bytes, and turns it into a data URL.
        if (url.startsWith("blob:")) {
            if (exportPolling) return;
            exportPolling = true;
            // The result goes to a window global: the data URL, or the string error when too
            // large, unreadable or failed.
            String script = "(async()=>{const r=await fetch(" + JSONObject.quote(url) + ");"
                    + "const b=await r.blob();if(b.size>8388608)return null;"
                    + "return await new Promise(ok=>{const f=new FileReader();"
                    + "f.onload=()=>ok(f.result);f.onerror=()=>ok(null);f.readAsDataURL(b)})})()";
            // The global is cleared before the fetch starts so an older result is not picked up by
            // pollExport.
            web.evaluateJavascript(
                    "window.__lzhExport=null;" + script
                            + ".then(v=>{window.__lzhExport=v||'error'}).catch(()=>{window.__lzhExport='error'})",
                    null);
            pollExport(0);
        } else if (url.startsWith("data:")) {
            // Data URLs are decoded straight here; any other URL is left to app.exports with the
            // page URL attached.
            saveData(url);
        } else {
            app.exports.download(url, agent, disposition, mime, web.getUrl());
        }
    }

    /**
     * Checks every 200 ms for up to 25 retries, about 5 seconds, and stops as soon as the page
     * leaves the document the export started on.
     */
    private void pollExport(int attempt) {
        app.handler.postDelayed(() -> {
            if (app.destroyed || !isTrustedPage() || !web.getUrl().equals(exportDocument)) {
                exportPolling = false;
                return;
            }
            web.evaluateJavascript("window.__lzhExport||null", value -> {
                // The JSON string null means no result yet; after the last retry it is processed
                // like any other reply.
                if ("null".equals(value) && attempt < 25) {
                    pollExport(attempt + 1);
                } else {
                    exportPolling = false;
                    web.evaluateJavascript("delete window.__lzhExport;window.__lzhExportBusy=false", null);
                    try {
                        // Wrapping the reply in brackets lets JSONArray turn the JSON string into
                        // a Java string; a result of error then fails saveData's checks and shows
                        // its toast.
                        saveData(new JSONArray("[" + value + "]").getString(0));
                    } catch (Exception ignored) {
                        app.toast(app.getString(R.string.app_export_failed));
                    }
                }
            });
        }, 200L);
    }

    /**
     * Saves a base64 data URL through app.exports; any check or decode failure shows a save-failed
     * toast.
     */
    private void saveData(String data) {
        try {
            // Limits: at most 12,000,000 characters of URL and 8,388,608 decoded bytes, and only
            // base64 data URLs.
            if (data.length() > 12_000_000 || !data.startsWith("data:")
                    || !data.contains(";base64,")) {
                throw new IllegalArgumentException();
            }
            int comma = data.indexOf(',');
            byte[] bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
            if (bytes.length > 8_388_608) throw new IllegalArgumentException();
            // The MIME type is the text between data: and the first semicolon; for example
            // data:image/png;base64,… gives image/png.
            String mime = data.substring(5, data.indexOf(';'));
            // Anything not shaped like type/subtype is saved as a generic binary type.
            if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) mime = "application/octet-stream";
            app.exports.data(bytes, mime, exportName);
            // The name is cleared only after a successful hand-off, so a failed save keeps it for
            // the next export.
            exportName = "";
        } catch (Exception ignored) {
            app.toast(app.getString(R.string.app_export_save_failed));
        }
    }

}
