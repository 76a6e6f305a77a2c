/*
 * Gives the app's screens a shared frame and shared key handling. setScreen wraps a body view in a
 * white column, with an optional black bar that shows the current track and opens the now-playing
 * screen when tapped. Between onResume and onPause the activity is registered with
 * PlaybackService, whose callbacks refresh that bar. Volume and D-pad up/down keys are consumed
 * and passed to onWheel as steps of +1 or -1.
 */
package me.quavorix.andtunes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

// Base for the app's screens: offers a now-playing bar, and turns the volume and
// up/down keys into volume steps.
abstract class BaseActivity extends Activity implements PlaybackService.Listener {

    private TextView nowBar;
    protected AudioManager audio;

    /**
     * Both the down and up events of these four keys return true, so the system neither changes
     * volume nor moves focus itself. Only ACTION_DOWN calls onWheel, so one press and release
     * gives one step, and each auto-repeated down event adds another.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        int dir = k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_DPAD_UP ? 1
                : k == KeyEvent.KEYCODE_VOLUME_DOWN || k == KeyEvent.KEYCODE_DPAD_DOWN ? -1 : 0;
        if (dir == 0) return super.dispatchKeyEvent(e);
        if (e.getAction() == KeyEvent.ACTION_DOWN) onWheel(dir);
        return true;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        audio = getSystemService(AudioManager.class);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * onPlaybackChanged is called at once because no listener was registered while paused, so
     * changes made in that time would otherwise not show.
     */
    @Override protected void onResume() { super.onResume(); PlaybackService.addListener(this); onPlaybackChanged(); }
    @Override protected void onPause() { PlaybackService.removeListener(this); super.onPause(); }

    @Override public void onPlaybackChanged() {
        // nowBar stays null unless setScreen was called with withNowBar true, so screens without
        // the bar ignore playback callbacks.
        if (nowBar == null) return;
        PlaybackService svc = PlaybackService.get();
        Library.Track t = svc != null ? svc.current() : null;
        if (t == null) nowBar.setVisibility(View.GONE);
        else {
            nowBar.setVisibility(View.VISIBLE);
            nowBar.setText((svc.isPlaying() ? "Now playing: " : "Paused: ") + t.title);
        }
    }

    // Volume wheel -> remote volume (with an on-screen indicator) when a remote is
    // attached, else the device music stream.
    protected void onWheel(int dir) {
        PlaybackService svc = PlaybackService.get();
        Remote r = svc != null ? svc.remote() : null;
        if (r != null) {
            // Each step moves the remote volume by 0.05, clamped to 0..1; for example 0.98 plus
            // one step gives 1.03, stored as 1.0.
            float v = Math.max(0, Math.min(1, r.volume() + dir * 0.05f));
            r.setVolume(v);
            VolumeBar.show(this, v);
        } else {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    protected final void openNowPlaying() {
        startActivity(new Intent(this, NowPlayingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    // Builds the standard screen frame (body + optional "Now playing" bar) and sets it.
    protected final void setScreen(ViewGroup body, boolean withNowBar) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Color.WHITE);
        // A height of 0 with weight 1 lets the body fill whatever space is left after the fixed
        // 80dp bar.
        col.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (withNowBar) {
            nowBar = Ui.text(this, 24, true, Color.WHITE);
            nowBar.setBackgroundColor(Color.BLACK);
            nowBar.setGravity(Gravity.CENTER_VERTICAL);
            int p = Ui.dp(this, 20); nowBar.setPadding(p, 0, p, 0);
            nowBar.setOnClickListener(v -> openNowPlaying());
            col.addView(nowBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 80)));
        }
        setContentView(col);
    }
}
