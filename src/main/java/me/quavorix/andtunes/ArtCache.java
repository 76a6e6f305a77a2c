/*
 * LRU for decoded art whose budget is counted in bytes, each bitmap charged its byte count against
 * a 12 MB total.
 */
package me.quavorix.andtunes;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Bounded (12 MB) LRU of decoded album-art bitmaps, keyed by file+size. */
final class ArtCache extends LruCache<String, Bitmap> {
    ArtCache() { super(12 * 1024 * 1024); }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
