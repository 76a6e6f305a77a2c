/*
 * Loads album art into image views on two background threads and hands finished bitmaps back to
 * the main thread. A byte-bounded LRU cache, keyed by relative path plus requested width, is
 * shared by the asynchronous loader and the synchronous artNow. Each view's tag acts as a token,
 * so a bitmap that arrives after the view was cleared or asked for other art is dropped. The
 * remaining helpers build icon drawables, single-line labels, m:ss strings, toasts and toggle
 * styling.
 */
package me.quavorix.andtunes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A handful of shared primitives: cached album art, single-line text views and formatting. */
abstract class Ui {
    /**
     * Decoded results are posted through this handler because the image views may only be touched
     * on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most two decodes run at once, and further requests queue behind them.
     */
    private static final ExecutorService ART = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> CACHE = new ArtCache();

    /** Loads {@code artRel} (relative to the library root) into {@code view}, downsampled toward {@code size} px wide. */
    static void art(ImageView view, String artRel, int size) {
        // Clearing the tag here means any decode still in flight for this view fails the tag check
        // when it lands, so stale art never appears.
        if (artRel == null || artRel.isEmpty()) {
            view.setTag(null);
            view.setImageDrawable(null);
            view.setBackgroundColor(0xFFE6E6E6);
            return;
        }
        // The width is part of the key, so the same file requested at 240 and 80 px is cached as
        // two separate bitmaps, e.g. "a.jpg@240".
        String key = artRel + "@" + size;
        // The tag is set before the lookup so the background callback can later tell whether this
        // request is still the current one.
        view.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Clears whatever a recycled view showed before and leaves the grey placeholder while the
        // decode runs.
        view.setImageDrawable(null);
        view.setBackgroundColor(0xFFE6E6E6);
        ART.execute(() -> {
            Bitmap bitmap = decode(new File(Library.root(), artRel), size);
            // The bitmap is cached even if the view has moved on, so the next request for the same
            // key is a hit.
            if (bitmap != null) CACHE.put(key, bitmap);
            MAIN.post(() -> {
                // If the decode failed, the grey placeholder simply stays.
                if (!key.equals(view.getTag())) return;
                if (bitmap != null) view.setImageBitmap(bitmap);
            });
        });
    }

    /** The bitmap for {@code artRel} at 240 px, decoded synchronously on a cache miss, or null. */
    static Bitmap artNow(String artRel) {
        if (artRel == null || artRel.isEmpty()) return null;
        // Uses the same key format as art(view, rel, 240), so both paths share cache entries; on a
        // miss it decodes on the calling thread.
        Bitmap cached = CACHE.get(artRel + "@240");
        if (cached == null) {
            cached = decode(new File(Library.root(), artRel), 240);
            if (cached != null) CACHE.put(artRel + "@240", cached);
        }
        return cached;
    }

    /** The icon-button drawable: a custom {@code Buttons/<name>.png} under the library root, else the built-in. */
    static Drawable button(Context context, String name, int builtin) {
        File art = new File(Library.root(), "Buttons/" + name + ".png");
        // A missing file or an undecodable PNG both fall back to the built-in resource.
        if (art.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(art.getPath());
            if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
        }
        return context.getDrawable(builtin);
    }

    private static Bitmap decode(File file, int maxDim) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // A file that can't be read as an image reports no width, and null is returned.
        if (bounds.outWidth <= 0) return null;
        // The sample doubles while half the current width still reaches maxDim, so the result
        // stays at least maxDim wide; e.g. width 1000, maxDim 240: sample goes 2 (500), 4 (250),
        // then 1000/8 = 125 stops it, giving about 250 px.
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= maxDim) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), opts);
    }

    /** dp to px at the current density. */
    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A single-line label, ellipsized at the end if it doesn't fit. */
    static TextView text(Context context, float sp, boolean bold, int color) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /** Formats milliseconds as m:ss. */
    static String time(int ms) {
        // Negative input shows as 0:00, and minutes don't roll into hours: 65000 gives "1:05",
        // 3600000 gives "60:00".
        int sec = Math.max(ms, 0) / 1000;
        return (sec / 60) + ":" + (sec % 60 < 10 ? "0" : "") + (sec % 60);
    }

    /** A brief on-screen message. */
    static void toast(Context context, String message) {
        // The application context is used, so the toast holds no reference to the calling
        // activity.
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** Styles a toggle button as the selected (inverse) or unselected state. */
    static void toggleStyle(Context context, ImageView view, boolean on) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, 12));
        background.setStroke(dp(context, 3), Color.BLACK);
        // On gives a black fill with a white icon, off the inverse, with the same black border in
        // both states.
        background.setColor(on ? Color.BLACK : Color.WHITE);
        view.setBackground(background);
        view.setColorFilter(on ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_IN);
    }
}
