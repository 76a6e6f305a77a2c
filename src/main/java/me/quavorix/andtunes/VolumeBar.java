/*
 * Shows the volume level as an overlay placed in the activity's content frame. show finds the one
 * existing bar or adds it, clamps the level, brings it to the front and restarts a hide timer.
 * onDraw clips to a capsule, paints white, then black from the bottom up to the level, then
 * strokes the outline over it.
 */
package me.quavorix.andtunes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A transient vertical volume indicator: a stroked capsule whose black fill rises to the
 * current level, auto-hiding a moment after the last update.
 */
final class VolumeBar extends View {
    private static final int HEIGHT_DP = 400;
    private static final int WIDTH_DP = 36;
    private static final int MARGIN_DP = 16;
    private static final long HIDE_MS = 1200;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pill = new RectF();
    private final Path clip = new Path();
    /**
     * Kept in a field so the same Runnable instance can be cancelled and reposted.
     */
    private final Runnable hide = () -> setVisibility(GONE);
    /**
     * Fraction 0..1, written only by show after clamping.
     */
    private float level;

    private VolumeBar(Context context) {
        super(context);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(Ui.dp(context, 3));
        border.setColor(Color.BLACK);
        fill.setStyle(Paint.Style.FILL);
        // Starts hidden and becomes visible only when show is called.
        setVisibility(GONE);
    }

    /** Shows the bar at {@code level} (0..1) inside {@code activity}, auto-hiding after a moment. */
    static void show(Activity activity, float level) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        VolumeBar bar = null;
        // A bar already in the content view is reused, so repeated calls never stack bars; if
        // several were present, the last one wins.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof VolumeBar) bar = (VolumeBar) content.getChildAt(i);
        }
        if (bar == null) {
            bar = new VolumeBar(activity);
            // The bar is 36 dp wide and 400 dp tall, centred vertically at the end edge with a 16
            // dp gap.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Ui.dp(activity, WIDTH_DP), Ui.dp(activity, HEIGHT_DP), Gravity.END | Gravity.CENTER_VERTICAL);
            params.rightMargin = Ui.dp(activity, MARGIN_DP);
            content.addView(bar, params);
        }
        bar.level = Math.max(0f, Math.min(1f, level));
        // Raised above siblings so views added after it can't cover it.
        bar.bringToFront();
        bar.setVisibility(VISIBLE);
        bar.invalidate();
        // Cancelling the pending hide before reposting restarts the 1200 ms countdown on every
        // call, so the bar stays up while updates keep arriving.
        bar.removeCallbacks(bar.hide);
        bar.postDelayed(bar.hide, HIDE_MS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the path, so insetting by half its width keeps the whole border
        // inside the view bounds.
        float inset = border.getStrokeWidth() / 2f;
        pill.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A radius of half the width makes both ends full semicircles.
        float radius = pill.width() / 2f;
        clip.reset();
        clip.addRoundRect(pill, radius, radius, Path.Direction.CW);

        canvas.save();
        // Clipping lets the plain rectangle fills take on the rounded ends.
        canvas.clipPath(clip);
        // White bed first, then the black fill rising from the bottom to the current level.
        fill.setColor(Color.WHITE);
        canvas.drawRect(pill, fill);
        // E.g. a 1000 px tall pill at level 0.3 is filled from 300 px above the bottom edge down
        // to it.
        float filledHeight = pill.height() * level;
        float top = pill.bottom - filledHeight;
        fill.setColor(Color.BLACK);
        canvas.drawRect(pill.left, top, pill.right, pill.bottom, fill);
        canvas.restore();

        // Drawn after restore, without the clip, so the full stroke is visible.
        canvas.drawRoundRect(pill, radius, radius, border);
    }
}
