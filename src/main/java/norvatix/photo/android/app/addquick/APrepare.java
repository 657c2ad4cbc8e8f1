package norvatix.photo.android.app.addquick;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;

/**
 * Launcher: gathers ad consent before any ad is requested, asks for storage, then opens ATop and
 * finishes. With the extra RESTART_TOP=true (sent by ATop after the thumbnail setting changed)
 * the consent round is skipped and ATop opens again.
 */
public class APrepare extends Activity {

    ConsentForm consentForm;
    /**
     * Read by PrepareConsentInfoListener. Only a successful lookup changes it.
     */
    boolean eeaOrUnknown = true;
    /**
     * Set by PrepareRetryRunnable before its lookup, so the lookup's answer loads no form: the
     * retry loads one itself (see loadConsentInfo).
     */
    boolean retryPending = false;
    /**
     * Set once consent is settled, so a retry loads no more form.
     */
    private boolean prepared = false;
    /**
     * False between onResume and onPause. A retry that comes while paused does nothing.
     */
    boolean paused = true;

    /**
     * Request code of the storage prompt. onRequestPermissionsResult acts only on this code.
     */
    private final int storageRequestCode = 1005;
    /**
     * Delay of a retry after a form error or a form closed without a choice.
     */
    private final long retryDelayMs = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Looks the consent status up. On a retry the answer loads no form, so the form is loaded
     * again here, after the answer (both come through the main thread's queue, in order), unless
     * that answer settled consent.
     */
    void loadConsentInfo() {
        ConsentInformation.getInstance(getApplicationContext()).requestConsentInfoUpdate(
                new String[]{getString(R.string.consent_publisher_id)},
                new PrepareConsentInfoListener(this));

        if (retryPending) {
            handler.post(this::loadFormAgain);
        }
    }

    private void loadFormAgain() {
        if (prepared || isFinishing()) {
            return;
        }
        consentForm = createConsentForm();
        consentForm.load();
    }

    ConsentForm createConsentForm() {
        return new ConsentForm.Builder(this, getString(R.string.privacy_policy_url))
                .withListener(new PrepareConsentFormListener(this))
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
    }

    /**
     * Tries again after a delay. The runnable skips while the form shows or APrepare is paused.
     */
    void onFormError() {
        handler.postDelayed(new PrepareRetryRunnable(this), retryDelayMs);
    }

    /**
     * Consent is settled: opens ATop when storage is granted, otherwise asks for it.
     */
    void onPrepareComplete() {
        prepared = true;
        if (hasStoragePermission()) {
            openTop();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, storageRequestCode);
        }
    }

    private boolean hasStoragePermission() {
        return PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stores the screen size once (the editor and crop views size themselves from it), then opens
     * ATop and finishes.
     */
    private void openTop() {
        if (!AppUtils.isDisplaySizeSet(getApplicationContext())) {
            AppUtils.saveScreenSize(this);
        }
        startActivity(new Intent(getApplicationContext(), ATop.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != storageRequestCode) {
            return;
        }
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openTop();
        } else {
            // ATop stays closed. The next start asks again.
            AppUtils.showToast(getApplicationContext(), getString(R.string.per_storage_deny_message));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aprepare);

        if (getIntent().getBooleanExtra("RESTART_TOP", false)) {
            // Consent was gathered on this run already.
            onPrepareComplete();
        } else {
            loadConsentInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
