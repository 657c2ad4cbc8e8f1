/*
 * Ad listener for ASave's banner that counts opens, turns ads off once AppUtils or the per-screen
 * limit says so, and removes the banner when the opened ad is closed.
 */
package norvatix.photo.android.app.addquick;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

class SaveAdListener extends AdListener {

    final ASave save;
    final RelativeLayout container;

    SaveAdListener(ASave save, RelativeLayout container) {
        this.save = save;
        this.container = container;
    }

    @Override
    public void onAdFailedToLoad(int error) {
        super.onAdFailedToLoad(error);
    }

    @Override
    public void onAdOpened() {
        save.adOpenCount++;
        save.showAds = AppUtils.recordAdClickTimes(save.getApplicationContext(),
                System.currentTimeMillis());
        // For example, with an admob_limit_number_each of 2, the second open forces showAds false
        // even if AppUtils allowed more.
        if (save.adOpenCount >= save.getResources().getInteger(R.integer.admob_limit_number_each)) {
            save.showAds = false;
        }
    }

    @Override
    public void onAdClosed() {

        // The AdView is emptied and dropped, and the container cleared, only after ads were
        // stopped; otherwise the banner stays.
        if (!save.showAds) {
            if (save.adView != null) {
                save.adView.removeAllViews();
                save.adView = null;
            }
            container.removeAllViews();
        }
    }

    @Override
    public void onAdClicked() {
    }
}
