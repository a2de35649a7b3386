/*
 * Downloads a web resource, or writes given bytes, to a new file under the cache's shared-exports
 * folder on one background thread, then offers it on the main thread to save or share. The busy
 * and pending fields serialize exports: busy covers the background write, and pending holds the
 * finished file until the user saves, shares or dismisses it. A new export is refused while either
 * is set. Saving goes through the system document picker, and the activity must pass the SAVE_FILE
 * result to result(), which copies the file out and reports where it landed. saveState and
 * restoreState carry pending across activity recreation.
 */
package com.brivino.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class WebExports {
    private final MainActivity app;
    /**
     * A single thread runs downloads, byte writes and copies one after another off the main
     * thread; destroy() shuts it down so it accepts no new tasks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Changed only on the calling thread and in app.handler posts, never directly from the worker;
     * it is true from queuing until offer() or the failure post clears it.
     */
    private boolean busy;
    /**
     * Finished export waiting for the user's choice; mime below is its content type and is only
     * meaningful while this is non-null.
     */
    private File pending;
    private String mime;

    WebExports(MainActivity app) { this.app = app; }

    void destroy() { worker.shutdown(); }

    /**
     * Only a pending file is saved; busy is not, so a write still running when the activity is
     * recreated is not carried over.
     */
    void saveState(Bundle out) {
        if (pending != null) {
            out.putString("export_path", pending.getAbsolutePath());
            out.putString("export_mime", mime);
        }
    }

    void restoreState(Bundle in) {
        if (in == null || in.getString("export_path") == null) return;
        try {
            // Only restore files that still live inside the export cache directory.
            File base = new File(app.getCacheDir(), "shared-exports").getCanonicalFile();
            File saved = new File(in.getString("export_path")).getCanonicalFile();
            // Canonical paths resolve ".." and symlinks before comparing, and the added separator
            // stops a sibling folder such as shared-exports2 from matching the prefix.
            if (saved.isFile() && saved.getPath().startsWith(base.getPath() + File.separator)) {
                pending = saved;
                // A saved path without a type falls back to a generic binary MIME type.
                mime = in.getString("export_mime", "application/octet-stream");
            }
        } catch (Exception ignored) {}
    }

    /**
     * fallback stands in for Content-Disposition when the response has none, and fallbackMime for
     * a missing Content-Type; the outcome reaches the user only through offer() or a failure
     * toast.
     */
    void download(String url, String userAgent, String fallback, String fallbackMime, String referer) {
        if (!MigrationRoute.trusted(url) || !MigrationRoute.trusted(referer)) {
            app.toast(app.getString(R.string.migration_export_origin));
            return;
        }
        if (busy || pending != null) {
            app.toast(app.getString(R.string.migration_export_busy));
            return;
        }
        // busy is set before the task is queued, so a second call made before the worker starts is
        // still refused.
        busy = true; app.toast(app.getString(R.string.migration_export_downloading));
        worker.execute(() -> {
            File target = null;
            try {
            String current = url;
            // Redirects are followed by hand so every hop can be checked against the trusted origins.
            for (int redirect = 0; redirect < 6; redirect++) {
                // The check also covers the first URL, and it runs again after each Location is
                // resolved.
                if (!MigrationRoute.trusted(current)) throw new IOException("Unsafe redirect");
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Referer", referer);
                // The WebView's cookies for this hop are sent, and any Set-Cookie headers below
                // are stored for the same hop before the status is examined, so redirects keep the
                // session.
                String cookie = CookieManager.getInstance().getCookie(current);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                try {
                    int status = connection.getResponseCode();
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                            for (String value : header.getValue()) CookieManager.getInstance().setCookie(current, value);
                        }
                    }
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) throw new IOException();
                        // Location is resolved against the current URL, so a relative value such
                        // as /files/a.csv keeps the current scheme and host.
                        current = new URL(new URL(current), location).toString();
                        continue;
                    }
                    // Anything but 200 after redirects, or a content type ExportPolicy rejects,
                    // fails the whole export.
                    if (status != HttpURLConnection.HTTP_OK) throw new IOException("Sign in or permission required");
                    if (!ExportPolicy.allowedResponse(connection.getContentType())) throw new IOException("Sign in or permission required");
                    // The response's own Content-Type takes precedence over fallbackMime.
                    String contentMime = ExportPolicy.mime(connection.getContentType() != null ? connection.getContentType() : fallbackMime);
                    String disposition = connection.getHeaderField("Content-Disposition");
                    // The name guessed from the URL and disposition passes through
                    // ExportPolicy.filename, and newFile gives it a fresh directory.
                    target = newFile(ExportPolicy.filename(URLUtil.guessFileName(current, disposition != null ? disposition : fallback, contentMime), contentMime));
                    // copy() stops at MAX_BYTES by throwing, which reaches the catch below and
                    // removes the partial file.
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) { copy(in, out, ExportPolicy.MAX_BYTES); }
                    File saved = target;
                    // Returning here skips the delete and failure post; offer() clears busy on the
                    // main thread.
                    app.handler.post(() -> offer(saved, contentMime));
                    return;
                } finally { connection.disconnect(); }
            }
            // Reached when all six requests answered with a redirect, so at most five redirects
            // are followed.
            throw new IOException("Too many redirects");
            } catch (Exception ignored) {
            } finally { CookieManager.getInstance().flush(); }
            // Removes a partially written or rejected file after any failure, including a failed
            // redirect check.
            if (target != null) target.delete();
            // busy is cleared on the main thread even when the activity is gone; only the toast is
            // skipped then.
            app.handler.post(() -> { busy = false; if (!app.destroyed) app.toast(app.getString(R.string.migration_export_failed)); });
        });
    }

    /**
     * fallback serves both as the MIME type and as the default for the file name, and suggested is
     * the preferred name.
     */
    void data(byte[] source, String fallback, String suggested) {
        if (busy || pending != null) { app.toast(app.getString(R.string.migration_export_busy)); return; }
        busy = true;
        worker.execute(() -> {
            File target = null;
            try {
                target = newFile(ExportPolicy.filename(suggested, fallback));
                try (OutputStream out = new FileOutputStream(target)) { out.write(source); }
                File saved = target;
                app.handler.post(() -> offer(saved, ExportPolicy.mime(fallback)));
            } catch (Exception ignored) {
                // A file created before the write failed is removed so it is never offered.
                if (target != null) target.delete();
                app.handler.post(() -> { busy = false; if (!app.destroyed) app.toast(app.getString(R.string.migration_export_failed)); });
            }
        });
    }

    /**
     * Each export gets its own random directory, so two exports with the same file name never
     * collide, and that directory name becomes the first path segment in uri().
     */
    private File newFile(String name) throws IOException {
        File directory = new File(new File(app.getCacheDir(), "shared-exports"), UUID.randomUUID().toString());
        if (!directory.mkdirs()) throw new IOException();
        return new File(directory, name);
    }

    /**
     * Runs on the main thread and clears busy first. If the activity is destroyed, the file stays
     * on disk but pending stays null, so new exports are allowed.
     */
    private void offer(File file, String type) {
        busy = false;
        if (app.destroyed) return;
        pending = file; mime = type;
        // Save leaves pending set for result(), while share, cancel and dismissing all clear it.
        new AlertDialog.Builder(app, R.style.Theme_BriviNo_CollectorDialog)
            .setTitle(R.string.migration_export_ready).setMessage(file.getName())
            .setPositiveButton(R.string.migration_save, (d, w) -> save())
            .setNeutralButton(R.string.migration_share, (d, w) -> { share(uri(file), type); pending = null; })
            .setNegativeButton(android.R.string.cancel, (d, w) -> pending = null)
            .setOnCancelListener(d -> pending = null).show();
    }

    /**
     * Called from the offer dialog's save button; the picker is seeded with the pending file's
     * MIME type and name.
     */
    private void save() {
        // Request code SAVE_FILE must be routed back to result(). If the picker cannot start,
        // pending is dropped so a new export is allowed.
        try { app.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, pending.getName()), MainActivity.SAVE_FILE); }
        catch (Exception e) { pending = null; app.toast(app.getString(R.string.app_file_save_failed)); }
    }

    void result(int code, Intent data) {
        File source = pending;
        String savedMime = mime;
        // pending is taken and cleared first, so any outcome, including a cancelled picker, allows
        // a new export.
        pending = null;
        if (code != Activity.RESULT_OK || data == null || data.getData() == null || source == null) return;
        Uri destination = data.getData();
        worker.execute(() -> {
            // Mode "wt" truncates the chosen document, so an existing file picked in the picker is
            // fully overwritten.
            try (InputStream in = new FileInputStream(source); OutputStream out = app.getContentResolver().openOutputStream(destination, "wt")) {
                if (out == null) throw new IOException();
                copy(in, out, ExportPolicy.MAX_BYTES);
                // The cache file's name is the default when the provider reports no display name,
                // and the location stays empty when it gives no relative path.
                String name = source.getName(), location = "";
                try (Cursor cursor = app.getContentResolver().query(destination, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index >= 0 && !cursor.isNull(index)) name = cursor.getString(index);
                        index = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                        if (index >= 0 && !cursor.isNull(index)) location = cursor.getString(index);
                    }
                } catch (Exception ignored) {}
                // Without a relative path this yields "authority / name"; with "Download/" it
                // yields "Download/report.csv".
                location = (location.isEmpty() ? destination.getAuthority() + " / " : location) + name;
                // Prefer a readable location derived from the document id when the provider exposes one.
                try {
                    String id = DocumentsContract.getDocumentId(destination);
                    // "primary:" is 8 characters, so an id like "primary:Documents/a.csv" becomes
                    // "Internal storage / Documents/a.csv".
                    if (id.startsWith("primary:")) location = "Internal storage / " + id.substring(8);
                    else if (id.contains(":") && !id.startsWith("msf:") && !id.startsWith("msd:")) location = id;
                    else if ("com.android.providers.downloads.documents".equals(destination.getAuthority())) location = "Downloads / " + name;
                } catch (Exception ignored) {}
                // Copies to final locals so the posted lambda can capture them.
                String displayName = name, savedLocation = location;
                app.handler.post(() -> {
                    // Share sends the cache copy through the app's provider, while Open views the
                    // saved document itself.
                    if (!app.destroyed) new AlertDialog.Builder(app, R.style.Theme_BriviNo_CollectorDialog)
                        .setTitle(R.string.app_file_saved).setMessage(app.getString(R.string.migration_saved_location, displayName, savedLocation))
                        .setPositiveButton(android.R.string.ok, null)
                        .setNeutralButton(R.string.migration_share, (dialog, which) -> share(uri(source), savedMime))
                        .setNegativeButton(R.string.migration_open, (dialog, which) -> open(destination, savedMime)).show();
                });
            } catch (Exception e) {
                // Any failure in opening, copying or querying ends in this toast, and the partly
                // written document is left as it is.
                app.handler.post(() -> { if (!app.destroyed) app.toast(app.getString(R.string.app_file_save_failed)); });
            }
        });
    }

    // Content URI served by the app's export provider: <package>.exports/<directory>/<file>.
    private Uri uri(File file) {
        // The path assumes the file sits one level below the export root, as newFile() creates it.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(app.getPackageName() + ".exports").appendPath(file.getParentFile().getName()).appendPath(file.getName()).build();
    }

    private void share(Uri file, String type) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, file)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the URI so the read grant also reaches the app chosen from the
            // chooser.
            share.setClipData(ClipData.newRawUri("Roster export", file));
            app.startActivity(Intent.createChooser(share, app.getString(R.string.migration_share)));
        } catch (Exception e) { app.toast(app.getString(R.string.app_could_not_open_app)); }
    }

    private void open(Uri file, String type) {
        try { app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(file, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
        catch (Exception e) { app.toast(app.getString(R.string.app_could_not_open_app)); }
    }

    /**
     * The limit is checked before each chunk is written: with a limit of 100 and reads of 64 and
     * 64, the second read makes the total 128 and throws, so the output holds 64 bytes.
     */
    private static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[32 * 1024]; long total = 0;
        for (int read; (read = in.read(buffer)) != -1; out.write(buffer, 0, read))
            if ((total += read) > limit) throw new IOException("Export too large");
    }
}
