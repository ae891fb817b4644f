package ixdeno.client.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails keyed by file path, held to a sixteenth of the app's memory, since several lists can
 * each hold one at a time. The least recently used go first when it is full.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 16));
    }

    @Override
    protected int sizeOf(String path, Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    public boolean containsKey(String path) {
        return get(path) != null;
    }
}
