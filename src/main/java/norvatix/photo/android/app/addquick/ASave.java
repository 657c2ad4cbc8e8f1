/*
 * Shows the screen that follows a saved image. The image's uri string comes in as an intent extra,
 * and buttons share it to a matching installed app or through the system chooser, or close the
 * screen with or without a result. onCreate adds one to a saved-image counter in default
 * preferences, shows a rating dialog when the caller asked for it, then sizes the ad placeholder
 * and loads an adaptive banner. SaveAdListener reads and writes this activity's showAds,
 * adOpenCount and adView as the banner is opened and closed. The rating dialog's inner listeners
 * call back into openMarket and setAskRatings to store whether the user should be asked again.
 */
package norvatix.photo.android.app.addquick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class ASave extends Activity implements View.OnClickListener {

    /**
     * Uri string of the saved image, read from the SEND_IMAGE_URI extra in onCreate and parsed
     * again by both share paths.
     */
    private String imageUri;

    //ads
    AdView adView;
    /**
     * Set by loadBanner from AppUtils.checkAdSafety and by SaveAdListener after each open; while
     * false, a closed ad is removed from the layout.
     */
    boolean showAds = true;
    /**
     * Banner opens on this screen, compared by SaveAdListener against
     * R.integer.admob_limit_number_each.
     */
    int adOpenCount = 0;

    /**
     * True when the starting intent carries SEND_AKE_RATING set to true; onCreate then shows the
     * rating dialog.
     */
    private boolean showRatingPrompt = false;


    private Intent addShareExtras(Intent intent) {
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.app_name_to_send));
        //add image
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // end add image
        return intent;
    }


    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        // Converts the screen width from pixels to dp for the adaptive banner: 1080 px at density
        // 2.625 gives 411 dp, because the cast drops the fraction.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Sizes the placeholder and creates the AdView inside the container before loadBanner uses
     * adView.
     */
    private void setupBanner(RelativeLayout placeHolder, final RelativeLayout adContainer,
                             String placementId) {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int space = (int) AppUtils.getAdBannerAreaHeight(getApplicationContext());
        // The height from AppUtils is treated as dp and truncated before scaling, so 50.7 at
        // density 3.0 gives a 150 px placeholder.
        int adSpaceHeight = (int) (space * metrics.density);

        // Set the height of the ad space
        final ViewGroup.LayoutParams params = placeHolder.getLayoutParams();
        params.height = adSpaceHeight;
        placeHolder.setLayoutParams(params);


        // Create the AdView
        adView = new AdView(this);
        adContainer.addView(adView);

        loadBanner(adContainer, placementId);
    }

    private void loadBanner(RelativeLayout adContainer, String placementId) {

        // A refusal is kept in showAds and returns here, before the AdView gets a unit id, size or
        // listener.
        showAds = AppUtils.checkAdSafety(getApplicationContext(),
                System.currentTimeMillis());
        if (!showAds) {
            // set ad stop -> not load banner
            return;
        }

        int consentState = GdprPrefs.getEffectiveGdprStatus(getApplicationContext());

        // Consent status -10 skips loading. Status 10 builds a plain request, and any other value
        // adds the AdMob npa=1 extra, which asks for non-personalized ads.
        if (consentState == -10) {
            return;
        }

        adView.setAdUnitId(placementId);
        adView.setAdSize(getAdSize());

        // GDPR
        AdRequest.Builder requestBuilder;
        if (consentState == 10) {
            requestBuilder = new AdRequest.Builder();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            requestBuilder = new AdRequest.Builder().
                    addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = requestBuilder.build();

        // The listener gets the container so it can empty it once ads are stopped.
        adView.setAdListener(new SaveAdListener(this, adContainer));

        adView.loadAd(adRequest);

    }

    /**
     * Stores the ask-ratings flag under the R.string.set_ask_ratings key. apply writes
     * asynchronously, and any exception is dropped, which leaves the old value.
     */
    void setAskRatings(Boolean status) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean(getString(R.string.set_ask_ratings), status);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves every activity that accepts the image send intent and starts the first one whose
     * class name contains pkg. If starting a match throws, the loop tries the next match, and a
     * toast reports it when none starts. For example, with two matches where the first throws, the
     * second is launched.
     */
    private void shareToApp(String pkg) {
        Intent i;
        i = new Intent(Intent.ACTION_SEND);
        i = addShareExtras(i);

        // find the share target whose activity name contains the given part
        final PackageManager pm = getPackageManager();
        int type = PackageManager.MATCH_DEFAULT_ONLY;
        // From API 23, MATCH_ALL widens the query beyond activities in the default category.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            type = PackageManager.MATCH_ALL;
        }
        List<ResolveInfo> appsList = pm.queryIntentActivities(i, type);
        for (int k = 0, size = appsList.size(); k < size; k++) {
            ResolveInfo info = appsList.get(k);
            if (info.activityInfo.name.contains(pkg)) {
                ActivityInfo activity = info.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                i.setComponent(name);
                try {
                    startActivity(i);
                    return;
                } catch (Exception ignored) {
                }

            }
        }

        AppUtils.showToast(getApplicationContext(), getString(R.string.instorllapp));

    }

    private void bindClickListeners() {
        findViewById(R.id.saved_top_t).setOnClickListener(this);
        findViewById(R.id.saved_back_t).setOnClickListener(this);
        findViewById(R.id.save_twitter).setOnClickListener(this);
        findViewById(R.id.save_face).setOnClickListener(this);
        findViewById(R.id.save_line).setOnClickListener(this);
        findViewById(R.id.save_insta).setOnClickListener(this);
        findViewById(R.id.save_more).setOnClickListener(this);
        findViewById(R.id.save_back).setOnClickListener(this);
        findViewById(R.id.save_to_top).setOnClickListener(this);
    }

    /**
     * Returns true only when the store page intent started without throwing, so the rating
     * listener clears the prompt flag only on success.
     */
    final boolean openMarket() {

        boolean check = false;

        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            check = true;
        } catch (Exception ex) {
        }

        return check;
    }

    // rating
    class SaveDialogClickListener implements DialogInterface.OnClickListener {

        final ASave save;

        SaveDialogClickListener(ASave save) {
            this.save = save;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // If the store could not be opened, the stored ask flag is left unchanged.
            if (save.openMarket()) {

                save.setAskRatings(false);
            }
        }
    }

    // never show again
    class RateNeverListener implements DialogInterface.OnClickListener {

        final ASave save;

        RateNeverListener(ASave save) {
            this.save = save;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The never button clears the flag. The later button has no listener and only
            // dismisses the dialog.
            save.setAskRatings(false);
        }
    }

    // simple rating dialogue
    private void showRateDialog() {
        AlertDialog.Builder alertDialog;
        // Uses the Material dialog theme from API 21 and the device default theme below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Material_Dialog));
        } else {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Dialog));
        }
        alertDialog.setTitle(getString(R.string.dialog_ask_rate_title));
        alertDialog.setMessage(getString(R.string.dialog_ask_rate_text1));
        alertDialog.setPositiveButton(getString(R.string.dialog_ask_rate_now),
                new SaveDialogClickListener(this));
        alertDialog.setNeutralButton(getString(R.string.dialog_ask_rate_later),
                null);
        alertDialog.setNegativeButton(getString(R.string.dialog_ask_rate_never),
                new RateNeverListener(this));
        alertDialog.create();
        alertDialog.show();
    }

    private void incrementSavedCount() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor prefEditor = settings.edit();
            // Reads the stored count with 0 as the default and writes it back plus one, so the
            // first save stores 1. A failure skips the increment without a message.
            int saveCount = settings.getInt(getString(R.string.set_saved_count), 0);
            prefEditor.putInt(getString(R.string.set_saved_count), saveCount + 1);
            prefEditor.apply();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asave);

        Bundle extras = getIntent().getExtras();
        // getExtras is dereferenced directly, so the starting intent must carry extras. A missing
        // SEND_IMAGE_URI leaves imageUri null.
        imageUri = extras.getString("SEND_IMAGE_URI");

        showRatingPrompt = getIntent().getBooleanExtra("SEND_AKE_RATING", false);

        // Runs on every creation of this activity, including a recreation, because
        // savedInstanceState is not consulted.
        incrementSavedCount();

        if (showRatingPrompt) {
            showRateDialog();
        }

        setupBanner(findViewById(R.id.save_ads_space),
                findViewById(R.id.ad_view_container),
                getString(R.string.ad_save_banner_id));
        bindClickListeners();

    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without setResult, so the caller gets the default canceled result. Other
        // keys return false and are reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds a separate image send intent with its own caption and shows the system chooser. If
     * starting the chooser throws, a toast reports the send error.
     */
    private void shareMore() {
        // add button share
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        share.putExtra(Intent.EXTRA_TEXT, "by " + getString(R.string.app_name_to_send) + " (Android App)");

        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(Intent.createChooser(share, getResources().getText(R.string.more)));
        } catch (Exception ex) {
            AppUtils.showToast(getApplicationContext(), getString(R.string.sendError));
        }

    }

    @Override
    public void onClick(View v) {
        // Each share button passes a name fragment wrapped in dots, so it only matches a whole
        // segment of an activity class name.
        switch (v.getId()) {
            case R.id.save_face:
                shareToApp(".facebook.");
                break;
            case R.id.save_twitter:
                shareToApp(".twitter.");
                break;
            case R.id.save_line:
                shareToApp(".line.");
                break;
            case R.id.save_insta:
                shareToApp(".instagram.");
                break;
            case R.id.save_more:
                shareMore();
                break;
            case R.id.saved_top_t:
            case R.id.save_to_top:
                // The to-top buttons return RESULT_OK with an empty intent. The back buttons below
                // finish with the default result, so the caller can tell the two apart.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                break;
            case R.id.save_back:
            case R.id.saved_back_t:
                finish();
                break;
        }
    }
}
