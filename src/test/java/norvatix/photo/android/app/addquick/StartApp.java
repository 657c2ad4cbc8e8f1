/*
 * Drives a launch as a home screen would: finds the single launcher activity, starts it, accepts
 * the consent dialog and the storage permission only if they appear, and then checks that the app
 * moves on to ATop, which it starts in turn. startActivity builds any activity from an explicit
 * intent and idles the main looper so posted work finishes; shot lays a view out at screen width
 * and saves it as a PNG. The three steps run in this order because each depends on what the
 * previous one left on the looper.
 */
package norvatix.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as its launcher would, with Robolectric as the host: {@code mvn test -Dtest=StartApp}.
 * It answers the consent dialog and the storage permission as a person would, and writes a PNG of
 * each screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * A relative path, so the folder lands under whatever directory the test runs in.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity must answer the launcher intent; none or several fail here.
        assertEquals(1, launchers.size());
        // Naming the class makes the intent explicit, which startActivity needs to load the class
        // by name.
        launch.setClassName(app, launchers.get(0).activityInfo.name);
        Activity activity = startActivity(launch);
        shot(activity.getWindow().getDecorView(), "1-launcher");

        // Null, or not showing, when the app asked for no consent, and the step is then skipped.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        if (consent != null && consent.isShowing()) {
            shot(consent.getWindow().getDecorView(), "2-consent");
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs whatever the positive button posted, such as a permission request.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Null when the activity requested no permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            // The shadow grants first so that later permission checks agree with the result passed
            // to the callback.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // The result is handed to the activity by hand, with one PERMISSION_GRANTED per
            // requested permission.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The intent the launcher activity started must name ATop; it is then started for real so
        // its screen can be captured.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ATop.class.getName(), next.getComponent().getClassName());
        shot(startActivity(next).getWindow().getDecorView(), "3-top");
    }

    private Activity startActivity(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void shot(View root, String name) throws Exception {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Width is fixed to the screen, height only capped by it, so a dialog is measured to its
        // own content height instead of the full screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, width, root.getMeasuredHeight());
        // Height is at least 1 because Bitmap.createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, root.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs does nothing when the folder already exists, so each shot can call it.
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
