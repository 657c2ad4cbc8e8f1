package norvatix.photo.android.app.addquick;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

/**
 * This class contains methods to respond to AdMob ad events.
 */
class CropAdListener extends AdListener {

    /**
     * The crop activity showing the ad.
     */
    final ACrop crop;

    /**
     * The layout that contains the AdView.
     */
    final RelativeLayout layout;

    /**
     * Create a new listener.
     * @param ctx The crop activity showing the ad.
     * @param bannerLayout The layout that contains the banner ad view.
     */
    CropAdListener(ACrop ctx, RelativeLayout bannerLayout) {

        crop = ctx;
        layout = bannerLayout;
    }

    /**
     * Respond to click to the ad.
     */
    @Override
    public void onAdClicked() {

    }

    /**
     * Removes the banner when ads are no longer allowed.
     */
    @Override
    public void onAdClosed() {

        // Removes the banner only after the limit has disallowed ads. Clearing bannerAd keeps it
        // from being reused.
        if (!crop.adAllowed) {
            // hide ad
            if (crop.bannerAd != null) {
                crop.bannerAd.removeAllViews();
                crop.bannerAd = null;
            }
            layout.removeAllViews();
        }
    }

    /**
     * Respond to fail events.
     * @param errorCode Type of error code.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {

        // Adds no handling of its own on failure.
        super.onAdFailedToLoad(errorCode);
    }

    /**
     * Counts opened ads and disallows ads once the limit is reached.
     */
    @Override
    public void onAdOpened() {

        // The count is raised before the limit check, so the ad opened here counts toward the
        // limit.
        crop.adOpenCount += 1;

        crop.adAllowed = AppUtils.recordAdClickTimes(crop.getApplicationContext(),
                System.currentTimeMillis());

        // Checked after recordAdClickTimes so the per-screen limit can override its result.
        if (crop.adOpenCount >= crop.getResources().getInteger(R.integer.admob_limit_number_each)) {

            // hide ad
            crop.adAllowed = false;
        }
    }
}
