package norvatix.photo.android.app.addquick;

import static norvatix.photo.android.app.addquick.EditorFixture.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The editor as the app reaches it, with a picture stored by the screen before. */
@RunWith(RobolectricTestRunner.class)
public class AEditTest {

    private static final int[] FILTERS = {R.id.filter_00, R.id.filter_01, R.id.filter_02, R.id.filter_03,
            R.id.filter_04, R.id.filter_05, R.id.filter_06, R.id.filter_07, R.id.filter_08, R.id.filter_09,
            R.id.filter_10};

    private AEdit openWithPicture() {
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
        assertSame(edit.findViewById(R.id.layout_edit), edit.graffitiView.getParent());
        Bitmap picture = edit.graffitiView.getSaveImg();
        assertEquals(1.5, picture.getWidth() / (double) picture.getHeight(), 0.02);
        assertTrue(EditorFixture.rowContrast(picture, picture.getHeight() / 2, picture.getWidth()) > 5);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) edit.findViewById(FILTERS[0])).getDrawable()).getBitmap();
        // a square from the picture's centre, stripes and all, not the flat stand-in drawable
        assertEquals(thumb.getWidth(), thumb.getHeight());
        assertTrue(EditorFixture.rowContrast(thumb, thumb.getHeight() / 2, thumb.getWidth()) > 20);
        for (int id : FILTERS) {
            ImageView filter = edit.findViewById(id);
            assertSame(thumb, ((BitmapDrawable) filter.getDrawable()).getBitmap());
            assertNotNull(filter.getColorFilter());
        }
    }

    @Test
    public void choosingAFilter_changesTheSavedPicture() {
        AEdit edit = openWithPicture();
        Bitmap before = edit.graffitiView.getSaveImg();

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

            bar.setProgress(bar.getProgress() > bar.getMax() / 4 ? 0 : bar.getMax());

            double change = EditorFixture.meanDifference(before, edit.graffitiView.getSaveImg());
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
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        Bitmap written = BitmapFactory.decodeFile(saved[0].getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertEquals(expected.getWidth(), written.getWidth());
        assertTrue(EditorFixture.meanDifference(expected, written) < 4);

        Intent next = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ASave.class.getName(), next.getComponent().getClassName());
        assertEquals(saved[0].getName(), Uri.parse(next.getStringExtra("SEND_IMAGE_URI")).getLastPathSegment());
    }

    @Test
    public void noStoredPicture_opensThePicker() {
        EditorFixture.storeScreen();
        AEdit edit = EditorFixture.openEditor();

        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertNull(edit.graffitiView);
    }
}
