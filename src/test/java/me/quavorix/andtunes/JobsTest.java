/*
 * Robolectric tests that drive the app's screens and PlaybackService against a music folder laid
 * out by Music.install, with Music.Extractor shadowing media reading. reset() clears the static
 * player and library fields by reflection before each test. Some tests call it again mid-test to
 * act like a new process, so that restore() and a fresh library load can run. Helpers open
 * activities, gather the text of list rows and wait on the library. The speaker tests launch
 * receiver programs from stubs/ as separate JVMs on free ports and follow their logs while the app
 * plays to them.
 */
package me.quavorix.andtunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Music.Extractor.class)
public class JobsTest {
	/**
	 * Folder from Music.install; tests write library.json, speakers.txt, audio and cover files
	 * under it, and read the plays and history files the app writes there.
	 */
	private File root;

	@Before
	public void reset() throws Exception {
		// Nulling sInstance matters because restore() returns at once while a player exists, and
		// startAndGet builds a new service only when it is null; clearing sLibrary and sError
		// makes the next whenReady load library.json again.
		for (String[] f : new String[][] {{"PlaybackService", "sInstance"}, {"Library", "sLibrary"}, {"Library", "sError"}}) {
			Field field = Class.forName("me.quavorix.andtunes." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// sLoading is a primitive boolean, so it is set back to false; Field.set with null on a
		// primitive field would throw.
		Field loading = Library.class.getDeclaredField("sLoading");
		loading.setAccessible(true);
		loading.set(null, false);
		root = Music.install(null);
	}

	/**
	 * Runs 50 ms of main-looper time so work posted to the main thread, such as listener calls and
	 * NSD results, is delivered before the next assertion.
	 */
	private static void idle() {
		Music.until(() -> true, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
	}

	private static Library library() {
		Library[] held = new Library[1];
		// The lambda cannot assign a local, so the library goes into a one-element array; held[0]
		// stays null if whenReady never delivers one within the 5000 ms given.
		Library.whenReady((lib, err) -> held[0] = lib);
		Music.until(() -> held[0] != null, 5000);
		return held[0];
	}

	/**
	 * Each TextView's text is followed by a newline and children are walked in order, so a row
	 * with a title and a subtitle reads as "Den\nChromecast\n", the shape the speaker tests match
	 * on.
	 */
	private static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder all = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return all.toString();
	}

	private static String rows(ListView list) {
		StringBuilder all = new StringBuilder();
		// getView with a null convertView builds every row anew, so rows scrolled out of sight are
		// counted too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) all.append(text(list.getAdapter().getView(i, null, list)));
		return all.toString();
	}

	private static <T extends BaseActivity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		return c.get();
	}

	private static ListActivity list(String mode, String id) {
		ListActivity a = open(ListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
				.putExtra("mode", mode).putExtra("id", id));
		Music.until(() -> a.library != null, 5000);
		return a;
	}

	private static ListView listOf(BaseActivity a) {
		return Music.find(a.getWindow().getDecorView(), ListView.class);
	}

	@Test
	public void accessScreenUntilGrantedThenMenu() {
		// The all-files access app op is set to errored, so the menu opens with no list and an
		// "Allow access" screen instead.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class)).setMode(
				"android:manage_external_storage", android.os.Process.myUid(),
				RuntimeEnvironment.getApplication().getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
		assertNull(c.get().list);
		assertTrue(text(c.get().getWindow().getDecorView()).contains("Allow access"));
		Music.grant();
		// After Music.grant, pausing and resuming lets the menu check again, and the full menu of
		// ROWS entries appears.
		c.pause().resume();
		assertNotNull(c.get().list);
		assertEquals(MenuActivity.ROWS, c.get().list.getAdapter().getCount());
	}

	@Test
	public void menuRowsOpenTheirScreens() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		String[] screens = {null, "playlists", "artists", "albums", "songs", "search"};
		// Rows 1 to 5 open ListActivity with the mode from screens, and every later row opens
		// SettingsActivity; row 0 is tested after the loop.
		for (int i = 1; i < MenuActivity.ROWS; i++) {
			menu.list.performItemClick(null, i, i);
			Intent next = shadowOf(menu).getNextStartedActivity();
			if (i < 6) assertEquals(screens[i], next.getStringExtra("mode"));
			else assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		}
		// Row 0 plays: once the library has loaded a track is current, Now Playing opens, and the
		// first row's label becomes "Now Playing".
		menu.list.performItemClick(null, 0, 0);
		library();
		idle();
		assertNotNull(PlaybackService.get().current());
		assertEquals(NowPlayingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Now Playing", ((TextView) menu.list.getAdapter().getView(0, null, menu.list)).getText());
	}

	@Test
	public void libraryLoadsAndABrokenOneShowsItsError() throws Exception {
		Library lib = library();
		assertEquals(3, lib.tracks.size());
		assertEquals("Evening", lib.playlists.get(0).name);
		assertEquals("Night", lib.playlists.get(0).tracks.get(0).title);
		Files.write(new File(root, "library.json").toPath(), "{\"format\":2}".getBytes(StandardCharsets.UTF_8));
		reset();
		// The tracks array is left open, so the JSON cannot parse, and the songs screen must show
		// a "No library" row within 5000 ms.
		Files.write(new File(root, "library.json").toPath(), "{\"format\":2,\"tracks\":[".getBytes(StandardCharsets.UTF_8));
		ListActivity songs = open(ListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ListActivity.class));
		Music.until(() -> rows(listOf(songs)).contains("No library"), 5000);
	}

	@Test
	public void listModesBrowseAndARowPlays() {
		assertTrue(rows(listOf(list("artists", null))).contains("Ana"));
		assertTrue(rows(listOf(list("albums", null))).contains("Moon"));
		assertTrue(rows(listOf(list("playlists", null))).contains("Evening"));
		assertTrue(rows(listOf(list("artist", "ana"))).contains("Sun"));
		// Album ids join artist and album with a NUL character; within the album Morning is listed
		// before Noon.
		ListActivity album = list("album", "ana\0sun");
		String shown = rows(listOf(album));
		assertTrue(shown.indexOf("Morning") < shown.indexOf("Noon"));
		ListActivity search = list("search", null);
		Music.find(search.getWindow().getDecorView(), android.widget.EditText.class).setText("nig");
		assertTrue(rows(listOf(search)).contains("Night"));
		assertFalse(rows(listOf(search)).contains("Noon"));
		ListView rows = listOf(album);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (text(rows.getAdapter().getView(i, null, rows)).startsWith("Noon")) rows.performItemClick(null, i, i);
		}
		assertEquals("Noon", PlaybackService.get().current().title);
		assertTrue(PlaybackService.get().isPlaying());
	}

	@Test
	public void queueMovesOnAtTheEndAndByTheButtons() {
		Library lib = library();
		ArrayList<Library.Track> all = lib.byArtistAlbum();
		// byArtistAlbum sorts the three fixture tracks as Morning, Noon, Night, which every index
		// step below relies on.
		assertEquals("Morning Noon Night", all.get(0).title + " " + all.get(1).title + " " + all.get(2).title);
		PlaybackService.play(RuntimeEnvironment.getApplication(), all, 0, null);
		PlaybackService svc = PlaybackService.get();
		svc.next();
		assertEquals("Noon", svc.current().title);
		// At queue place 1 and under 3000 ms in, previous() steps back a track instead of seeking
		// to 0.
		svc.previous();
		assertEquals("Morning", svc.current().title);
		// 1100 ms of looper time carries Morning to its end; ended() then moves on to Noon through
		// following(false).
		shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
		assertEquals("Noon", svc.current().title);
		// From Noon, two nexts reach Night and then run past the end with repeat off: following
		// returns -1, go() calls stop() and the queue empties.
		svc.next();
		svc.next();
		assertNull(svc.current());
	}

	@Test
	public void repeatAndShuffleRules() {
		ArrayList<Library.Track> all = library().byArtistAlbum();
		PlaybackService.play(RuntimeEnvironment.getApplication(), all, 2, null);
		PlaybackService svc = PlaybackService.get();
		// Starting at place 2, the last track, repeat 1 (all) makes next wrap to place 0, Morning.
		svc.cycleRepeat();
		svc.next();
		assertEquals("Morning", svc.current().title);
		// Repeat 2 (one) makes following(false) return the same place at a track's end, so Morning
		// plays again, while next() passes user=true and still moves on to Noon.
		svc.cycleRepeat();
		shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
		assertEquals("Morning", svc.current().title);
		svc.next();
		assertEquals("Noon", svc.current().title);
		// reorder swaps the current queue index to the front of the shuffled order and sets at to
		// 0, so Noon stays current; three nexts then walk the whole permutation and give three
		// distinct titles.
		svc.setShuffle(true);
		assertEquals("Noon", svc.current().title);
		java.util.HashSet<String> heard = new java.util.HashSet<>();
		for (int i = 0; i < 3; i++) {
			heard.add(svc.current().title);
			svc.next();
		}
		assertEquals(3, heard.size());
	}

	@Test
	public void nowPlayingShowsArtAndButtonsAndItsControlsActOnTheService() throws Exception {
		// The Next button image is written here in a known colour, so its pixel proves the button
		// was drawn from Buttons/next.png under root.
		Music.cover(new File(root, "Buttons/next.png"), 0xFF30A030);
		PlaybackService.play(RuntimeEnvironment.getApplication(), library().byArtistAlbum(), 0, null);
		PlaybackService svc = PlaybackService.get();
		NowPlayingActivity now = open(NowPlayingActivity.class, new Intent(RuntimeEnvironment.getApplication(), NowPlayingActivity.class));
		View root = now.getWindow().getDecorView();
		assertTrue(text(root).contains("Morning"));
		ImageView art = Music.find(root, NowPlayingActivity.Square.class);
		Music.until(() -> art.getDrawable() != null, 5000);
		assertEquals(0xFFC03030, ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(10, 10));
		assertEquals(0xFF30A030, ((BitmapDrawable) ((ImageView) described(root, "Next")).getDrawable()).getBitmap().getPixel(10, 10));
		// Buttons are found by content description, which follows state: Pause while playing, Play
		// when paused, and after one repeat click "Repeat all", which sets repeat to 2.
		click(root, "Pause");
		assertFalse(svc.isPlaying());
		click(root, "Play");
		assertTrue(svc.isPlaying());
		click(root, "Shuffle");
		assertTrue(svc.shuffle());
		click(root, "Repeat");
		assertEquals(1, svc.repeat());
		click(root, "Repeat all");
		assertEquals(2, svc.repeat());
		// Shuffle left at at 0, so Next moves to place 1, and Previous, early in that track and
		// not at place 0, returns to place 0 and the same title.
		String before = svc.current().title;
		click(root, "Next");
		assertNotEquals(before, svc.current().title);
		click(root, "Previous");
		assertEquals(before, svc.current().title);
		click(root, "Pause");
		// The seek is made while paused and through onStopTrackingTouch, the call that ends a
		// drag; the service position must then read 500 ms.
		now.scrubber.setProgress(500);
		shadowOf(now.scrubber).getOnSeekBarChangeListener().onStopTrackingTouch(now.scrubber);
		idle();
		assertEquals(500, svc.position());
	}

	private static View described(View root, String description) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Exactly one view may carry the description, so a missing or duplicated button fails with
		// the description as the message.
		assertEquals(description, 1, found.size());
		return found.get(0);
	}

	private static void click(View root, String description) {
		described(root, description).performClick();
	}

	@Test
	public void notificationActsAndTheQueueComesBackAfterTheProcessEnds() throws Exception {
		PlaybackService.play(RuntimeEnvironment.getApplication(), library().byArtistAlbum(), 0, null);
		NotificationManager notes = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		android.app.Notification shown = shadowOf(notes).getAllNotifications().get(0);
		assertEquals(3, shown.actions.length);
		assertNotNull(shown.getLargeIcon());
		// actions[2] is Next; its saved intent carries the "next" action to a service built by
		// Robolectric, whose onStartCommand forwards it to the running instance.
		Robolectric.buildService(PlaybackService.class, shadowOf(shown.actions[2].actionIntent).getSavedIntent()).startCommand(0, 1);
		PlaybackService svc = PlaybackService.get();
		assertEquals("Noon", svc.current().title);
		// After 400 ms of playback toggle() pauses, and changed() saves that position with the
		// queue.
		shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
		svc.toggle();
		int at = svc.position();
		assertTrue(at > 0);
		// With the player dropped as at a process end, opening the menu must bring back Noon,
		// paused, at exactly the saved position.
		reset();
		Robolectric.buildActivity(MenuActivity.class).setup();
		Music.until(() -> PlaybackService.get() != null && PlaybackService.get().current() != null, 5000);
		assertEquals("Noon", PlaybackService.get().current().title);
		assertFalse(PlaybackService.get().isPlaying());
		Music.until(() -> PlaybackService.get().position() == at, 5000);
	}

	@Test
	public void aListenGoesToHistoryAndPlays() throws Exception {
		File morning = new File(root, "Ana/Sun/01 Morning.wav");
		Music.wav(morning, 330, 6);
		Music.media(morning);
		// a journal cut short mid-write counts on from empty
		String install = Plays.installId(RuntimeEnvironment.getApplication());
		File journal = new File(root, "plays/andtunes-" + install + ".json");
		journal.getParentFile().mkdirs();
		byte[] cut = "{\"1\":{\"plays\":3".getBytes(StandardCharsets.UTF_8);
		Files.write(journal.toPath(), cut);
		PlaybackService.play(RuntimeEnvironment.getApplication(), library().byArtistAlbum(), 0, null);
		// 9000 ms of looper time lets Morning finish, so ended() records a play and ends the
		// listen as "finished"; the journal is then awaited until it grows past the cut bytes.
		shadowOf(Looper.getMainLooper()).idleFor(9000, TimeUnit.MILLISECONDS);
		Music.until(() -> journal.length() > cut.length, 5000);
		String counted = new String(Files.readAllBytes(journal.toPath()), StandardCharsets.UTF_8);
		assertTrue(counted, counted.contains("\"1\":{") && counted.contains("\"plays\":1"));
		// History goes to one JSON-lines file per month under history/andtunes-<install id>, named
		// by the current year and month.
		File month = new File(root, "history/andtunes-" + install + "/"
				+ new java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.ROOT).format(new java.util.Date()) + ".jsonl");
		Music.until(month::isFile, 5000);
		java.util.List<String> lines = Files.readAllLines(month.toPath());
		assertEquals(1, lines.size());
		org.json.JSONObject listen = new org.json.JSONObject(lines.get(0));
		assertEquals(1, listen.getLong("id"));
		assertTrue(lines.get(0), listen.getLong("ms") >= 5000 && "finished".equals(listen.getString("end")));
		// The queue has run out, so nothing is current and changed() has cancelled the
		// notification.
		assertNull(PlaybackService.get().current());
		NotificationManager notes = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
	}

	@Test
	public void settingsShowVersionAndLibrary() {
		SettingsActivity s = open(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		Music.until(() -> text(s.getWindow().getDecorView()).contains("3 songs, 1 playlists"), 5000);
		assertTrue(text(s.getWindow().getDecorView()).contains("andTunes 1.0"));
	}

	@Test
	public void speakersTxtIsListedAndBadLinesSkipped() throws Exception {
		// The comment line, the blank line, the unknown kind "zune" and the bare "airplay" with no
		// fields are dropped, leaving Kitchen display as Chromecast and Bedroom as AirPlay.
		Files.write(new File(root, "speakers.txt").toPath(), ("# mine\n\ncast 127.0.0.1 18009 Kitchen display\n"
				+ "zune 127.0.0.1 1 Nope\nairplay 127.0.0.1 17000 Bedroom\nairplay\n").getBytes(StandardCharsets.UTF_8));
		SpeakersActivity sheet = open(SpeakersActivity.class, new Intent(RuntimeEnvironment.getApplication(), SpeakersActivity.class));
		String shown = rows(listOf(sheet));
		assertEquals(2, sheet.speakers.size());
		assertTrue(shown, shown.contains("Kitchen display\nChromecast") && shown.contains("Bedroom\nAirPlay"));
	}

	/** A stand-in from stubs/, started as the README starts it, its log kept. */
	private static final class StandIn implements AutoCloseable {
		final int port = freePort();
		final StringBuffer log = new StringBuffer();
		final Process process;

		StandIn(String name, String... more) throws Exception {
			ArrayList<String> command = new ArrayList<>(Arrays.asList(
					new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/" + name + ".java", "" + port));
			command.addAll(Arrays.asList(more));
			// stderr is merged into stdout so one reader thread gathers everything into log;
			// StringBuffer is used because the test thread reads log while that thread appends.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null; ) log.append(line).append('\n');
				} catch (java.io.IOException ignored) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			// Allows up to 60000 ms for the receiver to print "listening", so no test talks to it
			// before it is up.
			Music.until(() -> log.indexOf("listening") >= 0, 60000);
		}

		@Override
		public void close() {
			process.destroy();
		}
	}

	private static int freePort() {
		// Port 0 asks the system for any free port; the socket is closed before returning, so a
		// number handed to nothing that listens, as for Nobody, gives a refused connection.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Plays the library paused, so that the speaker picks it up at its start, and lists the speakers. */
	private PlaybackService pausedWith(String speakers) throws Exception {
		Files.write(new File(root, "speakers.txt").toPath(), speakers.getBytes(StandardCharsets.UTF_8));
		PlaybackService.play(RuntimeEnvironment.getApplication(), library().byArtistAlbum(), 0, null);
		// toggle() pauses Morning at its start, so the speaker picks the track up from there.
		PlaybackService.get().toggle();
		return PlaybackService.get();
	}

	private static void choose(int row) {
		// Each call opens a new speaker sheet; row 0 brings playback back to this device and row 1
		// is the first speaker from speakers.txt.
		ListView rows = listOf(open(SpeakersActivity.class, new Intent(RuntimeEnvironment.getApplication(), SpeakersActivity.class)));
		rows.performItemClick(null, row, row);
	}

	/** Tells the sheet's discovery of a service, then resolves it to this machine with one TXT field. */
	private static void found(String type, String name, int port, String key, String value) {
		NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
		NsdServiceInfo info = new NsdServiceInfo();
		info.setServiceName(name);
		info.setServiceType(type);
		// Every discovery listener the sheet registered for the type hears of the service; idle()
		// lets it start resolving, and the resolve listeners for that info then get the loopback
		// host, port and TXT field.
		for (NsdManager.DiscoveryListener l : shadowOf(nsd).getDiscoveryListeners(type)) l.onServiceFound(info);
		idle();
		NsdServiceInfo resolved = new NsdServiceInfo();
		resolved.setServiceName(name);
		resolved.setServiceType(type);
		resolved.setHost(java.net.InetAddress.getLoopbackAddress());
		resolved.setPort(port);
		resolved.setAttribute(key, value);
		for (NsdManager.ResolveListener l : shadowOf(nsd).getResolveListeners(info)) l.onServiceResolved(resolved);
		idle();
	}

	@Test
	public void castFoundOnTheNetworkPlaysFromMediaServerAndVolumeKeysShowTheBar() throws Exception {
		try (StandIn cast = new StandIn("CastReceiver")) {
			// The Cast entry points at a free port where no receiver listens, so choosing it must
			// end in a "Couldn't connect to Nobody: " toast within 20000 ms.
			PlaybackService svc = pausedWith("cast 127.0.0.1 " + freePort() + " Nobody\n");
			choose(1);
			Music.until(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't connect to Nobody: "));
			SpeakersActivity sheet = open(SpeakersActivity.class, new Intent(RuntimeEnvironment.getApplication(), SpeakersActivity.class));
			// The Cast service's fn field names it Den; the RAOP service shows as Garage, the part
			// after "@", and its pw field adds "needs a password".
			found("_googlecast._tcp", "Chromecast-1a2b", cast.port, "fn", "Den");
			found("_raop._tcp", "AABBCC@Garage", freePort(), "pw", "true");
			String shown = rows(listOf(sheet));
			assertTrue(shown, shown.contains("Den\nChromecast\n") && shown.contains("Garage\nAirPlay · needs a password"));
			// Rows are this device, Nobody, Den and Garage: clicking Garage leaves connecting
			// null, while Den connects and the paused track reaches the receiver as PAUSED.
			listOf(sheet).performItemClick(null, 3, 3);
			assertNull(sheet.connecting);
			listOf(sheet).performItemClick(null, 2, 2);
			Music.until(() -> "Den".equals(svc.remoteName()), 20000);
			Music.until(() -> cast.log.indexOf("\"playerState\":\"PAUSED\"") >= 0, 20000);
			Music.idleFor(300);
			NowPlayingActivity now = open(NowPlayingActivity.class, new Intent(RuntimeEnvironment.getApplication(), NowPlayingActivity.class));
			float before = svc.remote().volume();
			// A volume-down key on Now Playing lowers the remote volume by 0.05 and shows the
			// VolumeBar.
			now.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			assertEquals(before - 0.05f, svc.remote().volume(), 0.001f);
			assertEquals(View.VISIBLE, Music.find(now.getWindow().getDecorView(), VolumeBar.class).getVisibility());
			svc.toggle();
			// Play resumes on the receiver; Morning ending there reaches remoteEnded and the queue
			// moves on to Noon.
			Music.until(() -> "Noon".equals(svc.current().title), 20000);
			// The receiver's log must show a 206 partial-content reply for a .wav byte range,
			// meaning it fetched the audio over HTTP from the app.
			assertTrue(cast.log.toString(), cast.log.indexOf(".wav (206, bytes 0-65535/176444)") >= 0);
			// Back to this device: remoteName is cleared at once and the receiver logs a STOP
			// message.
			choose(0);
			assertNull(svc.remoteName());
			Music.until(() -> cast.log.indexOf("\"type\":\"STOP\"") >= 0, 5000);
		}
	}

	@Test
	public void airPlayWritesTheTrackSamplesAndDisconnectComesBack() throws Exception {
		File heard = File.createTempFile("airplay", ".wav");
		try (StandIn airplay = new StandIn("AirPlayReceiver", heard.getPath())) {
			PlaybackService svc = pausedWith("airplay 127.0.0.1 " + airplay.port + " Bedroom\n");
			// Seeking while paused puts Morning at 500 ms before the speaker is chosen, so
			// connectRemote hands that position on.
			svc.seekTo(500);
			choose(1);
			Music.until(() -> "Bedroom".equals(svc.remoteName()), 20000);
			svc.toggle();
			Music.until(() -> "Noon".equals(svc.current().title), 20000);
			choose(0);
			assertNull(svc.remoteName());
			// disconnectRemote reloads with playing unchanged, so playback carries on here.
			assertTrue(svc.isPlaying());
			Music.until(() -> airplay.log.indexOf("frames to") >= 0, 10000);
			// ISO-8859-1 maps each byte to one char, so substring offsets are byte offsets, and
			// the 44 skips the canonical WAV header; stretches of Morning and of Noon must appear
			// byte for byte in what the receiver wrote.
			String samples = new String(Files.readAllBytes(heard.toPath()), StandardCharsets.ISO_8859_1);
			String morning = new String(Files.readAllBytes(new File(root, "Ana/Sun/01 Morning.wav").toPath()), StandardCharsets.ISO_8859_1);
			String noon = new String(Files.readAllBytes(new File(root, "Ana/Sun/02 Noon.wav").toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(airplay.log.toString(), samples.contains(morning.substring(44 + 4 * 22050, 44 + 4 * 44000)));
			assertTrue(airplay.log.toString(), samples.contains(noon.substring(44, 44 + 4 * 4410)));
		}
	}

	@Test
	public void wheelStepsScrollAList() throws Exception {
		// Sixty tracks, all pointing at the same file, give a list long enough to scroll.
		StringBuilder many = new StringBuilder("{\"format\":1,\"tracks\":[");
		for (int i = 1; i <= 60; i++) {
			many.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"title\":\"Song ").append(i)
					.append("\",\"path\":\"Ana/Sun/01 Morning.wav\"}");
		}
		Files.write(new File(root, "library.json").toPath(), (many + "]}").getBytes(StandardCharsets.UTF_8));
		ListActivity songs = list("songs", null);
		// Two volume-up presses on a list screen scroll it, so after a second of looper time the
		// first visible row is past 0.
		songs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		songs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		assertTrue(listOf(songs).getFirstVisiblePosition() > 0);
	}
}
