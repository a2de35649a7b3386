/*
 * Converts English status, dialog and notification strings into text read from the app's string
 * resources. The lookup uses the context returned by AppLanguage.wrap. The text method first tries
 * an exact match against a fixed table of known sentences. It then tries a series of regular
 * expressions for messages that carry dynamic values such as version numbers, HTTP codes or
 * counts, and last it splits messages joined by a service-error suffix. Every resource read goes
 * through format, and pattern branches call text again on captured words so embedded labels and
 * tokens are translated through the same table. Input that nothing recognizes comes back
 * unchanged.
 */
package com.brivino.app;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static-only helper with no state, so concurrent callers share nothing but the context they pass
 * in.
 */
final class NativeStrings {
    /**
     * The private constructor blocks instantiation; every entry point is a static method.
     */
    private NativeStrings() {}

    /**
     * Reads one string resource through the language-wrapped context, filling positional
     * placeholders from args when any are given. Callers pass plain strings captured from regex
     * groups or already translated by text, so the resource's %1$s, %2$s… slots receive text in
     * the target language.
     */
    static String format(Context context, int resId, Object... args) {
        // Wrapping happens on every call, so a language change applies to the next lookup without
        // any cache to clear.
        Context localized = AppLanguage.wrap(context);
        // With no args, getString returns the resource as stored, so a template's %1$s stays
        // literal and a doubled %% is not collapsed. With args, getString formats the resource
        // using the context's locale. For example, resource service_246 with args ("12") fills its
        // single slot with "12".
        return args.length == 0 ? localized.getString(resId) : localized.getString(resId, args);
    }

    // Maps English status text to its localized resource; text with dynamic values is matched by pattern.
    static String text(Context context, String exact) {
        // A null input yields an empty string rather than null, so callers can display the result
        // directly without checking it.
        if (exact == null) return "";
        // A Java switch on a String compares case-sensitively and needs the whole text to match.
        // Every space, newline, curly apostrophe, ellipsis character and middle dot must agree
        // exactly with the caller's text. Entries that differ only in case, such as "ready" and
        // "Ready", map to different resources.
        switch (exact) {
            case "Automatic Last Z collection": return format(context, R.string.service_029);
            // The key spans several paragraphs joined by literal \n\n sequences. A caller that
            // rewraps or trims this text will miss the case and get the English back.
            case "Lastz-hub needs Android VPN permission to collect Last Z game data while you play.\n\nIt observes Last Z game traffic through an Android VPN and sends filtered map observations and unsupported-command summaries to Lastz-hub in the background. Raw passwords, messages and session values are not uploaded.\n\nCollection requires Live Intelligence access and this device's server authorization. After approval, it starts when you open this app. Android shows an ongoing notification and lets you disconnect in VPN settings. Another VPN cannot run alongside it. Other apps are not collected.": return format(context, R.string.service_030);
            case "Not now": return format(context, R.string.service_031);
            case "Android VPN approval is unavailable.": return format(context, R.string.service_032);
            case "Collection permission was not approved.": return format(context, R.string.service_033);
            case "Not Activated": return format(context, R.string.service_034);
            case "Device Limit Reached": return format(context, R.string.service_035);
            case "Subscription Required": return format(context, R.string.service_036);
            case "Authorization Reset": return format(context, R.string.service_037);
            case "Sign In Required": return format(context, R.string.service_038);
            case "Account Action Required": return format(context, R.string.service_039);
            case "Installation Already Linked": return format(context, R.string.service_040);
            case "Installation Unavailable": return format(context, R.string.service_041);
            case "Website Update Required": return format(context, R.string.service_042);
            case "Connection Unavailable": return format(context, R.string.service_043);
            case "First registration runs automatically after sign-in when Live Intelligence access is available. If registration was interrupted, check again; manual activation is available for recovery.": return format(context, R.string.service_044);
            case "Your Live Intelligence access already has an active Live Collector device. Ask the owner to reset it in Command Admin → Live Collector Devices before activating this device.": return format(context, R.string.service_045);
            case "Collector authorization has been reset. Sign in/activate this Collector again. Your settings have been kept.": return format(context, R.string.service_046);
            case "Live Intelligence access is required. Restore your subscription or grant, then check again. Your settings have been kept.": return format(context, R.string.service_047);
            case "Sign in to Lastz-hub. This Collector registers automatically once the server confirms Live Intelligence access. No separate registration menu is needed.": return format(context, R.string.service_048);
            case "Complete the required account security action on Lastz-hub, then check again.": return format(context, R.string.service_049);
            case "This installation is linked to another Lastz-hub member. Sign in with its original account or contact the owner.": return format(context, R.string.service_050);
            case "The saved installation identity could not be opened. Nothing has been replaced or deleted. Contact the owner; do not reinstall to work around a device limit.": return format(context, R.string.service_051);
            case "Upload the Collector device authorization patch to Lastz-hub, then check again. Collection stays off until the server supports safe device resets.": return format(context, R.string.service_052);
            case "The website could not confirm access. Collection stops when its short authorization expires. Tap to check again.": return format(context, R.string.service_053);
            case "Live Intelligence access and this installation are checked by Lastz-hub. Decode browsing is not restricted to one device.": return format(context, R.string.service_054);
            // Several update-status keys contain a middle dot "·" and other non-ASCII punctuation.
            // A caller must emit the same characters for the lookup to hit.
            case "Automatic updates on · Wi-Fi / unmetered only.": return format(context, R.string.service_055);
            case "Automatic updates paused · allow installs from Lastz-hub.": return format(context, R.string.service_056);
            case "Automatic updates turned off. An installation Android already started may finish.": return format(context, R.string.service_074);
            case "Automatic updates off.": return format(context, R.string.service_057);
            case "Check for an update or enable automatic updates.": return format(context, R.string.service_058);
            case "Android could not schedule background updates. Use Check for update.": return format(context, R.string.service_059);
            case "Android could not schedule this download. Please try again.": return format(context, R.string.service_060);
            case "App updates": return format(context, R.string.service_061);
            case "Finish update": return format(context, R.string.service_062);
            case "Check for update": return format(context, R.string.service_063);
            case "Turn automatic off": return format(context, R.string.service_064);
            case "Enable automatic app updates?": return format(context, R.string.service_066);
            case "Enable automatic": return format(context, R.string.service_065);
            case "The signed update will be checked before installation.": return format(context, R.string.service_133);
            case "Lastz-hub will check its website and download signed updates over Wi-Fi or another unmetered connection while the app is in the background. Android 12+ can install eligible updates automatically; other phones may show an Update prompt.\n\nUpdating closes the app and stops the Collector. Open Lastz-hub afterwards to resume collection. Your account, linked UID and settings are kept. You can turn this off in More → App updates.\n\nNext, allow Lastz-hub to install its own updates in Android settings. No Google Play or developer options are needed.": return format(context, R.string.service_067);
            case "Android settings": return format(context, R.string.service_105);
            case "Allow installs from Lastz-hub in Android settings, then check again.": return format(context, R.string.service_125);
            case "Allow Lastz-hub updates": return format(context, R.string.service_069);
            case "Android needs permission for Lastz-hub to install its own updates. Allow it on the next screen, then return and tap Check for update. Automatic updates remain optional.": return format(context, R.string.service_070);
            case "Open Android settings": return format(context, R.string.service_071);
            case "Open Android settings and allow installs from Lastz-hub.": return format(context, R.string.service_068);
            case "Starting your update. Checking the connection…": return format(context, R.string.service_072);
            case "Starting update. Progress is shown in More → App updates.": return format(context, R.string.service_073);
            case "Update download paused. Your installed app is unchanged.": return format(context, R.string.service_139);
            case "Update could not be downloaded or verified. Your app is unchanged. Check your connection / storage and try again.": return format(context, R.string.service_140);
            case "Lastz-hub kept your current app. This version will not be retried automatically.": return format(context, R.string.service_137);
            case "Update rejected: the app identity, signing key, version or Android requirements did not match. Your installed app is unchanged.": return format(context, R.string.service_135);
            case "The previous update did not finish. Check for update to try again.": return format(context, R.string.service_075);
            case "Interrupted update cleared. Your installed app is unchanged.": return format(context, R.string.service_076);
            case "The old update request expired. Check again when ready.": return format(context, R.string.service_077);
            case "Could not finish the update. Check again.": return format(context, R.string.service_080);
            case "Android needs approval. Open App updates and tap Finish update.": return format(context, R.string.service_081);
            case "Download status and Android installation approvals.": return format(context, R.string.service_090);
            case "App update not installed": return format(context, R.string.service_087);
            case "Your existing app is unchanged. Open App updates to try again.": return format(context, R.string.service_088);
            case "Update announcements turned off": return format(context, R.string.service_108);
            case "App installation updates": return format(context, R.string.service_089);
            case "Lastz-hub updated": return format(context, R.string.service_092);
            case "Open Lastz-hub to resume collection. Your account and settings are kept.": return format(context, R.string.service_093);
            case "Update installed. Open Lastz-hub to resume the Collector.": return format(context, R.string.service_091);
            case "Update verification failed": return format(context, R.string.service_136);
            case "Verifying app identity and signing key…": return format(context, R.string.service_134);
            case "Tap to finish installing the verified update.": return format(context, R.string.service_084);
            case "Approve Lastz-hub update": return format(context, R.string.service_083);
            case "Android needs your approval. Tap Finish update to continue.": return format(context, R.string.service_082);
            // This key uses a typographic apostrophe and a single ellipsis character, not an ASCII
            // quote or three dots.
            case "Waiting for Android’s update check…": return format(context, R.string.service_079);
            case "Checking the Lastz-hub update feed…": return format(context, R.string.service_128);
            case "No usable internet connection. Connect to Wi-Fi or mobile data and check again.": return format(context, R.string.service_126);
            case "Update status unavailable. Your current app is unchanged.": return format(context, R.string.service_078);
            case "Checking access": return format(context, R.string.service_014);
            case "You have the latest published app.": return format(context, R.string.service_129);
            case "A new Lastz-hub version is available.": return format(context, R.string.service_253);
            case "The published release changed. Check again to review the new version.": return format(context, R.string.service_130);
            case "Not enough free storage for the update. Free some space and try again.": return format(context, R.string.service_131);
            case "The temporary update file will be replaced on the next check.": return format(context, R.string.service_141);
            case "Manual downloads can use Wi-Fi or mobile data.": return format(context, R.string.service_211);
            case "Automatic checks run in the background. Android may ask you to approve installation.": return format(context, R.string.service_212);
            case "Automatic app installation is a separate option under App updates. Push delivery can be delayed when offline, restricted or force-stopped.": return format(context, R.string.service_213);
            case "Private shield reminders": return format(context, R.string.service_110);
            case "Use your saved Live Tools watches and 30-, 15-, and 5-minute settings. Opting in registers this device privately to your current account. A live connection and fresh verified shield observation are required. Delivery may be delayed; an expired timer means Rescan to confirm.": return format(context, R.string.service_214);
            case "Private reminders are on for this account. Thresholds and watches come from Live Tools.": return format(context, R.string.service_118);
            // The parenthesised text belongs to the key itself, so only this exact wording,
            // including the "=1", matches.
            case "Receiver upgrade needed (profile_info_version=1)": return format(context, R.string.service_215);
            case "user-info fallback": return format(context, R.string.service_193);
            case "User-info fallback": return format(context, R.string.service_216);
            case "Waiting for receiver support": return format(context, R.string.service_217);
            case "Device name": return format(context, R.string.service_020);
            case "Choose a short label. Do not include a phone number or other private information.": return format(context, R.string.service_028);
            case "Cancel": return format(context, R.string.service_208);
            case "Save": return format(context, R.string.service_209);
            // Lower-case snake_case keys from here on are receiver error tokens. Besides exact
            // matches, they are looked up again when the per-batch HTTP pattern below passes its
            // captured token back into text.
            case "server_requirements_not_met": return format(context, R.string.service_228);
            case "invalid_content_type": return format(context, R.string.service_223);
            case "storage_unavailable": return format(context, R.string.service_229);
            case "invalid_transport": return format(context, R.string.service_222);
            case "method_not_allowed": return format(context, R.string.service_227);
            case "invalid_batch": return format(context, R.string.service_226);
            case "unauthorized": return format(context, R.string.service_221);
            case "Open Lastz-hub to view.": return format(context, R.string.service_123);
            case "Device options": return format(context, R.string.service_017);
            case "Change device name": return format(context, R.string.service_024);
            case "Waiting for receiver check": return format(context, R.string.service_151);
            case "Checking the current website account…": return format(context, R.string.service_003);
            case "Checking Collector authorization…": return format(context, R.string.service_004);
            case "Enable notifications": return format(context, R.string.service_102);
            case "Allow notifications in Android settings to receive announcements.": return format(context, R.string.service_097);
            case "Stay up to date": return format(context, R.string.service_100);
            case "Automatic collection is ready.": return format(context, R.string.service_007);
            case "Lastz-hub Collector": return format(context, R.string.service_002);
            case "Private reminders could not connect. Check internet and website setup, then reopen this screen.": return format(context, R.string.service_120);
            case "Connecting update notifications. Tap to check settings.": return format(context, R.string.service_099);
            case "Observer error; forwarding continues": return format(context, R.string.service_157);
            // "duplicate" is one of the three outcome words the batch-outcome pattern captures and
            // translates through this table.
            case "duplicate": return format(context, R.string.service_219);
            case "Scan cleared; forwarding unchanged": return format(context, R.string.service_155);
            case "Account changed. Enable private reminders again for this account.": return format(context, R.string.service_116);
            case "Forwarding stopped; sanitized retries kept in memory": return format(context, R.string.service_153);
            case "Check again": return format(context, R.string.service_019);
            case "Updates & notifications": return format(context, R.string.service_103);
            case "Turn off": return format(context, R.string.service_113);
            // Keys that contain placeholders, like this one, match only the unfilled template
            // itself. Format is called without args, so the localized template comes back with its
            // %1$s still in place. Filled-in versions of these messages are handled only where a
            // regex below covers them.
            case "Shield reminder · %1$s minutes": return format(context, R.string.service_202);
            case "Waiting for game data": return format(context, R.string.service_146);
            case "Website account changed. Check access again.": return format(context, R.string.service_006);
            case "Private shield reminders are off.": return format(context, R.string.service_109);
            case "Collecting; waiting for verified messages": return format(context, R.string.service_152);
            case "Sanitized batch limit or encoding error": return format(context, R.string.service_156);
            case "Upload unavailable; bounded retry (no payload logged)": return format(context, R.string.service_164);
            case "Collection needs Android VPN approval. Tap to review.": return format(context, R.string.service_012);
            case "Private Live Tools reminder": return format(context, R.string.service_122);
            case "Turn alerts off": return format(context, R.string.service_106);
            case "Website private-reminder setup is required.": return format(context, R.string.service_117);
            case "Verified update sent to Android. Approval may be required.": return format(context, R.string.service_138);
            case "Collection permission has not been approved. Tap to review.": return format(context, R.string.service_013);
            case "Check access again": return format(context, R.string.service_025);
            case "Activate this Collector": return format(context, R.string.service_018);
            case "Collector Device — %1$s": return format(context, R.string.service_195);
            // The three placeholders are returned unfilled for the same reason. A caller holding
            // this template can fill the localized version afterwards.
            case "Lastz-hub needs Android VPN permission to collect Last Z game data while you play.\n\n%1$s\n\n%2$s\n\n%3$s": return format(context, R.string.service_196);
            case "Lastz-hub will check your Live Intelligence access and register this installation if your account has no active Collector. This never replaces another device. Your device name is %1$s.": return format(context, R.string.service_197);
            case "Player %1$s · recorded State %2$s. Recorded shield expiry is approaching. Rescan to confirm; this is not proof of an unshielded player.": return format(context, R.string.service_201);
            case "%1$s\n%2$s%3$s\n%4$s\nTap for device options.": return format(context, R.string.service_203);
            case "Not checked": return format(context, R.string.service_148);
            case "Close": return format(context, R.string.service_205);
            case "Authorized": return format(context, R.string.service_204);
            case "Activate": return format(context, R.string.service_207);
            case "Collector device options": return format(context, R.string.service_023);
            case "Collector device name": return format(context, R.string.service_027);
            case "Activate this Collector?": return format(context, R.string.service_021);
            // "ready" and "not ready" are also reached recursively from the HTTP readiness
            // pattern, which captures one of these two words.
            case "ready": return format(context, R.string.service_181);
            case "not ready": return format(context, R.string.service_182);
            case "Android VPN settings": return format(context, R.string.service_026);
            case "Forwarding active. Passive thin collection is armed.": return format(context, R.string.service_237);
            case "Starting protected forwarding…": return format(context, R.string.service_236);
            case "Previous forwarding session is stopping. Try Start again shortly.": return format(context, R.string.service_166);
            case "Forwarding is stopped.": return format(context, R.string.service_235);
            case "Collection is stopped.": return format(context, R.string.service_233);
            case "Live collection is inactive.": return format(context, R.string.service_243);
            case "Preparing Last Z live collection…": return format(context, R.string.service_244);
            case "Live collection active for Last Z.": return format(context, R.string.service_245);
            // A bare two-slot template as a key. It only matches when the input is literally this
            // template, not a real two-word phrase.
            case "%1$s %2$s": return format(context, R.string.service_183);
            case "Ready": return format(context, R.string.service_186);
            case "Never": return format(context, R.string.service_185);
            case "Unknown": return format(context, R.string.service_184);
            case "Supported": return format(context, R.string.service_188);
            case "Not supported": return format(context, R.string.service_189);
            case "None": return format(context, R.string.service_149);
            case "2 hours": return format(context, R.string.service_252);
            case "Enable for this account": return format(context, R.string.service_114);
            // "accepted", "duplicate" and "rejected" are the outcomes the batch-outcome regex
            // translates by calling back into this switch.
            case "accepted": return format(context, R.string.service_218);
            case "Collecting game observations": return format(context, R.string.service_147);
            case "HTTP %1$s; no matching acknowledgement, bounded retry": return format(context, R.string.service_169);
            case "Activation could not be confirmed. Tap Check again before trying activation again.": return format(context, R.string.service_008);
            case "Private reminders need Android notification permission.": return format(context, R.string.service_112);
            case "HTTP %1$s; authorization rejected": return format(context, R.string.service_179);
            case "Update/support pending": return format(context, R.string.service_187);
            case "Collection stopped": return format(context, R.string.service_142);
            case "Install Last Z to use live collection.": return format(context, R.string.service_249);
            case "Update cancelled. Automatic retry paused for this version; use Check for update when ready.": return format(context, R.string.service_085);
            case "%1$s HTTP %2$s; %3$s": return format(context, R.string.service_170);
            // The key contains a literal "%%", so it only matches the raw template. An actual
            // progress line with a number is handled by the first regex after the switch.
            case "Downloading Lastz-hub %1$s · %2$s%%": return format(context, R.string.service_199);
            case "unspecified": return format(context, R.string.service_230);
            // The trailing space is part of this key. The combined "\nLast service error: " form
            // is handled by the split at the end of the method, not by this case.
            case "Last service error: ": return format(context, R.string.service_234);
            case "Last service error: %1$s": return format(context, R.string.service_168);
            case "Registering this Collector automatically…": return format(context, R.string.service_005);
            case "Receive website announcements and new Lastz-hub app releases, even when the app is closed. Firebase uses an installation identifier to deliver these public notifications. No login or subscription is required. You can turn them off at any time.": return format(context, R.string.service_101);
            case "Live collection interrupted (%1$s).": return format(context, R.string.service_247);
            case "Waiting for Wi-Fi or another unmetered connection.": return format(context, R.string.service_127);
            // This template lists discovery before profile-info. The readiness regex below accepts
            // only the profile-info-then-discovery order and maps it to service_232. A filled-in
            // string in this order matches neither and is returned unchanged.
            case "HTTP %1$s; %2$s; user-info=%3$s; intelligence=%4$s; discovery=%5$s; profile-info=%6$s": return format(context, R.string.service_180);
            case "Android could not establish the scoped VPN interface.": return format(context, R.string.service_242);
            // Section labels like "Individual profile", "Intelligence", "Discovery" and
            // "Ordinary", and their "… batch" forms, are also reached from the per-batch regexes
            // below.
            case "Individual profile": return format(context, R.string.service_171);
            case "Intelligence batch": return format(context, R.string.service_177);
            case "Settings saved; thin receiver confirmation required": return format(context, R.string.service_154);
            case "Older receiver (not advertised)": return format(context, R.string.service_190);
            case "+20% construction speed": return format(context, R.string.service_251);
            case "Live map responses received: %1$s": return format(context, R.string.service_246);
            case "Discovery batch": return format(context, R.string.service_178);
            case "Collector authorization is unavailable or expired.": return format(context, R.string.service_167);
            case "Check sign-in, Live Data access and Collector device authorization.": return format(context, R.string.service_119);
            case "HTTP %1$s; %2$s; user-info=%3$s; intelligence=%4$s; profile-info=%5$s; discovery=%6$s": return format(context, R.string.service_232);
            case "Your account's watched players and alliances. Requires fresh recorded shield data.": return format(context, R.string.service_111);
            case "rejected": return format(context, R.string.service_220);
            case "invalid_or_oversized_gzip": return format(context, R.string.service_225);
            case "Website and app updates": return format(context, R.string.service_094);
            case "Unavailable; retaining last verified profile capabilities": return format(context, R.string.service_165);
            case "Public Lastz-hub announcements and new app releases. No subscription required.": return format(context, R.string.service_095);
            case "Collector authorization expired": return format(context, R.string.service_158);
            case "batch_too_large": return format(context, R.string.service_224);
            case "Android VPN approval is needed for live collection.": return format(context, R.string.service_248);
            // Used by the per-batch HTTP pattern to translate the optional trailing suffix it
            // detects.
            case "acknowledgement did not match": return format(context, R.string.service_231);
            case "Not started": return format(context, R.string.service_150);
            case "Batch": return format(context, R.string.service_175);
            case "Waiting for website thin-batch endpoint (v1)": return format(context, R.string.service_160);
            case "Checking connection; the current short authorization has not expired.": return format(context, R.string.service_009);
            case "disabled": return format(context, R.string.service_194);
            case "Upload connection needs attention": return format(context, R.string.service_143);
            case "Downloading Lastz-hub %1$s…": return format(context, R.string.service_198);
            case "HTTPS upload disabled": return format(context, R.string.service_159);
            case "Collector upload key required": return format(context, R.string.service_161);
            case "Forwarding stopped with native error %1$s.": return format(context, R.string.service_239);
            case "Android VPN permission is required.": return format(context, R.string.service_240);
            case "Receiver check unavailable": return format(context, R.string.service_145);
            case "Upload rejected — review access and receiver": return format(context, R.string.service_144);
            case "Checking collection access…": return format(context, R.string.service_001);
            case "world.get.new detected in memory. Count: %1$s": return format(context, R.string.service_238);
            case "Website and app announcements are off. Tap to enable.": return format(context, R.string.service_096);
            case "Batch rejected by receiver": return format(context, R.string.service_163);
            case "Check for app update": return format(context, R.string.service_104);
            case "intelligence": return format(context, R.string.service_192);
            case "Approve": return format(context, R.string.service_206);
            case "Android could not install the update. Your current app is unchanged. Check storage / install permissions and try again.": return format(context, R.string.service_086);
            case "Intelligence": return format(context, R.string.service_172);
            // The package name is part of the key, so only this literal sentence matches.
            case "Last Z is not installed under the expected package com.readygo.barrel.gp.": return format(context, R.string.service_241);
            case "Individual profile batch": return format(context, R.string.service_176);
            case "Android could not connect live collection.": return format(context, R.string.service_250);
            case "Downloading Lastz-hub %1$s": return format(context, R.string.service_200);
            case "Ordinary": return format(context, R.string.service_174);
            case "Upload authorization rejected": return format(context, R.string.service_162);
            case "Enable alerts": return format(context, R.string.service_107);
            case "Profile upload disabled": return format(context, R.string.service_191);
            case "Website and app announcements are on. No subscription needed.": return format(context, R.string.service_098);
            case "Discovery": return format(context, R.string.service_173);
            case "Android could not connect collection. Check VPN settings.": return format(context, R.string.service_011);
            case "Watchlist & settings": return format(context, R.string.service_115);
            case "Enable": return format(context, R.string.service_210);
            case "Automatic collection is enabled for Last Z.": return format(context, R.string.service_010);
            // Input with no exact key falls through to the pattern checks, in the order written.
            default: break;
        }
        // One Matcher variable is reassigned for each pattern tried. Each branch returns on a
        // match, so at most one pattern's result is used per call.
        Matcher match;
        // Each Pattern is compiled anew on every call that reaches this point. The version group
        // accepts a three-part numeric version with an optional hyphen suffix, and the percent
        // group accepts one to three digits with no range check, so "999" also matches. Example:
        // version "1.4.2" with "37%" yields group 1 "1.4.2" and group 2 "37".
        match = Pattern.compile("^Downloading Lastz-hub ([0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?) · ([0-9]{1,3})%$").matcher(exact);
        // matches() must cover the whole input, so the ^ and $ anchors change nothing here. Both
        // groups go straight into service_199 as strings.
        if (match.matches()) return format(context, R.string.service_199, match.group(1), match.group(2));
        // The optional group 2 captures a single ellipsis character. With the progress form
        // already handled above, this catches the bare version line with or without the trailing
        // "…".
        match = Pattern.compile("^Downloading Lastz-hub ([0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?)(…)?$").matcher(exact);
        // Group 2 is null when no ellipsis follows the version, which selects service_200. When
        // the ellipsis is there, service_198 is used. Either way only the version is passed as an
        // argument.
        if (match.matches()) return format(context, match.group(2) == null ? R.string.service_200 : R.string.service_198, match.group(1));
        // Exactly three digits are required, so "HTTP 50" or "HTTP 5000" do not match and fall
        // through unchanged.
        match = Pattern.compile("^HTTP ([0-9]{3}); no matching acknowledgement, bounded retry$").matcher(exact);
        if (match.matches()) return format(context, R.string.service_169, match.group(1));
        // Same three-digit HTTP form, for the authorization-rejected status. The code goes into
        // service_179 as its only argument.
        match = Pattern.compile("^HTTP ([0-9]{3}); authorization rejected$").matcher(exact);
        if (match.matches()) return format(context, R.string.service_179, match.group(1));
        // The readiness word is limited to "ready" or "not ready", and each capability flag to a
        // single 0 or 1. The four flags must appear in the order user-info, intelligence,
        // profile-info, discovery.
        match = Pattern.compile("^HTTP ([0-9]{3}); (ready|not ready); user-info=([01]); intelligence=([01]); profile-info=([01]); discovery=([01])$").matcher(exact);
        // Group 2 is translated by calling text again. The call ends at once because "ready" and
        // "not ready" hit exact switch cases. The code and the four flags are passed through as
        // digits. Example: code 200, "ready", flags 1,1,0,1 give service_232 with ("200",
        // localized "ready", "1", "1", "0", "1").
        if (match.matches()) return format(context, R.string.service_232, match.group(1), text(context, match.group(2)), match.group(3), match.group(4), match.group(5), match.group(6));
        // The captures are a section label, a three-digit code, a lower-case snake_case token and
        // an optional "; acknowledgement did not match" suffix. The label alternation is literal,
        // so the batch forms with the word "batch" do not match here.
        match = Pattern.compile("^(Individual profile|Intelligence|Discovery|Ordinary) HTTP ([0-9]{3}); ([a-z_]+)(; acknowledgement did not match)?$").matcher(exact);
        // The label and token are each translated recursively. A token with no switch entry, such
        // as an unknown error word, passes through every pattern without matching and comes back
        // as is. The suffix is translated separately and appended after the resource. Example:
        // "Intelligence HTTP 401; unauthorized; acknowledgement did not match" becomes
        // service_170(localized "Intelligence", "401", localized "unauthorized") + "; " +
        // localized suffix.
        if (match.matches()) return format(context, R.string.service_170, text(context, match.group(1)), match.group(2), text(context, match.group(3))) + (match.group(4) != null ? "; " + text(context, "acknowledgement did not match") : "");
        // Longer labels appear before "Batch" in the alternation. Because matches() needs the
        // whole input, "Discovery batch accepted" binds to "Discovery batch" and never to a
        // partial label.
        match = Pattern.compile("^(Individual profile batch|Intelligence batch|Discovery batch|Batch) (accepted|duplicate|rejected)$").matcher(exact);
        // Both captures are fed back through text, which resolves them by exact switch cases, and
        // the two localized words fill the two-slot template service_183.
        if (match.matches()) return format(context, R.string.service_183, text(context, match.group(1)), text(context, match.group(2)));
        // The count must be unsigned digits only. A negative or formatted number such as "1,200"
        // falls through unchanged.
        match = Pattern.compile("^Live map responses received: ([0-9]+)$").matcher(exact);
        if (match.matches()) return format(context, R.string.service_246, match.group(1));
        // The code group allows digits and hyphens, so negative codes like "-1" match, and so
        // would any other run of digits and hyphens. The parentheses and the final period are
        // escaped because they must appear literally.
        match = Pattern.compile("^Live collection interrupted \\(([0-9-]+)\\)\\.$").matcher(exact);
        if (match.matches()) return format(context, R.string.service_247, match.group(1));
        // The dots in the operation name are escaped, so only a literal "world.get.new" matches.
        // The count is unsigned digits.
        match = Pattern.compile("^world\\.get\\.new detected in memory\\. Count: ([0-9]+)$").matcher(exact);
        if (match.matches()) return format(context, R.string.service_238, match.group(1));
        // Same digit-and-hyphen rule as the interrupted pattern, so negative native error codes
        // are accepted and passed through as text.
        match = Pattern.compile("^Forwarding stopped with native error ([0-9-]+)\\.$").matcher(exact);
        if (match.matches()) return format(context, R.string.service_239, match.group(1));
        // Handles a message joined to a service error by a newline. This check runs only after
        // every pattern above has failed. A combined string whose whole text happens to match an
        // earlier pattern is handled there instead.
        if (exact.contains("\nLast service error: ")) {
            // indexOf finds the first occurrence. Any later occurrence stays inside the error
            // detail, and the recursive call on that detail splits it again in turn.
            int marker = exact.indexOf("\nLast service error: ");
            // The part before the marker is translated on its own, then a plain newline is
            // rejoined. The detail after the marker fills service_168 after its own recursive
            // translation. The offset 21 is the length of the marker: one newline plus the 20
            // characters of "Last service error: ". Example: "Collection is stopped.\nLast service
            // error: unauthorized" yields localized "Collection is stopped." + "\n" +
            // service_168(localized "unauthorized").
            return text(context, exact.substring(0, marker)) + "\n"
                    + format(context, R.string.service_168, text(context, exact.substring(marker + 21)));
        }
        // Unrecognized text is returned exactly as given, so the result is never null for non-null
        // input, and untranslated English is shown as is.
        return exact;
    }
}
