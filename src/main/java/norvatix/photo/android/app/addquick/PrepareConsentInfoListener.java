/*
 * Receives the result of APrepare's consent-info request and decides what startup does next. Users
 * in the EEA or in an unknown location get analytics collection turned off, and then either reuse
 * a stored consent choice or are shown the consent form. Everyone else is stored with status 10,
 * gets analytics turned on, and finishes preparation at once. A failed request sets the GDPR error
 * flag and still lets preparation complete.
 */
package norvatix.photo.android.app.addquick;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

class PrepareConsentInfoListener implements ConsentInfoUpdateListener {

  final APrepare prepare;

  PrepareConsentInfoListener(APrepare p) {
    prepare = p;
  }

  @Override
  public void onConsentInfoUpdated(ConsentStatus consentStatus) {

    // If the location check throws, eeaOrUnknown keeps whatever value APrepare held before.
    try {
      prepare.eeaOrUnknown = ConsentInformation.getInstance(prepare.getApplicationContext()).isRequestLocationInEeaOrUnknown();
    } catch (Exception ex) {
    }

    if (prepare.eeaOrUnknown) {

      GdprPrefs.setGdprUserArea(prepare.getApplicationContext(), 0);

      FirebaseAnalytics.getInstance(prepare.getApplicationContext()).setAnalyticsCollectionEnabled(false);

      switch (consentStatus) {
        case PERSONALIZED:
          GdprPrefs.setGdprAdStatus(prepare.getApplicationContext(), 10);
          prepare.onPrepareComplete();
          break;
        case NON_PERSONALIZED:
          GdprPrefs.setGdprAdStatus(prepare.getApplicationContext(), 11);
          prepare.onPrepareComplete();
          break;
        default:
          // When PrepareRetryRunnable started this lookup, retryPending is set, and no new form is
          // built or loaded here.
          if (!prepare.retryPending) {
            prepare.consentForm = prepare.createConsentForm();
            prepare.consentForm.load();
          }
          break;
      }
    } else {
      GdprPrefs.setGdprUserArea(prepare.getApplicationContext(), 1);

      GdprPrefs.setGdprAdStatus(prepare.getApplicationContext(), 10);

      FirebaseAnalytics.getInstance(prepare.getApplicationContext()).setAnalyticsCollectionEnabled(true);

      prepare.onPrepareComplete();
    }
    GdprPrefs.setGdprError(prepare.getApplicationContext(), false);
  }

  @Override
  public void onFailedToUpdateConsentInfo(String errorDescription) {
    GdprPrefs.setGdprError(prepare.getApplicationContext(), true);
    prepare.onPrepareComplete();
  }
}
