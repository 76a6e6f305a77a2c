/*
 * Builds the "Play on" screen: a header over a list whose row 0 is this device and whose other
 * rows mirror speakers. speakers starts with entries read from speakers.txt, each with a "direct/"
 * id, and onSpeakers replaces everything else with each discovery result. A tap goes through
 * choose(), which either returns playback to this device or marks a speaker as connecting and
 * starts a thread running connect(). That blocking handshake posts its outcome to finishConnect()
 * on the main thread. connecting is set only by choose() and cleared only by finishConnect(), so
 * at most one handshake runs at once.
 */
package me.quavorix.andtunes;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import me.quavorix.andtunes.Speakers.Speaker;

// "Play on" sheet. One scrolling list: "This Rabbit" first, then every configured
// and discovered speaker, each row showing what it is ("AirPlay" / "Chromecast")
// and its state, the playing target inverted. Tapping a speaker connects and
// CLOSES the sheet.
//
// Discovery browses while the sheet is in the foreground (resume/pause).
public class SpeakersActivity extends BaseActivity implements Speakers.Listener {
    private final Handler main = new Handler(Looper.getMainLooper());
    final ArrayList<Speaker> speakers = new ArrayList<>(); // direct and discovered, maintained by onSpeakers
    private Speakers discovery;
    String connecting; // id of the speaker being dialed (row reads "Connecting…")
    private BaseAdapter adapter;
    private ListView list;
    private WheelScroll wheel;

    /**
     * Runs on the main thread, since Speakers publishes only from posted tasks. Example: 2 config
     * entries and 3 found services give 5 speaker rows after "This Rabbit", with the 2 config ones
     * first.
     */
    @Override public void onSpeakers(ArrayList<Speaker> found) {
        ArrayList<Speaker> direct = new ArrayList<>();
        for (Speaker o : speakers) if (o.id.startsWith("direct/")) direct.add(o);
        speakers.clear();
        speakers.addAll(direct); // direct config entries lead; discovered follow
        speakers.addAll(found);
        adapter.notifyDataSetChanged();
    }

    /**
     * adapter is null until onCreate builds the list, so a change before then only reaches the
     * superclass.
     */
    @Override public void onPlaybackChanged() { // the highlight follows what's playing
        super.onPlaybackChanged();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView head = Ui.text(this, 26, true, Color.WHITE);
        head.setBackgroundColor(Color.BLACK);
        head.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(this, 20);
        head.setPadding(pad, 0, pad, 0);
        head.setText("Play on");
        root.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        list = new ListView(this);
        list.setDivider(new ColorDrawable(Color.BLACK));
        list.setDividerHeight(Ui.dp(this, 1));
        list.setBackgroundColor(Color.WHITE);
        adapter = new Rows(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, pos, id) -> choose(this, pos));
        wheel = new WheelScroll(list);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setScreen(root, false);

        discovery = new Speakers(this, this);
        // Direct configuration — speakers you type in rather than hunt for, in this
        // folder's speakers.txt:
        //   cast 192.168.1.40 8009 Kitchen display
        //   airplay 192.168.1.10 7000 Bedroom speaker
        // Blank lines and #comments skipped; the connecting machinery is shared
        // with the discovered path.
        ArrayList<Speaker> direct = new ArrayList<>();
        java.io.File cfg = new java.io.File(Library.root(), "speakers.txt");
        if (cfg.isFile()) try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.FileReader(cfg))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+", 4);
                // A blank line trims to "" and splits into a single field, so it is skipped here
                // along with a bare kind and any # line. An unknown kind is skipped next.
                if (f.length < 2 || f[0].startsWith("#")) continue;
                boolean cast = f[0].equalsIgnoreCase("cast");
                if (!cast && !f[0].equalsIgnoreCase("airplay")) continue;
                int port = cast ? 8009 : 7000;
                if (f.length > 2) try { port = Integer.parseInt(f[2]); } catch (NumberFormatException e) {}
                // Direct entries get an empty TXT map and an empty note, so they are always
                // selectable.
                direct.add(new Speaker(cast ? "_googlecast._tcp" : "_raop._tcp",
                    "direct/" + f[1] + ":" + port, f.length > 3 ? f[3] : f[1],
                    f[1], port, new HashMap<>(), ""));
            }
        } catch (java.io.IOException ignored) {}
        // These are added before onResume starts discovery, so the first onSpeakers call finds
        // them by prefix and keeps them.
        speakers.addAll(direct);
    }

    @Override protected void onResume() { super.onResume(); discovery.start(); }
    @Override protected void onPause() { discovery.stop(); super.onPause(); }
    @Override protected void onDestroy() { wheel.stop(); super.onDestroy(); }

    @Override protected void onWheel(int clicks) { wheel.push(clicks); }

    // Name of the remote speaker playing now, or null when this device plays itself.
    static String playingOn() { PlaybackService s = PlaybackService.get(); return s != null ? s.remoteName() : null; }

    // Rows of the sheet: "This Rabbit" first, then one per speaker; the one
    // playing is inverted.
    final class Rows extends BaseAdapter {
        final SpeakersActivity owner;

        public Rows(SpeakersActivity activity) {
            owner = activity;
        }

        /**
         * Returning false makes the ListView ask isEnabled for each row. Row 0 is always enabled,
         * and a speaker row only when its note is empty.
         */
        @Override public final boolean areAllItemsEnabled() { return false; }
        @Override public final int getCount() {
            // The extra row is "This Rabbit", so position p shows speakers.get(p - 1).
            return owner.speakers.size() + 1;
        }
        @Override public final Object getItem(int p) { return p; }
        @Override public final long getItemId(int p) { return p; }
        @Override public final boolean isEnabled(int p) {
            return p == 0 || owner.speakers.get(p - 1).note.isEmpty();
        }

        @Override
        public final View getView(int p, View v, ViewGroup g) {
            LinearLayout row;
            TextView title, sub;
            if (v == null) {
                row = new LinearLayout(owner);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int side = Ui.dp(owner, 20);
                row.setPadding(side, Ui.dp(owner, 8), side, Ui.dp(owner, 8));
                // One minimum height for every row, a finger target.
                row.setMinimumHeight(Ui.dp(owner, 88));
                title = Ui.text(owner, 28, false, Color.BLACK);
                sub = Ui.text(owner, 21, false, 0xFF3A3A3A);
                row.addView(title);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                sp.topMargin = Ui.dp(owner, 4);
                row.addView(sub, sp);
            } else {
                // A recycled view is always a row built by the branch above, with the title at
                // child 0 and the subtitle at child 1.
                row = (LinearLayout) v;
                title = (TextView) row.getChildAt(0);
                sub = (TextView) row.getChildAt(1);
            }
            String playing = playingOn();
            boolean on;
            String state;
            boolean canChoose;
            if (p == 0) {
                title.setText("This Rabbit");
                on = playing == null; // nothing on a speaker → This Rabbit plays
                state = playing != null ? "Its own speaker" : "In use";
                sub.setText(state);
                canChoose = true;
            } else {
                Speaker s = owner.speakers.get(p - 1);
                title.setText(s.name);
                on = s.name.equals(playing); // chosen by name
                canChoose = s.note.isEmpty();
                // "Connecting…" beats "In use", which beats the note. An open, idle speaker has no
                // state. Example: a Cast speaker being dialed reads "Chromecast · Connecting…",
                // and a locked AirPlay one reads "AirPlay · needs a password".
                state = s.id.equals(owner.connecting) ? "Connecting\u2026" :
                    on ? "In use" : canChoose ? "" : s.note;
                sub.setText(("_googlecast._tcp".equals(s.kind) ? "Chromecast" : "AirPlay")
                    + (state.isEmpty() ? "" : " \u00B7 " + state));
            }
            row.setBackgroundColor(on ? Color.BLACK : Color.WHITE);
            // Rows that can't be chosen get grey titles. The playing row is white on black
            // whatever its state.
            title.setTextColor(on ? Color.WHITE : (canChoose ? Color.BLACK : 0xFF3A3A3A));
            sub.setTextColor(on ? Color.WHITE : 0xFF3A3A3A);
            return row;
        }
    }

    // Handshake result lands back on the main thread: on failure toast what the
    // speaker said; on success hand the session to the playback service and close
    // the sheet, or drop it when there's nothing to hand it to.
    public static void finishConnect(SpeakersActivity a, String err, Speaker s, Remote r) {
        // connecting is cleared first on failure and success alike. This drops the "Connecting…"
        // state and lets choose() accept the next tap.
        a.connecting = null; a.adapter.notifyDataSetChanged();
        if (err != null) {
            // err is "" when the exception had no message, so the toast ends at the speaker name.
            Ui.toast(a, "Couldn't connect to " + s.name
                + (err.isEmpty() ? "" : ": " + err));
            return;
        }
        PlaybackService svc = PlaybackService.get();
        // With no service to take it, or with the sheet already closing, the connected remote is
        // closed here so the session isn't left open.
        if (svc == null || a.isFinishing()) { r.close(); return; }
        svc.connectRemote(r); // the service keeps the session from here
        a.finish();
    }

    // Runs off the main thread: the handshakes block.
    public static void connect(SpeakersActivity a, Speaker s) {
        Remote remote;
        String failure = null;
        try {
            if ("_googlecast._tcp".equals(s.kind)) {
                CastRemote r = new CastRemote(s.name, s.host, s.port);
                r.connect();
                remote = r;
            } else {
                AirPlayRemote airPlay = new AirPlayRemote(s.name, s.host, s.port, s.txt);
                airPlay.connect();
                remote = airPlay;
            }
        } catch (Exception e) {
            remote = null;
            String msg = e.getMessage();
            // A null message becomes "", so a non-null error always marks failure, and remote is
            // null exactly then.
            failure = msg != null ? msg : "";
        }
        final String error = failure;
        final Remote landing = remote;
        // The result goes back through the main Handler because finishConnect updates the adapter.
        a.main.post(() -> finishConnect(a, error, s, landing));
    }

    // A tap on a row. A speaker → connect and CLOSE the sheet; the handshake runs
    // on its own thread. "This Rabbit", or the speaker already playing, returns
    // playback to this device.
    public static void choose(SpeakersActivity a, int p) {
        PlaybackService svc = PlaybackService.get();
        if (svc == null) { Ui.toast(a, "Play something first"); return; }
        if (p == 0) { svc.disconnectRemote(); a.finish(); return; } // This Rabbit
        Speaker s = a.speakers.get(p - 1);
        // A tap while a handshake runs is ignored, as is a disabled row if a click reaches it.
        if (!s.note.isEmpty() || a.connecting != null) return; // can't choose / busy
        if (s.name.equals(playingOn())) { svc.disconnectRemote(); a.finish(); return; } // chosen speaker → back to This Rabbit
        // connecting is set and the list redrawn before the thread starts. The row shows
        // "Connecting…" and later taps are refused straight away.
        a.connecting = s.id; a.adapter.notifyDataSetChanged();
        new Thread(() -> connect(a, s), "andTunes-connect").start();
    }
}
