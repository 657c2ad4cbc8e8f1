/*
 * Ad listener for ATop's banner that counts opens, turns ads off once AppUtils or the per-screen
 * limit says so, and removes the banner when the opened ad is closed.
 */
package norvatix.photo.android.app.addquick;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

class TopAdListener extends AdListener {

    final ATop top;
    final RelativeLayout container;

    TopAdListener(ATop top, RelativeLayout container) {
        this.top = top;
        this.container = container;
    }

    @Override
    public void onAdFailedToLoad(int error) {
        super.onAdFailedToLoad(error);
    }

    @Override
    public void onAdOpened() {
        top.adOpenCount++;
        top.showAds = AppUtils.recordAdClickTimes(top.getApplicationContext(),
                System.currentTimeMillis());
        // For example, with an admob_limit_number_each of 2, the second open forces showAds false
        // even if AppUtils allowed more.
        if (top.adOpenCount >= top.getResources().getInteger(R.integer.admob_limit_number_each)) {
            top.showAds = false;
        }
    }

    @Override
    public void onAdClosed() {

        // The AdView is emptied and dropped, and the container cleared, only after ads were
        // stopped; otherwise the banner stays.
        if (!top.showAds) {
            if (top.adView != null) {
                top.adView.removeAllViews();
                top.adView = null;
            }
            container.removeAllViews();
        }
    }

    @Override
    public void onAdClicked() {
    }
}
