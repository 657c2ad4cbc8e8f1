/*
 * Runs the photo editor under Robolectric with a picture stored through EditorFixture, then checks
 * what it shows and what its controls do to the picture it would save, read back through
 * graffitiView.getSaveImg. Most tests compare bitmaps before and after an action with the
 * fixture's meanDifference and rowContrast measures against loose thresholds. The last two tests
 * control the load's background work: one queues it and destroys the editor first, the other runs
 * it at once on a missing file. After every test the fixture's forgetFileProviderRoots runs.
 */
package norvatix.photo.android.app.addquick;

import static norvatix.photo.android.app.addquick.EditorFixture.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The editor as the app reaches it, with a picture stored by the screen before. */
@RunWith(RobolectricTestRunner.class)
public class AEditTest {

    /**
     * The eleven filter thumbnails, filter_00 to filter_10, checked together.
     */
    private static final int[] FILTERS = {R.id.filter_00, R.id.filter_01, R.id.filter_02, R.id.filter_03,
            R.id.filter_04, R.id.filter_05, R.id.filter_06, R.id.filter_07, R.id.filter_08, R.id.filter_09,
            R.id.filter_10};

    private AEdit openWithPicture() {
        // The picture is stored before the editor opens; without one the editor opens the picker
        // instead.
        EditorFixture.storePicture();
        return EditorFixture.openEditor();
    }

    @After
    public void forgetFileProviderRoots() {
        EditorFixture.forgetFileProviderRoots();
    }

    @Test
    public void picture_loadsIntoTheViewAndTheElevenFilterThumbnails() {
        AEdit edit = openWithPicture();

        assertNotNull(edit.graffitiView);
        // The picture view must be placed inside layout_edit.
        assertSame(edit.findViewById(R.id.layout_edit), edit.graffitiView.getParent());
        Bitmap picture = edit.graffitiView.getSaveImg();
        // The saved picture keeps a 3:2 shape within 0.02, as 600x400 gives 1.5.
        assertEquals(1.5, picture.getWidth() / (double) picture.getHeight(), 0.02);
        // Contrast above 5 along the middle row shows real picture content rather than a flat
        // fill.
        assertTrue(EditorFixture.rowContrast(picture, picture.getHeight() / 2, picture.getWidth()) > 5);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) edit.findViewById(FILTERS[0])).getDrawable()).getBitmap();
        // a square from the picture's centre, stripes and all, not the flat stand-in drawable
        assertEquals(thumb.getWidth(), thumb.getHeight());
        assertTrue(EditorFixture.rowContrast(thumb, thumb.getHeight() / 2, thumb.getWidth()) > 20);
        for (int id : FILTERS) {
            ImageView filter = edit.findViewById(id);
            // All eleven buttons share one bitmap and differ only by the colour filter each
            // carries.
            assertSame(thumb, ((BitmapDrawable) filter.getDrawable()).getBitmap());
            assertNotNull(filter.getColorFilter());
        }
    }

    @Test
    public void choosingAFilter_changesTheSavedPicture() {
        AEdit edit = openWithPicture();
        Bitmap before = edit.graffitiView.getSaveImg();

        // Any filter should do; filter_08 must change the mean by more than 2.
        edit.findViewById(R.id.filter_08).performClick();

        assertTrue(EditorFixture.meanDifference(before, edit.graffitiView.getSaveImg()) > 2);
    }

    @Test
    public void blurCircle_softensTheSavedPictureAwayFromItsCentre() {
        AEdit edit = openWithPicture();
        Bitmap before = edit.graffitiView.getSaveImg();

        edit.findViewById(R.id.blur_circle).performClick();

        Bitmap after = edit.graffitiView.getSaveImg();
        // the top-left corner lies outside the circle
        int corner = before.getWidth() / 6;
        assertTrue(EditorFixture.rowContrast(after, 2, corner) < EditorFixture.rowContrast(before, 2, corner) / 2);
    }

    @Test
    public void eachAdjustBar_changesTheSavedPicture() {
        AEdit edit = openWithPicture();
        for (int id : new int[]{R.id.seekbar_bright, R.id.seekbar_sat, R.id.seekbar_saturation, R.id.seekbar_blur_alpha}) {
            SeekBar bar = edit.findViewById(id);
            Bitmap before = edit.graffitiView.getSaveImg();

            // Each bar goes to the far end from where it stands: above a quarter of its max it
            // drops to 0, otherwise it goes to max, e.g. max 100 with progress 50 gives 0.
            bar.setProgress(bar.getProgress() > bar.getMax() / 4 ? 0 : bar.getMax());

            double change = EditorFixture.meanDifference(before, edit.graffitiView.getSaveImg());
            // The message names the bar and its change, so a failure shows which bar fell short.
            assertTrue(edit.getResources().getResourceEntryName(id) + " changed " + change, change > 1);
        }
    }

    @Test
    public void save_writesAJpegInTheAppFolderAndOpensASaveWithItsUri() {
        AEdit edit = openWithPicture();
        Bitmap expected = edit.graffitiView.getSaveImg();

        edit.findViewById(R.id.m_img_save).performClick();
        EditorFixture.idle();

        File[] saved = new File(Environment.getExternalStorageDirectory(), app().getString(R.string.app_name_folder)).listFiles();
        // Exactly one file must appear in the app folder for the single save.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        Bitmap written = BitmapFactory.decodeFile(saved[0].getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertEquals(expected.getWidth(), written.getWidth());
        // A mean difference under 4 leaves room for JPEG loss.
        assertTrue(EditorFixture.meanDifference(expected, written) < 4);

        Intent next = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ASave.class.getName(), next.getComponent().getClassName());
        // Only the last path segment is compared, as the extra carries a URI string rather than a
        // path.
        assertEquals(saved[0].getName(), Uri.parse(next.getStringExtra("SEND_IMAGE_URI")).getLastPathSegment());
    }

    @Test
    public void noStoredPicture_opensThePicker() {
        // A screen is stored but no picture, which sends the editor to the picker.
        EditorFixture.storeScreen();
        AEdit edit = EditorFixture.openEditor();

        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertNull(edit.graffitiView);
    }

    @Test
    public void clearAll_putsTheWholeBlurBackOverThePicture() {
        AEdit edit = openWithPicture();
        Bitmap before = edit.graffitiView.getSaveImg();

        // The listener is clicked directly with a null dialog and the positive button.
        new EditApplyClickListener(edit).onClick(null, DialogInterface.BUTTON_POSITIVE);

        Bitmap after = edit.graffitiView.getSaveImg();
        int y = after.getHeight() / 2;
        assertEquals(before.getWidth(), after.getWidth());
        // Clear-all must cut middle-row contrast to under a quarter of what it was.
        assertTrue(EditorFixture.rowContrast(after, y, after.getWidth()) < EditorFixture.rowContrast(before, y, before.getWidth()) / 4);
    }

    @Test
    public void editorDestroyedWithoutFinishingWhileLoading_dropsTheLoad() {
        EditorFixture.storePicture();
        EditorFixture.forgetFileProviderRoots();
        List<Runnable> background = new ArrayList<Runnable>();
        // Background tasks are collected, not run, so the load is still pending when the editor is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<AEdit> editor = Robolectric.buildActivity(AEdit.class).setup();

        // as a rotation does
        editor.pause().stop().destroy();
        // The queued load runs only after destruction, and must then leave graffitiView null.
        background.forEach(Runnable::run);
        EditorFixture.idle();

        assertNull(editor.get().graffitiView);
    }

    @Test
    public void unreadablePicture_leavesTheStandInThumbnailUsableAfterTheEditorCloses() {
        EditorFixture.storeScreen();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(app().getString(R.string.set_img_uri),
                Uri.fromFile(new File(app().getCacheDir(), "missing.jpg")).toString()).commit();
        EditorFixture.forgetFileProviderRoots();
        // This time background work runs at once, so the failed load finishes during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<AEdit> editor = Robolectric.buildActivity(AEdit.class).setup();
        EditorFixture.idle();
        assertNull(editor.get().graffitiView);

        // the filter buttons' own image, as any other screen showing it holds it
        BitmapDrawable shown = (BitmapDrawable) ContextCompat.getDrawable(app(), R.drawable.filter_00);

        editor.pause().stop().destroy();

        // The shared thumbnail bitmap must survive the editor's teardown unrecycled.
        assertFalse(shown.getBitmap().isRecycled());
    }
}
