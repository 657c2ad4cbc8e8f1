/*
 * Handles the consent form used while APrepare starts up: the form is shown once it loads, and a
 * personalized or non-personalized choice is saved and finishes preparation. Any other outcome,
 * and any form error, goes to onFormError.
 */
package norvatix.photo.android.app.addquick;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

class PrepareConsentFormListener extends ConsentFormListener {

  final APrepare prepare;

  PrepareConsentFormListener(APrepare p) {
    prepare = p;
  }

  @Override
  public void onConsentFormLoaded() {
    prepare.consentForm.show();
  }

  @Override
  public void onConsentFormOpened() {
  }

  @Override
  public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefsAdFree) {
    switch (consentStatus) {
      case PERSONALIZED:
        GdprPrefs.setGdprAdStatus(prepare.getApplicationContext(), 10);
        prepare.onPrepareComplete();
        break;
      case NON_PERSONALIZED:
        GdprPrefs.setGdprAdStatus(prepare.getApplicationContext(), 11);
        prepare.onPrepareComplete();
        break;
      // No prefs are reset here, so a close without a decision is handled the same way as a form
      // error.
      default:
        prepare.onFormError();
        break;
    }

  }

  @Override
  public void onConsentFormError(String errorDescription) {
    prepare.onFormError();
  }
}
