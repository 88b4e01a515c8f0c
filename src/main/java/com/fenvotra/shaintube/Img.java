/*
 * Loads a remote image into an ImageView: fetched and decoded on a small pool, set on the view on
 * the main thread. A null URL, a failed fetch or bytes that don't decode leave the view as it is.
 */
package com.fenvotra.shaintube;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Img {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    public static void load(final ImageView view, final String url) {
        if (url == null || url.isEmpty()) return;
        executor.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", Net.UA);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                } finally { c.disconnect(); }
                final Bitmap b = BitmapFactory.decodeByteArray(bo.toByteArray(), 0, bo.size());
                if (b != null) Yt.MAIN.post(() -> view.setImageBitmap(b));
            } catch (Exception ignored) {
                // the view keeps what it shows
            }
        });
    }
}
