/*
 * Shows a picture in a CropView so the user can set a crop frame, then hands over to AEdit or goes
 * back to ATop. The picture's URI comes from the set_img_uri default preference. If nothing is
 * stored, the system picker opens, and its result is saved to that preference before it is loaded.
 * The aspect TextViews in crop_aspect_items all route through onClick to setAspect, and
 * selectedAspectId tracks which one is highlighted. Leaving by confirm or exit first finishes the
 * screens named by the from_activity extra and ImageDetailActivity. cropView stays null until a
 * load succeeds in building one, and every action that needs it checks for that.
 */
package norvatix.photo.android.app.addquick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Crop screen: shows the stored picture in a CropView, with an aspect menu and a banner. Confirm
 * stores the frame and opens AEdit, exit goes back to ATop.
 */
public class ACrop extends Activity implements View.OnClickListener {

    /**
     * Parent of the CropView. loadImage swaps children here, and onDestroy clears it.
     */
    private RelativeLayout editLayout;
    /**
     * Replaced on each load, with the old instance released first. It is null before the first
     * load, and setAspect, confirmCrop and the confirm click return early in that case.
     */
    private CropView cropView;

    // Ad Settings
    AdView bannerAd;
    /**
     * Holds the last result of AppUtils.checkAdSafety from loadBanner.
     */
    boolean adAllowed = true;
    int adOpenCount = 0;

    /**
     * The screen that opened ImageDetailActivity (0: ATop, 1: ImageGridActivity), -1 when the
     * extra is missing.
     */
    private int fromActivity;
    /**
     * Must name a TextView in the layout, because selectAspectItem casts whatever id it holds.
     */
    private int selectedAspectId = R.id.crop_aspect_free;
    private final int pickRequestCode = 111;
    private final int contentRequestCode = 112;

    /**
     * Called first in onCreate, so the ad area has its pixel height before the crop views are
     * bound.
     */
    private void setupBanner(RelativeLayout adSpace, RelativeLayout adContainer, String adUnitId) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The area height is in dp, e.g. 50 at density 2.0 gives 100 px.
        int adSpaceHeight = (int) (AppUtils.getAdBannerAreaHeight(getApplicationContext()) * dm.density);
        ViewGroup.LayoutParams params = adSpace.getLayoutParams();
        params.height = adSpaceHeight;
        adSpace.setLayoutParams(params);

        // Created even when no request will be sent, so onDestroy can call destroy() on it
        // unconditionally.
        bannerAd = new AdView(this);
        adContainer.addView(bannerAd);

        loadBanner(adContainer, adUnitId);
    }

    private void loadBanner(RelativeLayout adContainer, String adUnitId) {
        // A false result leaves an empty AdView.
        adAllowed = AppUtils.checkAdSafety(getApplicationContext(), System.currentTimeMillis());
        if (!adAllowed) return;

        int gdprStatus = GdprPrefs.getEffectiveGdprStatus(getApplicationContext());
        // -10 skips the request. 10 sends a plain one, other values add npa=1.
        if (gdprStatus == -10) return;

        // The unit id and size are set only once both gates have passed.
        bannerAd.setAdUnitId(adUnitId);
        bannerAd.setAdSize(getAdSize());

        AdRequest adRequest;
        if (gdprStatus == 10) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        bannerAd.setAdListener(new CropAdListener(this, adContainer));
        bannerAd.loadAd(adRequest);
    }

    /**
     * Converts screen width to dp for the adaptive banner. For example, 1080 px at density 3.0
     * gives 360.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Width in dp, truncated.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Uses the Material dialog theme on API 21 and above, and the device default dialog theme
     * below that.
     */
    private AlertDialog.Builder newDialogBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog));
        else
            return new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
    }

    /**
     * Any child of crop_aspect_items that is not exit or confirm reaches the default branch of
     * onClick, and through it setAspect.
     */
    private void bindClickListeners() {
        findViewById(R.id.crop_exit).setOnClickListener(this);
        findViewById(R.id.crop_confirm).setOnClickListener(this);
        ViewGroup aspects = findViewById(R.id.crop_aspect_items);
        for (int i = 0; i < aspects.getChildCount(); i++) {
            aspects.getChildAt(i).setOnClickListener(this);
        }
        // Highlights the initial aspect item, which is the free item unless selectedAspectId was
        // changed earlier.
        selectAspectItem(selectedAspectId);
    }

    // load the picture into a new CropView.
    private void loadImage(Uri uri) {
        // The old view is removed and released before the new one is built, so only one CropView
        // is attached at a time.
        if (cropView != null) {
            editLayout.removeView(cropView);
            cropView.release();
        }
        // A failed load calls onImageLoadFailed() from inside the constructor.
        cropView = new CropView(this, uri);
        editLayout.addView(cropView);
        // Only the highlight goes back to the free item here; setCropAspect is not called.
        selectAspectItem(R.id.crop_aspect_free);
    }

    /**
     * First resets the previous item to the base colour, then stores and highlights the new id.
     * Both ids must be TextViews.
     */
    private void selectAspectItem(int id) {
        ((TextView) findViewById(selectedAspectId)).setTextColor(ContextCompat.getColor(this, R.color.btn_base_color));
        selectedAspectId = id;
        ((TextView) findViewById(id)).setTextColor(ContextCompat.getColor(this, R.color.btn_selected_color));
    }

    /**
     * Maps an aspect item id to a CropView constant. Any id not listed, crop_aspect_free included,
     * gets ASPECT_FREE. Does nothing when no picture is loaded.
     */
    private void setAspect(int id) {
        if (cropView == null) return;
        int aspect;
        switch (id) {
            case R.id.crop_aspect_original: aspect = cropView.ASPECT_ORIGINAL; break;
            case R.id.crop_aspect_1_1: aspect = cropView.ASPECT_1_1; break;
            case R.id.crop_aspect_3_4: aspect = cropView.ASPECT_3_4; break;
            case R.id.crop_aspect_4_3: aspect = cropView.ASPECT_4_3; break;
            case R.id.crop_aspect_4_5: aspect = cropView.ASPECT_4_5; break;
            case R.id.crop_aspect_5_4: aspect = cropView.ASPECT_5_4; break;
            case R.id.crop_aspect_3_2: aspect = cropView.ASPECT_3_2; break;
            case R.id.crop_aspect_2_3: aspect = cropView.ASPECT_2_3; break;
            case R.id.crop_aspect_9_16: aspect = cropView.ASPECT_9_16; break;
            case R.id.crop_aspect_16_9: aspect = cropView.ASPECT_16_9; break;
            case R.id.crop_aspect_1_2: aspect = cropView.ASPECT_1_2; break;
            case R.id.crop_aspect_2_1: aspect = cropView.ASPECT_2_1; break;
            default: aspect = cropView.ASPECT_FREE; break;
        }
        cropView.setCropAspect(aspect);
        // The highlight is moved only after the aspect has been applied.
        selectAspectItem(id);
    }

    /**
     * Sets only a positive button; dismissing the dialog leaves the crop screen as it is.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder dialog = newDialogBuilder();
        dialog.setMessage(getString(R.string.crop_confirm_message));
        dialog.setPositiveButton(getString(R.string.crop_confirm), new CropConfirmClickListener(this));
        dialog.create();
        dialog.show();
    }

    private void showFinishDialog() {
        AlertDialog.Builder dialog = newDialogBuilder();
        dialog.setMessage(getString(R.string.really_finish));
        dialog.setPositiveButton(getString(R.string.yes), new CropExitClickListener(this));
        // A null listener means "No" just dismisses the dialog.
        dialog.setNegativeButton(getString(R.string.no), null);
        dialog.create();
        dialog.show();
    }

    final void pickImage() {
        // Below API 19 the picker uses ACTION_PICK, otherwise ACTION_GET_CONTENT. Both request
        // codes are handled the same way in onActivityResult.
        Intent intent;
        int reqCode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            reqCode = pickRequestCode;
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            reqCode = contentRequestCode;
        }
        startActivityForResult(intent, reqCode);
    }

    /**
     * Stores the frame and opens AEdit, finishing the screens that led here.
     */
    final void confirmCrop() {
        // With no picture loaded, the screen stays open.
        if (cropView == null) return;
        // The frame is stored before AEdit is started.
        cropView.saveCropRect();
        Intent intent = new Intent(getApplicationContext(), AEdit.class);
        intent.putExtra("From_ACropActivity_Cropped", true);
        // Runs before startActivity, so the earlier screens are already finishing when AEdit
        // opens.
        finishPreviousScreens();
        startActivity(intent);
        finish();
    }

    /**
     * Finishes the screens that led here.
     */
    private void finishPreviousScreens() {
        // As ImageDetailActivity.openEditActivity: a missing instance throws and is ignored.
        try {
            // With fromActivity at -1, both checks fail and neither screen is finished.
            if (fromActivity == 0) ATop.activeInstance.finish();
            if (fromActivity == 1) ImageGridActivity.instance.finish();
        } catch (Exception e) {
            // Intentionally empty
        }
        // Kept outside the try block so that ImageDetailActivity is still finished when one of the
        // lookups above throws.
        if (ImageDetailActivity.instance != null) {
            ImageDetailActivity.instance.finish();
        }
    }

    /**
     * Goes back to the top screen, as AEdit.openTopScreen does, finishing the screens that led
     * here.
     */
    final void exitCrop() {
        // CALL_TOP=true is passed to the new ATop.
        Intent intent = new Intent(getApplicationContext(), ATop.class);
        intent.putExtra("CALL_TOP", true);
        finishPreviousScreens();
        startActivity(intent);
        finish();
    }

    /**
     * Public so CropView can report a failed load. The isFinishing guard stops a dialog from
     * opening on a screen that is closing. Both the Back button and cancelling the dialog go to
     * their listeners.
     */
    public void onImageLoadFailed() {
        if (isFinishing()) return;
        AlertDialog.Builder dialog = newDialogBuilder();
        dialog.setMessage(getString(R.string.error_load_img_for_top));
        dialog.setPositiveButton(getString(R.string.back), new CropExitClickListener(this));
        dialog.setOnCancelListener(new CropCancelListener(this));
        dialog.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        if (requestCode != pickRequestCode && requestCode != contentRequestCode) return;

        if (resultCode == RESULT_OK) {
            // A RESULT_OK answer can still arrive without data or without a URI; both cases show
            // the load error.
            Uri uri = data == null ? null : data.getData();
            if (uri == null) {
                onImageLoadFailed();
                return;
            }
            // Stored so AEdit, which reads set_img_uri, finds a picture after the crop.
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit() writes synchronously, so the URI is stored before loadImage runs.
                pref.edit().putString(getString(R.string.set_img_uri), uri.toString()).commit();
            } catch (Exception ex) {
                // ignore
            }
            loadImage(uri);
        } else if (cropView == null) {
            // nothing to crop: leave.
            exitCrop();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_exit:
                exitCrop();
                break;
            case R.id.crop_confirm:
                // Confirm does nothing until a picture is loaded.
                if (cropView != null) showConfirmDialog();
                break;
            default:
                // Covers every aspect item, since bindClickListeners gave them all this listener.
                setAspect(v.getId());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acrop);

        setupBanner(findViewById(R.id.crop_ads_space),
                findViewById(R.id.ad_view_container),
                getString(R.string.ad_crop_banner_id));

        editLayout = findViewById(R.id.crop_edit_layout);
        bindClickListeners();

        // Defaults to -1 when the extra is missing, and then finishPreviousScreens skips both
        // lookups.
        fromActivity = getIntent().getIntExtra("from_activity", -1);

        Uri imageUri = null;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // When the key is missing, the no-uri string is returned, and the check below treats
            // it as nothing stored.
            imageUri = Uri.parse(pref.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
        } catch (Exception ex) {
            // ignore
        }

        // The no-uri string means nothing is stored, so the picker opens instead.
        if (imageUri != null && !imageUri.toString().equals(getString(R.string.setvalue_no_uri))) {
            loadImage(imageUri);
        } else {
            // The picker's answer arrives in onActivityResult. A cancel with no picture loaded
            // leaves through exitCrop.
            pickImage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Non-null here because setupBanner always creates it in onCreate.
        bannerAd.destroy();
        if (cropView != null)
            cropView.release();
        cropView = null;
        editLayout.removeAllViews();
        // Nulled after removeAllViews, so nothing in this activity touches the layout after
        // destroy.
        editLayout = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and asks before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showFinishDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
