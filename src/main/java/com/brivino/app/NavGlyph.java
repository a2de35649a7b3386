/*
 * Draws one tab's icon character as text, centred in the bounds, with a single Paint. tint,
 * setAlpha and setColorFilter all change that Paint and ask for a redraw, and draw reads it on
 * every pass.
 */
package com.brivino.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A tab's glyph from MainActivity.ICONS, drawn centred in its bounds in one tint colour. */
final class NavGlyph extends Drawable {
  private final String glyph;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  NavGlyph(int tab, int color) {
    // A tab outside the ICONS array throws ArrayIndexOutOfBoundsException here.
    glyph = MainActivity.ICONS[tab];
    paint.setColor(color);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  void tint(int color) {
    paint.setColor(color);
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // Text size follows the current bounds on every draw, so bounds 40 pixels high give 36-pixel
    // text.
    paint.setTextSize(bounds.height() * 0.9f);
    Paint.FontMetrics metrics = paint.getFontMetrics();
    // Centres the glyph's ascent-to-descent box vertically.
    canvas.drawText(
        glyph,
        bounds.exactCenterX(),
        bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2,
        paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter filter) {
    paint.setColorFilter(filter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
