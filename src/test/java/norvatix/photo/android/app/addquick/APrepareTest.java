/*
 * Checks APrepare, the launch activity: what it stores in GdprPrefs, whether analytics collection
 * is on, and whether it finishes into ATop. Each test grants or withholds storage, sets the lookup
 * outcome through the ConsentInformation and ConsentForm test setters, then builds APrepare and
 * idles the main looper. It then inspects the consent dialog, the stored prefs and the next
 * started intent. The static consent settings and the analytics flag are reset before and after
 * every test so they cannot leak between tests.
 */
package norvatix.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The launcher with the consent and analytics stand-ins: what it stores, and whether ATop opens.
 */
@RunWith(RobolectricTestRunner.class)
public class APrepareTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resetStandIns();
    }

    @After
    public void tearDown() {
        resetStandIns();
        ATop.activeInstance = null;
    }

    /**
     * Runs on both sides of each test because these settings live on statics and on a process-wide
     * analytics instance. Analytics starts off, so any test that finds it enabled shows that
     * APrepare turned it on.
     */
    private void resetStandIns() {
        ConsentInformation.setTestLocationInEea(null);
        ConsentInformation.setTestLookupError(null);
        ConsentForm.setTestFormError(null);
        FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).setAnalyticsCollectionEnabled(false);
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Idling after setup lets the consent callbacks posted to the main looper run. By the time
     * this returns, APrepare has shown the form, stored a result, or started ATop.
     */
    private APrepare start() {
        APrepare prepare = Robolectric.buildActivity(APrepare.class).setup().get();
        idle();
        return prepare;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts that the launcher finished after starting ATop, and builds that ATop. */
    private ATop reachTop(APrepare prepare) {
        Intent next = shadowOf(prepare).getNextStartedActivity();
        assertNotNull("ATop was not started", next);
        assertEquals(ATop.class.getName(), next.getComponent().getClassName());
        // APrepare must finish itself when it hands over to ATop; otherwise it would stay on the
        // back stack beneath it.
        assertTrue(prepare.isFinishing());
        // ATop is built from the exact intent APrepare started, so any extras APrepare set reach
        // it.
        return Robolectric.buildActivity(ATop.class, next).setup().get();
    }

    @Test
    public void inEeaPersonalizedChoiceStoresTenAndReachesTop() {
        grantStorage();
        ConsentInformation.setTestLocationInEea(true);
        // Analytics is switched on first, so the later assertFalse shows that this EEA path turned
        // it off.
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true);
        APrepare prepare = start();

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // While the form is open, APrepare must not move on to ATop.
        assertNull(shadowOf(prepare).getNextStartedActivity());
        // The positive button leads to status 10 and area 0, as the assertions below require.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(10, GdprPrefs.getEffectiveGdprStatus(app));
        assertEquals(0, GdprPrefs.getGdprUserArea(app));
        assertFalse(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        // The display size is recorded during launch, before ATop opens.
        assertTrue(AppUtils.isDisplaySizeSet(app));
        ATop top = reachTop(prepare);
        assertFalse(top.isFinishing());
        // Status 10: a plain banner request, without the non-personalized extra.
        assertNotNull(top.adView.getLastRequest());
        // A null AdMob extras bundle means the request carries no npa flag.
        assertNull(top.adView.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void formErrorRetriesTheLookup() {
        grantStorage();
        ConsentForm.setTestFormError("form unavailable");
        APrepare prepare = start();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prepare.isFinishing());
        // retryPending is still false here: the form error schedules a delayed retry instead of
        // retrying at once.
        assertFalse(prepare.retryPending);

        // The retry comes after a delay; its lookup now fails, which lets the app go on.
        ConsentInformation.setTestLookupError("offline");
        // Advancing the looper clock by five seconds fires the delayed retry, so the delay must be
        // five seconds or less for this test to pass. The lookup error set just before makes that
        // retry fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(prepare.retryPending);
        assertTrue(GdprPrefs.isGdprError(app));
        reachTop(prepare);
    }

    @Test
    public void outsideEeaStoresTenWithoutFormAndEnablesAnalytics() {
        grantStorage();
        ConsentInformation.setTestLocationInEea(false);
        APrepare prepare = start();

        // Outside the EEA no form is shown; status 10 and area 1 are stored straight away.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(10, GdprPrefs.getEffectiveGdprStatus(app));
        assertEquals(1, GdprPrefs.getGdprUserArea(app));
        assertTrue(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        reachTop(prepare);
    }

    @Test
    public void failedLookupStoresErrorAndReachesTopWithoutBanner() {
        grantStorage();
        ConsentInformation.setTestLookupError("offline");
        APrepare prepare = start();

        // A failed lookup stores the error flag and leaves the effective status at -10. reachTop
        // still succeeds, so the failure does not block the app.
        assertTrue(GdprPrefs.isGdprError(app));
        assertEquals(-10, GdprPrefs.getEffectiveGdprStatus(app));
        ATop top = reachTop(prepare);
        assertNull(top.adView.getLastRequest());
    }

    @Test
    public void storageDenialLeavesTopClosed() {
        // Storage is not granted in this test, so APrepare has to ask for it before anything else.
        ConsentInformation.setTestLocationInEea(false);
        APrepare prepare = start();

        ShadowActivity.PermissionsRequest request = shadowOf(prepare).getLastRequestedPermission();
        assertNotNull(request);
        // Calls the result callback directly with every result denied, as the system would after
        // the user refuses.
        prepare.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // The only activity started is the system's permission prompt.
        Intent started;
        // Robolectric records the permission prompt as a started intent with no component.
        // Draining the list and requiring a null component each time shows that ATop was never
        // started.
        while ((started = shadowOf(prepare).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }
        assertEquals(app.getString(R.string.per_storage_deny_message), ShadowToast.getTextOfLatestToast());
    }
}
