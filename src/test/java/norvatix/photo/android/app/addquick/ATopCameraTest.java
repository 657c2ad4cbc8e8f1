/*
 * Tests ATop's camera flow. With CAMERA granted, a click starts ACTION_IMAGE_CAPTURE for a result
 * with an output URI. An OK result stores a .jpg location under set_img_uri and moves on to ACrop,
 * a cancel stays on ATop, and a refused permission shows a toast. setUp points both external
 * storage directories at one temporary folder kept for the whole run, and grants write storage so
 * ATop stays open. clickCamera removes the capture intent from both shadow lists, so later checks
 * see only what the result causes. One test recreates ATop between the request and the result to
 * show the result is still handled.
 */
package norvatix.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * ATop's camera button: the capture request, its result, and a denied permission.
 */
@RunWith(RobolectricTestRunner.class)
public class ATopCameraTest {

    /**
     * One folder for the whole run: FileProvider keeps the roots it first read in a static cache.
     */
    private static Path external;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DCIM must lie under the external storage root that file_paths.xml names.
        if (external == null) {
            // Created once and reused by every test: a fresh folder per test would no longer match
            // the roots FileProvider cached on first use.
            external = Files.createTempDirectory("external");
            external.toFile().deleteOnExit();
        }
        // Both the storage root and the public directory resolve to the same folder, which places
        // DCIM inside the root.
        ShadowEnvironment.setExternalStorageDirectory(external);
        ShadowEnvironment.setExternalStoragePublicDirectory(external);
        // Without storage permission ATop leaves for APrepare.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private ATop startTop() {
        return Robolectric.buildActivity(ATop.class).setup().get();
    }

    private Intent clickCamera(ATop top) {
        top.findViewById(R.id.top_img_to_camera).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(top).getNextStartedActivityForResult();
        assertNotNull(sent);
        // The same intent is also in the plain started list: take it out of there too.
        assertEquals(sent.intent, shadowOf(top).getNextStartedActivity());
        return sent.intent;
    }

    @Test
    public void cameraButtonAsksForCaptureIntoAnOutputUri() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent capture = clickCamera(startTop());

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The typed getParcelableExtra also checks that the extra is a Uri.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
    }

    @Test
    public void capturedPictureIsStoredAndOpensCrop() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ATop top = startTop();
        Intent capture = clickCamera(top);

        // Null data is passed because ATop must take the picture from the output URI it chose
        // before the capture, not from the result intent.
        shadowOf(top).receiveResult(capture, Activity.RESULT_OK, null);

        String stored = PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.set_img_uri), null);
        assertNotNull(stored);
        assertTrue(stored.endsWith(".jpg"));
        assertEquals(ACrop.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        assertTrue(top.isFinishing());
    }

    @Test
    public void capturedPictureStillOpensCropWhenTopWasRecreatedMeanwhile() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ATop> controller = Robolectric.buildActivity(ATop.class).setup();
        controller.get().findViewById(R.id.top_img_to_camera).performClick();
        // The request code is kept from the first instance so the same code can be delivered to
        // the recreated one.
        int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;

        // recreate destroys the activity and builds a new one from saved state. The stored value
        // still ends in .jpg, so the output location chosen before capture survives this.
        ATop top = controller.recreate().get();
        // Delivers the result directly to the new instance, as the system does after a recreation.
        top.onActivityResult(requestCode, Activity.RESULT_OK, null);

        String stored = PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.set_img_uri), "");
        assertTrue(stored.endsWith(".jpg"));
        assertEquals(ACrop.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledCaptureStaysOnTop() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ATop top = startTop();
        Intent capture = clickCamera(top);

        shadowOf(top).receiveResult(capture, Activity.RESULT_CANCELED, null);

        assertNull(shadowOf(top).getNextStartedActivity());
        assertFalse(top.isFinishing());
    }

    @Test
    public void deniedCameraPermissionShowsDenyMessage() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ATop top = startTop();
        top.findViewById(R.id.top_img_to_camera).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        // The click asks only for CAMERA, and asks for it first.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.per_camera_deny_massage), ShadowToast.getTextOfLatestToast());
        // Only the permission prompt was started, not the camera.
        ShadowActivity.IntentForResult sent = shadowOf(top).getNextStartedActivityForResult();
        // The single started-for-result intent is the system permission prompt, not a capture
        // request. The null that follows shows nothing else was queued.
        assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(sent.intent.getAction()));
        assertNull(shadowOf(top).getNextStartedActivityForResult());
    }
}
