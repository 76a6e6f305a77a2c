/*
 * Checks three parts against fixed inputs: how Library.load groups, orders and links tracks and
 * refuses an unknown format; how MediaServer answers whole, ranged, out-of-range and unknown
 * requests and names types; and how CastRemote writes fields and decodes a whole or cut-short
 * frame. The helpers turn text into a file or condense an HTTP answer into one comparable string.
 */
package me.quavorix.andtunes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private static File json(String text) throws Exception {
		File f = File.createTempFile("library", ".json");
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String titles(Iterable<Library.Track> tracks) {
		StringBuilder all = new StringBuilder();
		for (Library.Track t : tracks) all.append(all.length() > 0 ? "," : "").append(t.title);
		return all.toString();
	}

	@Test
	public void libraryGroupsByAlbumArtistAndOrdersAlbumsAndTracks() throws Exception {
		// Artists X and x are expected to share one entry, Mid joins them through album_artist,
		// Lone with no artist or album goes under Unknown Artist, and playlist id 9 matches no
		// track.
		Library lib = Library.load(json("{\"playlists\":[{\"id\":\"p\",\"name\":\"Mix\",\"tracks\":[3,9,1]}],\"format\":1,\"tracks\":["
				+ "{\"id\":1,\"title\":\"The Zebra\",\"artist\":\"X\",\"album\":\"Gold\",\"year\":2005,\"disc\":2,\"track\":1},"
				+ "{\"id\":2,\"title\":\"Apple\",\"artist\":\"x\",\"album\":\"Gold\",\"year\":2001,\"disc\":1,\"track\":5},"
				+ "{\"id\":3,\"title\":\"Mid\",\"artist\":\"Y\",\"album_artist\":\"X\"},"
				+ "{\"id\":4,\"title\":\"Lone\"}]}"));
		assertEquals("Unknown Artist", lib.artists.get(0).name);
		assertEquals(2, lib.artists.get(1).albums.size());
		assertEquals("Unknown Album", lib.artists.get(1).albums.get(0).name);
		// Gold holds tracks from 2005 and 2001; the expected year is 2001.
		assertEquals(2001, lib.artists.get(1).albums.get(1).year);
		// Lone's artist comes first, then X's Unknown Album with Mid, then Gold by disc: Apple
		// (disc 1, track 5) before The Zebra (disc 2, track 1).
		assertEquals("Lone,Mid,Apple,The Zebra", titles(lib.byArtistAlbum()));
		assertEquals("Mid,The Zebra", titles(lib.playlists.get(0).tracks));
		assertEquals("beatles", Library.sortKey("  The Beatles"));
		// A format of 2 and no format at all are both expected to fail with the same message.
		for (String wrong : new String[] {"{\"format\":2,\"tracks\":[]}", "{\"tracks\":[]}"}) {
			try {
				Library.load(json(wrong));
				fail(wrong);
			} catch (IllegalStateException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("andTunes:This library was written in format "));
			}
		}
	}

	/**
	 * Gives for example "206 bytes 800-999/1000 200 audio/wav"; absent headers print as null, and
	 * the body is read only below 400 because getInputStream throws on error codes.
	 */
	private static String get(String url, String range) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) http.setRequestProperty("Range", range);
		int code = http.getResponseCode();
		byte[] body = code < 400 ? http.getInputStream().readAllBytes() : new byte[0];
		return code + " " + http.getHeaderField("Content-Range") + " " + body.length + " " + http.getContentType();
	}

	@Test
	public void mediaServerAnswersRangesAndNamesTypes() throws Exception {
		File song = new File(Files.createTempDirectory("media").toFile(), "Song.WAV");
		Files.write(song.toPath(), new byte[1000]);
		MediaServer server = new MediaServer();
		try {
			String url = "http://127.0.0.1:" + server.port() + server.register(song);
			assertTrue(url, url.endsWith(".wav"));
			assertEquals("200 null 1000 audio/wav", get(url + "?x=1", null));
			// A suffix range of 200 on 1000 bytes covers 800 to 999; an end past the file, as in
			// 100-5000, is cut to 999, leaving 900 bytes.
			assertEquals("206 bytes 800-999/1000 200 audio/wav", get(url, "bytes=-200"));
			assertEquals("206 bytes 100-999/1000 900 audio/wav", get(url, "bytes=100-5000"));
			// A start equal to the length lies wholly outside the file.
			assertEquals("416 bytes */1000 0 null", get(url, "bytes=1000-"));
			assertEquals("404 null 0 null", get("http://127.0.0.1:" + server.port() + "/nothing.wav", null));
		} finally {
			server.close();
		}
		assertEquals("audio/mp4", MediaServer.mime("a.M4A"));
		assertEquals("application/octet-stream", MediaServer.mime("a"));
	}

	@Test
	public void castFramesDecodeFieldsAndStopAtTruncation() {
		String payload = "{\"type\":\"MEDIA_STATUS\",\"pad\":\"" + "x".repeat(200) + "\"}";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Protobuf field 1 as a varint: tag 0x08, then 0x96 0x01, which is 22 plus 1×128, so 150.
		b.write(0x08);
		b.write(0x96);
		b.write(0x01);
		CastRemote.field(b, 2, "web-1");
		CastRemote.field(b, 3, "sender-0");
		CastRemote.field(b, 4, "urn:x-cast:com.google.cast.media");
		CastRemote.field(b, 6, payload);
		// Field 3 is expected to be left out of the result, and the payload, over 200 bytes, is
		// longer than one varint length byte can count.
		assertArrayEquals(new String[] {"web-1", "urn:x-cast:com.google.cast.media", payload}, CastRemote.decode(b.toByteArray()));
		byte[] cut = java.util.Arrays.copyOf(b.toByteArray(), b.size() - 1);
		// With one byte gone the payload is short, so it is expected as null while the earlier
		// fields still decode.
		assertArrayEquals(new String[] {"web-1", "urn:x-cast:com.google.cast.media", null}, CastRemote.decode(cut));
	}
}
