/*
 * Counts plays per track in a JSON journal file under the library root, named with a random
 * per-install id. record stamps the UTC time on the caller's thread, then does the
 * read-modify-write on one background thread. The parsed journal is cached in static fields,
 * loaded from disk on first use or when the target file changes. The whole map is rewritten after
 * each play. Entries are keyed by track id, each holding a plays count and a last_played time.
 */
package me.quavorix.andtunes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Appends to the share's play journal.
 *
 * <p>The journal lives in the library itself as plays/andtunes-<i>id</i>.json,
 * one file per install. It is read-modify-written under a queue so two plays
 * recorded back to back can't lose an increment.</p>
 */
abstract class Plays {
	/** Single thread for journal I/O, so read-modify-writes don't interleave. */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor();

	/** A random id minted on first use, so this install has a stable name in the journal. */
	static String installId(Context ctx) {
		// The id is kept in shared preferences, so later calls reuse the same journal file across
		// restarts.
		SharedPreferences prefs = ctx.getSharedPreferences("andtunes", Context.MODE_PRIVATE);
		String id = prefs.getString("install_id", null);
		if (id == null) {
			byte[] r = new byte[4];
			new SecureRandom().nextBytes(r);
			// %x prints a Byte as unsigned, so four random bytes give eight hex digits, and -1
			// prints as ff.
			id = String.format(Locale.ROOT, "%02x%02x%02x%02x", r[0], r[1], r[2], r[3]);
			prefs.edit().putString("install_id", id).apply();
		}
		return id;
	}

	/** Cached journal, so it is read from disk only once. */
	private static TreeMap<Long, Map<String, Object>> sEntries;
	/** The journal file the cache was built from, so a different file gets reloaded. */
	private static File sFile;

	/** Reads the journal into a sorted map; an unreadable file gives an empty one. */
	private static TreeMap<Long, Map<String, Object>> load(File f) {
		TreeMap<Long, Map<String, Object>> entries = new TreeMap<>();
		// A missing journal is treated as an empty one, as on the first play.
		if (!f.isFile()) {
			return entries;
		}
		try (JsonReader r = new JsonReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
			r.beginObject();
			while (r.hasNext()) {
				// Top-level keys are track ids. A key that doesn't parse as a long is skipped
				// along with its value.
				String entryId = r.nextName();
				long entry;
				try {
					entry = Long.parseLong(entryId);
				} catch (NumberFormatException nfe) {
					r.skipValue();
					continue;
				}
				TreeMap<String, Object> fields = new TreeMap<>();
				r.beginObject();
				while (r.hasNext()) {
					String name = r.nextName();
					Object val;
					JsonToken t = r.peek();
					// Only number and string fields are kept, and others such as objects or
					// booleans are skipped. nextLong on a number with a fraction throws
					// NumberFormatException, which the catch below turns into an empty journal.
					if (t == JsonToken.NUMBER) {
						val = r.nextLong();
					} else if (t == JsonToken.STRING) {
						val = r.nextString();
					} else {
						r.skipValue();
						continue;
					}
					fields.put(name, val);
				}
				r.endObject();
				entries.put(entry, fields);
			}
			r.endObject();
		} catch (IOException | IllegalStateException | NumberFormatException bad) {
			// don't let a mangled, truncated or empty file stop counting for good
			Log.w("andTunes", "unreadable play journal, starting fresh", bad);
			return new TreeMap<>();
		}
		return entries;
	}

	/** Counts a play of the given track. Disk off the calling thread, one write queue. */
	static void record(Context ctx, long persistId) {
		File f = new File(Library.root(), "plays/andtunes-" + installId(ctx) + ".json");
		// The time is taken here on the caller's thread, so last_played is when the play was
		// reported, not when the queued write runs. A new SimpleDateFormat per call is never
		// shared between threads.
		final DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String now = fmt.format(new Date());
		IO.execute(() -> {
			try {
				// sEntries and sFile are touched only inside this task on the single IO thread, so
				// no locking is needed.
				if (sEntries == null || !f.equals(sFile)) {
					sFile = f;
					sEntries = load(f);
				}
				Map<String, Object> fields = sEntries.get(persistId);
				if (fields == null) {
					fields = new TreeMap<>();
					sEntries.put(persistId, fields);
				}
				Object cur = fields.get("plays");
				// A missing or non-Long count starts from 0, so a stored 3 becomes 4 and a first
				// play becomes 1.
				fields.put("plays", (cur instanceof Long ? (Long) cur : 0) + 1);
				fields.put("last_played", now);
				// If save throws, the increment stays in the cached map and is written by the next
				// successful save.
				save(f, sEntries);
			} catch (IOException | RuntimeException bad) {
				// a stats failure is annoying, not a crash
				Log.w("andTunes", "couldn't record a play", bad);
			}
		});
	}

	/** Rewrites the whole journal as compact JSON. */
	private static void save(File f, TreeMap<Long, Map<String, Object>> entries) throws IOException {
		File dir = f.getParentFile();
		// Creates the plays folder on first use.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("can't create " + dir);
		}
		// atomic via temp + rename: a crash mid-write shouldn't eat the phone's whole history
		File temp = new File(dir, f.getName() + ".tmp");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
			w.write('{');
			boolean firstEntry = true;
			// TreeMap iteration writes entries in ascending id order and fields in name order, so
			// last_played comes before plays.
			for (Iterator<Map.Entry<Long, Map<String, Object>>> it = entries.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<Long, Map<String, Object>> entry = it.next();
				if (!firstEntry) {
					w.write(',');
				}
				firstEntry = false;
				w.write('"' + entry.getKey().toString() + "\":{");
				boolean firstField = true;
				for (Iterator<Map.Entry<String, Object>> jt = entry.getValue().entrySet().iterator(); jt.hasNext(); ) {
					Map.Entry<String, Object> field = jt.next();
					if (!firstField) {
						w.write(',');
					}
					firstField = false;
					w.write('"' + field.getKey() + "\":");
					Object v = field.getValue();
					// Longs are written bare, and any other value is quoted via toString.
					w.write(v instanceof Long ? v.toString() : '"' + v.toString() + '"');
				}
				w.write('}');
			}
			w.write("}\n");
		}
		// Renaming the temp file puts the new journal in place. If that fails, the IOException
		// goes back to record, which logs it.
		if (!temp.renameTo(f)) {
			throw new IOException("can't replace " + f);
		}
	}
}
