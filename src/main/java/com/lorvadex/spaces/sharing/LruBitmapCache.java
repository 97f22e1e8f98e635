package com.lorvadex.spaces.sharing;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by key, sized in bytes: the least recently used are dropped once maxBytes is passed.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> {

    public LruBitmapCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
