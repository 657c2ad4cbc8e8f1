/*
 * Counts each opening of the grid screen's banner and, once ads are no longer allowed, takes the
 * banner down when the ad closes, leaving its container empty.
 */
package norvatix.photo.android.app.addquick;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

/**
 * Applies the same open-count cap as TopAdListener to ImageGridActivity's banner.
 */
class ImageGridAdListener extends AdListener {

    final ImageGridActivity grid;
    final RelativeLayout container;

    ImageGridAdListener(ImageGridActivity grid, RelativeLayout container) {
        this.grid = grid;
        this.container = container;
    }

    @Override
    public void onAdFailedToLoad(int error) {
        super.onAdFailedToLoad(error);
    }

    @Override
    public void onAdOpened() {
        grid.adOpenCount++;
        // The click record decides first. Once the count reaches the limit, every later open ends
        // false, whatever the record returns, since the count only grows.
        grid.adAllowed = AppUtils.recordAdClickTimes(grid.getApplicationContext(),
                System.currentTimeMillis());
        if (grid.adOpenCount >= grid.getResources().getInteger(R.integer.admob_limit_number_each)) {
            grid.adAllowed = false;
        }
    }

    @Override
    public void onAdClosed() {

        // Removal waits for the close, so an open ad is not taken from under the user. Nulling
        // adView drops the activity's reference to it.
        if (!grid.adAllowed) {
            if (grid.adView != null) {
                grid.adView.removeAllViews();
                grid.adView = null;
            }
            container.removeAllViews();
        }
    }

    @Override
    public void onAdClicked() {
    }
}
