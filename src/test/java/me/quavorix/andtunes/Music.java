/*
 * Puts a music folder where andTunes looks for it (Music/andTunes on the emulated external
 * storage) and tells Robolectric's media stand-ins what each WAV file holds, read from its own
 * header and samples: ShadowMediaPlayer gets the duration, ShadowMediaExtractor the PCM and
 * ShadowMediaCodec a raw-audio decoder that passes it through; Extractor adds the sample times
 * and seeking that a real extractor has for these files. Without a folder it makes a sample
 * one: three short tones in two albums by two artists, one album's cover, a playlist and the
 * README's stand-in speakers.
 */
package me.quavorix.andtunes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

final class Music {
	static final String LIBRARY = "{\"format\":1,\"history\":true,\"tracks\":["
			+ "{\"id\":1,\"title\":\"Morning\",\"path\":\"Ana/Sun/01 Morning.wav\",\"artist\":\"Ana\",\"album\":\"Sun\",\"year\":2001,\"track\":1,\"secs\":1,\"art\":\"Ana/Sun/cover.png\"},"
			+ "{\"id\":2,\"title\":\"Noon\",\"path\":\"Ana/Sun/02 Noon.wav\",\"artist\":\"Ana\",\"album\":\"Sun\",\"year\":2001,\"track\":2,\"secs\":1,\"art\":\"Ana/Sun/cover.png\"},"
			+ "{\"id\":3,\"title\":\"Night\",\"path\":\"The Bo/Moon/01 Night.wav\",\"artist\":\"The Bo\",\"album\":\"Moon\",\"year\":1999,\"track\":1,\"secs\":1}],"
			+ "\"playlists\":[{\"id\":\"p1\",\"name\":\"Evening\",\"tracks\":[3,1]}]}";

	/** Copies the folder (or the sample) into place, grants all-files access and reads the media. */
	static File install(File from) throws IOException {
		File root = Library.root();
		if (from == null) {
			from = Files.createTempDirectory("andtunes").toFile();
			Files.write(new File(from, "library.json").toPath(), LIBRARY.getBytes(StandardCharsets.UTF_8));
			Files.write(new File(from, "speakers.txt").toPath(), "cast 127.0.0.1 18009 Kitchen\nairplay 127.0.0.1 17000 Bedroom\n"
					.getBytes(StandardCharsets.UTF_8));
			int hz = 220;
			for (String path : new String[] {"Ana/Sun/01 Morning.wav", "Ana/Sun/02 Noon.wav", "The Bo/Moon/01 Night.wav"}) {
				wav(new File(from, path), hz += 110, 1);
			}
			cover(new File(from, "Ana/Sun/cover.png"), 0xFFC03030);
		}
		Path source = from.toPath();
		try (Stream<Path> all = Files.walk(source)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path to = root.toPath().resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		grant();
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(
				65536, 65536, (in, out) -> out.put(in)));
		try (Stream<Path> all = Files.walk(root.toPath())) {
			for (Path p : (Iterable<Path>) all::iterator) {
				if (p.toString().toLowerCase().endsWith(".wav")) media(p.toFile());
			}
		}
		return root;
	}

	/**
	 * ShadowMediaExtractor with the two things it lacks for PCM: the selected track's sample time
	 * from how far it has been read, and seekTo moving that place, by the track's rate and frames.
	 */
	@Implements(MediaExtractor.class)
	public static class Extractor extends ShadowMediaExtractor {
		private int[] place() {
			try {
				Field f = ShadowMediaExtractor.class.getDeclaredField("trackSampleReadPositions");
				f.setAccessible(true);
				return (int[]) f.get(this);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}

		private int frameBytes(MediaFormat format) {
			return 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		}

		@Implementation
		protected long getSampleTime() {
			int track = getSampleTrackIndex();
			if (track < 0) return -1;
			MediaFormat format = getTrackFormat(track);
			return place()[track] / frameBytes(format) * 1_000_000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		}

		@Implementation
		protected void seekTo(long timeUs, int mode) {
			int track = getSampleTrackIndex();
			if (track < 0) return;
			MediaFormat format = getTrackFormat(track);
			place()[track] = (int) (timeUs * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 1_000_000L) * frameBytes(format);
		}
	}

	/** The user's answer on the system's all-files access screen. */
	static void grant() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.addExternalDir("sdcard");
		shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	/** Reads a PCM WAV's format and samples and hands them to the media stand-ins. */
	static void media(File wav) throws IOException {
		byte[] all = Files.readAllBytes(wav.toPath());
		ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
		int channels = 0, rate = 0, bits = 16, at = 12;
		while (at + 8 <= all.length) {
			String id = new String(all, at, 4, StandardCharsets.US_ASCII);
			int size = b.getInt(at + 4);
			if (id.equals("fmt ")) {
				channels = b.getShort(at + 10);
				rate = b.getInt(at + 12);
				bits = b.getShort(at + 22);
			} else if (id.equals("data")) {
				size = Math.min(size, all.length - at - 8);
				byte[] pcm = new byte[size];
				System.arraycopy(all, at + 8, pcm, 0, size);
				int ms = (int) (size * 1000L / Math.max(1, rate * channels * bits / 8));
				DataSource source = DataSource.toDataSource(wav.getPath());
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
				MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
				ShadowMediaExtractor.addTrack(source, format, pcm);
				return;
			}
			at += 8 + size + (size & 1);
		}
	}

	/** Seconds of a stereo tone at 44100 Hz, 16 bits. */
	static void wav(File file, int hz, int secs) throws IOException {
		file.getParentFile().mkdirs();
		int frames = 44100 * secs;
		ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 4).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 4);
		for (int i = 0; i < frames; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100));
			b.putShort(s).putShort(s);
		}
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(0);
			out.write(b.array());
		}
	}

	/** A plain 64×64 album cover of one colour. */
	static void cover(File file, int argb) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) image.setRGB(x, y, argb);
		}
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	/** The first view of the type in the tree, or null. */
	static <V> V find(View v, Class<V> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Runs the main looper for about that much real time. */
	static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() > end, ms + 1000);
	}

	/** Runs the main looper until the condition holds, letting background threads post to it. */
	static void until(java.util.function.BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
