/*
 * Draws an animated overlay of four jagged strokes around a circular badge, with two pulsing
 * radial halos behind them, and everything is clipped so that nothing is painted inside the badge
 * circle. The constructor builds all the geometry up front. For each of four channels it creates
 * six strikes from seeded Random instances, so every run looks the same. Each strike holds a main
 * path, tapered core segments and a pre-rasterized glow bitmap. start() runs a linear animator
 * whose progress drives onDraw, and onDraw picks one strike per channel from the current time.
 * finish() fires the completion callback exactly once, whether it is reached from animator end or
 * cancel, the timeout, detachment, or disabled animators.
 */
package com.brivino.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Random;

final class LightningSplashView extends View {
    /**
     * Total run time; onDraw fades in over the first 42 ms and out over the last 124 ms of it.
     */
    private static final long DURATION_MS = 5_650L;
    private static final float STRIKE_CYCLE_MS = 650f;
    /**
     * End times of six strike events inside one 650 ms cycle; the last equals STRIKE_CYCLE_MS, so
     * every cycle time falls into exactly one event window.
     */
    private static final int[] EVENT_END_MS = {96, 208, 292, 413, 517, 650};
    /**
     * Per-channel offsets into the cycle, so the four channels change strikes at different
     * moments.
     */
    private static final int[] CHANNEL_PHASE_MS = {0, 43, 79, 22};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint blueBackGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint orangeBackGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path badgeMask = new Path();
    private final float density;
    private final float centerX;
    private final float centerY;
    private final float badgeRadius;
    private final float channelRadius;
    private final float haloRadius;
    private final float warmHaloRadius;
    private final float warmHaloX;
    private final float warmHaloY;
    /**
     * Indexed [channel][event] and fully filled in the constructor; the first dimension of 4 must
     * match CHANNEL_PHASE_MS and the four-entry arrays in anchorsFor.
     */
    private final Strike[][] channels = new Strike[4][EVENT_END_MS.length];
    /**
     * Fallback that calls finish if the animator's end callback has not arrived shortly after the
     * duration.
     */
    private final Runnable timeout = this::finish;
    private ValueAnimator animator;
    private Runnable completion;
    /**
     * Set on the first finish call so later calls return at once.
     */
    private boolean finished;
    /**
     * Animator value from 0 to 1; onDraw multiplies it by DURATION_MS to get elapsed milliseconds.
     */
    private float progress;

    LightningSplashView(Context context, RectF badge) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        centerX = badge.centerX();
        centerY = badge.centerY();
        // The badge radius is 0.408 of the badge's shorter side; for example, a 200 x 160 badge
        // gives 65.28 px.
        badgeRadius = Math.min(badge.width(), badge.height()) * 0.408f;
        channelRadius = badgeRadius + 3.5f * density;
        // Used with clipOutPath in onDraw, so halos and strokes never cover the badge itself.
        badgeMask.addCircle(centerX, centerY, badgeRadius, Path.Direction.CW);
        haloRadius = badgeRadius + 26f * density;
        warmHaloRadius = badgeRadius + 20f * density;
        warmHaloX = centerX + 6f * density;
        warmHaloY = centerY - 3f * density;
        // Fraction of each halo radius that lies inside the badge. Gradient stops are placed just
        // around it. For example, with radius 65.28 and density 2, haloRadius is 117.28 and
        // blueStop is about 0.557, which gives stops 0.532, 0.572 and 0.778.
        float blueStop = badgeRadius / haloRadius;
        float warmStop = badgeRadius / warmHaloRadius;
        blueBackGlow.setShader(new RadialGradient(centerX, centerY, haloRadius,
                new int[]{0xffeef9ff, 0xffe8f5ff, 0xc966baff, 0x592977ff, 0x001269ff},
                new float[]{0f, blueStop - 0.025f, blueStop + 0.015f,
                        (blueStop + 1f) * 0.5f, 1f}, Shader.TileMode.CLAMP));
        orangeBackGlow.setShader(new RadialGradient(warmHaloX, warmHaloY, warmHaloRadius,
                new int[]{0xffffedcf, 0xffffd49b, 0xd9ff9333, 0x68ff6b12, 0x00ff5c00},
                new float[]{0f, warmStop - 0.025f, warmStop + 0.015f,
                        (warmStop + 1f) * 0.5f, 1f}, Shader.TileMode.CLAMP));
        // The view is kept out of accessibility, focus and clicks.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Every strike is built here once, so onDraw only selects and paints.
        for (int channel = 0; channel < channels.length; channel++) {
            PointF[] anchors = anchorsFor(channel);
            for (int event = 0; event < EVENT_END_MS.length; event++) {
                channels[channel][event] = createStrike(anchors, channel, event);
            }
        }
    }

    void start(Runnable onFinish) {
        completion = onFinish;
        // With animator durations scaled to zero, the view skips drawing and completes
        // immediately.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            finish();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        // Each frame stores the value and requests a redraw; onDraw reads progress.
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                finish();
            }
        });
        // Runs 200 ms after the planned end so completion still happens if the end callback never
        // comes.
        postDelayed(timeout, DURATION_MS + 200L);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float elapsed = progress * DURATION_MS;
        // The fade-in reaches 1 after 42 ms and the fade-out drops to 0 over the last 124 ms. For
        // example, elapsed 21 gives 0.5, and elapsed 5588 gives 62/124 = 0.5.
        float alpha = clamp(Math.min(elapsed / 42f, (DURATION_MS - elapsed) / 124f));
        if (alpha <= 0f) return;

        int saved = canvas.save();
        canvas.clipOutPath(badgeMask);
        drawBackGlow(canvas, alpha);
        for (int channel = 0; channel < channels.length; channel++) {
            // Example for channel 1 (phase 43) at elapsed 1000: cycle = 1043 % 650 = 393. The loop
            // stops at event 3 because 393 < 413. Start is 292, so age = 101/121, about 0.835.
            float cycle = (elapsed + CHANNEL_PHASE_MS[channel]) % STRIKE_CYCLE_MS;
            int event = 0;
            while (event < EVENT_END_MS.length - 1 && cycle >= EVENT_END_MS[event]) event++;
            float start = event == 0 ? 0f : EVENT_END_MS[event - 1];
            float age = (cycle - start) / (EVENT_END_MS[event] - start);
            // The flash is a decay from the start of the event plus a Gaussian bump centred at age
            // 0.46 with width 0.11. At age 0 the sum is about 1.0, and Math.min caps it at 1.
            float impact = (age - 0.46f) / 0.11f;
            float flash = 0.36f + 0.64f * (float) Math.exp(-age * 4.6f)
                    + 0.24f * (float) Math.exp(-impact * impact);
            drawStrike(canvas, channels[channel][event], alpha, Math.min(1f, flash));
        }
        paint.clearShadowLayer();
        // Removes the clip-out so later drawing on this canvas is unaffected.
        canvas.restoreToCount(saved);
    }

    private void drawBackGlow(Canvas canvas, float alpha) {
        // The squared sine peaks twice per 650 ms cycle, at 162.5 and 487.5 ms, and is shared by
        // both halos.
        float pulse = (float) Math.sin(progress * DURATION_MS / STRIKE_CYCLE_MS * Math.PI * 2.0);
        pulse *= pulse;
        // The blue halo keeps at least 28% and the warm halo at least 20% of its alpha between
        // peaks.
        blueBackGlow.setAlpha((int) (255f * alpha * (0.28f + 0.72f * pulse)));
        orangeBackGlow.setAlpha((int) (214f * alpha * (0.2f + 0.8f * pulse)));
        canvas.drawCircle(centerX, centerY, haloRadius, blueBackGlow);
        canvas.drawCircle(warmHaloX, warmHaloY, warmHaloRadius, orangeBackGlow);
    }

    // Anchor points of one of the four strokes, spread along an arc just
    // outside the badge with slightly jittered angles and radii.
    private PointF[] anchorsFor(int channel) {
        // A fixed seed per channel, so anchor positions are identical on every run.
        Random random = new Random(1511506142L + channel * 9_137L);
        float[] startAngle = {-133f, -28f, 67f, 164f};
        float[] span = {94f, 72f, 83f, 62f};
        // Even channels get five anchors and odd channels get six.
        int turns = 5 + channel % 2;
        PointF[] anchors = new PointF[turns];
        for (int index = 0; index < turns; index++) {
            float linear = index / (float) (turns - 1);
            // The first and last anchors sit exactly at the arc ends; inner anchors shift by up to
            // ±0.06 of the span.
            float fraction = index == 0 || index == turns - 1 ? linear
                    : linear + (random.nextFloat() - 0.5f) * 0.12f;
            // The radius varies from channelRadius − 0.5 dp to channelRadius + 2.5 dp.
            float radial = channelRadius + density * (random.nextFloat() * 3f - 0.5f);
            anchors[index] = polar(startAngle[channel] + span[channel] * fraction, radial);
        }
        return anchors;
    }

    private Strike createStrike(PointF[] anchors, int channel, int event) {
        // The seed depends on channel and event, so all 24 strikes differ yet repeat across runs.
        // Reordering any random call below changes every later shape.
        Random random = new Random(2117184329L + channel * 13_871L + event * 7_919L);
        Strike strike = new Strike();
        ArrayList<PointF> points = new ArrayList<>();
        // Anchors are jittered, and each gap between neighbours is subdivided to depth 3, which
        // gives eight line segments per gap.
        PointF previous = vary(anchors[0], random, 1f);
        points.add(previous);
        for (int index = 1; index < anchors.length; index++) {
            PointF target = vary(anchors[index], random, 1.8f);
            subdivide(points, previous, target, random, 3,
                    density * (2f + random.nextFloat() * 3.5f));
            previous = target;
        }
        strike.main = pathFor(points);
        // The first core is the whole main path, 0.83–1.14 dp wide and fully opaque.
        strike.cores.add(new Core(strike.main, 0.83f + random.nextFloat() * 0.31f, 1f));
        PathMeasure measure = new PathMeasure(strike.main, false);
        float length = measure.getLength();
        // Adds four warm pieces starting near 0, 22.5, 45 and 67.5% of the length, each 7.5–16.5%
        // long and clipped at the end. Passing true to getSegment keeps the pieces disconnected.
        for (int index = 0; index < 4; index++) {
            float center = (index * 0.225f + random.nextFloat() * 0.09f) * length;
            float half = (0.075f + random.nextFloat() * 0.09f) * length;
            measure.getSegment(center, Math.min(length, center + half), strike.warm, true);
        }

        float[] position = new float[2];
        float[] tangent = new float[2];
        // Adds three branches starting at 13–24, 40–51 and 67–78% of the main stroke. Each points
        // outward from the badge centre within about ±0.93 rad and reaches 4–12 dp.
        for (int index = 0; index < 3; index++) {
            measure.getPosTan((0.13f + index * 0.27f + random.nextFloat() * 0.11f) * length,
                    position, tangent);
            PointF origin = new PointF(position[0], position[1]);
            float angle = (float) Math.atan2(origin.y - centerY, origin.x - centerX)
                    + (random.nextFloat() - 0.5f) * 1.85f;
            float reach = density * (4f + random.nextFloat() * 8f);
            PointF endpoint = outsideBadge(new PointF(origin.x + (float) Math.cos(angle) * reach,
                    origin.y + (float) Math.sin(angle) * reach));
            ArrayList<PointF> branch = new ArrayList<>();
            branch.add(origin);
            subdivide(branch, origin, endpoint, random, 3,
                    density * (1.5f + random.nextFloat() * 2f));
            Path branchPath = pathFor(branch);
            addTapered(strike, branchPath, 0.57f + random.nextFloat() * 0.19f, 0.82f);

            PathMeasure branchMeasure = new PathMeasure(branchPath, false);
            branchMeasure.getPosTan(branchMeasure.getLength()
                    * (0.33f + random.nextFloat() * 0.25f), position, tangent);
            // A side spur leaves 33–58% along the branch, turned 0.8 rad one way or 0.75 rad the
            // other depending on the branch index.
            PointF shoulder = new PointF(position[0], position[1]);
            float turn = angle + (index % 2 == 0 ? 0.8f : -0.75f);
            float sideReach = density * (3f + random.nextFloat() * 4f);
            PointF sideEnd = outsideBadge(new PointF(shoulder.x + (float) Math.cos(turn) * sideReach,
                    shoulder.y + (float) Math.sin(turn) * sideReach));
            ArrayList<PointF> side = new ArrayList<>();
            side.add(shoulder);
            subdivide(side, shoulder, sideEnd, random, 2, density * 1.5f);
            addTapered(strike, pathFor(side), 0.34f, 0.56f);
            // Whether a branch gets a warm overlay on its first 62% alternates with index + event.
            if ((index + event) % 2 == 0) {
                branchMeasure.getSegment(0f, branchMeasure.getLength() * 0.62f, strike.warm, true);
            }
        }
        // Bakes the glow once per strike, so onDraw only scales a bitmap.
        prepareGlow(strike);
        return strike;
    }

    /**
     * Adds the path to the glow set, then splits it into thirds. Width falls by 29% and opacity by
     * 16% per third; for example, base width 0.6 gives 0.6, 0.426 and 0.252.
     */
    private void addTapered(Strike strike, Path path, float baseWidth, float opacity) {
        strike.branches.addPath(path);
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        for (int segment = 0; segment < 3; segment++) {
            Path part = new Path();
            measure.getSegment(length * segment / 3f, length * (segment + 1) / 3f, part, true);
            strike.cores.add(new Core(part, baseWidth * (1f - segment * 0.29f), opacity
                    * (1f - segment * 0.16f)));
        }
    }

    /**
     * Midpoint displacement: a split point 29–71% along the segment is pushed sideways by a
     * Gaussian times roughness, then both halves recurse with roughness × 0.49. This appends
     * 2^depth points ending at end, but never adds start. The length floor of 1 avoids dividing by
     * zero when start equals end.
     */
    private void subdivide(ArrayList<PointF> points, PointF start, PointF end,
                           Random random, int depth, float roughness) {
        if (depth == 0) {
            points.add(end);
            return;
        }
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float length = Math.max(1f, (float) Math.hypot(dx, dy));
        float fraction = 0.29f + random.nextFloat() * 0.42f;
        float offset = (float) random.nextGaussian() * roughness;
        PointF middle = new PointF(start.x + dx * fraction - dy / length * offset,
                start.y + dy * fraction + dx / length * offset);
        middle = outsideBadge(middle);
        subdivide(points, start, middle, random, depth - 1, roughness * 0.49f);
        subdivide(points, middle, end, random, depth - 1, roughness * 0.49f);
    }

    /**
     * Moves the point along its ray from the centre into the ring from badge + 0.8 dp to badge +
     * 14 dp, changing it in place. A point exactly at the centre is returned unchanged. For
     * example, with radius 65 and density 2, a point at radius 50 moves out to 66.6.
     */
    private PointF outsideBadge(PointF point) {
        float dx = point.x - centerX;
        float dy = point.y - centerY;
        float radius = (float) Math.hypot(dx, dy);
        float minimum = badgeRadius + density * 0.8f;
        float maximum = badgeRadius + density * 14f;
        float target = Math.max(minimum, Math.min(maximum, radius));
        if (radius <= 0f || target == radius) return point;
        point.x = centerX + dx * target / radius;
        point.y = centerY + dy * target / radius;
        return point;
    }

    /**
     * Offsets each axis by up to ±amount/2 dp, then pulls the result back into the ring.
     */
    private PointF vary(PointF source, Random random, float amount) {
        return outsideBadge(new PointF(source.x + (random.nextFloat() - 0.5f) * density * amount,
                source.y + (random.nextFloat() - 0.5f) * density * amount));
    }

    /**
     * Screen y grows downward, so increasing angles run clockwise.
     */
    private PointF polar(float degrees, float radius) {
        double radians = Math.toRadians(degrees);
        return new PointF(centerX + (float) Math.cos(radians) * radius,
                centerY + (float) Math.sin(radians) * radius);
    }

    /**
     * Expects at least one point, because get(0) is read unconditionally.
     */
    private static Path pathFor(ArrayList<PointF> points) {
        Path path = new Path();
        PointF first = points.get(0);
        path.moveTo(first.x, first.y);
        for (int index = 1; index < points.size(); index++) {
            PointF point = points.get(index);
            path.lineTo(point.x, point.y);
        }
        return path;
    }

    /**
     * The low-resolution glow bitmap is stretched over glowBounds, and core strokes never go below
     * 0.55 px wide.
     */
    private void drawStrike(Canvas canvas, Strike strike, float alpha, float flash) {
        glowImagePaint.setAlpha((int) (255f * alpha * (0.72f + 0.28f * flash)));
        canvas.drawBitmap(strike.glow, null, strike.glowBounds, glowImagePaint);
        paint.setColor(0xfff7fbff);
        for (int index = 0; index < strike.cores.size(); index++) {
            Core core = strike.cores.get(index);
            paint.setStrokeWidth(Math.max(0.55f, density * core.width));
            paint.setAlpha((int) (255f * alpha * (0.78f + 0.22f * flash) * core.opacity));
            canvas.drawPath(core.path, paint);
        }
    }

    /**
     * Bounds are padded by 18 dp for the blur, and the bitmap is capped at 128 px per side. For
     * example, 300 x 150 bounds give a scale of 0.4267 and a 128 x 64 bitmap. The canvas is then
     * scaled so the whole bounds map onto the bitmap.
     */
    private void prepareGlow(Strike strike) {
        RectF bounds = new RectF();
        RectF branchBounds = new RectF();
        strike.main.computeBounds(bounds, true);
        strike.branches.computeBounds(branchBounds, true);
        bounds.union(branchBounds);
        bounds.inset(-18f * density, -18f * density);
        float imageScale = Math.min(1f, 128f / Math.max(bounds.width(), bounds.height()));
        int width = Math.max(1, Math.min(128, (int) Math.ceil(bounds.width() * imageScale)));
        int height = Math.max(1, Math.min(128, (int) Math.ceil(bounds.height() * imageScale)));
        strike.glowBounds = bounds;
        strike.glow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strike.glow);
        canvas.scale(width / bounds.width(), height / bounds.height());
        canvas.translate(-bounds.left, -bounds.top);
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeCap(Paint.Cap.ROUND);
        glow.setStrokeJoin(Paint.Join.ROUND);
        rasterGlow(canvas, glow, strike.main, 3.2f, 9f, 0xff2b9dff, 0xff086bff, 1f);
        rasterGlow(canvas, glow, strike.branches, 1.4f, 5f, 0xff48afff, 0xee087cff, 0.92f);
        rasterGlow(canvas, glow, strike.warm, 2.8f, 7.5f, 0xffff9b30, 0xffff6510, 1f);
    }

    /**
     * The shadow's alpha is scaled by opacity; for example, 0xee (238) × 0.92 rounds to 219.
     */
    private void rasterGlow(Canvas canvas, Paint paint, Path path, float width, float blur,
                            int color, int shadowColor, float opacity) {
        paint.setColor(color);
        paint.setAlpha((int) (255f * opacity));
        paint.setStrokeWidth(width * density);
        int alpha = Math.round(((shadowColor >>> 24) & 0xff) * opacity);
        paint.setShadowLayer(blur * density, 0f, 0f,
                (alpha << 24) | (shadowColor & 0x00ffffff));
        canvas.drawPath(path, paint);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Cancelling the animator calls back into finish, so the flag must be set before the cancel.
     * Clearing completion before running it keeps the callback to one run.
     */
    private void finish() {
        if (finished) return;
        finished = true;
        removeCallbacks(timeout);
        if (animator != null && animator.isStarted()) animator.cancel();
        Runnable completed = completion;
        completion = null;
        if (completed != null) completed.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        finish();
        super.onDetachedFromWindow();
    }

    /**
     * main is set in createStrike; glow and glowBounds are set later by prepareGlow.
     */
    private static final class Strike {
        Path main;
        final Path branches = new Path();
        final Path warm = new Path();
        final ArrayList<Core> cores = new ArrayList<>();
        Bitmap glow;
        RectF glowBounds;
    }

    /**
     * The width is in dp and is multiplied by density when drawn.
     */
    private static final class Core {
        final Path path;
        final float width;
        final float opacity;

        Core(Path path, float width, float opacity) {
            this.path = path;
            this.width = width;
            this.opacity = opacity;
        }
    }
}
