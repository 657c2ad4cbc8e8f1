package norvatix.photo.android.app.addquick;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

/**
 * This class contains methods to respond to AdMob ad events.
 */
class EditAdListener extends AdListener {

    /**
     * The edit activity showing the ad.
     */
    final AEdit edit;

    /**
     * The layout that contains the AdView.
     */
    final RelativeLayout layout;

    /**
     * Create a new listener.
     * @param ctx The edit activity showing the ad.
     * @param bannerLayout The layout that contains the banner ad view.
     */
    EditAdListener(AEdit ctx, RelativeLayout bannerLayout) {

        edit = ctx;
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
        if (!edit.adAllowed) {
            // hide ad
            if (edit.bannerAd != null) {
                edit.bannerAd.removeAllViews();
                edit.bannerAd = null;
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
        edit.adOpenCount += 1;
        edit.adAllowed = AppUtils.recordAdClickTimes(edit
                .getApplicationContext(), System.currentTimeMillis());

        // Checked after recordAdClickTimes so the per-screen limit can override its result.
        if (edit.adOpenCount >= edit.getResources().getInteger(R.integer.admob_limit_number_each)) {

            // hide ad
            edit.adAllowed = false;
        }
    }
}
