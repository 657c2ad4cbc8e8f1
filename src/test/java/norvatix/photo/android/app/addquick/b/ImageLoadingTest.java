/*
 * Tests the image-loading pieces of this package: ImageFetcher with its ImageCache, DiskJournal's
 * size limit and journal compaction, and BackgroundTask's delivery and cancellation. PhotoProvider
 * serves one JPEG file for every uri of its authority, so a fetcher can load a MediaStore-style
 * uri without a real gallery. Work runs on background threads and results reach the test only once
 * the main looper is idled, which is why idleUntil repeatedly sleeps and idles until a condition
 * holds. Each test builds its own fetchers, journals or tasks, sharing only the temporary folder
 * rule and PhotoProvider's static file.
 */
package norvatix.photo.android.app.addquick.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import norvatix.photo.android.app.addquick.util.ImageCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves one JPEG file for any uri of its authority, as MediaStore does. */
    public static class PhotoProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets the file
         * before registering it.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The uri and mode are ignored, so every request opens the same file read-only.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void photoComesBackFromDiskCacheAfterMemoryCacheIsEmptied() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        // A 400 by 200 solid red JPEG is the only photo the provider will ever serve.
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoProvider.photo = photo;
        // Registers the provider under the authority media, which MediaStore's
        // EXTERNAL_CONTENT_URI uses, so the uri below reaches it.
        Robolectric.buildContentProvider(PhotoProvider.class).create("media");
        // The provider ignores the id, so 12 only has to form a valid item uri.
        String uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 12).toString();

        // The first load fills the caches; they are flushed and closed before the source file is
        // removed, so the second load can only use what the first left behind.
        ImageFetcher first = newFetcher();
        loadInto(first, uri);
        first.flushCache();
        first.closeCache();
        // Once the file is gone, openFile would throw FileNotFoundException, so a successful
        // second load cannot have read the provider.
        assertTrue(photo.delete());

        // A new screen has a new, empty memory cache; the photo can only come from disk now.
        ImageView again = loadInto(newFetcher(), uri);
        Bitmap shown = ((BitmapDrawable) again.getDrawable()).getBitmap();
        // The 400 by 200 source comes back 100 by 50: the 100 given to ImageFetcher with the 2:1
        // ratio kept.
        assertEquals(100, shown.getWidth());
        assertEquals(50, shown.getHeight());
        // The centre pixel is checked with loose bounds because JPEG compression does not keep
        // pure red exactly.
        assertTrue(Color.red(shown.getPixel(50, 25)) > 200);
        assertTrue(Color.green(shown.getPixel(50, 25)) < 60);
    }

    private static ImageFetcher newFetcher() {
        // Each fetcher gets its own activity, and so its own fragment manager and empty memory
        // cache.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageFetcher fetcher = new ImageFetcher(activity, 100);
        fetcher.addImageCache(activity.getSupportFragmentManager(),
                new ImageCache.ImageCacheParams(activity, "images"));
        // With fade-in off, the test expects the view's drawable to become a BitmapDrawable
        // directly.
        fetcher.setImageFadeIn(false);
        return fetcher;
    }

    private static ImageView loadInto(ImageFetcher fetcher, String uri) throws InterruptedException {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        fetcher.loadImage(uri, view);
        // idleUntil gives up silently after ten seconds, so the assert after it turns a timeout
        // into a failure.
        idleUntil(() -> view.getDrawable() instanceof BitmapDrawable);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        return view;
    }

    @Test
    public void diskJournalRemovesLeastRecentlyUsedEntryPastItsMaximum() throws IOException {
        File dir = new File(tmp.getRoot(), "lru");
        // The limit is 10 and each value is 4 bytes: a and b make 8, and adding c makes 12, so one
        // entry must go.
        DiskJournal journal = DiskJournal.open(dir, 10);
        put(journal, "a", "aaaa");
        put(journal, "b", "bbbb");
        // Reading a makes it more recently used than b, so b, not a, is the one evicted when c
        // arrives.
        assertEquals("aaaa", read(journal, "a"));
        put(journal, "c", "cccc");
        // Eviction is checked only after flush, so it need not happen during the put itself.
        journal.flush();
        assertNull(read(journal, "b"));
        assertEquals("aaaa", read(journal, "a"));
        journal.close();

        // Reopening the same folder shows the eviction was recorded on disk, not just in memory.
        DiskJournal reopened = DiskJournal.open(dir, 10);
        assertNull(read(reopened, "b"));
        assertEquals("cccc", read(reopened, "c"));
        reopened.close();
    }

    @Test
    public void diskJournalRebuildsWhenItHoldsTooManyRedundantLines() throws Exception {
        File dir = new File(tmp.getRoot(), "rebuild");
        // A limit of 1000 bytes keeps eviction out of this test.
        DiskJournal journal = DiskJournal.open(dir, 1000);
        put(journal, "a", "aaaa");
        // Each get is a read of the one live entry, adding a line to the journal without changing
        // its content; each stream is closed at once.
        for (int i = 0; i < DiskJournal.REDUNDANT_OP_COMPACT_THRESHOLD; i++) {
            journal.get("a").close();
        }
        File file = new File(dir, DiskJournal.JOURNAL_FILE);
        // Compaction may finish on another thread, so the test flushes and polls the line count
        // for up to ten seconds before asserting.
        long end = System.currentTimeMillis() + 10000;
        do {
            journal.flush();
            Thread.sleep(10);
        } while (Files.readAllLines(file.toPath()).size() > 5 && System.currentTimeMillis() < end);
        assertTrue(Files.readAllLines(file.toPath()).size() <= 5);
        journal.close();
        // After the rebuild, a fresh journal on the same folder must still find a's value.
        assertEquals("aaaa", read(DiskJournal.open(dir, 1000), "a"));
    }

    private static void put(DiskJournal journal, String key, String value) throws IOException {
        // The stream is closed by try-with-resources before commit is called.
        DiskJournal.Editor editor = journal.edit(key);
        try (OutputStream out = editor.newOutputStream()) {
            out.write(value.getBytes(StandardCharsets.US_ASCII));
        }
        editor.commit();
    }

    private static String read(DiskJournal journal, String key) throws IOException {
        try (InputStream in = journal.get(key)) {
            // get returns null for a missing key; try-with-resources accepts a null resource and
            // simply skips closing it.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    /** Doubles its param, waiting for gate first when there is one; counts what it delivers. */
    static class CountingTask extends BackgroundTask<Integer, Integer> {
        /**
         * A null gate lets doInBackground return at once.
         */
        final CountDownLatch gate;
        /**
         * Atomic because doInBackground increments it on a worker thread while the test thread
         * reads it.
         */
        final AtomicInteger runs = new AtomicInteger();
        int posted;
        int cancelled;
        Integer result;

        CountingTask(CountDownLatch gate) {
            this.gate = gate;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            runs.incrementAndGet();
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                // An interrupted wait returns null instead of a doubled value.
                return null;
            }
            // With the param 21 used below, the result is 42.
            return params[0] * 2;
        }

        @Override
        protected void onPostExecute(Integer result) {
            posted++;
            this.result = result;
        }

        @Override
        protected void onCancelled(Integer result) {
            cancelled++;
        }
    }

    @Test
    public void backgroundTaskDeliversItsResultOnce() throws InterruptedException {
        CountingTask task = new CountingTask(null);
        task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, 21);
        // After the first delivery the test waits and idles once more, so a second onPostExecute,
        // if one were posted, would be counted.
        idleUntil(() -> task.posted > 0);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, task.posted);
        assertEquals(42, (int) task.result);
        assertEquals(0, task.cancelled);
    }

    @Test
    public void backgroundTaskCancelledBeforeItRunsReachesOnCancelled() throws InterruptedException {
        CountDownLatch gate = new CountDownLatch(1);
        CountingTask blocker = new CountingTask(gate);
        CountingTask queued = new CountingTask(null);
        // SERIAL_EXECUTOR runs tasks one after another, so queued waits behind blocker, which is
        // held on its gate.
        blocker.executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, 1);
        queued.executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, 2);
        // cancel(false) returns true here because queued has not started while blocker holds the
        // executor.
        assertTrue(queued.cancel(false));
        gate.countDown();
        idleUntil(() -> blocker.posted > 0 && queued.cancelled > 0);
        // A count of zero proves doInBackground never ran for the cancelled task.
        assertEquals(0, queued.runs.get());
        assertEquals(0, queued.posted);
        assertEquals(1, queued.cancelled);
        // Releasing the gate lets blocker finish and deliver its result exactly once.
        assertEquals(1, blocker.posted);
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop ends without throwing when time runs out; callers assert the condition
        // afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
