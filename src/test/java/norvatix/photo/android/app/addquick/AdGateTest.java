/*
 * Checks when ATop requests a banner. The GdprPrefs status and error flag choose between no
 * request, a plain request, and one carrying the AdMob npa extra. TopAdListener counts ad openings
 * and stops banners until AppUtils.checkAdSafety accepts a later time. openTop builds a fresh ATop
 * after each pref change and idles the looper so its ad setup runs. The last test switches to an
 * xxhdpi screen and checks the ad space height and the max image height AppUtils stores for a
 * display size.
 */
package norvatix.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The consent status and the ad-click guard decide whether a screen requests its banner.
 */
@RunWith(RobolectricTestRunner.class)
public class AdGateTest {

    private Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private ATop openTop() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return top;
    }

    @Test
    public void consentStatusDecidesTheRequest() {
        // Never answered (12): no request at all.
        assertNull(openTop().adView.getLastRequest());

        // Each change is read by a newly built ATop, so the previous ATop's request plays no part.
        GdprPrefs.setGdprAdStatus(app, 10);
        AdRequest personalized = openTop().adView.getLastRequest();
        assertNotNull(personalized);
        assertNull(personalized.getNetworkExtrasBundle(AdMobAdapter.class));

        GdprPrefs.setGdprAdStatus(app, 11);
        AdRequest plain = openTop().adView.getLastRequest();
        // Status 11 adds an AdMob extras bundle with npa set to "1"; status 10 adds no bundle at
        // all.
        assertEquals("1", plain.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // A failed lookup in the default area withholds ads again.
        GdprPrefs.setGdprError(app, true);
        assertNull(openTop().adView.getLastRequest());
    }

    @Test
    public void threeOpeningsStopBannersUntilTheIntervalHasPassed() {
        GdprPrefs.setGdprAdStatus(app, 10);
        ATop top = openTop();
        RelativeLayout container = top.findViewById(R.id.ad_view_container);
        // The listener is bound to this ATop and its ad container, and its callbacks are called
        // directly without a real ad.
        TopAdListener listener = new TopAdListener(top, container);
        listener.onAdOpened();
        listener.onAdOpened();
        assertTrue(top.showAds);
        // The first two openings leave showAds true; the third turns it off.
        listener.onAdOpened();
        assertFalse(top.showAds);
        // A close after the limit removes the AdView: the field becomes null and the container is
        // left empty.
        listener.onAdClosed();
        assertNull(top.adView);
        assertEquals(0, container.getChildCount());

        // Another screen opened now requests nothing.
        assertNull(openTop().adView.getLastRequest());

        // Now, plus the configured interval plus one more minute, in milliseconds. For an interval
        // of 5 minutes that is 6 × 60,000 = 360,000 ms ahead.
        long later = System.currentTimeMillis()
                + (app.getResources().getInteger(R.integer.admob_interval_time_m) + 1) * 60_000L;
        // The next ATop checks the real clock. Its banner request shows that this call with a
        // later time also reset the stored guard.
        assertTrue(AppUtils.checkAdSafety(app, later));
        assertNotNull(openTop().adView.getLastRequest());
    }

    @Test
    public void adSpaceIsFiftyDpOnADenseScreen() {
        RuntimeEnvironment.setQualifiers("xxhdpi");
        // At xxhdpi one dp is three pixels, so a 50 dp space is 150 px high.
        assertEquals(150, openTop().findViewById(R.id.top_ads_space).getLayoutParams().height);

        AppUtils.saveDisplaySize(app, 1080, 1920);
        Resources res = app.getResources();
        int menus = (int) (res.getDimension(R.dimen.main_menu_height) + res.getDimension(R.dimen.sub_menu_height));
        // The stored max height is the screen height minus the ad space and both menu bars. The
        // two menu dimensions are added before truncating to int, so for 1920 px the value is 1920
        // - 150 - menus.
        assertEquals(1920 - 150 - menus, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(app.getString(R.string.set_max_height), -1));
    }
}
