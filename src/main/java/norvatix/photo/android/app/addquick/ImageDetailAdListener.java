/*
 * Counts each opening of the detail screen's banner and, once ads are no longer allowed, takes the
 * banner down when the ad closes, leaving its container empty.
 */
package norvatix.photo.android.app.addquick;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

/**
 * Applies the same open-count cap as TopAdListener to ImageDetailActivity's banner.
 */
class ImageDetailAdListener extends AdListener {

    final ImageDetailActivity detail;
    final RelativeLayout container;

    ImageDetailAdListener(ImageDetailActivity detail, RelativeLayout container) {
        this.detail = detail;
        this.container = container;
    }

    @Override
    public void onAdFailedToLoad(int error) {
        super.onAdFailedToLoad(error);
    }

    @Override
    public void onAdOpened() {
        detail.adOpenCount++;
        // The click record decides first. Once the count reaches the limit, every later open ends
        // false, whatever the record returns, since the count only grows.
        detail.adAllowed = AppUtils.recordAdClickTimes(detail.getApplicationContext(),
                System.currentTimeMillis());
        if (detail.adOpenCount >= detail.getResources().getInteger(R.integer.admob_limit_number_each)) {
            detail.adAllowed = false;
        }
    }

    @Override
    public void onAdClosed() {

        // Removal waits for the close, so an open ad is not taken from under the user. Nulling
        // adView drops the activity's reference to it.
        if (!detail.adAllowed) {
            if (detail.adView != null) {
                detail.adView.removeAllViews();
                detail.adView = null;
            }
            container.removeAllViews();
        }
    }

    @Override
    public void onAdClicked() {
    }
}
