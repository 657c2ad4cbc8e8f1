/*
 * Checks two native image operations through the GraffitiView of an AEdit that EditorFixture opens
 * fresh before each test. Each test builds a tiny bitmap by hand, hands it to one native method on
 * the view, and reads back pixels to check the shape of the change rather than exact values.
 */
package norvatix.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native library libNorvaTix, called through the GraffitiView that AEdit makes. */
@RunWith(RobolectricTestRunner.class)
public class NorvaTixTest {

    private GraffitiView view;

    @Before
    public void openEditor() {
        EditorFixture.storePicture();
        // storePicture runs first so the picture and the screen size are already stored when AEdit
        // opens; openEditor returns only after AEdit's background work has run, so graffitiView is
        // ready.
        view = EditorFixture.openEditor().graffitiView;
    }

    @Test
    public void blurSoftensAnEdgeAcrossAboutTheRadiusAndKeepsFlatAreas() {
        // A 60 by 9 black bitmap whose right half, x 30 to 59 on every row, is white, giving one
        // vertical edge at x 30.
        Bitmap source = Bitmap.createBitmap(60, 9, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        for (int y = 0; y < 9; y++) {
            source.setPixels(whiteRow(30), 0, 30, 30, y, 30, 1);
        }
        Bitmap blurred = Bitmap.createBitmap(60, 9, Bitmap.Config.ARGB_8888);

        // The asserts below let the blur reach from x 24 to x 35, six pixels either side of the
        // edge at 30.
        view.nativeBlur(source, blurred, 4, 0);

        int[] row = new int[60];
        // Row 4 is the middle of the nine rows, as far as possible from the top and bottom
        // borders.
        blurred.getPixels(row, 0, 60, 0, 4, 60, 1);
        int soft = 0;
        for (int x = 0; x < 60; x++) {
            if (x < 24) assertEquals("left flat at " + x, Color.BLACK, row[x]);
            if (x >= 36) assertEquals("right flat at " + x, Color.WHITE, row[x]);
            // Red may never drop from left to right, so the edge must become one rising ramp with
            // no ringing.
            if (x > 0) assertTrue("rising at " + x, Color.red(row[x]) >= Color.red(row[x - 1]));
            if (Color.red(row[x]) > 0 && Color.red(row[x]) < 255) soft++;
            assertEquals(255, Color.alpha(row[x]));
        }
        // Soft counts the pixels strictly between black and white; between 4 and 9 of them are
        // accepted.
        assertTrue("edge spread over " + soft + " pixels", soft >= 4 && soft <= 9);
    }

    @Test
    public void toneCurveKeepsBlackAndWhiteAndMovesQuarterTonesApart() {
        int[] tones = {Color.BLACK, Color.rgb(64, 64, 64), Color.rgb(192, 192, 192), Color.WHITE, Color.argb(128, 64, 64, 64)};
        Bitmap background = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
        background.setPixels(tones, 0, 5, 0, 0, 5, 1);
        Bitmap result = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);

        // Unlike nativeBlur, the output bitmap comes first here and the input second.
        view.nativeToneCurve(result, background, 1, 0);

        int[] out = EditorFixture.pixels(result);
        assertEquals(Color.BLACK, out[0]);
        assertEquals(Color.WHITE, out[3]);
        // Grey 64 must fall below 56 and grey 192 rise above 200 while black and white stay put:
        // the curve pushes quarter tones apart.
        assertTrue("64 went to " + Color.green(out[1]), Color.red(out[1]) < 56 && Color.green(out[1]) < 56 && Color.blue(out[1]) < 56);
        assertTrue("192 went to " + Color.green(out[2]), Color.red(out[2]) > 200 && Color.green(out[2]) > 200 && Color.blue(out[2]) > 200);
        // The half-transparent grey must keep its alpha of 128 and still be darkened like the
        // opaque one.
        assertEquals(128, Color.alpha(out[4]));
        assertTrue(Color.red(out[4]) < 56);
    }

    private static int[] whiteRow(int n) {
        int[] row = new int[n];
        java.util.Arrays.fill(row, Color.WHITE);
        return row;
    }
}
