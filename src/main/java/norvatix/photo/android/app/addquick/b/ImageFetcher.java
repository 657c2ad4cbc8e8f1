package norvatix.photo.android.app.addquick.b;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import norvatix.photo.android.app.addquick.util.ImageCache;

/**
 * Loads photos, given by their content uri, into ImageViews: off the main thread, decoded down
 * to imageSize on their longest side, and kept in an ImageCache.
 */
public class ImageFetcher {

    private static final String TAG = "ImageFetcher";
    private static final int FADE_IN_TIME = 200;
    private static final int MESSAGE_INIT = 0;
    private static final int MESSAGE_FLUSH = 1;
    private static final int MESSAGE_CLOSE = 2;
    private static final int MESSAGE_CLEAR = 3;

    private final ContentResolver resolver;
    private final Resources resources;
    private final int imageSize;
    private volatile ImageCache imageCache;
    private boolean fadeIn = true;
    private final Object pauseLock = new Object();
    private boolean pauseWork;

    /**
     * The load in progress for each view, so that a reused view drops its old load.
     */
    private final Map<ImageView, LoadTask> loads =
            Collections.synchronizedMap(new WeakHashMap<ImageView, LoadTask>());

    public ImageFetcher(Context context, int imageSize) {
        this.resolver = context.getApplicationContext().getContentResolver();
        this.resources = context.getResources();
        this.imageSize = imageSize;
    }

    /**
     * Uses the cache kept in fm, and opens its disk cache in the background.
     */
    public void addImageCache(FragmentManager fm, ImageCache.ImageCacheParams params) {
        imageCache = ImageCache.getInstance(fm, params);
        new CacheTask().executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, MESSAGE_INIT);
    }

    /**
     * Whether a loaded photo fades in over the empty view.
     */
    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * While paused, loads wait before reading the disk or decoding.
     */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Shows the photo of data, a content uri or its string, from the memory cache at once, or
     * else empties the view and loads the photo in the background.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        String key = String.valueOf(data);
        ImageCache cache = imageCache;
        Bitmap cached = cache == null ? null : cache.getBitmapFromMemCache(key);
        LoadTask running = loads.get(imageView);
        if (running != null) {
            if (cached == null && running.key.equals(key)) {
                return;
            }
            running.cancel(true);
            loads.remove(imageView);
        }
        if (cached != null) {
            imageView.setImageDrawable(new BitmapDrawable(resources, cached));
            return;
        }
        LoadTask task = new LoadTask(key, imageView);
        loads.put(imageView, task);
        imageView.setImageDrawable(null);
        task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the disk cache's journal out, in the background.
     */
    public void flushCache() {
        new CacheTask().executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, MESSAGE_FLUSH);
    }

    /**
     * Lets go of the disk cache, in the background.
     */
    public void closeCache() {
        new CacheTask().executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, MESSAGE_CLOSE);
    }

    /**
     * Empties the memory cache and the disk cache while held, in the background.
     */
    public void clearCache() {
        new CacheTask().executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, MESSAGE_CLEAR);
    }

    /**
     * Decodes the photo at key, sampled and then scaled so its longest side is at most imageSize;
     * null when it cannot be read.
     */
    private Bitmap decode(String key) {
        Uri uri = Uri.parse(key);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int longest = Math.max(options.outWidth, options.outHeight);
            if (longest <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (imageSize > 0 && longest / (options.inSampleSize * 2) >= imageSize) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (imageSize <= 0 || longest <= imageSize) {
                return bitmap;
            }
            float scale = (float) imageSize / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot decode " + uri, e);
            return null;
        }
    }

    private void showBitmap(ImageView imageView, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(resources, bitmap);
        if (fadeIn) {
            TransitionDrawable transition = new TransitionDrawable(
                    new Drawable[] {new ColorDrawable(Color.TRANSPARENT), drawable});
            imageView.setImageDrawable(transition);
            transition.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Loads one photo from the disk cache or the content uri, and shows it in its view unless the
     * view has since been given other work.
     */
    private class LoadTask extends BackgroundTask<Void, Bitmap> {
        final String key;
        private final WeakReference<ImageView> viewRef;

        LoadTask(String key, ImageView imageView) {
            this.key = key;
            this.viewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (pauseLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            ImageCache cache = imageCache;
            Bitmap bitmap = null;
            if (cache != null && !isCancelled() && getAttachedImageView() != null) {
                bitmap = cache.getBitmapFromDiskCache(key);
            }
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
                bitmap = decode(key);
            }
            if (bitmap != null && cache != null) {
                cache.addBitmapToCache(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = getAttachedImageView();
            if (imageView == null) {
                return;
            }
            loads.remove(imageView);
            if (bitmap != null) {
                showBitmap(imageView, bitmap);
            }
        }

        /**
         * The view, while this is still its load.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = viewRef.get();
            return imageView != null && loads.get(imageView) == this ? imageView : null;
        }
    }

    /**
     * Opens, flushes, closes or clears the cache, in order, off the main thread.
     */
    private class CacheTask extends BackgroundTask<Integer, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            ImageCache cache = imageCache;
            if (cache == null) {
                return null;
            }
            switch (params[0]) {
                case MESSAGE_INIT:
                    cache.initDiskCache();
                    break;
                case MESSAGE_FLUSH:
                    cache.flush();
                    break;
                case MESSAGE_CLOSE:
                    cache.close();
                    break;
                case MESSAGE_CLEAR:
                    cache.clearCache();
                    break;
                default:
                    break;
            }
            return null;
        }
    }
}
