/*
 * Builds one of two screens depending on storage access: a hint with a button leading to the
 * access setting, or a header above the menu list. builtWithAccess records which screen is
 * showing. onResume and the permission callback compare it with a fresh hasAccess() check and call
 * build() again only when the two differ. The first menu row follows PlaybackService.get(): it
 * reads Now Playing while a track is current and Shuffle All otherwise, and onPlaybackChanged
 * refreshes it. Wheel steps go to a WheelScroll once the list exists, and to BaseActivity before
 * that.
 */
package me.quavorix.andtunes;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;

/**
 * The main menu: Now Playing (or Shuffle All), Playlists, Artists, Albums, Songs,
 * Search and Settings — sized so six rows fit the list, wheel-scrolled
 * (see {@link WheelScroll}).
 *
 * It also carries the whole access gate: until "All files access" is granted the
 * screen is a hint and one full-width button, and the menu list only exists past it.
 */
public class MenuActivity extends BaseActivity {
    /**
     * Parallel to LABELS: row i (1-5) opens ListActivity with MODES[i - 1] as its "mode" extra, so
     * both arrays must keep the same order and length.
     */
    private static final String[] MODES = {"playlists", "artists", "albums", "songs", "search"};
    static final String[] LABELS = {"Playlists", "Artists", "Albums", "Songs", "Search"};
    /** The first row + the five items + Settings = seven rows. */
    static final int ROWS = LABELS.length + 2;

    /**
     * Package-visible, and null until the menu screen is built.
     */
    ListView list;
    private BaseAdapter adapter;
    private WheelScroll wheel;
    private Boolean builtWithAccess; // null until the first screen is built

    @Override
    protected final void onCreate(Bundle saved) {
        super.onCreate(saved);
        build();
    }

    /** Re-checks access (returning from the system settings, for instance) and
     *  builds whichever screen the state asks for — a change rebuilds, so the
     *  button screen and the menu list never mix. */
    @Override
    protected final void onResume() {
        super.onResume();
        // Unboxes builtWithAccess, which build() in onCreate has already set.
        if (builtWithAccess != hasAccess()) {
            build();
        }
        // Runs on every resume with access granted, not only the first.
        if (hasAccess()) {
            Library.preload();
            PlaybackService.restore(this);
        }
    }

    @Override
    protected final void onWheel(int steps) {
        // wheel is null on the access screen, before the menu list exists, so steps then go to the
        // base handling.
        if (wheel != null) wheel.push(steps);
        else super.onWheel(steps);
    }

    @Override
    protected final void onDestroy() {
        // Stops the wheel scroller along with the activity.
        if (wheel != null) wheel.stop();
        super.onDestroy();
    }

    @Override
    public final void onPlaybackChanged() {
        super.onPlaybackChanged();
        if (adapter != null) adapter.notifyDataSetChanged(); // first row switches Now Playing / Shuffle All
    }

    /** A result for request code 2 rebuilds at once if access changed. */
    @Override
    public final void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Only request code 2 is handled here. The notification request in build() uses code 1, so
        // its answer never triggers a rebuild.
        if (code == 2 && builtWithAccess != hasAccess()) {
            build();
        }
    }

    private boolean hasAccess() {
        // On Android 11 (R) and later, access means all-files management; earlier versions need
        // only the read-storage runtime permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void build() {
        // Recorded first, so the screen that gets built always matches the stored flag.
        builtWithAccess = hasAccess();
        if (!builtWithAccess) {
            // One screen, one button: the whole access gate.
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER);
            int inset = Ui.dp(this, 28);
            col.setPadding(inset, inset, inset, inset);
            TextView hint = Ui.text(this, 26, false, Color.BLACK);
            hint.setSingleLine(false);
            hint.setEllipsize(null);
            hint.setText("andTunes plays the music LinTunes puts in Music/andTunes.\n\n"
                    + "Android needs to let it read that folder: turn on "
                    + "“Allow access to manage all files”.");
            col.addView(hint);
            TextView button = Ui.text(this, 28, true, Color.BLACK);
            button.setText("Allow access");
            GradientDrawable chip = new GradientDrawable();
            chip.setCornerRadius(Ui.dp(this, 12));
            chip.setStroke(Ui.dp(this, 3), Color.BLACK);
            chip.setColor(Color.BLACK);
            button.setBackground(chip);
            button.setTextColor(Color.WHITE);
            button.setGravity(Gravity.CENTER);
            // The button spans the column's width at a fixed 96 dp.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 96));
            buttonParams.topMargin = Ui.dp(this, 32);
            col.addView(button, buttonParams);
            // Tapping asks for access through ActivityClickListener; coming back then goes through
            // onResume's recheck.
            button.setOnClickListener(new ActivityClickListener(this, 1));
            setScreen(col, false);
            // Nothing below runs without access, so the list, the adapter and the wheel stay
            // unbuilt.
            return;
        }
        Library.preload(); // warm the library early
        // Asked on each menu build while the notification grant is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Android 13+ needs a runtime grant to post notifications.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);

        TextView header = Ui.text(this, 26, true, Color.WHITE);
        header.setBackgroundColor(Color.BLACK);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(this, 20);
        header.setPadding(pad, 0, pad, 0);
        header.setText("andTunes");
        // The header is a fixed 64 dp black bar across the full width.
        column.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        list = new ListView(this);
        list.setDivider(new ColorDrawable(Color.BLACK));
        list.setDividerHeight(Ui.dp(this, 1));
        list.setBackgroundColor(Color.WHITE);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Always seven rows: 0 is Now Playing / Shuffle All, 1-5 are the LABELS, and 6 is
                // Settings.
                return ROWS;
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View v, ViewGroup parent) {
                // Every row is a TextView, so recycled views are cast back. All styling is reset
                // on each bind because a recycled row may come from another position.
                TextView row = v != null ? (TextView) v : Ui.text(MenuActivity.this, 28, false, Color.BLACK);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(pad, 0, pad, 0);
                // Fit exactly six rows to the screen (6 rows + 5 dividers);
                // fall back to a comfortable height before the first layout pass.
                int rowHeight = parent.getHeight() > 0
                        ? (parent.getHeight() - list.getDividerHeight() * 5) / 6
                        : Ui.dp(MenuActivity.this, 84);
                // For example, a 1000 px list with 1 px dividers gives (1000 - 5) / 6 = 165 px per
                // row, so Settings, the seventh row, sits just below the visible six and needs a
                // scroll.
                row.setMinHeight(rowHeight);
                row.setHeight(rowHeight);
                row.setTypeface(null, i == 0 ? Typeface.BOLD : Typeface.NORMAL);
                String text;
                if (i == 0) {
                    PlaybackService service = PlaybackService.get();
                    // Asked on every bind, so notifyDataSetChanged is enough to flip the label.
                    text = (service != null && service.current() != null) ? "Now Playing" : "Shuffle All";
                } else {
                    // i from 1 to 5 indexes LABELS, and 6 falls through to Settings.
                    text = i <= LABELS.length ? LABELS[i - 1] : "Settings";
                }
                row.setText(text);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    PlaybackService service = PlaybackService.get();
                    // Uses the same test as getView, so the tap does what the row's label says.
                    if (service != null && service.current() != null) {
                        openNowPlaying();
                    } else {
                        // Start from the real library: walk the collection, shuffle, play.
                        Library.whenReady(new Library.Listener() {
                            @Override
                            public void onLibrary(Library library, String error) {
                                if (library == null) return;
                                // The service is started before the empty check, so it runs even
                                // when there is nothing to queue.
                                final PlaybackService player = PlaybackService.startAndGet(MenuActivity.this);
                                java.util.ArrayList<Library.Track> all = library.byArtistAlbum();
                                if (all.isEmpty()) return; // nothing scanned yet
                                // Copying into a HashSet drops duplicate tracks, by Track
                                // equality, before Library.shuffled orders them.
                                HashSet<Library.Track> keep = new HashSet<>();
                                keep.addAll(all);
                                player.playQueue(Library.shuffled(keep), false);
                                openNowPlaying();
                            }
                        });
                    }
                } else if (position <= LABELS.length) {
                    // position - 1 maps rows 1-5 onto MODES.
                    startActivity(new Intent(MenuActivity.this, ListActivity.class).putExtra("mode", MODES[position - 1]));
                } else {
                    startActivity(new Intent(MenuActivity.this, SettingsActivity.class));
                }
            }
        });

        // Created after the adapter is set, and kept so that onWheel and onDestroy can reach it.
        wheel = new WheelScroll(list);

        // Height 0 with weight 1 makes the list fill all the space below the header; that height
        // is what getView divides into six rows.
        column.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setScreen(column, false);
        // Called once directly so the first row's label is right without waiting for a playback
        // event.
        onPlaybackChanged();
    }
}
