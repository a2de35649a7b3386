/*
 * Wraps a badge drawable and draws a halo, orbiting arcs and two sparks around it. onBoundsChange
 * caches the size, centre, orbit rectangle, badge bounds and halo shader, all of which draw relies
 * on. The frame runnable sets phase from the uptime clock and reschedules itself while the
 * drawable is running, has a callback and is visible, and while animators are enabled. It calls
 * stop as soon as any of these conditions fails. Alpha applies to every layer, but the colour
 * filter applies only to the badge.
 */
package com.brivino.app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Draws the header badge with a pulsing halo, orbiting arcs and sparks. The animation advances in
 * 50 ms frames over an 8 s cycle and stops when hidden or when animators are disabled.
 */
final class HeaderLogoDrawable extends Drawable implements Animatable {
  private static final long CYCLE_MS = 8_000L;
  /**
   * 8,000 / 50 = 160 frames per cycle.
   */
  private static final long FRAME_MS = 50L;

  private final Drawable badge;
  private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint spark = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF orbit = new RectF();
  /**
   * Fraction of the current cycle, in the range [0, 1).
   */
  private float phase;
  private float size;
  private float centerX;
  private float centerY;
  private int opacity = 255;
  private boolean running;
  private final Runnable frame = new Runnable() {
    @Override public void run() {
      if (!running) {
        return;
      }
      // These conditions are checked again on every frame, so detaching, hiding or turning off
      // animators ends the loop on the next tick.
      if (getCallback() == null || !isVisible() || !ValueAnimator.areAnimatorsEnabled()) {
        stop();
        return;
      }
      // Phase is read from the clock rather than incremented, so a late frame does not slow the
      // cycle. For example, uptime 12,000 ms gives 4,000 / 8,000 = 0.5.
      phase = (SystemClock.uptimeMillis() % CYCLE_MS) / (float) CYCLE_MS;
      invalidateSelf();
      scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
    }
  };

  HeaderLogoDrawable(Drawable trustedBadge) {
    // mutate keeps the alpha and colour-filter changes below from reaching other drawables that
    // share the badge's constant state.
    badge = trustedBadge.mutate();
    rim.setStyle(Paint.Style.STROKE);
    rim.setStrokeCap(Paint.Cap.ROUND);
  }

  @Override protected void onBoundsChange(Rect bounds) {
    // Example: 100×80 bounds give size 80 and centre (50, 40).
    size = Math.min(bounds.width(), bounds.height());
    centerX = bounds.exactCenterX();
    centerY = bounds.exactCenterY();
    // With zero size, the orbit, badge bounds and shader are left as they were, and draw also
    // returns early.
    if (size <= 0) {
      return;
    }
    // At size 80, the orbit radius is 36.4.
    float outer = size * 0.455f;
    orbit.set(centerX - outer, centerY - outer, centerX + outer, centerY + outer);
    // At size 80, round(36.8) = 37, so the badge is a 74-pixel square.
    int inset = Math.round(size * 0.46f);
    badge.setBounds(Math.round(centerX) - inset, Math.round(centerY) - inset,
        Math.round(centerX) + inset, Math.round(centerY) + inset);
    // The gradient is transparent out to 72% of the radius, peaks at 88% and fades out by the
    // edge, which gives a ring.
    halo.setShader(new RadialGradient(centerX, centerY, size * 0.5f,
        new int[] { 0x00ff841f, 0x00ff841f, 0xd9ff9c32, 0x00ff7414 },
        new float[] { 0f, .72f, .88f, 1f }, Shader.TileMode.CLAMP));
  }

  @Override public void draw(Canvas canvas) {
    if (size <= 0) {
      return;
    }
    // sin(phase·4π) completes two pulses per cycle. The result is mapped to a glow value between 0
    // and 1.
    float glow = (float) Math.sin(phase * Math.PI * 4f) * .5f + .5f;
    // The halo alpha swings between 0.42 and 0.80 of opacity, which is about 107 to 204 at full
    // opacity.
    halo.setAlpha(Math.round(opacity * (.42f + glow * .38f)));
    canvas.drawCircle(centerX, centerY, size * .5f, halo);
    badge.draw(canvas);

    // Canvas angles run clockwise from three o'clock, so −90° puts the head at the top when phase
    // is 0.
    float orbitStart = phase * 360f - 90f;
    rim.setColor(0xffff8b26);
    // The multiply comes before the integer divide, so an opacity of 255 keeps exactly 35.
    rim.setAlpha(opacity * 35 / 255);
    rim.setStrokeWidth(size * .075f);
    drawTrailingArc(canvas, orbitStart, 0);
    drawTrailingArc(canvas, orbitStart, 1);

    rim.setColor(0xffffb657);
    rim.setAlpha(opacity * 170 / 255);
    rim.setStrokeWidth(size * .018f);
    drawTrailingArc(canvas, orbitStart, 2);

    spark.setColor(0xffffe1a8);
    spark.setAlpha(opacity);
    double sparkRadians = Math.toRadians(orbitStart);
    float sparkX = (float) Math.cos(sparkRadians) * size * .455f;
    // The spark sits on the orbit radius at the head angle. A smaller spark is drawn at the
    // opposite point.
    float sparkY = (float) Math.sin(sparkRadians) * size * .455f;
    canvas.drawCircle(centerX + sparkX, centerY + sparkY, size * .025f, spark);
    spark.setAlpha(opacity * 170 / 255);
    canvas.drawCircle(centerX - sparkX, centerY - sparkY, size * .016f, spark);
  }

  /**
   * Layer 0 trails the head by 65°. Layer 1 is a 41° arc ending 180° ahead. The default layer
   * draws two thin arcs, one ending at the head and one ending at the opposite point (159 + 21 =
   * 180).
   */
  private void drawTrailingArc(Canvas canvas, float orbitStart, int layer) {
    switch (layer) {
      case 0:
        canvas.drawArc(orbit, orbitStart - 65f, 65f, false, rim);
        break;
      case 1:
        canvas.drawArc(orbit, orbitStart + 139f, 41f, false, rim);
        break;
      default:
        canvas.drawArc(orbit, orbitStart - 36f, 36f, false, rim);
        canvas.drawArc(orbit, orbitStart + 159f, 21f, false, rim);
        break;
    }
  }

  @Override public void start() {
    // Does nothing if already running or if a frame could not continue. Otherwise the first frame
    // runs at once.
    if (running || getCallback() == null || !isVisible() || !ValueAnimator.areAnimatorsEnabled()) {
      return;
    }
    running = true;
    frame.run();
  }

  @Override public void stop() {
    running = false;
    // Removes the pending frame, so no tick is left scheduled after stopping.
    unscheduleSelf(frame);
  }

  @Override public boolean isRunning() {
    return running;
  }

  /**
   * Hiding stops the animation. Becoming visible again does not restart it, so start must be
   * called again.
   */
  @Override public boolean setVisible(boolean visible, boolean restart) {
    if (!visible) {
      stop();
    }
    return super.setVisible(visible, restart);
  }

  @Override public void setAlpha(int alpha) {
    // Example: 300 is clamped to 255, and −5 is clamped to 0.
    opacity = Math.max(0, Math.min(255, alpha));
    badge.setAlpha(opacity);
    invalidateSelf();
  }

  @Override public void setColorFilter(ColorFilter colorFilter) {
    badge.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override public int getIntrinsicWidth() {
    return badge.getIntrinsicWidth();
  }

  @Override public int getIntrinsicHeight() {
    return badge.getIntrinsicHeight();
  }

  @Override public int getOpacity() {
    // The halo and arcs are partly transparent.
    return PixelFormat.TRANSLUCENT;
  }
}
