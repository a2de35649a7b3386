/*
 * Shows a horizontal bar, and optionally a percentage line, driven by the copied and bytes values
 * in AppUpdater.prefs. It listens for preference changes only while attached to a window. refresh
 * re-reads both values on construction, on attach and on every change, so the view catches up on
 * progress made while it was detached. Whether the view is visible is decided entirely by refresh.
 */
package com.brivino.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The download's progress in More → App updates: a bar and, with detail, the percentage copied. It
 * follows the copied and bytes values that AppUpdater.downloadProgress saves, and hides whenever
 * no update downloads in this process.
 */
final class UpdateProgressView extends LinearLayout {
  private final ProgressBar bar;
  private final TextView text;
  /**
   * Kept in a field because SharedPreferences holds its change listeners weakly. The same instance
   * must also be passed to unregister. Any key change triggers a full re-read.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener listener =
      (prefs, key) -> refresh();

  UpdateProgressView(Context context, boolean detail) {
    super(context);
    setOrientation(VERTICAL);
    bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    // A maximum of 1000 gives the bar steps of a tenth of a percent.
    bar.setMax(1000);
    bar.setProgressTintList(ColorStateList.valueOf(MainActivity.ORANGE));
    addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    text = new TextView(context);
    text.setTextSize(12);
    text.setTextColor(MainActivity.MUTED);
    text.setVisibility(detail ? VISIBLE : GONE);
    addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    refresh();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    AppUpdater.prefs(getContext()).registerOnSharedPreferenceChangeListener(listener);
    refresh();
  }

  @Override
  protected void onDetachedFromWindow() {
    AppUpdater.prefs(getContext()).unregisterOnSharedPreferenceChangeListener(listener);
    super.onDetachedFromWindow();
  }

  private void refresh() {
    SharedPreferences prefs = AppUpdater.prefs(getContext());
    long bytes = prefs.getLong("bytes", 0);
    // copied is clamped to bytes, so neither the bar nor the percentage can go past full.
    long copied = Math.min(prefs.getLong("copied", 0), bytes);
    // The saved progress outlives a process that died mid-download; only a running job shows it.
    if (bytes <= 0 || !AppUpdater.running.get()) {
      setVisibility(GONE);
      return;
    }
    // Example: 3,500,000 of 10,000,000 copied gives a bar value of 350 and a label of "35".
    // Integer division truncates, so 99.9% shows as 99.
    bar.setProgress((int) (copied * 1000 / bytes));
    text.setText(NativeStrings.format(getContext(), R.string.update_download_detail,
        Long.toString(copied * 100 / bytes)));
    setVisibility(VISIBLE);
  }
}
