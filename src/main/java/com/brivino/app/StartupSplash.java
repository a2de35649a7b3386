/*
 * Covers a freshly started activity with the selected theme's colour, background and a centred
 * badge, then hands the badge's laid-out bounds to LightningSplashView and removes the cover once
 * the lightning completes. install sets the system splash theme on Android 13 and newer on every
 * call, but builds the cover only when there is no saved state. A recreated activity therefore
 * never shows the cover again. STYLES, BACKGROUNDS and COLORS are indexed by the theme's position
 * in AppTheme.ALL, so all three must keep that order and length.
 */
package com.brivino.app;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * The startup splash: on a fresh start it covers the activity with the selected theme's splash and
 * its badge, runs the lightning around the badge and removes itself when the lightning ends.
 */
final class StartupSplash {
  /** Parallel to AppTheme.ALL: command, outpost, quarantine. */
  private static final int[] STYLES = {
    R.style.Theme_BriviNo_Splash,
    R.style.Theme_BriviNo_Splash_Outpost,
    R.style.Theme_BriviNo_Splash_Quarantine
  };
  private static final int[] BACKGROUNDS = {
    R.drawable.splash_background,
    R.drawable.splash_background_outpost,
    R.drawable.splash_background_quarantine
  };
  private static final int[] COLORS = {
    R.color.splash_command, R.color.splash_outpost, R.color.splash_quarantine
  };
  private static final int BADGE_DP = 120;

  private StartupSplash() {}

  static void install(Activity activity, Bundle state) {
    // The index picks matching entries from all three arrays. For example, index 1 selects the
    // outpost style, background and colour. The selected theme has to be one of AppTheme.ALL for
    // the index to be usable.
    int theme = Arrays.asList(AppTheme.ALL).indexOf(AppTheme.selected(activity));
    // Android's own splash on the next cold start uses this style, so it matches the chosen theme
    // before the activity draws.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.getSplashScreen().setSplashScreenTheme(STYLES[theme]);
    }
    // Saved state means the activity is being recreated rather than freshly started, so no cover
    // is built. The system splash theme above has still been set.
    if (state != null) {
      return;
    }
    FrameLayout cover = new FrameLayout(activity);
    cover.setBackgroundColor(activity.getColor(COLORS[theme]));
    // The cover takes touches, so nothing underneath reacts while it shows.
    cover.setClickable(true);
    ImageView background = new ImageView(activity);
    background.setImageResource(BACKGROUNDS[theme]);
    background.setScaleType(ImageView.ScaleType.CENTER_CROP);
    background.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    cover.addView(background, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ImageView badge = new ImageView(activity);
    badge.setImageResource(R.drawable.app_icon);
    badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Converts 120 dp to pixels. At density 2.75 that is Math.round(330.0) = 330 px, used for both
    // sides of the square badge.
    int size = Math.round(BADGE_DP * activity.getResources().getDisplayMetrics().density);
    cover.addView(badge, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    // Only the badge's first layout matters. The listener removes itself first, so later layout
    // passes cannot add a second lightning view.
    badge.addOnLayoutChangeListener(
        new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(
              View view, int left, int top, int right, int bottom,
              int oldLeft, int oldTop, int oldRight, int oldBottom) {
            view.removeOnLayoutChangeListener(this);
            // The lightning is added after this layout pass, sized to the cover, around the
            // badge's place in it.
            RectF place = new RectF(left, top, right, bottom);
            cover.post(
                () -> {
                  LightningSplashView lightning = new LightningSplashView(activity, place);
                  cover.addView(lightning, new FrameLayout.LayoutParams(
                      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                  // The completion also runs when the lightning is detached, so the removal is
                  // posted rather than done inside a detach pass.
                  lightning.start(
                      () -> cover.post(() -> ((ViewGroup) cover.getParent()).removeView(cover)));
                });
          }
        });
    // The decor view holds the content frame that setContentView fills later, so the cover added
    // here stays on top of the activity's views.
    ((ViewGroup) activity.getWindow().getDecorView())
        .addView(cover, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }
}
