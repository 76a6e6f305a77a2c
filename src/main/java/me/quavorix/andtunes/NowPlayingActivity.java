/*
 * Builds the player screen in code and keeps it in step with PlaybackService. The screen looks the
 * service up through PlaybackService.get() on every use and does nothing when it is null. Two
 * paths update the views. onPlaybackChanged refreshes the track text, the art and the button
 * states. A ticker, re-posted every 500 ms on the main looper, refreshes the scrubber and the time
 * labels while the screen is resumed. Button clicks only call into the service, and the buttons'
 * look is set in onPlaybackChanged. A full-screen copy of the art sits over the layout, and
 * showBigArt shows or hides it.
 */
package me.quavorix.andtunes;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** The player screen for the current track. */
public class NowPlayingActivity extends BaseActivity {
	private ImageView art, bigArt, shuffleBtn, repeatBtn, speakersBtn, playPause;
	private TextView title, detail, elapsed, remaining;
	/**
	 * The track whose title, detail and art are on screen. onPlaybackChanged compares it by
	 * reference to skip reloading, and openAlbum and showBigArt read it.
	 */
	private Library.Track shown;
	final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Re-posts itself every 500 ms until onPause removes it, so it runs only between onResume and
	 * onPause. While the user drags the scrubber it skips the update but keeps rescheduling.
	 */
	private final Runnable ticker = new Runnable() {
		@Override
		public final void run() {
			PlaybackService svc = PlaybackService.get();
			if (svc != null && !dragging) {
				int total = svc.duration();
				// Max is kept at least 1, so a zero duration still gives a valid bar.
				scrubber.setMax(Math.max(total, 1));
				scrubber.setProgress(svc.position());
				int pos = svc.position();
				elapsed.setText(Ui.time(pos));
				// Remaining time is clamped at zero. For example, a total of 200000 ms and a
				// position of 185000 ms shows "-" plus Ui.time(15000).
				remaining.setText("-" + Ui.time(Math.max(total - pos, 0)));
			}
			main.postDelayed(this, 500);
		}
	};
	private Drawable playD, pauseD, shuffleD, repeatD, repeatOneD, speakersD;
	SeekBar scrubber;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch, and read by the ticker.
	 */
	boolean dragging;

	/** An image view that measures itself square. */
	static final class Square extends ImageView {
		Square(Context ctx) {
			super(ctx);
		}

		@Override
		protected final void onMeasure(int w, int h) {
			// Takes the smaller of the two offered sizes, so 1080 wide by 900 tall measures 900 by
			// 900.
			int size = Math.min(MeasureSpec.getSize(w), MeasureSpec.getSize(h));
			setMeasuredDimension(size, size);
		}
	}

	/** Open the album list for the playing track. */
	private void openAlbum() {
		// There is nothing to open until a track is shown and it has an album reference.
		if (shown == null || shown.albumRef == null) {
			return;
		}
		startActivity(new Intent(this, ListActivity.class).putExtra("mode", "album").putExtra("id", shown.albumRef.key));
	}

	/** Toggle the full-screen art. */
	private void showBigArt(boolean on) {
		if (on) {
			// Opening is skipped when the shown track's art is empty, so the white overlay never
			// comes up blank.
			if (shown == null || shown.art.isEmpty()) {
				return;
			}
			// Reuses the drawable the small art view already holds instead of loading the image
			// again.
			bigArt.setImageDrawable(art.getDrawable());
		}
		bigArt.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	/** Back closes the full-screen art before it closes the player. */
	@Override
	public final void onBackPressed() {
		if (bigArt.getVisibility() == View.VISIBLE) {
			showBigArt(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds a mode button that shares the row equally with its siblings (width 0, weight 1, 6 dp
	 * side margins) and starts in the off style. onPlaybackChanged sets the real on state.
	 */
	private ImageView toggle(LinearLayout row, Drawable icon, String desc) {
		ImageView btn = new ImageView(this);
		btn.setImageDrawable(icon);
		btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int p = Ui.dp(this, 10);
		btn.setPadding(p, p, p, p);
		btn.setContentDescription(desc);
		Ui.toggleStyle(this, btn, false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		int gap = Ui.dp(this, 6);
		lp.setMargins(gap, 0, gap, 0);
		row.addView(btn, lp);
		return btn;
	}

	/**
	 * Like toggle but with no margins, no toggle styling and no content description, so callers
	 * set the description where needed.
	 */
	private ImageView transportButton(LinearLayout row, Drawable icon) {
		ImageView btn = new ImageView(this);
		btn.setImageDrawable(icon);
		btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int p = Ui.dp(this, 12);
		btn.setPadding(p, p, p, p);
		row.addView(btn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		return btn;
	}

	@Override
	protected final void onCreate(Bundle b) {
		super.onCreate(b);
		int pad = Ui.dp(this, 16);
		LinearLayout wrap = new LinearLayout(this);
		wrap.setOrientation(LinearLayout.VERTICAL);
		wrap.setBackgroundColor(Color.WHITE);
		wrap.setPadding(pad, pad, pad, Ui.dp(this, 8));

		art = new Square(this);
		art.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Height 0 with weight 1 gives the art whatever vertical space the fixed rows leave, and
		// Square then trims it to a square.
		LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		artLp.gravity = Gravity.CENTER_HORIZONTAL;
		wrap.addView(art, artLp);
		art.setOnClickListener(v -> showBigArt(true));

		title = Ui.text(this, 26, true, Color.BLACK);
		title.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLp.topMargin = Ui.dp(this, 12);
		wrap.addView(title, titleLp);
		detail = Ui.text(this, 20, false, 0xFF3A3A3A);
		detail.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams detLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		detLp.topMargin = Ui.dp(this, 4);
		wrap.addView(detail, detLp);
		title.setOnClickListener(v -> openAlbum());
		detail.setOnClickListener(v -> openAlbum());

		// dragging pauses ticker so thumb doesn't snap back every 500ms
		scrubber = new SeekBar(this);
		ColorStateList black = ColorStateList.valueOf(Color.BLACK);
		scrubber.setProgressTintList(black);
		scrubber.setThumbTintList(black);
		scrubber.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF9A9A9A));
		scrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar sb, int p, boolean user) {
				// Only user drags relabel the times here, using the bar's own max, because the
				// service isn't told until the drag ends. When the ticker sets progress, it has
				// already set the labels itself.
				if (user) {
					elapsed.setText(Ui.time(p));
					remaining.setText("-" + Ui.time(Math.max(sb.getMax() - p, 0)));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar sb) {
				dragging = true;
			}

			@Override
			public final void onStopTrackingTouch(SeekBar sb) {
				dragging = false;
				PlaybackService svc = PlaybackService.get();
				if (svc != null) {
					// Seeks once on release, to the final thumb position, rather than on every
					// move.
					svc.seekTo(sb.getProgress());
				}
			}
		});
		LinearLayout.LayoutParams scrubLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		scrubLp.topMargin = Ui.dp(this, 8);
		wrap.addView(scrubber, scrubLp);

		LinearLayout times = new LinearLayout(this);
		elapsed = Ui.text(this, 18, false, Color.BLACK);
		remaining = Ui.text(this, 18, false, Color.BLACK);
		remaining.setGravity(Gravity.END);
		times.addView(elapsed, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		times.addView(remaining, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		wrap.addView(times, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		playD = Ui.button(this, "play", R.drawable.play);
		pauseD = Ui.button(this, "pause", R.drawable.pause);
		LinearLayout transport = new LinearLayout(this);
		ImageView prev = transportButton(transport, Ui.button(this, "prev", R.drawable.prev));
		// Starts with the play icon, and onPlaybackChanged swaps it to pause while playing.
		playPause = transportButton(transport, playD);
		ImageView next = transportButton(transport, Ui.button(this, "next", R.drawable.next));
		prev.setContentDescription("Previous");
		next.setContentDescription("Next");
		prev.setOnClickListener(v -> {
			PlaybackService svc = PlaybackService.get();
			if (svc != null) {
				svc.previous();
			}
		});
		playPause.setOnClickListener(v -> {
			PlaybackService svc = PlaybackService.get();
			if (svc != null) {
				svc.toggle();
			}
		});
		next.setOnClickListener(v -> {
			PlaybackService svc = PlaybackService.get();
			if (svc != null) {
				svc.next();
			}
		});
		wrap.addView(transport, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 96)));

		shuffleD = Ui.button(this, "shuffle", R.drawable.shuffle);
		repeatD = Ui.button(this, "repeat", R.drawable.repeat);
		repeatOneD = Ui.button(this, "repeat_one", R.drawable.repeat_one);
		speakersD = Ui.button(this, "speakers", R.drawable.speakers);
		LinearLayout modes = new LinearLayout(this);
		shuffleBtn = toggle(modes, shuffleD, "Shuffle");
		repeatBtn = toggle(modes, repeatD, "Repeat");
		speakersBtn = toggle(modes, speakersD, "Speakers");
		shuffleBtn.setOnClickListener(v -> {
			PlaybackService svc = PlaybackService.get();
			if (svc != null) {
				svc.setShuffle(!svc.shuffle());
			}
		});
		repeatBtn.setOnClickListener(v -> {
			PlaybackService svc = PlaybackService.get();
			if (svc != null) {
				svc.cycleRepeat();
			}
		});
		// Only opens the speaker picker. The button's lit state comes from svc.remoteName() in
		// onPlaybackChanged.
		speakersBtn.setOnClickListener(v -> startActivity(new Intent(this, SpeakersActivity.class)));
		LinearLayout.LayoutParams modesLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64));
		modesLp.topMargin = Ui.dp(this, 8);
		wrap.addView(modes, modesLp);

		// bigArt is added after wrap, so in the FrameLayout it draws over the whole player when
		// visible.
		FrameLayout root = new FrameLayout(this);
		root.addView(wrap);
		bigArt = new ImageView(this);
		bigArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
		bigArt.setBackgroundColor(Color.WHITE);
		bigArt.setVisibility(View.GONE);
		bigArt.setOnClickListener(v -> showBigArt(false));
		root.addView(bigArt);
		setScreen(root, false);
	}

	@Override
	public final void onPlaybackChanged() {
		PlaybackService svc = PlaybackService.get();
		Library.Track t = svc != null ? svc.current() : null;
		if (t == null) {
			// nothing is playing any more
			finish();
			return;
		}
		// Reference comparison: text and art are reloaded only when the service reports a
		// different Track object, not on every play, pause or mode change.
		if (t != shown) {
			shown = t;
			title.setText(t.title);
			String sep = t.album.isEmpty() ? "" : " — ";
			detail.setText(t.artistLabel() + sep + t.album);
			Ui.art(art, t.art, 480);
		}
		// svc is non-null here, since t can only be non-null when it came from svc.
		playPause.setImageDrawable(svc.isPlaying() ? pauseD : playD);
		playPause.setContentDescription(svc.isPlaying() ? "Pause" : "Play");
		Ui.toggleStyle(this, shuffleBtn, svc.shuffle());
		// Any nonzero mode lights the button. Value 2 gets the repeat-one icon and "Repeat one",
		// and 1 gets "Repeat all".
		int rep = svc.repeat();
		repeatBtn.setImageDrawable(rep == 2 ? repeatOneD : repeatD);
		repeatBtn.setContentDescription(rep == 2 ? "Repeat one" : (rep == 1 ? "Repeat all" : "Repeat"));
		Ui.toggleStyle(this, repeatBtn, rep != 0);
		Ui.toggleStyle(this, speakersBtn, svc.remoteName() != null);
	}

	@Override
	protected final void onPause() {
		// Stops the ticker while the screen is hidden, so it doesn't keep updating views in the
		// background.
		main.removeCallbacks(ticker);
		super.onPause();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// Posting without delay fills the scrubber and labels at once instead of after 500 ms.
		main.post(ticker);
	}
}
