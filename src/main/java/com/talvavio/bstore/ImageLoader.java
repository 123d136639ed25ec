/*
 * Loads an icon for a view: the bitmap is fetched by an HTTP GET and decoded on a background
 * thread, then set on the main thread. Loaded bitmaps stay in a small in-memory cache keyed by URL,
 * since the list is redrawn on every keystroke. A failed load leaves the view as it was.
 */
package com.talvavio.bstore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final LruCache<String, Bitmap> cache = new LruCache<>(50);
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);

    public static void load(String url, ImageView view) {
        Bitmap cached = cache.get(url); if (cached != null) { view.setImageBitmap(cached); return; }
        Handler main = new Handler(Looper.getMainLooper());
        pool.execute(() -> { try { HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(); conn.setConnectTimeout(10000); conn.setReadTimeout(10000); Bitmap b = conn.getResponseCode() == 200 ? BitmapFactory.decodeStream(conn.getInputStream()) : null; conn.disconnect(); if (b == null) return; cache.put(url, b); main.post(() -> view.setImageBitmap(b)); } catch (Exception ignored) {} });
    }
}
