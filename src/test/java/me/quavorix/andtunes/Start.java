/*
 * The start: launches MenuActivity under Robolectric as the launcher would, on the music folder
 * named by -Dmusic (or a sample one), prints the menu's rows and saves the screen as
 * target/menu.png, then plays the first of Songs and saves Now Playing as target/playing.png and,
 * paused, target/paused.png. With -Dspeaker=NAME it then picks that speaker on the Speakers sheet
 * as the user would, presses play, waits for the queue to move on and goes back to this device.
 * Run by the README's start command, not by the tests.
 */
package me.quavorix.andtunes;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Music.Extractor.class)
public class Start {
	@Test
	public void start() throws Exception {
		String music = System.getProperty("music", "");
		Music.install(music.isEmpty() ? null : new File(music));
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView list = menu.list;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
		}
		save(menu, "menu");
		menu.list.performItemClick(null, 4, 4);
		ListActivity songs = Robolectric.buildActivity(ListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Music.until(() -> songs.library != null, 10000);
		Music.find(songs.getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
		NowPlayingActivity now = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
		Music.idleFor(300);
		save(now, "playing");
		PlaybackService.get().toggle();
		save(now, "paused");
		String speaker = System.getProperty("speaker", "");
		if (!speaker.isEmpty()) playOn(speaker);
	}

	private static void save(BaseActivity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/" + name + ".png");
	}

	private static void playOn(String name) {
		PlaybackService svc = PlaybackService.get();
		SpeakersActivity sheet = Robolectric.buildActivity(SpeakersActivity.class).setup().get();
		int row = 1;
		while (row <= sheet.speakers.size() && !sheet.speakers.get(row - 1).name.equals(name)) row++;
		if (row > sheet.speakers.size()) throw new AssertionError("speakers.txt has no speaker " + name);
		SpeakersActivity.choose(sheet, row);
		Music.until(() -> name.equals(svc.remoteName()) || ShadowToast.getTextOfLatestToast() != null, 30000);
		if (svc.remoteName() == null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
			return;
		}
		// A moment for the speaker to take the track, as a user would wait, then play
		Music.idleFor(1000);
		svc.toggle();
		Library.Track first = svc.current();
		System.out.println("Playing " + first.title + " on " + name + " from " + Ui.time(svc.position()));
		Music.until(() -> svc.current() != first, (first.secs + 30) * 1000L);
		System.out.println("Moved on to " + (svc.current() == null ? "the end of the queue" : svc.current().title));
		SpeakersActivity.choose(Robolectric.buildActivity(SpeakersActivity.class).setup().get(), 0);
		System.out.println("Back on " + (svc.remoteName() == null ? "this device" : svc.remoteName()));
	}
}
