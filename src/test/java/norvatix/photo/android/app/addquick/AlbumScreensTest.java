/*
 * Tests ATop's photo grid, the album ImageGridActivity and the ImageDetailActivity pager against a
 * TestMediaProvider registered under the "media" authority. The provider holds five coloured
 * photos in two folders. Helpers tap grid cells, read folder names and item ids, press back, and
 * render a shown photo to read its centre colour. The album switches between a folder grid and a
 * photo grid, and the tests walk its back and top buttons, including across a recreation. The
 * detail pager's edit and crop buttons store the photo URI under set_img_uri before starting AEdit
 * or ACrop, and opening a detail view sets set_last_Grid_set so the next album opens on that
 * folder.
 */
package norvatix.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ATop's grid, the album (folders, then one folder's photos) and the photo pager, on a MediaStore
 * of two folders.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

    /**
     * TemporaryFolder gives every test fresh Camera and Screenshots folders and deletes them
     * afterwards.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Application app;
    private File camera;
    private File shots;
    /**
     * The ids addPhoto returns; the tests compare grid item ids against them.
     */
    private long cam1, cam2, cam3, shot1, shot2;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering under the "media" authority routes queries on MediaStore URIs to this
        // provider.
        TestMediaProvider media = Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        camera = storage.newFolder("Camera");
        shots = storage.newFolder("Screenshots");
        // Added in time order: cam1 is the oldest, cam3 the newest.
        cam1 = media.addPhoto(camera, Color.RED, 100);
        shot1 = media.addPhoto(shots, Color.GREEN, 200);
        cam2 = media.addPhoto(camera, Color.BLUE, 300);
        shot2 = media.addPhoto(shots, Color.YELLOW, 400);
        cam3 = media.addPhoto(camera, Color.CYAN, 500);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(GridView grid, int position) {
        // performItemClick needs a view, so one is built from the adapter at that position and
        // passed with the id the grid reports. Idling afterwards lets the click's follow-up run.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position,
                grid.getItemIdAtPosition(position));
        idle();
    }

    private static String folderName(GridView folders, int position) {
        return ((TextView) folders.getAdapter().getView(position, null, folders)
                .findViewById(R.id.bucket_name)).getText().toString();
    }

    private static List<Long> photoIds(Activity screen) {
        GridView grid = screen.findViewById(R.id.image_grid);
        List<Long> ids = new ArrayList<Long>();
        // The adapter's item ids are compared with addPhoto's results, so each grid id must be the
        // photo's MediaStore id.
        for (int i = 0; i < grid.getCount(); i++) {
            ids.add(grid.getItemIdAtPosition(i));
        }
        return ids;
    }

    /** Waits for the view's photo to load, lets its fade-in end and returns its centre pixel. */
    private static int shownColor(ImageView view) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, because the image loads on
        // another thread. Each pass idles the looper so the load's main-thread step can set the
        // drawable.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        Drawable drawable = view.getDrawable();
        assertNotNull("no photo shown", drawable);
        // A fade-in starts at its first draw.
        drawable.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The photo is scaled onto a 16×12 bitmap, and pixel (8, 6) is its centre.
        Bitmap shown = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 16, 12);
        drawable.draw(new Canvas(shown));
        return shown.getPixel(8, 6);
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by up to 15, so decoding and scaling differences don't fail an
        // exact match. The failure message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    /** The photo view of the pager's current page. */
    private static ImageView currentPage(FragmentActivity detail) {
        idle();
        // Among the fragments the pager keeps alive, only the current page has its menu visible,
        // and that is how it is picked.
        for (Fragment page : detail.getSupportFragmentManager().getFragments()) {
            if (page instanceof ImageDetailFragment && page.isMenuVisible()) {
                return page.getView().findViewById(R.id.detail_image);
            }
        }
        throw new AssertionError("no current page");
    }

    private static String title(Activity album) {
        return ((TextView) album.findViewById(R.id.album_top_title)).getText().toString();
    }

    private static void pressBack(Activity screen) {
        // Calls onKeyDown directly with a back key-down, which reaches the activity's own back
        // handling.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static String uriOf(long imageId) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId).toString();
    }

    private ImageGridActivity openAlbum() {
        return Robolectric.buildActivity(ImageGridActivity.class).setup().get();
    }

    /** Opens the Screenshots folder in a new album and taps its older photo (position 1). */
    private Intent tapOlderScreenshot() {
        ImageGridActivity album = openAlbum();
        // Folder position 1 is Screenshots, because Camera holds the newest photo and comes first.
        // Photo position 1 is the older shot1.
        tap((GridView) album.findViewById(R.id.bucket_grid), 1);
        tap((GridView) album.findViewById(R.id.image_grid), 1);
        return shadowOf(album).getNextStartedActivity();
    }

    @Test
    public void albumListsFoldersThenPhotosAndGoesBackToFoldersThenTop() throws Exception {
        ImageGridActivity album = openAlbum();
        GridView folders = album.findViewById(R.id.bucket_grid);
        assertEquals(2, folders.getCount());
        // The folder of the newest photo comes first.
        assertEquals("Camera", folderName(folders, 0));
        assertEquals("Screenshots", folderName(folders, 1));
        // Each cover is the folder's newest photo.
        View cover = folders.getAdapter().getView(1, null, folders);
        // Screenshots' newest photo is shot2, which was added yellow.
        assertColor(Color.YELLOW, shownColor((ImageView) cover.findViewById(R.id.bucket_cover)));

        tap(folders, 1);
        assertEquals("Screenshots", title(album));
        // A folder lists its photos newest first.
        assertEquals(Arrays.asList(shot2, shot1), photoIds(album));

        pressBack(album);
        // Back from a folder's photos removes the photo grid, restores the folder grid and resets
        // the title to the select_bucket string.
        assertNull(album.findViewById(R.id.image_grid));
        assertNotNull(album.findViewById(R.id.bucket_grid));
        assertEquals(app.getString(R.string.select_bucket), title(album));

        tap((GridView) album.findViewById(R.id.bucket_grid), 0);
        assertEquals(Arrays.asList(cam3, cam2, cam1), photoIds(album));
        // The top button inside a folder only returns to the folder list; a back press from that
        // list is what starts ATop and finishes the album.
        album.findViewById(R.id.album_top_totop).performClick();
        idle();
        assertNull(album.findViewById(R.id.image_grid));
        assertNotNull(album.findViewById(R.id.bucket_grid));

        pressBack(album);
        assertEquals(ATop.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        assertTrue(album.isFinishing());
    }

    @Test
    public void albumRecreatedOnAFoldersPhotosStillGoesBackToTheFolders() {
        ActivityController<ImageGridActivity> controller = Robolectric.buildActivity(ImageGridActivity.class).setup();
        tap((GridView) controller.get().findViewById(R.id.bucket_grid), 1);

        // recreate rebuilds the album from saved state. It still shows Screenshots, and its top
        // button still goes to the folders without starting ATop.
        ImageGridActivity album = controller.recreate().get();
        idle();
        assertEquals("Screenshots", title(album));
        album.findViewById(R.id.album_top_totop).performClick();
        idle();

        assertNull(shadowOf(album).getNextStartedActivity());
        assertNull(album.findViewById(R.id.image_grid));
        assertNotNull(album.findViewById(R.id.bucket_grid));
    }

    @Test
    public void tappedPhotoOpensDetailWhoseEditAndCropTakeThatPhoto() throws Exception {
        Intent detail = tapOlderScreenshot();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // extra_image is the tapped position within the folder. The album sends position_image 0
        // and from_activity 1, where ATop sends from_activity 0.
        assertEquals(1, detail.getIntExtra("extra_image", -1));
        // The bucket id must equal the value TestMediaProvider.bucketId derives from the folder.
        assertEquals(TestMediaProvider.bucketId(shots), detail.getIntExtra("bucket_id", 0));
        assertEquals("Screenshots", detail.getStringExtra("bucket_name"));
        assertEquals(0, detail.getIntExtra("position_image", -1));
        assertEquals(1, detail.getIntExtra("from_activity", -1));

        String uriKey = app.getString(R.string.set_img_uri);
        ImageDetailActivity edit = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
        // The pager opens on the tapped photo, shot1, which is green.
        assertColor(Color.GREEN, shownColor(currentPage(edit)));
        edit.findViewById(R.id.detail_image_enter).performClick();
        assertEquals(uriOf(shot1), PreferenceManager.getDefaultSharedPreferences(app).getString(uriKey, null));
        assertEquals(AEdit.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        // Removing the key first ensures the next assertion sees a value written by the crop
        // button, not one left over from the edit button.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(uriKey).commit();
        ImageDetailActivity crop = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
        crop.findViewById(R.id.detail_image_crop).performClick();
        assertEquals(uriOf(shot1), PreferenceManager.getDefaultSharedPreferences(app).getString(uriKey, null));
        assertEquals(ACrop.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumReopensTheFolderOfTheLastDetailView() {
        // Only building the detail activity is needed to set the flag; no button is pressed.
        Robolectric.buildActivity(ImageDetailActivity.class, tapOlderScreenshot()).setup();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.set_last_Grid_set), false));

        ImageGridActivity album = openAlbum();
        // The new album skips the folder list and opens Screenshots directly, yet back from there
        // still shows both folders.
        assertEquals("Screenshots", title(album));
        assertEquals(Arrays.asList(shot2, shot1), photoIds(album));
        pressBack(album);
        assertEquals(2, ((GridView) album.findViewById(R.id.bucket_grid)).getCount());
    }

    @Test
    public void topGridHoldsThePhotosOfEveryFolderNewestFirst() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        // ATop's grid mixes both folders, in the reverse of the order the photos were added.
        assertEquals(Arrays.asList(cam3, shot2, cam2, shot1, cam1), photoIds(top));

        tap((GridView) top.findViewById(R.id.image_grid), 2);
        Intent detail = shadowOf(top).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Position 2 of the top grid is cam2; extra_image carries that position, and from_activity
        // is 0.
        assertEquals(2, detail.getIntExtra("extra_image", -1));
        assertEquals(0, detail.getIntExtra("from_activity", -1));
    }
}
