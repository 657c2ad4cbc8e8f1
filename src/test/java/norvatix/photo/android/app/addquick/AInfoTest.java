/*
 * Drives ATop, AInfo and APrepare together under Robolectric to check the two settings on the info
 * screen. The quality test follows one path through all three. ATop starts AInfo for a result, and
 * the switch writes the HQ flag while its settingTask empties the cache. The back button then
 * returns RESULT_OK with CHANGE_THUMBNAIL_SIZE, ATop answers by starting APrepare with
 * RESTART_TOP, and APrepare starts a fresh ATop. The consent test seeds GdprPrefs, unchecks the
 * box, and reads the result both from storage and from a newly built AInfo. tearDown clears the
 * static ATop.activeInstance so one test's ATop does not carry into the next.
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
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The info screen: the thumbnail setting restarts ATop through APrepare, and withdrawing consent
 * stops the banners.
 */
@RunWith(RobolectricTestRunner.class)
public class AInfoTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets the static EEA location and form error that other tests set, so each test begins
        // with both at null.
        ConsentInformation.setTestLocationInEea(null);
        ConsentForm.setTestFormError(null);
        // Storage is granted up front because ATop leaves for APrepare when it lacks storage
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        ATop.activeInstance = null;
    }

    /**
     * Runs every task queued on the main looper, so posted callbacks finish before the assertions
     * that follow.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qualitySwitchStoresClearsCacheAndRestartsTopThroughPrepare() throws Exception {
        // An empty file in the cache dir plays the part of a cached thumbnail; its removal shows
        // that the quality change emptied the cache.
        File cached = new File(app.getCacheDir(), "thumb.jpg");
        new FileOutputStream(cached).close();
        ActivityController<ATop> oldTop = Robolectric.buildActivity(ATop.class).setup();
        ATop top = oldTop.get();

        top.findViewById(R.id.top_img_to_info).performClick();
        // ATop starts AInfo with request code 10003. The same intent is handed back to
        // receiveResult later, so ATop matches the result to this request.
        ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(10003, forResult.requestCode);
        // AInfo is built from the exact intent ATop sent, so it sees whatever extras ATop put on
        // it.
        AInfo info = Robolectric.buildActivity(AInfo.class, forResult.intent).setup().get();

        // Low quality is the default, so the switch starts checked; turning it off asks for HQ.
        CompoundButton quality = info.findViewById(R.id.info_switch_quality);
        assertTrue(quality.isChecked());
        quality.performClick();
        // The preference is written at once on the click, before the background task has finished.
        assertTrue(AppUtils.isHqThumbnail(app));
        // Waits up to ten seconds for the background work, then idles the looper so its
        // main-thread follow-up runs. Only after both steps is the cache file gone and the switch
        // enabled.
        info.settingTask.get(10, TimeUnit.SECONDS);
        idle();
        assertFalse(cached.exists());
        assertTrue(quality.isEnabled());

        info.findViewById(R.id.info_back).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        Intent result = shadowOf(info).getResultIntent();
        assertTrue(result.getBooleanExtra("CHANGE_THUMBNAIL_SIZE", false));

        // Delivers AInfo's result to ATop's onActivityResult. ATop reacts by starting APrepare
        // with RESTART_TOP and finishing itself.
        shadowOf(top).receiveResult(forResult.intent, Activity.RESULT_OK, result);
        Intent restart = shadowOf(top).getNextStartedActivity();
        assertEquals(APrepare.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("RESTART_TOP", false));
        assertTrue(top.isFinishing());

        // APrepare opens ATop again at once. As Android runs it, the old ATop is destroyed only
        // after the new one has resumed.
        oldTop.pause();
        APrepare prepare = Robolectric.buildActivity(APrepare.class, restart).setup().get();
        Intent again = shadowOf(prepare).getNextStartedActivity();
        assertEquals(ATop.class.getName(), again.getComponent().getClassName());
        ATop newTop = Robolectric.buildActivity(ATop.class, again).setup().get();
        // The old ATop is destroyed only after the new one is set up. The assertions below show
        // that this teardown neither finishes the new instance nor removes its grid.
        oldTop.stop().destroy();
        assertFalse(newTop.isFinishing());
        assertNotNull(newTop.findViewById(R.id.image_grid));
    }

    @Test
    public void uncheckingConsentResetsStatusSoNoBannerIsRequested() {
        // Area 0 with ad status 11 makes the consent box start checked and makes AInfo request a
        // banner.
        GdprPrefs.setGdprUserArea(app, 0);
        GdprPrefs.setGdprAdStatus(app, 11);
        AInfo info = Robolectric.buildActivity(AInfo.class).setup().get();
        CheckBox consent = info.findViewById(R.id.info_check_consent);
        assertTrue(consent.isChecked());
        assertNotNull(info.adView.getLastRequest());

        consent.performClick();

        assertFalse(consent.isChecked());
        // After unchecking, the effective status reads -10, the same value a failed lookup leaves
        // in APrepareTest, and a screen then requests no banner.
        assertEquals(-10, GdprPrefs.getEffectiveGdprStatus(app));
        // A second AInfo reads the stored state afresh. This proves the change was persisted and
        // not only held in the first activity's views.
        AInfo next = Robolectric.buildActivity(AInfo.class).setup().get();
        assertFalse(((CheckBox) next.findViewById(R.id.info_check_consent)).isChecked());
        assertNull(next.adView.getLastRequest());
    }
}
