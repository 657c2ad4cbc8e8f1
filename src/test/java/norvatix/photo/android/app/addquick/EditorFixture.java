package norvatix.photo.android.app.addquick;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Puts the app in the state ATop or ImageDetailActivity leave before AEdit opens, and opens it. */
final class EditorFixture {

    /** A gallery picture, named as ImageDetailActivity names it. */
    static final Uri PICTURE = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7);

    private EditorFixture() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the screen size as ATop does, and a 240x160 JPEG of coloured stripes under set_img_uri. */
    static void storePicture() {
        Bitmap picture = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        int[] colours = {Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(50, 70, 200), Color.rgb(230, 220, 90)};
        for (int x = 0; x < 240; x += 6) {
            paint.setColor(colours[(x / 6) % colours.length]);
            canvas.drawRect(x, 0, x + 6, 160, paint);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] bytes = jpeg.toByteArray();
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(PICTURE, () -> new ByteArrayInputStream(bytes));
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.set_img_uri), PICTURE.toString()).commit();
        storeScreen();
    }

    static void storeScreen() {
        AppUtils.saveDisplaySize(app(), 480, 800);
    }

    /** Opens AEdit, running its background tasks on the main thread so they end before this returns. */
    static AEdit openEditor() {
        forgetFileProviderRoots();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AEdit edit = Robolectric.buildActivity(AEdit.class).setup().get();
        idle();
        return edit;
    }

    /**
     * FileProvider keeps the roots it first read in a static cache that outlives a test, while
     * each test has its own external storage folder: the cache is emptied before and after.
     */
    static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /** Mean absolute difference per colour channel of two bitmaps of one size. */
    static double meanDifference(Bitmap a, Bitmap b) {
        int[] pa = pixels(a);
        int[] pb = pixels(b);
        long sum = 0;
        for (int i = 0; i < pa.length; i++) {
            for (int shift = 0; shift < 24; shift += 8) {
                sum += Math.abs(((pa[i] >> shift) & 0xff) - ((pb[i] >> shift) & 0xff));
            }
        }
        return sum / (3.0 * pa.length);
    }

    /** Mean step between neighbouring pixels along row y, over its first n pixels. */
    static double rowContrast(Bitmap b, int y, int n) {
        int[] row = new int[n];
        b.getPixels(row, 0, n, 0, y, n, 1);
        long sum = 0;
        for (int x = 1; x < n; x++) {
            for (int shift = 0; shift < 24; shift += 8) {
                sum += Math.abs(((row[x] >> shift) & 0xff) - ((row[x - 1] >> shift) & 0xff));
            }
        }
        return sum / (3.0 * (n - 1));
    }
}
