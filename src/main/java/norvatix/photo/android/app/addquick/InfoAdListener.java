/*
 * Listens to ad events for AInfo: each ad open counts toward a per-screen limit and a recorded
 * click history, and once either one turns ads off, the next close removes the ad view and empties
 * its layout.
 */
package norvatix.photo.android.app.addquick;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

class InfoAdListener extends AdListener {

  final AInfo info;
  final RelativeLayout layout;

  InfoAdListener(AInfo i, RelativeLayout l) {
    info = i;
    layout = l;
  }

  @Override
  public void onAdClosed() {
    if (!info.showAds) {
      if (info.adView != null) {
        info.adView.removeAllViews();
        info.adView = null;
      }
      layout.removeAllViews();
    }
  }


  @Override
  public void onAdFailedToLoad(int errorCode) {
    super.onAdFailedToLoad(errorCode);
  }

  @Override
  public void onAdOpened() {

    info.adOpenCount++;

    info.showAds = AppUtils.recordAdClickTimes(info.getApplicationContext(), System.currentTimeMillis());

    // The per-screen cap overrides the result of recordAdClickTimes: with a limit of 3, for
    // example, the third open forces showAds to false.
    if ((info.adOpenCount >= info.getResources().getInteger(R.integer.admob_limit_number_each))) {
      info.showAds = false;
    }
  }

  @Override
  public void onAdClicked() {
  }
}
