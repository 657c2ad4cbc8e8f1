package norvatix.photo.android.app.addquick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Info screen, started by ATop for result 10003: the thumbnail quality switch, the
 * personalized-ads consent box and one banner. Leaving returns RESULT_OK with
 * CHANGE_THUMBNAIL_SIZE = infoChanged.
 */
public class AInfo extends Activity implements View.OnClickListener {

    //ads
    AdView adView;
    /**
     * Cleared by the ad safety check or by InfoAdListener, which then removes the banner when the
     * ad closes.
     */
    boolean showAds = true;
    int adOpenCount = 0;

    ConsentForm consentForm;
    /**
     * The cache clearing started by InfoToggleListener.
     */
    SettingTask settingTask;
    /**
     * Set by InfoToggleListener, so ATop restarts with the new thumbnails.
     */
    boolean infoChanged = false;

    private CompoundButton qualitySwitch;
    private CheckBox consentCheck;
    private View loadingView;

    /**
     * Clears the thumbnail caches in the background and ends the loading state.
     */
    class SettingTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            AppUtils.clearCache(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setLoading(false);
        }
    }

    /**
     * While loading, the progress shows and the switch cannot be toggled again.
     */
    void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        qualitySwitch.setEnabled(!loading);
    }

    /**
     * Checking loads the consent form; unchecking withdraws consent, here and in the consent
     * service, so the next start asks again.
     */
    void setConsent(boolean checked) {
        if (checked) {
            consentForm = new ConsentForm.Builder(this, getString(R.string.privacy_policy_url))
                    .withListener(new InfoConsentFormListener(this))
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
            consentForm.load();
        } else {
            GdprPrefs.resetGdpr(getApplicationContext());
            ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.UNKNOWN);
        }
    }

    /**
     * The listener stored the status; the box stays checked.
     */
    void onConsentDone() {
    }

    void onConsentDeclined() {
        consentCheck.setChecked(false);
    }

    void onConsentFailed() {
        consentCheck.setChecked(false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.info_consent_error));
        alertDialog.setPositiveButton(android.R.string.ok, new InfoNoopClickListener(this));
        alertDialog.show();
    }

    private boolean hasStoredConsent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int status = prefs.getInt(getString(R.string.set_gdpr_ad_status), 12);
        return status == 10 || status == 11;
    }

    private void returnToTop() {
        Intent data = new Intent();
        data.putExtra("CHANGE_THUMBNAIL_SIZE", infoChanged);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The stored area height is in dp and is multiplied by density to get the pixel height.
     */
    private void setupBanner(RelativeLayout placeHolder, RelativeLayout adContainer,
                             String placementId) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int adSpaceHeight = (int) (AppUtils.getAdBannerAreaHeight(getApplicationContext()) * metrics.density);

        ViewGroup.LayoutParams params = placeHolder.getLayoutParams();
        params.height = adSpaceHeight;
        placeHolder.setLayoutParams(params);

        adView = new AdView(this);
        adContainer.addView(adView);

        loadBanner(adContainer, placementId);
    }

    /**
     * Gated by click frequency first, then by consent status: -10 sends no request, 10 a plain
     * one, any other status one with npa=1.
     */
    private void loadBanner(RelativeLayout adContainer, String placementId) {
        showAds = AppUtils.checkAdSafety(getApplicationContext(), System.currentTimeMillis());
        if (!showAds) {
            return;
        }

        int consentState = GdprPrefs.getEffectiveGdprStatus(getApplicationContext());
        if (consentState == -10) {
            return;
        }

        adView.setAdUnitId(placementId);
        adView.setAdSize(getAdSize());

        AdRequest.Builder requestBuilder;
        if (consentState == 10) {
            requestBuilder = new AdRequest.Builder();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            requestBuilder = new AdRequest.Builder().
                    addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        adView.setAdListener(new InfoAdListener(this, adContainer));
        adView.loadAd(requestBuilder.build());
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.info_back) {
            returnToTop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToTop();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainfo);

        setupBanner(findViewById(R.id.info_ads_space),
                findViewById(R.id.ad_view_container),
                getString(R.string.ad_info_banner_id));

        loadingView = findViewById(R.id.info_loading);
        findViewById(R.id.info_back).setOnClickListener(this);

        // The stored states are shown before the listeners are set, so showing them changes
        // nothing. Checked means low quality.
        qualitySwitch = findViewById(R.id.info_switch_quality);
        qualitySwitch.setChecked(!AppUtils.isHqThumbnail(getApplicationContext()));
        qualitySwitch.setOnCheckedChangeListener(new InfoToggleListener(this));

        consentCheck = findViewById(R.id.info_check_consent);
        consentCheck.setChecked(hasStoredConsent());
        consentCheck.setOnCheckedChangeListener(new InfoCheckChangeListener(this));

        setLoading(false);
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
