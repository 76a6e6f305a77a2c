/*
 * Builds a text column showing the app version, the library's size and, when library.json exists
 * under the library root, its modification time as the last sync. The size line starts as a
 * placeholder and is filled in by the Library.whenReady callback, which gets either a library or
 * an error.
 */
package me.quavorix.andtunes;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** Shows the app version and the state of the library. */
public class SettingsActivity extends BaseActivity {
	private LinearLayout column;
	private TextView library;

	/**
	 * Appends a wrapping line to column, so column must exist first, and lines appear in the order
	 * of the calls.
	 */
	private TextView line(String s, boolean bold) {
		TextView v = Ui.text(this, 24, bold, Color.BLACK);
		v.setSingleLine(false);
		v.setText(s);
		int p = Ui.dp(this, 20);
		v.setPadding(p, Ui.dp(this, 16), p, 0);
		column.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return v;
	}

	@Override
	protected final void onCreate(Bundle b) {
		super.onCreate(b);
		column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);

		TextView head = Ui.text(this, 26, true, Color.WHITE);
		head.setBackgroundColor(Color.BLACK);
		head.setGravity(Gravity.CENTER_VERTICAL);
		int p = Ui.dp(this, 20);
		head.setPadding(p, 0, p, 0);
		head.setText("Settings");
		column.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

		String ver;
		try {
			// Any failure reading the version leaves it blank instead of stopping the screen.
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception ig) {
			ver = "";
		}
		line("andTunes " + ver, true);
		library = line("Loading the library…", false);
		File idx = new File(Library.root(), "library.json");
		if (idx.isFile()) {
			line("Last synced " + DateFormat.format("d MMM yyyy, h:mm a", idx.lastModified()), false);
		}

		setScreen(column, true);

		Library.whenReady((lib, err) -> {
			if (lib == null) {
				// A null library with no error message shows "No library".
				library.setText(err == null ? "No library" : err);
			} else {
				library.setText(lib.tracks.size() + " songs, " + lib.playlists.size() + " playlists");
			}
		});
	}
}
