package com.jalneren.carparkerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows map images: from memory when already loaded, else downloaded on a background thread into a
 * file cache and set on the UI thread. A failed download leaves the view as it was.
 */
public class ImageLoader {

    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "maps");
        cacheDir.mkdirs();
    }

    /**
     * The bitmap is set only if the view's tag still equals the url, since list rows are reused.
     */
    public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        executorService.submit(new Runnable() {
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                if (bitmap == null) return;
                memoryCache.put(url, bitmap);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        if (!file.exists()) {
            try {
                InputStream is = new URL(url).openStream();
                OutputStream os = new FileOutputStream(file);
                try {
                    Utilities.CopyStream(is, os);
                } finally {
                    os.close();
                    is.close();
                }
            } catch (IOException e) {
                file.delete();
                return null;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) file.delete();
        return bitmap;
    }

    /** Empties the memory and file caches. */
    public void clearCache() {
        memoryCache.clear();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
    }
}
