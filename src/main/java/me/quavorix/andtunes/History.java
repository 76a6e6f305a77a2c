/*
 * Times one listen of a track by adding up only the stretches between playing() and paused(),
 * using the elapsed-realtime clock, while keeping the wall-clock start as text. end() adds in any
 * stretch still running, resets the state for the next listen, and, when the listen is long
 * enough, builds one JSON object line. That line is appended to a per-month file on a single
 * background thread. playing() starts or resumes a listen, and may be called repeatedly for the
 * same track.
 */
package me.quavorix.andtunes;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// Keeps a record of what was listened to, as JSON lines under the library
// folder: one folder per install, one file per month.
final class History {
    // a single thread, so the appends happen one after another
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * The track being listened to; compared by identity in playing(), so a different object starts
     * a new listen.
     */
    private Library.Track track;
    private String started;
    /**
     * Milliseconds already added up from finished stretches.
     */
    private long heard;
    /**
     * elapsedRealtime() when the current stretch began, or 0 while nothing is running.
     */
    private long runningSince;

    /** Finishes the current listen, and appends it to the history when it was
     *  heard for at least five seconds and the library keeps a history. */
    final void end(Context context, String because) {
        // Adds the stretch still running into heard before it is read below.
        paused();
        var finished = track;
        long listened = heard;
        var when = started;
        // Cleared before the early returns, so a short listen or a library without history still
        // leaves the next listen starting from zero.
        track = null;
        started = null;
        heard = 0;
        // For example, 4,900 ms heard is below 5,000 and is dropped without writing anything.
        if (finished == null || when == null || listened < 5000) {
            return;
        }
        var library = Library.get();
        if (library == null || !library.history) {
            return;
        }

        String line;
        try {
            var json = new JSONObject();
            json.put("t", when);
            json.put("id", finished.id);
            json.put("ms", listened);
            // secs is in whole seconds; multiplying by 1000L gives milliseconds like "ms", done in
            // long arithmetic.
            json.put("len", finished.secs * 1000L);
            json.put("end", because);
            json.put("src", "r1");

            // Empty tags and a year of 0 are left out of the line rather than written as empty
            // values.
            if (!finished.title.isEmpty()) {
                json.put("n", finished.title);
            }
            if (!finished.artist.isEmpty()) {
                json.put("a", finished.artist);
            }
            if (!finished.albumArtist.isEmpty()) {
                json.put("aa", finished.albumArtist);
            }
            if (!finished.album.isEmpty()) {
                json.put("al", finished.album);
            }
            if (finished.year > 0) {
                json.put("y", finished.year);
            }
            // JSONObject's toString gives compact single-line JSON, so with the newline each
            // listen is exactly one line of the file.
            line = json + "\n";
        } catch (JSONException e) { return; }

        // the month of the start ("yyyy-MM") names the file
        var install = Plays.installId(context);
        var book = new File(new File(Library.root(), "history/andtunes-" + install),
            when.substring(0, 7) + ".jsonl");
        // The line and the file are settled on the calling thread; only the disk work is handed to
        // IO.
        IO.execute(() -> {
            var folder = book.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                Log.w("andTunes", "can't create " + folder);
                return;
            }
            // appended, so the earlier lines stay as they are
            try (var out = new OutputStreamWriter(
                    new FileOutputStream(book, true), StandardCharsets.UTF_8)) {
                out.write(line);
            } catch (IOException e) {
                Log.w("andTunes", "couldn't record a listen", e);
            }
        });
    }

    final void paused() {
        if (runningSince != 0) {
            // elapsedRealtime keeps counting through device sleep and does not jump when the wall
            // clock is changed.
            heard += SystemClock.elapsedRealtime() - runningSince;
            // Reset to 0, so a second paused() call adds nothing twice.
            runningSince = 0;
        }
    }

    final void playing(Library.Track track) {
        if (track == null) {
            return;
        }
        // A different track throws away the unfinished listen without recording it; the same track
        // just resumes.
        if (this.track != track) {
            this.track = track;
            started = null;
            heard = 0;
            runningSince = 0;
        }
        // Set only once per listen, so resuming after a pause keeps the original start time.
        if (started == null) {
            // The XXX pattern writes the zone offset such as "+02:00"; Locale.ROOT keeps the
            // digits and separators fixed regardless of device language.
            started = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX",
                Locale.ROOT).format(new Date());
        }
        if (runningSince == 0) {
            runningSince = SystemClock.elapsedRealtime();
        }
    }
}
