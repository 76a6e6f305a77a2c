/*
 * Holds the play queue and plays it, on this device through MediaPlayer or on a speaker through a
 * Remote. The queue keeps the tracks as handed over; order is the play order over them, shuffled
 * or not, and at is the place in order. Every change ends in changed(), which saves the queue for
 * restore(), refreshes the media notification and calls the listeners on the main thread. History
 * times each listen and Plays counts the tracks heard to their end.
 */
package me.quavorix.andtunes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The player behind every screen: one queue, played here or on a remote speaker. */
public class PlaybackService extends Service implements Remote.Events, MediaPlayer.OnCompletionListener {
	/** Told after every change of track, state or mode. */
	interface Listener {
		void onPlaybackChanged();
	}

	private static final ArrayList<Listener> LISTENERS = new ArrayList<>();
	private static PlaybackService sInstance;
	private static final int NOTIFICATION = 1;

	private final ArrayList<Library.Track> queue = new ArrayList<>();
	private int[] order = new int[0];
	private int at = -1;
	private boolean shuffle, playing;
	private int repeat; // 0 off, 1 all, 2 one
	private MediaPlayer player;
	private Remote remote;
	private final History history = new History();
	private final Random random = new Random();

	/** The running player, or null. */
	static PlaybackService get() {
		return sInstance;
	}

	/** Starts the service and hands back its player at once. */
	static PlaybackService startAndGet(Context context) {
		if (sInstance == null) {
			PlaybackService svc = new PlaybackService();
			svc.attachBaseContext(context.getApplicationContext());
			sInstance = svc;
			// The system's own instance only keeps the process in the foreground.
			context.startService(new Intent(context, PlaybackService.class));
		}
		return sInstance;
	}

	/** Brings back the queue saved before the process ended, paused where it was. */
	static void restore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("andtunes", Context.MODE_PRIVATE);
		String saved = prefs.getString("queue", "");
		if (sInstance != null || saved.isEmpty()) return;
		Library.whenReady((library, error) -> {
			if (sInstance != null || library == null) return;
			ArrayList<Library.Track> tracks = new ArrayList<>();
			for (String id : saved.split(",")) {
				Library.Track t = library.byId.get(Long.parseLong(id));
				if (t != null) tracks.add(t);
			}
			if (tracks.isEmpty()) return;
			PlaybackService svc = startAndGet(context);
			svc.shuffle = prefs.getBoolean("shuffle", false);
			svc.repeat = prefs.getInt("repeat", 0);
			svc.queue.addAll(tracks);
			svc.order = new int[tracks.size()];
			for (int i = 0; i < svc.order.length; i++) svc.order[i] = i;
			svc.at = Math.min(prefs.getInt("at", 0), tracks.size() - 1);
			svc.load(prefs.getInt("position", 0), false);
		});
	}

	/** Plays a copy of tracks from start, or shuffled from a random one when start is -1. */
	static void play(Context context, ArrayList<Library.Track> tracks, int start, Boolean shuffle) {
		PlaybackService svc = startAndGet(context);
		if (shuffle != null) svc.shuffle = shuffle;
		svc.begin(tracks, start < 0 ? random(svc, tracks.size()) : start);
	}

	private static int random(PlaybackService svc, int size) {
		return size == 0 ? -1 : svc.random.nextInt(size);
	}

	static void addListener(Listener l) {
		LISTENERS.add(l);
	}

	static void removeListener(Listener l) {
		LISTENERS.remove(l);
	}

	/** Plays the tracks in the order given, or shuffled. */
	final void playQueue(List<Library.Track> tracks, boolean shuffle) {
		this.shuffle = shuffle;
		begin(tracks, shuffle ? random(this, tracks.size()) : 0);
	}

	private void begin(List<Library.Track> tracks, int first) {
		endListen("skipped");
		queue.clear();
		queue.addAll(tracks);
		reorder(first);
		load(0, true);
	}

	/** A new play order that starts at queue index first (-1 for none), shuffled when on. */
	private void reorder(int first) {
		order = new int[queue.size()];
		for (int i = 0; i < order.length; i++) order[i] = i;
		at = Math.max(first, 0);
		if (!shuffle || order.length == 0) return;
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1), x = order[i];
			order[i] = order[j];
			order[j] = x;
		}
		if (first >= 0) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == first) {
					order[i] = order[0];
					order[0] = first;
				}
			}
		}
		at = 0;
	}

	final Library.Track current() {
		return at >= 0 && at < order.length ? queue.get(order[at]) : null;
	}

	final boolean isPlaying() {
		return playing;
	}

	final int duration() {
		Library.Track t = current();
		if (remote == null && player != null) return player.getDuration();
		return t == null ? 0 : t.secs * 1000;
	}

	final int position() {
		if (remote != null) return remote.position();
		return player != null ? player.getCurrentPosition() : 0;
	}

	final void seekTo(int ms) {
		if (remote != null) remote.seekTo(ms);
		else if (player != null) player.seekTo(ms);
		changed();
	}

	final void toggle() {
		if (current() == null) return;
		if (playing) {
			if (remote != null) remote.pause();
			else if (player != null) player.pause();
			history.paused();
		} else {
			if (remote != null) remote.play();
			else if (player != null) player.start();
			history.playing(current());
		}
		playing = !playing;
		changed();
	}

	/** Back to the start of the track, or to the one before when it has only just begun. */
	final void previous() {
		if (current() == null) return;
		if (position() > 3000 || at == 0 && repeat != 1) {
			seekTo(0);
			return;
		}
		endListen("skipped");
		at = at > 0 ? at - 1 : order.length - 1;
		load(0, true);
	}

	final void next() {
		if (current() == null) return;
		endListen("skipped");
		go(following(true));
	}

	/** Where the queue goes after this track; -1 at its end. Repeat one holds only at a track's end. */
	private int following(boolean user) {
		if (repeat == 2 && !user) return at;
		if (at + 1 < order.length) return at + 1;
		return repeat == 1 ? 0 : -1;
	}

	private void go(int index) {
		if (index < 0) {
			stop();
			return;
		}
		at = index;
		load(0, true);
	}

	final boolean shuffle() {
		return shuffle;
	}

	final void setShuffle(boolean on) {
		if (on == shuffle) return;
		shuffle = on;
		int now = at >= 0 && at < order.length ? order[at] : -1;
		reorder(now);
		changed();
	}

	final int repeat() {
		return repeat;
	}

	final void cycleRepeat() {
		repeat = (repeat + 1) % 3;
		changed();
	}

	final Remote remote() {
		return remote;
	}

	final String remoteName() {
		return remote != null ? remote.name() : null;
	}

	/** Moves playback to the remote, at the same track and place. */
	final void connectRemote(Remote r) {
		int pos = position();
		release();
		if (remote != null) remote.close();
		remote = r;
		r.setEvents(this);
		Library.Track t = current();
		if (t != null) r.load(t, pos, playing);
		changed();
	}

	/** Brings playback back to this device, at the same place. */
	final void disconnectRemote() {
		if (remote == null) return;
		int pos = remote.position();
		remote.setEvents(null);
		remote.close();
		remote = null;
		if (current() != null) load(pos, playing);
		else changed();
	}

	/** Hands the current track to the remote or to a new MediaPlayer. */
	private void load(int posMs, boolean autoplay) {
		Library.Track t = current();
		release();
		playing = autoplay;
		if (remote != null) {
			remote.load(t, posMs, autoplay);
		} else {
			try {
				player = new MediaPlayer();
				player.setOnCompletionListener(this);
				player.setDataSource(t.file().getPath());
				player.prepare();
				if (posMs > 0) player.seekTo(posMs);
				if (autoplay) player.start();
			} catch (Exception e) {
				release();
				playing = false;
				Ui.toast(this, "Can't play " + t.title);
			}
		}
		if (playing) history.playing(t);
		changed();
	}

	private void release() {
		if (player != null) player.release();
		player = null;
	}

	private void endListen(String because) {
		if (current() != null) history.end(this, because);
	}

	/** Nothing left to play: the queue empties and the notification goes. */
	private void stop() {
		release();
		if (remote != null) remote.pause();
		playing = false;
		queue.clear();
		order = new int[0];
		at = -1;
		changed();
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		ended();
	}

	private void ended() {
		Library.Track t = current();
		if (t == null) return;
		endListen("finished");
		Plays.record(this, t.id);
		go(following(false));
	}

	@Override
	public final void remoteReady() {
		changed();
	}

	@Override
	public final void remoteEnded() {
		ended();
	}

	@Override
	public final void remoteFailed(String why) {
		backHere(why);
	}

	@Override
	public final void remoteLost(String why) {
		backHere(why);
	}

	/** A speaker gave up: this device plays on from where it was. */
	private void backHere(String why) {
		if (remote == null) return;
		Ui.toast(this, "Stopped playing on " + remote.name() + ": " + why);
		disconnectRemote();
	}

	private void changed() {
		Library.Track t = current();
		SharedPreferences.Editor prefs = getSharedPreferences("andtunes", MODE_PRIVATE).edit();
		StringBuilder ids = new StringBuilder();
		for (int i : order) ids.append(ids.length() > 0 ? "," : "").append(queue.get(i).id);
		prefs.putString("queue", ids.toString()).putInt("at", Math.max(at, 0))
				.putInt("position", t != null ? position() : 0)
				.putBoolean("shuffle", shuffle).putInt("repeat", repeat).apply();
		NotificationManager notes = getSystemService(NotificationManager.class);
		if (t == null) notes.cancel(NOTIFICATION);
		else notes.notify(NOTIFICATION, notification(t));
		for (Listener l : new ArrayList<>(LISTENERS)) l.onPlaybackChanged();
	}

	/** The media notification: the track, its art, and previous, play/pause and next. */
	private Notification notification(Library.Track t) {
		NotificationManager notes = getSystemService(NotificationManager.class);
		notes.createNotificationChannel(new NotificationChannel("playback", "Playback",
				NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(this, "playback")
				.setSmallIcon(R.drawable.play)
				.setContentTitle(t.title)
				.setContentText(t.artistLabel())
				.setLargeIcon(Ui.artNow(t.art))
				.setOngoing(playing)
				.setContentIntent(PendingIntent.getActivity(this, 0,
						new Intent(this, NowPlayingActivity.class), PendingIntent.FLAG_IMMUTABLE))
				.addAction(action(R.drawable.prev, "Previous", "prev"))
				.addAction(playing ? action(R.drawable.pause, "Pause", "toggle")
						: action(R.drawable.play, "Play", "toggle"))
				.addAction(action(R.drawable.next, "Next", "next"))
				.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2))
				.build();
	}

	private Notification.Action action(int icon, String title, String command) {
		PendingIntent intent = PendingIntent.getService(this, command.hashCode(),
				new Intent(this, PlaybackService.class).setAction(command), PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Action.Builder(Icon.createWithResource(this, icon), title, intent).build();
	}

	/** The system's instance: holds the foreground, and passes the notification's buttons on. */
	@Override
	public final int onStartCommand(Intent intent, int flags, int id) {
		PlaybackService svc = sInstance;
		String command = intent != null ? intent.getAction() : null;
		if (svc != null && "prev".equals(command)) svc.previous();
		if (svc != null && "toggle".equals(command)) svc.toggle();
		if (svc != null && "next".equals(command)) svc.next();
		Library.Track t = svc != null ? svc.current() : null;
		if (t != null) startForeground(NOTIFICATION, svc.notification(t));
		else stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}
}
