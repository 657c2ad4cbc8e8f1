/*
 * Drives the crop screen under Robolectric against a 400x300 JPEG that setUp writes into the app's
 * cache folder, with its file URI stored in the default shared preferences under the key the
 * screen loads its picture from. Each test builds a fresh screen through startCrop, acts through
 * clicks, dialog buttons or synthetic touch events, then checks the stored frame preferences, the
 * view's crop rectangle or the next started activity. The touch and pinch helpers build one- and
 * two-finger MotionEvents and recycle them after dispatch. tearDown clears the static
 * ATop.activeInstance so one test's top screen cannot leak into the next.
 */
package norvatix.photo.android.app.addquick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The crop screen on a 400x300 JPEG that the test writes: aspect, confirm, drag, exit and a
 * picture that cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class ACropTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // As ATop stores them on its first pause.
        AppUtils.saveDisplaySize(app, 480, 800);

        // The 400x300 size is what the square test's bounds rest on: a square side of at most 300,
        // and left plus width of at most 400.
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 120, 40));
        File file = new File(app.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        storeUri(Uri.fromFile(file).toString());
    }

    @After
    public void tearDown() {
        // activeInstance is static and outlives each test, so the pager test's assertSame could
        // otherwise see a screen left over from an earlier test.
        ATop.activeInstance = null;
    }

    private void storeUri(String uri) {
        // commit writes synchronously, so the URI is in place before the activity is built and
        // reads it.
        prefs.edit().putString(app.getString(R.string.set_img_uri), uri).commit();
    }

    private ACrop startCrop() {
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views exist for findViewById.
        return Robolectric.buildActivity(ACrop.class).setup().get();
    }

    private static void clickDialogButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the click posted, so the checks that follow see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int stored(int key) {
        // Returns -1 for a key never stored, which every range check in the square test rejects.
        return prefs.getInt(app.getString(key), -1);
    }

    private static void touch(CropView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the trailing 0 is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void pinch(CropView view, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Only the second finger's id is set; the first keeps the default id 0, so the two
        // pointers stay distinct.
        fingers[1].id = 1;
        at[0].x = x0;
        at[0].y = y0;
        at[1].x = x1;
        at[1].y = y1;
        long now = SystemClock.uptimeMillis();
        // Two pointers, x and y precision of 1, and zero for meta state, buttons, device, edge
        // flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void squareAspectThenConfirmStoresSquareFrameAndOpensEditor() {
        ACrop crop = startCrop();
        // The square aspect is picked before confirm, so the frame stored on confirm has equal
        // sides.
        crop.findViewById(R.id.crop_aspect_1_1).performClick();
        crop.findViewById(R.id.crop_confirm).performClick();
        // Confirm only opens a dialog; its positive button is what stores the frame and starts the
        // editor.
        clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        int left = stored(R.string.set_cropped_left);
        int top = stored(R.string.set_cropped_top);
        int width = stored(R.string.set_cropped_width);
        int height = stored(R.string.set_cropped_height);
        assertEquals(width, height);
        // The stored values are in picture pixels, so a square can be no wider than the picture's
        // 300 px height and must sit inside 400x300.
        assertTrue(width > 0 && width <= 300);
        assertTrue(left >= 0 && left + width <= 400);
        assertTrue(top >= 0 && top + height <= 300);

        Intent next = shadowOf(crop).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), next.getComponent().getClassName());
        // The extra tells the editor it was reached with a cropped frame.
        assertTrue(next.getBooleanExtra("From_ACropActivity_Cropped", false));
        assertTrue(crop.isFinishing());
    }

    @Test
    public void draggingTheBottomRightCornerShrinksTheFrame() {
        ACrop crop = startCrop();
        // The CropView is the first child of crop_edit_layout.
        CropView view = (CropView) ((ViewGroup) crop.findViewById(R.id.crop_edit_layout)).getChildAt(0);
        int[] before = view.getCropRect();
        // The view is the picture plus a 20 px margin on each side, so the corner sits 20 px in.
        view.measure(0, 0);
        // Measure specs of 0 are UNSPECIFIED, so the view reports its own full size rather than
        // one clipped by a parent.
        float x = view.getMeasuredWidth() - 20;
        float y = view.getMeasuredHeight() - 20;

        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // A move of 100 px left and 80 px up from the corner; the up event at the same spot ends
        // the gesture.
        touch(view, MotionEvent.ACTION_MOVE, x - 100, y - 80);
        touch(view, MotionEvent.ACTION_UP, x - 100, y - 80);

        int[] after = view.getCropRect();
        // Entries 0 and 1 must not change while entries 4 and 5 must shrink, since only the
        // opposite corner was dragged.
        assertEquals(before[0], after[0]);
        assertEquals(before[1], after[1]);
        assertTrue(after[4] < before[4]);
        assertTrue(after[5] < before[5]);
    }

    @Test
    public void firstDragInsideTheFrameAwayFromItsEdgesMovesIt() {
        ACrop crop = startCrop();
        crop.findViewById(R.id.crop_aspect_1_1).performClick();
        CropView view = (CropView) ((ViewGroup) crop.findViewById(R.id.crop_edit_layout)).getChildAt(0);
        int[] before = view.getCropRect();
        // The square frame spans about x 71-377 and y 20-326 of the view: (140, 170) is past its
        // left edge zone and short of its middle third.
        touch(view, MotionEvent.ACTION_DOWN, 140, 170);
        // A 40 px move right along y 170, which should shift the frame without resizing it.
        touch(view, MotionEvent.ACTION_MOVE, 180, 170);
        touch(view, MotionEvent.ACTION_UP, 180, 170);

        int[] after = view.getCropRect();
        assertTrue(after[0] > before[0]);
        // Entry 4 stays equal, so the drag moved the frame rather than resizing it.
        assertEquals(before[4], after[4]);
    }

    @Test
    public void pinchWithBothFingersInsideTheFrameLeavesIt() {
        ACrop crop = startCrop();
        CropView view = (CropView) ((ViewGroup) crop.findViewById(R.id.crop_edit_layout)).getChildAt(0);
        int[] before = view.getCropRect();
        // The frame covers the picture, about x 20-428 and y 20-326 of the view. Both fingers lie
        // inside it, at x values past 326.
        touch(view, MotionEvent.ACTION_DOWN, 360, 150);
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the index bits marks the second
        // finger landing.
        pinch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 360, 150, 400, 200);
        // The fingers close in, from 50 px apart in y to 30, a pinch inward.
        pinch(view, MotionEvent.ACTION_MOVE, 370, 160, 390, 190);

        // assertArrayEquals compares every entry, so neither the frame's place nor its size may
        // change.
        assertArrayEquals(before, view.getCropRect());
    }

    @Test
    public void exitReturnsToTop() {
        ACrop crop = startCrop();
        crop.findViewById(R.id.crop_exit).performClick();

        assertEquals(ATop.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void unreadablePictureShowsErrorDialogThatLeavesForTop() {
        // missing.jpg is never written, so loading the stored URI fails.
        storeUri(Uri.fromFile(new File(app.getCacheDir(), "missing.jpg")).toString());
        ACrop crop = startCrop();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_load_img_for_top), shadowOf(dialog).getMessage().toString());
        // Confirming the error dialog is what leaves for the top screen.
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ATop.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitFromACropOpenedThroughThePagerLeavesOnlyTheNewTop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grid's one photo comes from TestMediaProvider under the authority media, with a red
        // photo added in the cache folder.
        Robolectric.setupContentProvider(TestMediaProvider.class, "media")
                .addPhoto(app.getCacheDir(), Color.RED, 100);
        ActivityController<ATop> oldTop = Robolectric.buildActivity(ATop.class).setup();
        GridView grid = oldTop.get().findViewById(R.id.image_grid);
        // Clicking the view of adapter position 0 stands for tapping the grid's first cell.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getItemIdAtPosition(0));
        // The old top is paused and stopped as it would be when covered, but kept alive until the
        // end.
        oldTop.pause().stop();
        // Built from the intent the grid click started, so the pager gets the same extras.
        ActivityController<ImageDetailActivity> detail = Robolectric.buildActivity(ImageDetailActivity.class,
                shadowOf(oldTop.get()).getNextStartedActivity()).setup();
        detail.get().findViewById(R.id.detail_image_crop).performClick();
        detail.pause().stop();
        ActivityController<ACrop> crop = Robolectric.buildActivity(ACrop.class,
                shadowOf(detail.get()).getNextStartedActivity()).setup();

        crop.get().findViewById(R.id.crop_exit).performClick();
        // As Android runs it: the new top screen resumes before the finished screens are destroyed.
        crop.pause();
        ATop newTop = Robolectric.buildActivity(ATop.class, shadowOf(crop.get()).getNextStartedActivity()).setup().get();
        // Destruction runs only after the new top has resumed, oldest screen last.
        crop.stop().destroy();
        detail.destroy();
        oldTop.destroy();

        assertTrue(crop.get().isFinishing());
        assertTrue(detail.get().isFinishing());
        assertTrue(oldTop.get().isFinishing());
        assertFalse(newTop.isFinishing());
        // The old top is destroyed after the new one resumed, yet the static activeInstance must
        // still point at the new one.
        assertSame(newTop, ATop.activeInstance);
    }
}
