package norvatix.photo.android.app.addquick.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import norvatix.photo.android.app.addquick.b.DiskJournal;

/**
 * Keeps decoded photos in a memory cache and, as JPEGs, in a DiskJournal in the app's cache
 * folder, opened once for all the screens that use it. The disk methods block, so they run off
 * the main thread.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";
    private static final int DEFAULT_MEM_CACHE_SIZE_KB = 5 * 1024;
    private static final long DEFAULT_DISK_CACHE_SIZE = 10 * 1024 * 1024;
    private static final int JPEG_QUALITY = 70;

    /**
     * The open disk caches by folder, shared by the caches of all screens that use the folder, and
     * how many of those caches hold each; both are guarded by DISK_LOCK.
     */
    private static final Object DISK_LOCK = new Object();
    private static final Map<File, DiskJournal> journals = new HashMap<>();
    private static final Map<File, Integer> holders = new HashMap<>();

    private final ImageCacheParams params;
    private final LruCache<String, Bitmap> memoryCache;
    private boolean diskCacheStarting = true;
    private boolean holdsDisk;

    private ImageCache(ImageCacheParams params) {
        this.params = params;
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getAllocationByteCount() / 1024);
            }
        };
    }

    /**
     * Returns the cache kept in a retained fragment of fm for the params' folder, made with params
     * the first time, so that it outlives configuration changes.
     */
    public static ImageCache getInstance(FragmentManager fm, ImageCacheParams params) {
        String tag = TAG + params.diskCacheDir.getName();
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(params);
        }
        return fragment.cache;
    }

    /**
     * Opens the disk cache, making its folder if missing, and lets waiting readers go on.
     */
    public void initDiskCache() {
        synchronized (DISK_LOCK) {
            if (!holdsDisk) {
                holdsDisk = true;
                Integer count = holders.get(params.diskCacheDir);
                holders.put(params.diskCacheDir, count == null ? 1 : count + 1);
            }
            openJournal();
            diskCacheStarting = false;
            DISK_LOCK.notifyAll();
        }
    }

    /**
     * Opens the folder's journal unless it is open already; called under DISK_LOCK.
     */
    private void openJournal() {
        DiskJournal journal = journals.get(params.diskCacheDir);
        if (journal == null || journal.isClosed()) {
            try {
                journals.put(params.diskCacheDir, DiskJournal.open(params.diskCacheDir, params.diskCacheSize));
            } catch (IOException e) {
                journals.remove(params.diskCacheDir);
                Log.e(TAG, "initDiskCache", e);
            }
        }
    }

    /**
     * The disk cache while this cache holds it, else null; called under DISK_LOCK.
     */
    private DiskJournal diskJournal() {
        return holdsDisk ? journals.get(params.diskCacheDir) : null;
    }

    /**
     * Puts the bitmap in the memory cache, and on disk when it is not there yet.
     */
    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null) {
            return;
        }
        memoryCache.put(data, bitmap);
        synchronized (DISK_LOCK) {
            DiskJournal journal = diskJournal();
            if (journal == null) {
                return;
            }
            String key = hashKeyForDisk(data);
            try {
                InputStream existing = journal.get(key);
                if (existing != null) {
                    existing.close();
                    return;
                }
                DiskJournal.Editor editor = journal.edit(key);
                if (editor == null) {
                    return;
                }
                boolean written = false;
                try (OutputStream out = editor.newOutputStream()) {
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                } finally {
                    if (written) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "addBitmapToCache", e);
            }
        }
    }

    /**
     * The photo from the memory cache, or null.
     */
    public Bitmap getBitmapFromMemCache(String data) {
        return memoryCache.get(data);
    }

    /**
     * Decodes the photo from the disk cache, waiting while the disk cache opens; null when absent.
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        String key = hashKeyForDisk(data);
        synchronized (DISK_LOCK) {
            while (diskCacheStarting) {
                try {
                    DISK_LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            DiskJournal journal = diskJournal();
            if (journal == null) {
                return null;
            }
            try (InputStream in = journal.get(key)) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e(TAG, "getBitmapFromDiskCache", e);
                return null;
            }
        }
    }

    /**
     * Empties the memory cache, and the disk cache when this cache holds it.
     */
    public void clearCache() {
        memoryCache.evictAll();
        synchronized (DISK_LOCK) {
            DiskJournal journal = diskJournal();
            if (journal != null) {
                try {
                    journal.delete();
                } catch (IOException e) {
                    Log.e(TAG, "clearCache", e);
                }
                openJournal();
            }
        }
    }

    /**
     * Trims the disk cache and writes its journal out.
     */
    public void flush() {
        synchronized (DISK_LOCK) {
            DiskJournal journal = diskJournal();
            if (journal != null) {
                try {
                    journal.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush", e);
                }
            }
        }
    }

    /**
     * Lets go of the disk cache, which closes when no other cache holds it.
     */
    public void close() {
        synchronized (DISK_LOCK) {
            if (!holdsDisk) {
                return;
            }
            holdsDisk = false;
            int count = holders.get(params.diskCacheDir) - 1;
            if (count > 0) {
                holders.put(params.diskCacheDir, count);
                return;
            }
            holders.remove(params.diskCacheDir);
            DiskJournal journal = journals.remove(params.diskCacheDir);
            if (journal != null) {
                try {
                    journal.close();
                } catch (IOException e) {
                    Log.e(TAG, "close", e);
                }
            }
        }
    }

    /**
     * The MD5 of the key in hex, a name the disk cache accepts.
     */
    private static String hashKeyForDisk(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sizes and folder of a cache.
     */
    public static class ImageCacheParams {
        final File diskCacheDir;
        final long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        int memCacheSize = DEFAULT_MEM_CACHE_SIZE_KB;

        /**
         * The disk cache goes in the subfolder uniqueName of the app's cache folder.
         */
        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * Sizes the memory cache as a share of the maximum heap.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * A fragment without a view, kept across configuration changes, that holds the cache.
     */
    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
