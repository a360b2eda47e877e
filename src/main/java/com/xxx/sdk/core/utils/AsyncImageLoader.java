package com.xxx.sdk.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the image whose URL is held in an ImageView's tag on a worker thread and sets it on the
 * view through the given Handler. Loaded bitmaps are kept until releaseBitmapCache().
 */
public class AsyncImageLoader {

    private static final int TIMEOUT = 15000;

    private final Handler handler;
    /**
     * Keyed by URL, guarded by its own monitor because worker threads write it while callers read
     * it. Entries stay until releaseBitmapCache().
     */
    private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /** The context is not kept; the handler must belong to the thread that owns the views. */
    public AsyncImageLoader(Context context, Handler handler) {
        this.handler = handler;
    }

    public void loadBitmap(final ImageView view) {
        // A null tag becomes the URL "null", whose download fails and leaves the view as it is.
        final String url = String.valueOf(view.getTag());
        Bitmap cached;
        synchronized (cache) {
            cached = cache.get(url);
        }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Each cache miss starts its own thread; two loads of one URL before either finishes both
        // download it, and the later put wins.
        GUtils.runInThread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed load caches nothing, so the next call tries again.
                if (bitmap == null) {
                    return;
                }
                synchronized (cache) {
                    cache.put(url, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been given another URL meanwhile.
                        if (url.equals(String.valueOf(view.getTag()))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Only 200 counts; other 2xx codes give null. Undecodable data also yields null from
            // decodeStream.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            android.util.Log.e("XSDK", "load image failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Forgets the loaded bitmaps and frees their memory.
     */
    public void releaseBitmapCache() {
        synchronized (cache) {
            for (Bitmap bitmap : cache.values()) {
                if (!bitmap.isRecycled()) {
                    // A recycled bitmap cannot be drawn, so views still showing one need a new
                    // image before they draw again.
                    bitmap.recycle();
                }
            }
            cache.clear();
        }
    }
}
