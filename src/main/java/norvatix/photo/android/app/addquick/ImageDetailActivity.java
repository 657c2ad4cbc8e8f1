/*
 * Full-screen pager over the images in ImageItemStore.items, with a banner ad and edit, crop and
 * cancel buttons. onCreate sizes the ad area, builds an ImageFetcher scaled to the screen and
 * attaches the pager. It then reads the bucket and position extras and stores them through
 * saveLastGridState, so ImageGridActivity can reopen the same grid. Edit and crop first store the
 * current image's content URI under set_img_uri, then start AEdit or ACrop. The fetcher is paused
 * in onPause, resumed in onResume, and its cache is closed and cleared in onDestroy.
 */
package norvatix.photo.android.app.addquick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import norvatix.photo.android.app.addquick.data.ImageItemStore;

public class ImageDetailActivity extends androidx.fragment.app.FragmentActivity implements View.OnClickListener {

    private norvatix.photo.android.app.addquick.b.ImageFetcher imageFetcher;

    private ImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Static handle set only in openCropActivity; onDestroy finishes whatever it holds and then
     * clears it.
     */
    public static Activity instance;

    private int bucketId;
    private String bucketName;
    private int lastImageId;
    /**
     * Decides which caller gets finished on edit: 0 finishes ATop.activeInstance and 1 finishes
     * ImageGridActivity.instance. It is -1 when the extra is absent, and it also chooses what
     * saveLastGridState stores.
     */
    private int fromActivity;

    boolean adAllowed = true;
    int adOpenCount = 0;
    AdView adView;
    private final int editMode = 0;
    private final int cropMode = 1;

    /**
     * The stored height is in dp, so it is multiplied by density and truncated; for example 50 dp
     * at density 2.75 gives 137 px. The AdView is created and added even when loadBannerAd returns
     * early, so onDestroy can always call destroy on it.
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
     * Loads nothing, leaving the AdView empty, when click throttling blocks ads or the effective
     * consent status is -10. Status 10 sends a plain request. Every other value adds the "npa" =
     * "1" extra, which asks AdMob for non-personalized ads.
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
        adView.setAdListener(new ImageDetailAdListener(this, adContainer));
        adView.loadAd(adRequest);
    }

    private void saveUriAndNavigate(int type) {
        int currentPos = viewPager.getCurrentItem();
        String uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageItemStore.items.get(currentPos).getImageId()).toString();
        try{
            Resources resources = getResources();
            SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putString(resources.getString(R.string.set_img_uri), uri);
            editor.commit();
        }catch (Exception e){
            // Intentionally empty
        }
        if (type == editMode) {
            openEditActivity();
        } else {
            openCropActivity();
        }
    }

    /**
     * Screen width in dp for the adaptive banner; for example 1080 px at density 2.625 gives 411
     * dp after truncation.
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

    private void setClickListeners() {
        findViewById(R.id.detail_image_enter).setOnClickListener(this);
        findViewById(R.id.detail_image_cancel).setOnClickListener(this);
        findViewById(R.id.detail_image_crop).setOnClickListener(this);
    }

    /**
     * Passes fromActivity on and keeps this activity open behind crop, recording it in the static
     * instance.
     */
    private void openCropActivity() {
        Intent intent = new Intent(getApplicationContext(), ACrop.class);
        intent.putExtra("from_activity", fromActivity);
        instance = this;
        startActivity(intent);
    }

    /**
     * Finishes the caller picked by fromActivity, starts AEdit, then finishes itself. Exceptions,
     * such as one from a null static instance, are swallowed so navigation continues.
     */
    private void openEditActivity() {
        Intent newIntent = new Intent(getApplicationContext(), AEdit.class);
        if( fromActivity == 0 ){
            try{
                ATop.activeInstance.finish();
            }catch(Exception e){
                e.getMessage();
            }
        }
        if( fromActivity == 1 ){
            try{
                ImageGridActivity.instance.finish();
            }catch(Exception e){
                // Intentionally empty
            }
        }
        startActivity(newIntent);
        finish();
    }

    /**
     * When fromActivity is 0, the last-grid flag is cleared. Any other value, including -1, stores
     * the bucket and image so ImageGridActivity.restoreLastState reopens that grid.
     */
    private void saveLastGridState(){
        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = savedSettings.edit();
        if( fromActivity == 0 ){
            editor.putBoolean(getString(R.string.set_last_Grid_set), false);
        }else{
            editor.putBoolean(getString(R.string.set_last_Grid_set), true);
            editor.putInt(getString(R.string.set_last_BucketId), bucketId);
            editor.putString(getString(R.string.set_last_BucketName), bucketName);
            editor.putInt(getString(R.string.set_last_ImageId), lastImageId);
        }
        editor.apply();
    }

    public norvatix.photo.android.app.addquick.b.ImageFetcher getImageFetcher() {
        return imageFetcher;
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public void onClick(View v) {
        // Every click, including the three buttons, toggles the low-profile system UI before the
        // button's action runs.
        if ((viewPager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        switch (v.getId()) {
            case R.id.detail_image_enter:
                saveUriAndNavigate(editMode);
                break;
            case R.id.detail_image_crop:
                saveUriAndNavigate(cropMode);
                break;
            case R.id.detail_image_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        final int thumbScale = 2;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        RelativeLayout adsSpaceLo = findViewById(R.id.detail_ads_space);
        RelativeLayout adViewContainer = findViewById(R.id.ad_view_container);
        setupAdBanner(adsSpaceLo, adViewContainer, getString(R.string.ad_detail_banner_id));
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int heightPixels = dm.heightPixels;
        int widthPixels = dm.widthPixels;
        int longer = ((heightPixels > widthPixels) ? heightPixels : widthPixels);
        int shorter = ((heightPixels < widthPixels) ? heightPixels : widthPixels);
        // The size given to ImageFetcher is half the longer screen side. Screens whose shorter
        // side is above 480 and at most 720 px get two thirds instead: 1280x720 gives (1280/3)*2 =
        // 852 rather than 640, while 1920x1080 gives 960. Integer division truncates at each step.
        int longerThumbnailSize = (longer/thumbScale);
        if (shorter > 480 && shorter <= 720){
            longerThumbnailSize = (longer/3) * 2;
        }
        norvatix.photo.android.app.addquick.util.ImageCache.ImageCacheParams cacheParams =
                new norvatix.photo.android.app.addquick.util.ImageCache.ImageCacheParams(this, "images");
        cacheParams.setMemCacheSizePercent(0.25f);
        imageFetcher = new norvatix.photo.android.app.addquick.b.ImageFetcher(this, longerThumbnailSize);
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        imageFetcher.setImageFadeIn(false);
        // The page count is fixed here from the list size, but getItem reads the list at each
        // position, so ImageItemStore.items must not shrink while this pager is shown.
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), ImageItemStore.items.size());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Missing extras default to -1 (bucketName to null); with no position, the pager stays on
        // the first page.
        int pagerPosition = getIntent().getIntExtra("extra_image", -1);
        bucketId = getIntent().getIntExtra("bucket_id", -1);
        bucketName = getIntent().getStringExtra("bucket_name");
        lastImageId = getIntent().getIntExtra("position_image", -1);
        fromActivity = getIntent().getIntExtra("from_activity", -1);
        if (pagerPosition != -1) {
            viewPager.setCurrentItem(pagerPosition);
        }
        setClickListeners();
        // Runs last because it needs the extras read above.
        saveLastGridState();
    }

    @Override
    protected void onDestroy() {
        // The ad view is released first, then the fetcher's cache is closed and cleared.
        adView.destroy();
        imageFetcher.closeCache();
        imageFetcher.clearCache();
        try{
            if (instance != null) {
                // Finishes whatever activity the static field still holds, ignoring any error,
                // before the field is cleared.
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
        // Fetch work stays paused and the fetcher's cache is flushed while the activity is not in
        // the foreground.
        imageFetcher.setPauseWork(true);
        imageFetcher.flushCache();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageFetcher.setPauseWork(false);
    }

    /**
     * Builds each page on demand as an ImageDetailFragment for the content URI of the image at
     * that position. FragmentStatePagerAdapter saves and drops pages that leave the kept range.
     */
    private class ImagePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private final int size;
        public ImagePagerAdapter(androidx.fragment.app.FragmentManager fm, int size) {
            super(fm);
            this.size = size;
        }
        @Override
        public int getCount() {
            return size;
        }
        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    norvatix.photo.android.app.addquick.data.ImageItemStore.items.get(position).getImageId()).toString());
        }
    }

}
