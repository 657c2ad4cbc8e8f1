/*
 * Retries APrepare's consent-info lookup and marks it as a retry first, unless a consent form is
 * already on screen or APrepare is paused.
 */
package norvatix.photo.android.app.addquick;

class PrepareRetryRunnable implements Runnable {

  final APrepare prepare;

  PrepareRetryRunnable(APrepare p) {
    prepare = p;
  }

  @Override
  public void run() {

    if (prepare.consentForm != null && prepare.consentForm.isShowing()) {
      return;
    }

    if (!prepare.paused) {
      prepare.retryPending = true;
      prepare.loadConsentInfo();
    }
  }
}
