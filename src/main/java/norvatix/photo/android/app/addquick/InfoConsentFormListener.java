/*
 * Handles the consent form shown from AInfo: the form is shown as soon as it loads, and when it
 * closes the chosen status is stored and AInfo is told whether consent was given, declined or
 * failed.
 */
package norvatix.photo.android.app.addquick;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

class InfoConsentFormListener extends ConsentFormListener {

  final AInfo info;

  InfoConsentFormListener(AInfo i) {
    info = i;
  }

  @Override
  public void onConsentFormLoaded() {
    info.consentForm.show();
  }

  @Override
  public void onConsentFormOpened() {
  }

  @Override
  public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefsAdFree) {

    switch (consentStatus) {
      case PERSONALIZED:
        GdprPrefs.setGdprAdStatus(info.getApplicationContext(), 10);
        info.onConsentDone();
        break;
      case NON_PERSONALIZED:
        GdprPrefs.setGdprAdStatus(info.getApplicationContext(), 11);
        info.onConsentDone();
        break;
      // Any other status wipes the stored GDPR prefs before AInfo is told of the decline.
      default:
        GdprPrefs.resetGdpr(info.getApplicationContext());
        info.onConsentDeclined();
        break;
    }
  }

  @Override
  public void onConsentFormError(String errorDescription) {
    info.onConsentFailed();
  }
}
