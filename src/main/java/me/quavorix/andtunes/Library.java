/*
 * Streams library.json through JsonReader into tracks and playlists, then groups tracks into
 * artists and albums by lowercased names and sorts everything with keys that drop a leading
 * article. One Library is shared statically. preload() starts a background thread that reads the
 * file and posts the result to the main looper. There, loaded() stores the library or the error
 * text and calls every listener queued by whenReady(). sLoading stops a second read while one
 * runs, and stamp lets preload() skip rereading a file that hasn't changed.
 */
package me.quavorix.andtunes;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

// The music listed in library.json, read in the background and shared
// by everyone who asks for it.
final class Library {
    /**
     * Strings default to "" rather than null, so callers test isEmpty(); a JSON null leaves the
     * default in place.
     */
    static final class Track {
        String title = "";
        String path = "";
        String artist = "";
        String albumArtist = "";
        String album = "";
        int year;
        /** on the album */
        int number, disc;
        int secs;
        String art = "";

        String artistLabel() {
            return artist.isEmpty() ? "Unknown Artist" : artist;
        }

        /**
         * path is relative to root().
         */
        File file() {
            return new File(root(), path);
        }

        // sortKey and haystack are worked out once in addTrack, for sorting
        // and searching
        String sortKey;
        String haystack;
        Album albumRef;
        /**
         * The "id" from the JSON; key of byId, what playlists list, and what the history records.
         */
        long id;
    }

    /**
     * Grouped by album artist, falling back to artist; albums and tracks are filled in title order
     * by load().
     */
    static final class Artist {
        String name, key, sortKey;
        final ArrayList<Album> albums = new ArrayList<Album>();
        final ArrayList<Track> tracks = new ArrayList<Track>();
    }

    /**
     * key is the lowercased artist name, a NUL character, then the lowercased album name, so
     * albums with the same name by different artists stay apart.
     */
    static final class Album {
        String name, artist;
        String key, sortKey;
        String art = "";
        /** the earliest year among its tracks, or 0 */
        int year;
        final ArrayList<Track> tracks = new ArrayList<Track>();
    }

    /**
     * tracks holds only the ids that matched a track; ids with no track are dropped.
     */
    static final class Playlist {
        String name, id;
        final ArrayList<Track> tracks = new ArrayList<Track>();
    }

    final ArrayList<Track> tracks = new ArrayList<Track>();
    final ArrayList<Artist> artists = new ArrayList<Artist>();
    final ArrayList<Album> albums = new ArrayList<Album>();
    final ArrayList<Playlist> playlists = new ArrayList<Playlist>();
    /** modification time and size of library.json, to notice when it changes */
    long stamp;
    /** whether listens get recorded */
    boolean history;
    /**
     * A repeated id replaces the earlier track here, while both stay in tracks.
     */
    final HashMap<Long, Track> byId = new HashMap<Long, Track>();

    /**
     * Keyed by lowercased name, so spellings that differ only in case share one Artist named by
     * whichever came first in title order.
     */
    final HashMap<String, Artist> artistsByName = new HashMap<String, Artist>();
    final HashMap<String, Album> albumsByKey = new HashMap<String, Album>();

    // Gets the library, or null and the reason it couldn't be read.
    interface Listener {
        void onLibrary(Library library, String error);
    }

    /**
     * Null until a read succeeds; it doesn't start one.
     */
    static Library get() {
        return sLibrary;
    }
    /** Reads a library.json.
     * @throws IOException if the file can't be read */
    static Library load(File json) throws IOException {
        var self = new Library();
        // Must stay the same formula as in preload(), or every call would look like a change and
        // reread the file.
        self.stamp = json.lastModified() * 31 + json.length();
        // -1 makes a file with no "format" key fail the check after parsing.
        int format = -1;
        var listsById = new HashMap<String, ArrayList<Long>>();
        try (var in = new JsonReader(new InputStreamReader(new FileInputStream(json),
            StandardCharsets.UTF_8))) {
            in.beginObject();
            while (in.hasNext()) {
                switch (in.nextName()) {
                case "format":
                    // Checked as soon as it is read, so when "format" comes first a wrong format
                    // stops before the arrays are parsed; continue skips the endArray below.
                    checkFormat(format = in.nextInt());
                    continue;

                case "history":
                    self.history = in.nextBoolean();
                    continue;

                case "playlists":
                    in.beginArray();
                    while (in.hasNext()) {
                        self.playlists.add(readPlaylist(in, listsById));
                    }
                    // break reaches the shared endArray after the switch; the other cases use
                    // continue to avoid it.
                    break;

                case "tracks":
                    in.beginArray();
                    while (in.hasNext()) {
                        self.addTrack(readTrack(in));
                    }
                    break;

                default:
                    in.skipValue();
                    continue;
                }
                // only the two arrays get here
                in.endArray();
            }
            in.endObject();
        }
        checkFormat(format);

        // playlists name their tracks by id; look them up now that all are read
        for (var playlist : self.playlists) {
            // Playlists may appear before tracks in the file, so the ids are kept until every
            // track is in byId.
            var ids = listsById.get(playlist.id);
            if (ids == null) {
                continue;
            }
            for (var id : ids) {
                var track = self.byId.get(id);
                if (track != null) {
                    playlist.tracks.add(track);
                }
            }
        }

        // Sorting first means each artist's and album's track list and an album's first-found art
        // follow title order.
        self.tracks.sort((a, b) -> a.sortKey.compareTo(b.sortKey));
        var byName = self.artistsByName;
        var byKey = self.albumsByKey;
        for (var t : self.tracks) {
            // For example, album artist "" and artist "Foo" groups under "Foo"; both empty groups
            // under "Unknown Artist".
            String name = !t.albumArtist.isEmpty() ? t.albumArtist
                : !t.artist.isEmpty() ? t.artist : "Unknown Artist";
            String album = t.album.isEmpty() ? "Unknown Album" : t.album;

            var key = name.toLowerCase(Locale.ROOT);
            var artist = byName.get(key);
            if (artist == null) {
                artist = new Artist();
                artist.name = name;
                artist.key = key;
                artist.sortKey = sortKey(artist.name);
                byName.put(key, artist);
                self.artists.add(artist);
            }
            // For example, artist "abba" and album "Gold" give the key "abba", NUL, "gold".
            key += "\0" + album.toLowerCase(Locale.ROOT);
            var al = byKey.get(key);
            if (al == null) {
                al = new Album();
                al.name = album;
                al.key = key;
                al.artist = artist.name;
                al.sortKey = sortKey(al.name);
                byKey.put(key, al);
                self.albums.add(al);
                artist.albums.add(al);
            }
            al.tracks.add(t);

            if (al.art.isEmpty() && !t.art.isEmpty()) {
                al.art = t.art;
            }
            // Keeps the smallest nonzero year; tracks with year 0 never change it.
            if (t.year > 0 && (al.year == 0 || t.year < al.year)) {
                al.year = t.year;
            }
            t.albumRef = al;
            artist.tracks.add(t);
        }
        // tracks of an album by disc, then number, then title
        for (var al : self.albums) {
            // disc first, then track number, then title; tracks with no disc or number have 0 and
            // come first.
            al.tracks.sort((a, b) -> a.disc != b.disc ? a.disc - b.disc
                : a.number != b.number ? a.number - b.number
                : a.sortKey.compareTo(b.sortKey));
        }
        self.albums.sort((a, b) -> a.sortKey.compareTo(b.sortKey));
        self.artists.sort((a, b) -> a.sortKey.compareTo(b.sortKey));
        // an artist's albums oldest first, then by name
        for (var artist : self.artists) {
            // An album whose year is unknown (0) comes before every dated one.
            artist.albums.sort((a, b) -> a.year != b.year ? a.year - b.year
                : a.sortKey.compareTo(b.sortKey));
        }

        return self;
    }

    /** Starts reading library.json in the background, unless it's already
     *  being read or was read and hasn't changed since. */
    static void preload() {
        // Only one reading thread runs at a time; a call meanwhile does nothing, and queued
        // listeners still get the result.
        if (sLoading) {
            return;
        }
        var now = get();
        var json = new File(root(), "library.json");
        if (now != null && now.stamp ==
            json.lastModified() * 31 + json.length()) {
            return; // unchanged since it was read
        }
        // Set before the thread starts, so a call before the result arrives returns early.
        sLoading = true;
        new Thread(Library::loadInBackground, "library-load").start();
    }

    /** Hands over the library, or the error, right away when there is one,
     *  else once it has been read. */
    static void whenReady(Listener listener) {
        // Queues while a read runs or nothing has been read yet; otherwise calls back at once with
        // what is held, which may be an earlier library or an error.
        if (sLoading || sLibrary == null && sError == null) {
            sWaiting.add(listener);
            // With nothing held, preload() finds no library and so always starts a read here.
            preload();
        } else {
            listener.onLibrary(sLibrary, sError);
        }
    }

    /** Every track, by artist, then album, then the album's own order. */
    ArrayList<Track> byArtistAlbum() {
        var all = new ArrayList<Track>();
        for (var artist : artists) {
            for (var album : artist.albums) {
                all.addAll(album.tracks);
            }
        }
        return all;
    }

    /** A shuffled copy of the given tracks. */
    static ArrayList<Track> shuffled(Collection<Track> some) {
        var copy = new ArrayList<Track>(some);
        Collections.shuffle(copy);
        return copy;
    }
        /**
         * Removes a queued listener so loaded() won't call it.
         */
        static void forget(Listener listener) {
            sWaiting.remove(listener);
        }

    private void addTrack(Track s) {
        s.sortKey = sortKey(s.title);
        // The four fields lowercased into one string, separated by newlines, for searching.
        s.haystack = (s.title + "\n" + s.artist + "\n" + s.albumArtist
            + "\n" + s.album).toLowerCase(Locale.ROOT);
        tracks.add(s);
        byId.put(s.id, s);
    }

    private static void checkFormat(int format) {
        if (format == 1) {
            return;
        }
        // The "andTunes:" prefix marks a message meant for the user; loadInBackground() strips it
        // and shows the rest.
        throw new IllegalStateException("andTunes:This library was written in format "
            + format + ", and this andTunes only reads format 1.\n\nIn LinTunes: "
            + "Connections \u2192 Install andTunes on Rabbit.");
    }


    /**
     * Track ids are only collected here, since the tracks may come later in the file; load()
     * resolves them.
     */
    private static Playlist readPlaylist(JsonReader in, HashMap<String, ArrayList<Long>> listsById)
        throws IOException {
        var list = new Playlist();
        var tracks = new ArrayList<Long>();
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
            case "id":
                list.id = in.nextString();
                break;

            case "name":
                list.name = in.nextString();
                break;

            case "tracks":
                in.beginArray();
                while (in.hasNext()) {
                    tracks.add(in.nextLong());
                }
                in.endArray();
                break;

            default:
                in.skipValue();
                break;
            }
        }
        in.endObject();

        if (list.id == null) {
            // Without an id, one is made from how many playlists were stored so far, e.g. "p2"
            // after two.
            list.id = "p" + listsById.size();
        }
        if (list.name == null) {
            list.name = "Untitled";
        }
        // A repeated id replaces the earlier id list, so both playlists end up with the later
        // one's tracks.
        listsById.put(list.id, tracks);
        return list;
    }

    private static Track readTrack(JsonReader in) throws IOException {
        var t = new Track();
        in.beginObject();
        while (in.hasNext()) {
            String key = in.nextName();
            // Nulls are skipped here, because nextString() or nextInt() would throw on them.
            if (in.peek() == JsonToken.NULL) {
                in.skipValue();
                continue;
            }
            switch (key) {
            case "id":
             t.id  = in.nextLong();
                break;

            case "title":
                t.title = in.nextString();
                break;

            case "path":
                t.path = in.nextString();
                break;

            case "artist":
                t.artist = in.nextString();
                break;

            case "album_artist":
                t.albumArtist = in.nextString();
                break;

            case "album":
                t.album = in.nextString();
                break;

            case "year":
                t.year = in.nextInt();
                break;

            case "track":
                t.number = in.nextInt();
                break;

            case "disc":
                t.disc = in.nextInt();
                break;

            case "secs":
                t.secs = in.nextInt();
                break;

            case "art":
                t.art = in.nextString();
                break;

            default:
                in.skipValue();
                break;
            }
        }
        in.endObject();

        if (t.title.isEmpty()) { //name without extension
            var leaf  = new File(t.path).getName();
            int dot = leaf.lastIndexOf('.');
            // For example "Rock/01 Song.mp3" becomes "01 Song"; dot > 0 keeps a name like
            // ".hidden" whole.
            t.title = dot > 0 ? leaf.substring(0, dot) : leaf;
        }
        return t;
    }

    /** the folder holding library.json, the music and the history */
    static File root() {
        return new File(Environment.getExternalStorageDirectory(), "Music/andTunes");
    }

    private static final Handler MAIN =
        new Handler(Looper.getMainLooper()); // results reach the listeners on the main thread

    private static Library sLibrary;
    private static String sError;
    private static boolean sLoading;

    private static final ArrayList<Listener> sWaiting = new ArrayList<Listener>();

    private static void loadInBackground() {
        Library library = null;
        String error = null;
        try {
            library = load(new File(root(), "library.json"));
        } catch (IOException | RuntimeException e) {
            // A missing library.json is shown as having no music yet rather than as an error.
            if (e instanceof FileNotFoundException) {
                error = "No music yet.\n\n"   + "In LinTunes: " +
                    "Connections \u2192 Sync to Rabbit.";
            } else {
                var message = e.getMessage();
                error = message != null && message.startsWith("andTunes:")
                    ? message.substring(9) : "Couldn't read library.json:\n" + e;
            }
        }
        final var done = library;
        final var why = error;
        // Hands the result to the main thread, where loaded() touches the shared fields and calls
        // the listeners.
        MAIN.post(() -> loaded(done, why));
    }

    static String sortKey(String s) {
        String key = s.trim().toLowerCase(Locale.ROOT);
        for (var article : new String[] {"the ", "a ", "an "}) {
            // For example "  The Beatles" becomes "beatles"; only one leading article is removed.
            if (key.startsWith(article) && key.length() > article.length()) {
                key = key.substring(article.length());
                break;
            }
        }
        return key;
    }

        private static void loaded(Library ok, String bad) {
            sLoading = false;
            // A failed reread leaves both the earlier library and sError unchanged.
            if (ok != null) {
                sLibrary = ok;
                sError = null;
            } else if (sLibrary == null) {
                sError = bad; // a library read earlier stays in use
            }
            // Copied and cleared before calling, so a listener that calls whenReady() or forget()
            // from onLibrary doesn't change the list being looped over.
            var waiting = new ArrayList<Listener>(sWaiting);
            sWaiting.clear();
            for (var listener : waiting) {
                listener.onLibrary(sLibrary, sError);
            }
        }
}
