/*
 * Album browser with two modes that share one fragment container: a bucket list and the image grid
 * of one bucket. Picking a bucket pushes an ImageGridFragment onto the back stack. The title
 * button and the back key go from the grid back to the bucket list, or from the list to ATop. On
 * first creation it adds BucketListFragment and, when ImageDetailActivity last saved a grid state,
 * immediately pushes that bucket's grid. The banner ad is gated by click throttling and the
 * consent status in the same way as in ImageDetailActivity.
 */
package norvatix.photo.android.app.addquick;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ImageGridActivity extends androidx.fragment.app.FragmentActivity
        implements BucketListFragment.BucketSelectListener, View.OnClickListener {

    AdView adView;
    boolean adAllowed = true;
    int adOpenCount = 0;
    private final int modeBuckets = 1;
    private final int modeImages = 2;
    /**
     * Tracks which screen is showing. It is saved in onSaveInstanceState and restored in onCreate,
     * so the title button and back key still act correctly after recreation.
     */
    private int currentMode = modeBuckets;
    private String lastBucketName;
    private int lastBucketId;
    private int lastImageId = 0;
    /**
     * Static handle set at the end of a successful onCreate. ImageDetailActivity finishes it when
     * edit is chosen, and onDestroy clears it.
     */
    public static Activity instance;
    int selectedBucketId;
    String selectedBucketName;

    /**
     * Converts the stored dp height to pixels (times density, truncated). The AdView always exists
     * afterwards, so onDestroy can destroy it.
     */
    private void setupAdBanner(RelativeLayout adsSpaceLo, RelativeLayout adViewContainer, String adUnitId){
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int bannerSpaceHeight = (int)(AppUtils.getAdBannerAreaHeight(getApplicationContext() ) * metrics.density );
        ViewGroup.LayoutParams params = adsSpaceLo.getLayoutParams();
        params.height = bannerSpaceHeight;
        adsSpaceLo.setLayoutParams(params);
        adView = new AdView(this);
        adViewContainer.addView(adView);
        loadBannerAd(adViewContainer, adUnitId);
    }

    /**
     * Returns with an empty AdView when throttled or when the status is -10. Status 10 gets a
     * standard request, and every other value gets the "npa" = "1" non-personalized extra.
     */
    private void loadBannerAd(RelativeLayout adContainer, String adUnitId){
        long loadTime = System.currentTimeMillis();
        adAllowed = AppUtils.checkAdSafety(getApplicationContext(), loadTime);
        if(!adAllowed){ return; }
        int gdprAdStatus = GdprPrefs.getEffectiveGdprStatus(getApplicationContext());
        if(gdprAdStatus == -10){ return; }
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getAdSize());
        AdRequest adRequest;
        AdRequest.Builder builder = new AdRequest.Builder();
        if(gdprAdStatus == 10){
            adRequest = builder.build();
        }else{ // 0 or other
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        adView.setAdListener(new ImageGridAdListener(this, adContainer));
        adView.loadAd(adRequest);
    }

    /**
     * Reads what ImageDetailActivity.saveLastGridState wrote. Missing keys keep the current bucket
     * id, an empty name and image id 0; any error leaves the result false.
     */
    private boolean restoreLastState(){
        boolean isLastGrid = false;
        try{
            SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            isLastGrid = savedSettings.getBoolean(getString(R.string.set_last_Grid_set), false);
            lastBucketId = savedSettings.getInt(getString(R.string.set_last_BucketId), lastBucketId);
            lastBucketName = savedSettings.getString(getString(R.string.set_last_BucketName), "");
            lastImageId = savedSettings.getInt(getString(R.string.set_last_ImageId), 0);
        }catch (Exception e){
            e.getMessage();
        }
        return isLastGrid;
    }

    /**
     * Fallback for a failed fragment setup: stores the setvalue_no_uri string as the image URI,
     * then switches to ACrop and finishes this activity.
     */
    private void resetImageUriAndOpenCrop() {
        try{
            SharedPreferences savedSettings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putString(getResources().getString(R.string.set_img_uri),
                    getResources().getString(R.string.setvalue_no_uri));
            editor.apply();
        }catch (Exception e){
            e.getMessage();
        }
        Intent newIntent = new Intent(getApplicationContext(), ACrop.class);
        startActivity(newIntent);
        finish();
    }

    /**
     * Screen width in dp for the adaptive banner; for example 1440 px at density 3.5 gives 411 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void setupBackButton(){
        findViewById(R.id.album_top_totop).setOnClickListener(this);
    }

    /**
     * addToBackStack lets showBucketList return to the bucket list with a single popBackStack.
     */
    @Override
    public void onBucketSelected(int bucketId, String bucketName) {
        selectedBucketId = bucketId;
        selectedBucketName = bucketName;
        currentMode = modeImages;
        TextView text = findViewById(R.id.album_top_title);
        text.setText(bucketName);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.album_fragment, ImageGridFragment.newInstance(bucketId, bucketName, false, 0, 1));
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Pops one back-stack entry, the grid pushed by onBucketSelected or onCreate. It also clears
     * the last-grid flag so the next launch starts at the bucket list.
     */
    public void showBucketList(){
        currentMode = modeBuckets;
        TextView text = findViewById(R.id.album_top_title);
        text.setText(getString(R.string.select_bucket));
        getSupportFragmentManager().popBackStack();
        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = savedSettings.edit();
        editor.putBoolean(getString(R.string.set_last_Grid_set), false);
        editor.apply();
    }

    /**
     * Starts ATop and finishes this activity.
     */
    public void openTopActivity(){
        Intent intent = new Intent(getApplicationContext(), ATop.class);
        startActivity(intent);
        finish();
    }

    /**
     * Only the title button is handled: in image mode it returns to the bucket list, and in bucket
     * mode it opens ATop.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if( currentMode == modeBuckets) {
            if (id == R.id.album_top_totop) {
                openTopActivity();
            }
        }else if ( currentMode == modeImages ){
            if (id == R.id.album_top_totop) {
                showBucketList();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if( currentMode == modeBuckets) {
                openTopActivity();
            }else if( currentMode == modeImages ){
                showBucketList();
            }
            return true;
        }
        return false;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aalbum);
        RelativeLayout adsSpaceLo = findViewById(R.id.album_ads_space);
        RelativeLayout adViewContainer = findViewById(R.id.ad_view_container);
        setupAdBanner(adsSpaceLo, adViewContainer, getString(R.string.ad_gall_banner_id));
        // After recreation the fragment manager restores the fragments itself, so only the mode is
        // read back.
        if (savedInstanceState != null) {
            currentMode = savedInstanceState.getInt("currentMode", modeBuckets);
        }

        try{
            // The tag check keeps the bucket list from being added twice when fragments were
            // restored. restoreLastState runs only in this first-creation branch.
            if (getSupportFragmentManager().findFragmentByTag("ImageGridActivity") == null) {
                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.album_fragment, new BucketListFragment(),  "ImageGridActivity");
                ft.commit();
                boolean lastGrid = restoreLastState();
                // The saved grid replaces the list in a second transaction that goes on the back
                // stack, so back returns to the list.
                if( lastGrid ){
                    currentMode = modeImages;
                    TextView text = findViewById(R.id.album_top_title);
                    text.setText(lastBucketName);
                    androidx.fragment.app.FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
                    ft2.replace(R.id.album_fragment,
                            ImageGridFragment.newInstance(lastBucketId, lastBucketName, false, lastImageId, 1));
                    ft2.addToBackStack(null);
                    ft2.commit();
                }
            }
        }catch (Exception e){
            // Returns before setupBackButton runs and before instance is set, since this activity
            // is finishing.
            resetImageUriAndOpenCrop();
            return;
        }
        setupBackButton();
        instance = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentMode", currentMode);
    }

    @Override
    protected void onDestroy() {
        // Releases the ad, then finishes the activity held in the static field and clears it.
        adView.destroy();
        try{
            if (instance != null) {
                instance.finish();
            }
        }catch (Exception e){
            // Intentionally empty
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
