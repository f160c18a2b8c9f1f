/*
 * Lazily builds one shared Volley ImageLoader that sends its requests through MainActivity.queue,
 * so that queue must be set before the first getInstance call.
 */
package com.wellania.weathertv;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class VolleySingleton {

    private static VolleySingleton mInstance;
    private ImageLoader mImageLoader;

    private VolleySingleton() {
        mImageLoader = new ImageLoader(MainActivity.queue, new ImageLoader.ImageCache() {
            // LruCache counts each entry as size 1 by default, so this holds up to 20 bitmaps
            // keyed by URL, whatever their size in bytes.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static VolleySingleton getInstance() {
        if (mInstance == null) mInstance = new VolleySingleton();
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
