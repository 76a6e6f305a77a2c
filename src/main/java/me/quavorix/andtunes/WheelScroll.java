/*
 * Turns mouse-wheel detents into a decaying glide of a ListView. push turns the time since the
 * previous detent into a velocity kick, adds it and starts per-frame callbacks if none are
 * running. doFrame moves the list by whole pixels, carrying fractions forward, decays the
 * velocity, and stops once it falls below 18 dp/s.
 */
package me.quavorix.andtunes;

import android.os.SystemClock;
import android.view.Choreographer;
import android.widget.ListView;

/** Inertial scrolling of a {@link ListView} driven by wheel detents. Each {@link #push} adds
 *  scroll velocity, scaled up the faster the detents arrive; a per-frame callback then plays
 *  that velocity out, decaying it exponentially. One instance per ListView: {@link #push}
 *  starts the glide, {@link #stop} cancels it. */
final class WheelScroll implements Choreographer.FrameCallback {
    private final ListView list;
    private final float density;
    private float velocity;   // pixels/second currently being scrolled away
    private float residue;    // fractional leftover of the per-frame whole-pixel position steps
    private boolean running;
    private long lastFrameNs;
    private long lastDetentMs; // last wheel-detent time, to scale the kick by the wheel's speed

    WheelScroll(ListView list) {
        this.list = list;
        this.density = list.getResources().getDisplayMetrics().density;
    }

    @Override public void doFrame(long nanos) {
        // The first frame after a start has no previous timestamp, so it assumes 1/60 s.
        float dt = lastFrameNs == 0 ? 1f / 60f : (nanos - lastFrameNs) / 1_000_000_000f;
        lastFrameNs = nanos;
        dt = Math.min(dt, 0.05f); // a missed frame shouldn't lurch the list forward
        // E.g. 100 px/s at 1/60 s is 1.667 px: the list scrolls 1, keeps 0.667, and the next
        // frame's 2.333 scrolls 2.
        float px = velocity * dt + residue;
        int whole = (int) px;
        residue = px - whole;
        if (whole != 0) list.scrollListBy(whole);
        // Scaling by 0.05^dt makes the decay independent of frame rate; at 1/60 s each frame keeps
        // about 95%.
        velocity *= (float) Math.pow(0.05, dt); // ~5% of it left after a second: a short, smooth glide
        if (Math.abs(velocity) < 18f * density) stop();
        else Choreographer.getInstance().postFrameCallback(this);
    }

    /** Adds {@code notches} wheel clicks' worth of scroll speed, kicked along by how fast it's spun. */
    void push(int notches) {
        long nowMs = SystemClock.uptimeMillis();
        // The first detent counts as a slow one, so it gets no boost.
        float gapMs = lastDetentMs == 0 ? 220 : nowMs - lastDetentMs;
        lastDetentMs = nowMs;
        // Detent gaps from 220 ms down to 30 ms scale the kick by up to 8x.
        float boost = (220f - Math.min(Math.max(gapMs, 30f), 220f)) / 190f;
        // Boost runs 0..1, making the multiplier 7b²+1 go from 1 to 8 (a 125 ms gap gives 0.5,
        // i.e. 2.75). The -ln 0.05 factor is the decay rate, so the whole glide travels about 44
        // dp per notch times that multiplier.
        float plus = (7f * boost * boost + 1f) * (notches * 44f) * density * -(float) Math.log(0.05);
        // Reversing direction drops the current glide instead of slowly cancelling it out.
        if (velocity != 0 && Math.signum(plus) != Math.signum(velocity)) { velocity = 0; residue = 0; }
        // Velocity is capped at 9000 dp/s in either direction.
        float cap = 9000f * density;
        velocity = Math.max(-cap, Math.min(cap, velocity + plus));
        // The callback is posted only when idle, so it is never registered twice.
        if (!running) {
            running = true;
            lastFrameNs = 0;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Also called from doFrame after the callback has already fired, where removing it does
     * nothing.
     */
    void stop() {
        velocity = 0;
        residue = 0;
        lastFrameNs = 0;
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }
}
