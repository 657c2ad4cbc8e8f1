package norvatix.photo.android.app.addquick;

import com.google.android.gms.ads.AdListener;

/**
 * This class responds to an AdMob ad being closed.
 */
class EditAdCloseListener extends AdListener {

    /**
     * The edit activity showing the ad.
     */
    final AEdit edit;

    /**
     * Create a new listener.
     * @param ctx The edit activity showing the ad.
     */
    EditAdCloseListener(AEdit ctx) {

        edit = ctx;
    }

    /**
     * Reloads the interstitial ad and shows the adjust menu.
     */
    @Override
    public void onAdClosed() {
        
        // The next interstitial is requested as soon as one closes, and the adjust menu is shown
        // afterwards.
        edit.loadInterstitialAd();
        edit.setAdjustMenuHidden(false);
    }
}
