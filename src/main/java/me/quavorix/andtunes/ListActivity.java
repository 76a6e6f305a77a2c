/*
 * Shows one scrolling page of the music library, chosen by the "mode" and "id" extras of the
 * starting intent, and opens more instances of itself to drill into artists, albums and playlists.
 * onCreate builds a title bar, a search box in search mode, and a list, then shows a loading note
 * and waits for the library through Library.whenReady. onLibraryLoaded and search rebuild the
 * shared rows and songs lists together, then tell the adapter. Song rows hold an index into songs,
 * so a tap can hand every visible song to PlaybackService and start from that one.
 */
package me.quavorix.andtunes;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Views of the library by mode: "songs" (all), "artists", "albums", "playlists", "search",
 * and the drill-ins "artist", "artist_songs", "album" and "playlist" that carry their key
 * in id. The wheel scrolls the list.
 */
public class ListActivity extends BaseActivity {
	// Row kinds
	static final int SHUFFLE = 0, SONG = 1, PLAYLIST = 2, ARTIST = 3, ALBUM = 4,
			ARTIST_SONGS = 5, GROUP = 6, NOTE = 7;

	/**
	 * Package-private so the adapter, built from this activity, can read it; every rebuild here
	 * ends with adapter.notifyDataSetChanged().
	 */
	final ArrayList<Row> rows = new ArrayList<>();
	// The songs currently showing, in order — playing one queues all of them from there
	private final ArrayList<Library.Track> songs = new ArrayList<>();

	/**
	 * Kept in a field so the same listener object goes to whenReady and later to forget; a new
	 * method reference would be a different object.
	 */
	private final Library.Listener onLoaded = this::onLibraryLoaded;
	/**
	 * Null until the library callback arrives, and again if loading failed; the search watcher
	 * checks it before searching.
	 */
	Library library;

	/** Search box above the list (search mode only); null elsewhere */
	private EditText searchBox;
	/**
	 * mode picks the branch in onLibraryLoaded; id is the drill-in key: an artist looked up in
	 * artistsByName, an album key in albumsByKey, or a playlist id.
	 */
	private String mode, id;
	private TextView titleBar;
	private ListView list;
	private WheelScroll wheel;
	/** Shows rows: art for songs and albums, a title and a subtitle; the playing song inverted. */
	private final BaseAdapter adapter = new BaseAdapter() {
		@Override public int getCount() { return rows.size(); }
		@Override public Object getItem(int p) { return rows.get(p); }
		@Override public long getItemId(int p) { return p; }

		@Override
		public View getView(int p, View v, ViewGroup g) {
			Holder h;
			if (v == null) {
				LinearLayout row = new LinearLayout(ListActivity.this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				int side = Ui.dp(ListActivity.this, 20);
				row.setPadding(side, Ui.dp(ListActivity.this, 8), side, Ui.dp(ListActivity.this, 8));
				row.setMinimumHeight(Ui.dp(ListActivity.this, 88));
				h = new Holder();
				h.art = new ImageView(ListActivity.this);
				h.art.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int size = Ui.dp(ListActivity.this, 64);
				LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(size, size);
				artLp.rightMargin = Ui.dp(ListActivity.this, 16);
				row.addView(h.art, artLp);
				LinearLayout texts = new LinearLayout(ListActivity.this);
				texts.setOrientation(LinearLayout.VERTICAL);
				h.title = Ui.text(ListActivity.this, 28, false, Color.BLACK);
				h.sub = Ui.text(ListActivity.this, 21, false, 0xFF3A3A3A);
				texts.addView(h.title);
				texts.addView(h.sub);
				row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				row.setTag(h);
				v = row;
			} else {
				h = (Holder) v.getTag();
			}
			Row r = rows.get(p);
			String art = r.ref instanceof Library.Track ? ((Library.Track) r.ref).art
					: r.ref instanceof Library.Album ? ((Library.Album) r.ref).art : null;
			h.art.setVisibility(art != null ? View.VISIBLE : View.GONE);
			if (art != null) Ui.art(h.art, art, Ui.dp(ListActivity.this, 64));
			h.title.setText(r.title);
			h.title.setTypeface(null, r.kind == GROUP || r.kind == SHUFFLE ? Typeface.BOLD : Typeface.NORMAL);
			h.sub.setText(r.sub);
			h.sub.setVisibility(r.sub == null || r.sub.isEmpty() ? View.GONE : View.VISIBLE);
			PlaybackService svc = PlaybackService.get();
			boolean on = svc != null && r.ref != null && r.ref == svc.current();
			v.setBackgroundColor(on ? Color.BLACK : Color.WHITE);
			h.title.setTextColor(on ? Color.WHITE : Color.BLACK);
			h.sub.setTextColor(on ? Color.WHITE : 0xFF3A3A3A);
			return v;
		}
	};

	static final class Row {
		final int kind;
		final String title, sub;
		// The artist, album, playlist or track of the row; null for shuffle rows, headers and notes
		final Object ref;
		// Index into songs when this row plays; −1 otherwise
		final int songIndex;

		Row(int kind, String title, String sub, Object ref, int songIndex) {
			this.kind = kind;
			this.title = title;
			this.sub = sub;
			this.ref = ref;
			this.songIndex = songIndex;
		}
	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		mode = getIntent().getStringExtra("mode");
		id = getIntent().getStringExtra("id");
		// A missing mode acts as "songs", which both switches reach through their default branch.
		if (mode == null) mode = "songs";

		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);

		titleBar = Ui.text(this, 26, true, Color.WHITE);
		titleBar.setBackgroundColor(Color.BLACK);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		int pad = Ui.dp(this, 20);
		titleBar.setPadding(pad, 0, pad, 0);
		column.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

		if ("search".equals(mode)) {
			searchBox = new EditText(this);
			searchBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
			searchBox.setTextColor(Color.BLACK);
			searchBox.setHintTextColor(0xFF3A3A3A);
			searchBox.setHint("Song, artist or album");
			searchBox.setSingleLine();
			// No suggestions or autocorrect
			searchBox.setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			GradientDrawable box = new GradientDrawable();
			box.setColor(Color.WHITE);
			box.setStroke(Ui.dp(this, 3), Color.BLACK);
			searchBox.setBackground(box);
			int m = Ui.dp(this, 16);
			searchBox.setPadding(m, m, m, m);
			searchBox.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
				public void onTextChanged(CharSequence text, int start, int before, int count) {}
				public void afterTextChanged(Editable text) {
					// Typing before the library arrives is ignored; onLibraryLoaded then searches
					// whatever text is already in the box.
					if (library != null) search(text.toString());
				}
			});
			// The action key hides the pad
			searchBox.setOnEditorActionListener((view, action, event) -> {
				getSystemService(InputMethodManager.class).hideSoftInputFromWindow(
						view.getWindowToken(), 0);
				// Returning true consumes the action, so the editor does nothing further with it.
				return true;
			});
			// Open the pad now
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			searchBox.requestFocus();
			column.addView(searchBox);
		}

		list = new ListView(this);
		list.setDivider(new ColorDrawable(Color.BLACK));
		list.setDividerHeight(Ui.dp(this, 1));
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> onRowClick(position));
		wheel = new WheelScroll(list);
		// Height 0 with weight 1 gives the list all the space left under the title bar and the
		// search box.
		column.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setScreen(column, true);
		String title;
		switch (mode) {
			case "artists":   title = "Artists";   break;
			case "albums":    title = "Albums";    break;
			case "playlists": title = "Playlists"; break;
			case "search":    title = "Search";    break;
			// Drill-in modes show "Songs" here until onLibraryLoaded replaces it with the artist,
			// album or playlist name.
			default:          title = "Songs";     break;
		}
		titleBar.setText(title);

		// Placeholder row; onLibraryLoaded clears it when the callback runs.
		rows.add(new Row(NOTE, "Loading…", null, null, -1));
		Library.whenReady(onLoaded);
	}

	private void onRowClick(int position) {
		// position indexes rows directly; GROUP and NOTE rows reach the default branch and do
		// nothing.
		Row row = rows.get(position);
		String next, key;
		switch (row.kind) {
			case SHUFFLE:
			case SONG:
				// The shuffle row starts all songs shuffled; a song plays on from itself
				PlaybackService.play(this, songs, row.kind == SHUFFLE ? -1 : row.songIndex,
						row.kind == SHUFFLE ? Boolean.TRUE : null);
				openNowPlaying();
				return;
			case PLAYLIST:     next = "playlist";     key = ((Library.Playlist) row.ref).id; break;
			case ARTIST:       next = "artist";       key = ((Library.Artist) row.ref).key;  break;
			case ALBUM:        next = "album";        key = ((Library.Album) row.ref).key;   break;
			case ARTIST_SONGS: next = "artist_songs"; key = ((Library.Artist) row.ref).key;  break;
			default: return;
		}
		// Each browse row opens a new ListActivity in the drill-in mode, keyed from its ref; the
		// cast matches the kind given when the row was built.
		startActivity(new Intent(this, ListActivity.class)
				.putExtra("mode", next).putExtra("id", key));
	}

	/**
	 * A null library means loading failed, and detail becomes the subtitle of the "No library"
	 * note.
	 */
	private void onLibraryLoaded(Library loaded, String detail) {
		library = loaded;
		// Both lists are cleared together so songIndex values count from 0 again.
		rows.clear();
		songs.clear();
		if (library == null) {
			rows.add(new Row(NOTE, "No library", detail, null, -1));
		} else {
			switch (mode) {
				case "artists":
					for (Library.Artist artist : library.artists)
						rows.add(new Row(ARTIST, artist.name,
								count(artist.tracks.size()), artist, -1));
					break;
				case "albums":
					for (Library.Album album : library.albums)
						rows.add(new Row(ALBUM, album.name, album.artist, album, -1));
					break;
				case "playlists":
					for (Library.Playlist playlist : library.playlists)
						rows.add(new Row(PLAYLIST, playlist.name,
								count(playlist.tracks.size()), playlist, -1));
					// Added after the loop, so with no playlists this note is the only row.
					if (library.playlists.isEmpty()) note("No playlists synced yet");
					break;
				case "artist": {
					Library.Artist artist = library.artistsByName.get(id);
					if (artist == null) { note("Not in the library anymore"); break; }
					titleBar.setText(artist.name);
					// An entry for all the artist's songs, then every album
					rows.add(new Row(ARTIST_SONGS, "All songs", count(artist.tracks.size()),
							artist, -1));
					for (Library.Album album : artist.albums)
						rows.add(new Row(ALBUM, album.name,
								album.year > 0 ? String.valueOf(album.year)
										: count(album.tracks.size()),
								album, -1));
					break;
				}
				case "artist_songs": {
					Library.Artist artist = library.artistsByName.get(id);
					if (artist == null) { note("Not in the library anymore"); break; }
					titleBar.setText(artist.name);
					songList(artist.tracks, "Shuffle all", false);
					break;
				}
				case "album": {
					Library.Album album = library.albumsByKey.get(id);
					if (album == null) { note("Not in the library anymore"); break; }
					titleBar.setText(album.name);
					// Only album listings pass detail as true, so their rows show track number and
					// length instead of the artist.
					songList(album.tracks, "Shuffle", true);
					break;
				}
				case "playlist": {
					// Playlists have no lookup map here, so they are found by scanning for a
					// matching id.
					Library.Playlist found = null;
					for (Library.Playlist playlist : library.playlists)
						if (playlist.id.equals(id)) { found = playlist; break; }
					if (found == null) { note("This playlist isn't on the Rabbit anymore"); break; }
					titleBar.setText(found.name);
					songList(found.tracks, "Shuffle", false);
					break;
				}
				case "search":
					// Returns early because search notifies the adapter itself and resets the
					// scroll; searchBox is never null here, as onCreate makes it whenever mode is
					// "search".
					search(searchBox.getText().toString());
					return;
				default:
					songList(library.tracks, "Shuffle all", false);
					break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Groups the matches under Artists, Albums and Songs headers, with at most 300 songs.
	 * Playing a song queues the songs that are showing.
	 */
	void search(String query) {
		rows.clear();
		songs.clear();
		String needle = query.trim().toLowerCase(Locale.ROOT);
		// A blank query leaves an empty list with no "nothing matches" note.
		if (needle.isEmpty()) { adapter.notifyDataSetChanged(); return; }
		int start;

		// Each group records where its header lands; if nothing follows it, size equals start + 1
		// and the header is removed. Example: with 3 rows, the header goes to index 3; no artist
		// matches, so size is 4 and index 3 is dropped.
		start = rows.size();
		rows.add(new Row(GROUP, "Artists", null, null, -1));
		for (Library.Artist artist : library.artists) {
			if (artist.name.toLowerCase(Locale.ROOT).contains(needle))
				rows.add(new Row(ARTIST, artist.name,
						count(artist.tracks.size()), artist, -1));
		}
		// A header with nothing under it goes again
		if (rows.size() == start + 1) rows.remove(start);

		start = rows.size();
		rows.add(new Row(GROUP, "Albums", null, null, -1));
		for (Library.Album album : library.albums) {
			if (album.name.toLowerCase(Locale.ROOT).contains(needle))
				rows.add(new Row(ALBUM, album.name, album.artist, album, -1));
		}
		if (rows.size() == start + 1) rows.remove(start);

		start = rows.size();
		rows.add(new Row(GROUP, "Songs", null, null, -1));
		for (Library.Track track : library.tracks) {
			if (!track.haystack.contains(needle)) continue;
			addSong(track, false);
			// The cap is checked after adding, so the 300th match is kept and the loop stops;
			// songs holds only matches, so their indexes stay in order.
			if (songs.size() >= 300) break;
		}
		if (rows.size() == start + 1) rows.remove(start);

		if (rows.isEmpty()) note("Nothing matches “" + query.trim() + "”");
		adapter.notifyDataSetChanged();
		// Jumps back to the top each time the results are rebuilt.
		list.setSelection(0);
	}

	/** Appends a leading shuffle row, then the rows of tracks (playable from there). */
	private void songList(ArrayList<Library.Track> tracks, String shuffleLabel, boolean detail) {
		if (tracks.isEmpty()) { note("No songs"); return; }
		// The shuffle row plays nothing by index (−1); its subtitle counts every track passed in.
		rows.add(new Row(SHUFFLE, shuffleLabel, count(tracks.size()), null, -1));
		for (Library.Track track : tracks) addSong(track, detail);
	}

	private void addSong(Library.Track track, boolean detail) {
		String sub;
		if (detail) {
			// Length is given to Ui.time in milliseconds; a missing number or length is left out,
			// so number 4 with secs 0 shows "4 · ".
			String time = track.secs > 0 ? Ui.time(track.secs * 1000) : "";
			sub = (track.number > 0 ? track.number + " · " : "") + time;
		} else {
			sub = track.artistLabel();
		}
		// songIndex is taken before the add, so it equals the track's position in songs.
		rows.add(new Row(SONG, track.title, sub, track, songs.size()));
		songs.add(track);
	}

	private static String count(int n) {
		// Singular only for exactly one: 1 gives "1 song", 0 gives "0 songs".
		return n == 1 ? "1 song" : n + " songs";
	}

	private void note(String text) {
		rows.add(new Row(NOTE, text, null, null, -1));
	}

	@Override
	protected void onDestroy() {
		// Unregisters the same onLoaded instance given to whenReady, then stops the wheel scroller
		// before the activity goes.
		Library.forget(onLoaded);
		wheel.stop();
		super.onDestroy();
	}

	@Override
	public void onPlaybackChanged() {
		super.onPlaybackChanged();
		// Redraws the visible rows so the adapter can show the new playback state.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onWheel(int steps) {
		// Wheel steps are handed to WheelScroll, which was built around the list in onCreate.
		wheel.push(steps);
	}

	/**
	 * Slots for the views of one list row: cover image, title and subtitle.
	 */
	static final class Holder {
		ImageView art;
		TextView title, sub;
	}
}
