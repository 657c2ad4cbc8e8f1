/*
 * Runs the photo editing screen: the image from the stored URI, or one the user picks, is loaded
 * into a GraffitiView, edited through menus, and saved as a JPEG. onCreate sets up the ads, reads
 * the preferences, binds the buttons to the single onClick handler, sizes the menus, and then
 * starts LoadImageTask. That task builds the GraffitiView and the thumbnail on a worker thread and
 * attaches them on the UI thread. onClick switches the sub menus and passes flip, zoom, blur,
 * filter and reset commands to the GraffitiView. Saving goes through SaveImageTask: it takes the
 * rendered bitmap on the UI thread, writes the file on a worker thread, and hands the result to
 * onSaveFinished, which shares the file and opens the save screen or an ad. The graffitiView,
 * saveBitmap and the loading and loadOk flags are shared between the activity, its tasks and
 * outside callbacks.
 */
package norvatix.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements View.OnClickListener so that one switch in onClick handles every button that
 * bindViews registers.
 */
public class AEdit extends Activity implements View.OnClickListener {

    /**
     * Container that holds the GraffitiView; setImageSize resizes it to the image. It is set to
     * null in onDestroy.
     */
    private RelativeLayout editLayout;
    /**
     * Stays null until an image loads, so each handler checks it first. It is package-visible
     * because LoadImageTask assigns it from its worker thread.
     */
    GraffitiView graffitiView;

    // Ad Settings
    private InterstitialAd interstitialAd;
    /**
     * Created in setupBannerAd and destroyed in onDestroy, so it is non-null for the whole life of
     * the activity.
     */
    AdView bannerAd;
    /**
     * Result of the time-based check in loadBannerAd; when it is false, no banner request is made.
     */
    boolean adAllowed=true;
    int adOpenCount = 0;

    /**
     * Rendered image being saved. SaveImageTask.onPreExecute sets it and saveBitmapToFile writes
     * it; it is recycled before the next save and in onDestroy, both under the activity's lock.
     */
    private Bitmap saveBitmap;
    /**
     * Small square preview that all eleven filter buttons share, each drawing it with its own
     * color filter.
     */
    private Bitmap thumbnailBitmap;
    /**
     * Id of the sub menu currently shown; it starts as the filter menu and changes only in onClick
     * and onActivityResult.
     */
    private int subMenuId;
    /**
     * Icon and text ids of the highlighted main menu item; selectMenuItem clears these before it
     * replaces them, so they must hold real view ids before its first call.
     */
    private int menuIconId;
    private int menuTextId;
    /**
     * Current and previous blur option ids; selectBlurType highlights the current pair and clears
     * the previous pair.
     */
    int blurIconId;
    int blurTextId;
    int prevBlurIconId;
    int prevBlurTextId;
    /**
     * Progress that the seekbar_sat bar returns to on reset. It starts from the bar's layout value
     * and is updated by setFilterMode and resetContrast.
     */
    int filterValue;
    /**
     * Becomes true only after initInterstitialAd has created and started loading the ad, so
     * onSaveFinished never shows an ad that was never set up.
     */
    private boolean interstitialReady = false;
    /**
     * True between onResume and onStop; onSaveFinished leaves this screen only while it is true.
     */
    private boolean visible = true;
    /**
     * onKeyDown shows the finish dialog only while backState equals this default; onSaveFinished
     * sets it back to the default.
     */
    private final int defaultBackState=12;
    private int backState=defaultBackState;
    /**
     * Compile-time constants, so they can serve as case labels in showConfirmDialog.
     */
    private final int finishDialogId=22;
    private final int clearDialogId=23;
    /**
     * pickRequestCode is used below KitKat and contentRequestCode from KitKat on; onActivityResult
     * treats both the same way.
     */
    private final int pickRequestCode = 111;
    private final int contentRequestCode = 112;
    private final int saveRequestCode=222;
    /**
     * Absolute path of the last save target; saveBitmapToFile records it even when writing failed.
     */
    private String imagePath;
    /**
     * URI read from preferences in onCreate; LoadImageTask builds the GraffitiView from it.
     */
    private Uri imageUri;
    private boolean filterToggled=false;
    /**
     * Id of the highlighted filter button; bindViews sets it to filter_01.
     */
    private int selectedFilterId=0;
    /**
     * Rating prompt settings: askRating is forced to false outside the Japanese locale, and
     * savedCount selects every fourth save for the prompt.
     */
    private boolean askRating=true;
    /**
     * String form of the saved file's URI, passed to ASave as SEND_IMAGE_URI.
     */
    private String shareUri;
    private int savedCount;
    /**
     * True when the image came from the crop screen; it makes loadThumbnail use the crop region,
     * and pickImage clears it.
     */
    public boolean fromCrop=false;
    /**
     * onLoadFailed clears loadOk and LoadImageTask.onPostExecute checks it. While loading is true,
     * a failure is only recorded and handled when the task finishes.
     */
    boolean loadOk=true;
    boolean loading=false;
    int errorCount=0;

    // handle the recycle of the bitmap.
    private void recycleBitmap(Bitmap bitmap) {
        // Skips null and already-recycled bitmaps, so calling this twice on the same bitmap, or on
        // null, does nothing more.
        if (bitmap != null)    // if no null
            if (!bitmap.isRecycled())  // if not recycled yet
                bitmap.recycle();    // recycle it

        // Asks the runtime for a collection so the released pixel memory can be reclaimed sooner.
        System.gc();
    }

    // load Image for edit.
    private void loadImage(Uri uri) {
        // Synchronous load used after the user picks an image; the GraffitiView is built on the UI
        // thread, unlike in LoadImageTask.
        if (uri != null) {
            graffitiView = new GraffitiView(this, uri);
            // The thumbnail must exist before applyThumbnails, which also needs graffitiView to be
            // non-null because it calls resetAdjustments.
            loadThumbnail();
            editLayout.addView(graffitiView);
            graffitiView.invalidate();
            applyThumbnails();
            // Resizes the edit container to the view's width and height so the layout fits the
            // loaded image.
            setImageSize((int)graffitiView.getViewW(),(int)graffitiView.getViewH());
        }
    }

/**
 * Reserves the banner area, adds an empty AdView to the frame, and then tries to load an ad into
 * it.
 */
private void setupBannerAd(RelativeLayout adContainer, RelativeLayout adFrame, String adUnitId) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
    // The banner area height is multiplied by the screen density to get pixels; for example, 50 at
    // density 2.0 gives a 100-pixel container.
    int adFrameHeight = (int)(AppUtils.getAdBannerAreaHeight(getApplicationContext()) * dm.density);
    ViewGroup.LayoutParams adLayout = adContainer.getLayoutParams();
        adLayout.height = adFrameHeight;
    adContainer.setLayoutParams(adLayout);

    // Prepare AdView
    bannerAd = new AdView(this);
    // The AdView is added even when loadBannerAd later declines to load, so the reserved area
    // stays empty in that case.
    adFrame.addView(bannerAd);

    // load banner ad.
    loadBannerAd(adFrame, adUnitId);
    }

private void loadBannerAd(RelativeLayout adFrame, String adUnitId) {
        // The safety check uses the current time in milliseconds; a false result stops the load
        // before any ad setup.
        adAllowed = AppUtils.checkAdSafety(getApplicationContext(), System.currentTimeMillis());
        if(!adAllowed) return;

    // A status of -10 stops the load. A status of 10 builds a plain request, and any other value
    // adds npa=1, which asks AdMob for non-personalized ads.
    int gdprStatus = GdprPrefs.getEffectiveGdprStatus(getApplicationContext());

    if (gdprStatus == -10) return;
    // Set Ad Unit ID to AdView
    bannerAd.setAdUnitId(adUnitId);
    // Unit id and size must be set before loadAd; the size is the adaptive anchored width from
    // getAdSize.
    bannerAd.setAdSize(getAdSize());

    // Set Ad Request for AdMob
    AdRequest adRequest;
    if(gdprStatus==10) {
        adRequest = new AdRequest.Builder().build();
    }
    else {
        Bundle extras=new Bundle();
        extras.putString("npa","1");
        adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    // Set Ad Listener to use the callbacks below
    bannerAd.setAdListener(new EditAdListener(this,adFrame));

    // Start loading the ad in the background.
    bannerAd.loadAd(adRequest);
}


    // resize the views in the menu.
    private void setViewsWidth(ArrayList<Integer> ids, int newValue) {

        // Both loops give every view the same width; the split only divides the list. Ten ids give
        // indices 0 to 4 and 5 to 9, and five ids give 0 to 1 and 2 to 4. Every id must exist in
        // the layout, or findViewById returns null and the call fails.
        int half = ids.size() / 2;
        for (int i = 0; i < half; i++) {
            ViewGroup.LayoutParams params = findViewById(ids.get(i)).getLayoutParams();
            params.width = newValue;
            findViewById(ids.get(i)).setLayoutParams(params);
        }
        for(int i=half;i<ids.size();i++) {
            ViewGroup.LayoutParams params = findViewById(ids.get(i)).getLayoutParams();
            params.width = newValue;
            findViewById(ids.get(i)).setLayoutParams(params);
        }

    }

    // Get File of the storage to save JPEG Image.
    private File getSaveFile(String fileName) {
        // The target is the external storage root, then the app folder, then fileName. mkdir
        // creates only that last folder, and its result is not checked here.
        String folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name_folder);
        File folder = new File(folderPath);
        if (!folder.exists())
            folder.mkdir();
        return new File(folderPath, fileName);
    }

    // show dialogue to confirm finishing or clearing.
    private void showConfirmDialog(int dialogId) {
        AlertDialog.Builder dialog;

        // Material dialog theme on Lollipop and later, the device default dialog theme on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_Material_Dialog));
        else
            dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault_Dialog));

        // finishDialogId confirms leaving through EditToHomeClickListener; clearDialogId confirms
        // clearing through EditApplyClickListener. With a null "no" listener, the button just
        // dismisses the dialog.
        switch (dialogId) {
            case finishDialogId:
                dialog.setMessage(getString(R.string.really_finish));
                dialog.setPositiveButton(getString(R.string.yes), new EditToHomeClickListener(this));    // set the right button
                dialog.setNegativeButton(getString(R.string.no), null);    // set the left button
                break;
            case clearDialogId:
                dialog.setMessage(getString(R.string.really_clearall));
                dialog.setPositiveButton(getString(R.string.yes), new EditApplyClickListener(this));    // set the right button
                dialog.setNegativeButton(getString(R.string.no), null);    // set the left button
                break;

        }
        dialog.create();
        dialog.show();
    }

    /**
     * Animates only real transitions: VISIBLE only from GONE, and GONE only from VISIBLE.
     * INVISIBLE views and other vis values are left unchanged.
     */
    private void animateVisibility(int id, int vis) {
        View v=findViewById(id);
        if (vis==View.VISIBLE) {
            if (v.getVisibility()==View.GONE) {

                // The animation is attached before the visibility change so it plays as the view
                // appears or disappears.
                v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
                v.setVisibility(View.VISIBLE);
            }
        }
        else if(vis==View.GONE && v.getVisibility()==View.VISIBLE) {
            v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread after SaveImageTask: it registers and shares the file, then decides
     * what the user sees next.
     */
    private void onSaveFinished(boolean result) {
        // The scan and the share URI are computed even when result is false, using the path
        // saveBitmapToFile recorded.
        scanMediaFile(imagePath);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
        {
            File shareFile=new File(imagePath);
            Uri shareFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", shareFile);
            //locate Uri to share it to the social apps.
            shareUri = shareFileUri.toString();
        }
        else
        {
            //locate Uri to share it to the social apps.
            shareUri = "file://" + Uri.parse(imagePath);
        }

        if(result) {
            // Hides the adjust sub menu before leaving the screen; restoreSubMenu shows it again
            // when the activity is not visible.
            if(subMenuId==R.id.sub_adjust_menu)
                findViewById(R.id.sub_adjust_menu).setVisibility(View.GONE);

            if(visible)
            {
                // The prompt fires when savedCount modulo 4 is 3, that is at 3, 7, 11 and so on.
                // savedCount only changes when it is re-read from preferences after the save
                // screen returns.
                if(askRating && savedCount!=0 && savedCount%4==3)
                {
                    //check Ratings every 4 files.
                    openSaveScreen(true);
                    AppUtils.showToast(getApplicationContext(),getString(R.string.saved));
                }
                else if(interstitialReady && interstitialAd!=null && interstitialAd.isLoaded()){
                    interstitialAd.show();
                }
                else {
                    openSaveScreen(false);
                    AppUtils.showToast(getApplicationContext(),getString(R.string.saved));
                }
            }
            else {
                // When the activity is in the background, no screen is opened and only the sub
                // menu is restored.
                restoreSubMenu();
            }

        }
        else
        {
            AppUtils.showToast(getApplicationContext(),getString(R.string.error_saved));
        }
        // Restores the default back state so the back key shows the finish dialog again.
        backState=defaultBackState;

    }

    /**
     * Returns an anchored adaptive banner size for the full screen width in dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float adWidthPixels = outMetrics.widthPixels;

        float density = outMetrics.density;

        // Pixels divided by density gives dp; for example, 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }

    /**
     * Highlights the chosen blur option and clears the previous one. An id not in the switch keeps
     * the current blurIconId and blurTextId.
     */
    private void selectBlurType(int id) {
        switch (id) {
            case R.id.blur_cancel:
                blurIconId=R.id.blur_cancel;
                blurTextId=R.id.blur_txt_cancel;
                break;
            case R.id.blur_circle:
                blurIconId=R.id.blur_circle;
                blurTextId=R.id.blur_txt_circle;
                break;
            case R.id.blur_liner:
                blurIconId=R.id.blur_liner;
                blurTextId=R.id.blur_txt_liner;
                break;
            default:
                break;
        }
        ((ImageView) findViewById(blurIconId)).setColorFilter(ContextCompat.getColor(this,R.color.btn_save_color));
        ((TextView) findViewById(blurTextId)).setTextColor(ContextCompat.getColor(this,R.color.btn_save_color));

        ((ImageView) findViewById(prevBlurIconId)).clearColorFilter();
        ((TextView) findViewById(prevBlurTextId)).setTextColor(ContextCompat.getColor(this,R.color.btncolor));

        // The current pair becomes the previous pair, to be cleared on the next selection.
        prevBlurIconId=blurIconId;
        prevBlurTextId=blurTextId;
    }

    /**
     * Clears the old highlight first and applies the new one last, so passing the ids that are
     * already selected still leaves them highlighted.
     */
    private void selectMenuItem(int iconId, int textId) {
        findViewById(menuIconId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_base_color));
        findViewById(menuTextId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_base_color));
        ((ImageView) findViewById(menuIconId)).clearColorFilter();
        ((TextView) findViewById(menuTextId)).setTextColor(ContextCompat.getColor(this, R.color.btncolor));

        menuIconId = iconId;
        menuTextId = textId;

        findViewById(menuIconId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_selected_color));
        findViewById(menuTextId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_selected_color));
        ((ImageView) findViewById(menuIconId)).setColorFilter(ContextCompat.getColor(this, R.color.btn_save_color));
        ((TextView) findViewById(menuTextId)).setTextColor(ContextCompat.getColor(this, R.color.btn_save_color));
    }

    private void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Started for a result, so returning from ASave goes to the saveRequestCode branch of
     * onActivityResult.
     */
    private void openSaveScreen(boolean rating) {
        Intent intent = new Intent(getApplicationContext(), ASave.class);
        intent.putExtra("SEND_IMAGE_URI", shareUri);
        intent.putExtra("SEND_AKE_RATING", rating);
        startActivityForResult(intent, saveRequestCode);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    /**
     * Walks the view tree depth-first, removing drawables, the background and the click,
     * long-click and key listeners from every view.
     */
    public static void cleanupView(View view) {

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
            imageView.setContentDescription(null);
        }
        view.setBackgroundDrawable(null);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup=(ViewGroup)view;
            int childCount=viewGroup.getChildCount();
            // Each child of a group is cleaned by the same method before the group's own listeners
            // are removed.
            for(int i=0;i<childCount;i++) {
                cleanupView(viewGroup.getChildAt(i));
            }
        }

        // Clear the event handlers.
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    /**
     * Must run after setContentView; it stores the edit container and routes each menu, move,
     * blur, filter and reset button to onClick.
     */
    private void bindViews() {
        editLayout = findViewById(R.id.layout_edit);

        //main
        findViewById(R.id.m_img_blur).setOnClickListener(this);
        findViewById(R.id.m_img_adjust).setOnClickListener(this);
        findViewById(R.id.m_img_filter).setOnClickListener(this);
        findViewById(R.id.m_img_photo).setOnClickListener(this);
        findViewById(R.id.m_img_save).setOnClickListener(this);

        //moving
        findViewById(R.id.move_btn_flip_h).setOnClickListener(this);
        findViewById(R.id.move_btn_flip_v).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_btn_center_up).setOnClickListener(this);

        //blur
        findViewById(R.id.blur_cancel).setOnClickListener(this);
        findViewById(R.id.blur_circle).setOnClickListener(this);
        findViewById(R.id.blur_liner).setOnClickListener(this);

        //moving_txt
        findViewById(R.id.move_txt_flip_h).setOnClickListener(this);
        findViewById(R.id.move_txt_flip_v).setOnClickListener(this);
        findViewById(R.id.move_txt_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_txt_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_txt_center_up).setOnClickListener(this);

        //blur_txt
        findViewById(R.id.blur_txt_cancel).setOnClickListener(this);
        findViewById(R.id.blur_txt_circle).setOnClickListener(this);
        findViewById(R.id.blur_txt_liner).setOnClickListener(this);

        //filter
        findViewById(R.id.filter_00).setOnClickListener(this);
        findViewById(R.id.filter_01).setOnClickListener(this);
        findViewById(R.id.filter_02).setOnClickListener(this);
        findViewById(R.id.filter_03).setOnClickListener(this);
        findViewById(R.id.filter_04).setOnClickListener(this);
        findViewById(R.id.filter_05).setOnClickListener(this);
        findViewById(R.id.filter_06).setOnClickListener(this);
        findViewById(R.id.filter_07).setOnClickListener(this);
        findViewById(R.id.filter_08).setOnClickListener(this);
        findViewById(R.id.filter_09).setOnClickListener(this);
        findViewById(R.id.filter_10).setOnClickListener(this);

        // Starting at filter_01 means the first tap on filter 1 only flips filterToggled instead
        // of switching filters.
        selectedFilterId=R.id.filter_01;

        //color
        findViewById(R.id.img_cancel_clearly).setOnClickListener(this);
        findViewById(R.id.img_cancel_bright).setOnClickListener(this);
        findViewById(R.id.img_cancel_saturation).setOnClickListener(this);
        findViewById(R.id.img_cancel_sat).setOnClickListener(this);

        ((SeekBar) findViewById(R.id.seekbar_blur_alpha)).setOnSeekBarChangeListener(new PaintAlphaSeekListener(this));
        ((SeekBar) findViewById(R.id.seekbar_bright)).setOnSeekBarChangeListener(new BrightnessSeekListener(this));
        ((SeekBar) findViewById(R.id.seekbar_sat)).setOnSeekBarChangeListener(new EffectSeekListener(this));
        // The first value seekbar_sat returns to is the progress set in the layout.
        filterValue=((SeekBar) findViewById(R.id.seekbar_sat)).getProgress();

        ((SeekBar) findViewById(R.id.seekbar_saturation)).setOnSeekBarChangeListener(new SaturationSeekListener(this));
    }

    //can select correct only filters.
    private void selectFilter(int filterIndex) {
        // Builds a two-digit id name, for example 3 gives "filter_03" and 10 gives "filter_10",
        // and resolves it at run time through getIdentifier.
        String idName = "filter_" + (filterIndex<10 ? "0"+filterIndex : filterIndex);
        int id=getResources().getIdentifier(idName, "id", getPackageName());

        // a different filter is selected.
        if(selectedFilterId!=id) {
            if (graffitiView != null) {
                filterValue = graffitiView.setFilterMode(filterIndex);
            }
            // display the new select.
            findViewById(id)
                    .setBackgroundColor(ContextCompat.getColor(this, (filterIndex==0)?R.color.light_gray : R.color.btn_save_color));
            // hidden previous select.
            findViewById(selectedFilterId)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.btn_selected_color));
            selectedFilterId=id;
            // Filter 0 returns before the toggle is cleared, and tapping filter 0 again never
            // flips it.
            if(filterIndex==0) return;
            filterToggled=false;

            return;
        }
        if(filterIndex==0) return;

        // Tapping an already selected filter other than 0 flips filterToggled.
        filterToggled=!filterToggled;

    }

    /**
     * Skipped entirely for status -10; then interstitialAd stays null and interstitialReady stays
     * false.
     */
    private void initInterstitialAd() {

        int gdprStatus = GdprPrefs.getEffectiveGdprStatus(getApplicationContext());
        if (gdprStatus == -10) return;

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
        // EditAdCloseListener receives this activity and handles the ad's callbacks.
        interstitialAd.setAdListener(new EditAdCloseListener(this));
        loadInterstitialAd();

        // Set only after the ad object exists and its first load has started.
        interstitialReady=true;
    }

    /**
     * Shown when a pick returns no usable URI. Yes goes to EditDiscardClickListener, Cancel to
     * EditSaveClickListener, and the back key to EditCancelListener.
     */
    private void showLoadErrorDialog() {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog));
        else
            dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));

        dialog.setMessage(getString(R.string.error_load_img_for_select));
        dialog.setPositiveButton(getString(R.string.yes), new EditDiscardClickListener(this));    // set the right button
        dialog.setNegativeButton(getString(R.string.cancel), new EditSaveClickListener(this));    // set the left button
        dialog.setOnCancelListener(new EditCancelListener(this));
        dialog.create();
        dialog.show();
    }

    /**
     * Releases and clears the partly built view, so later handlers skip their graffitiView work,
     * then sends the user back to the picker.
     */
    private void onImageLoadFailed() {
        if (graffitiView!=null)
            graffitiView.release();
        graffitiView=null;
        AppUtils.showToast(getApplicationContext(),getString(R.string.error_load_img_for_select));
        pickImage();
    }

    /**
     * Builds the same consent-dependent request as the banner; it needs interstitialAd to be
     * created first.
     */
    final void loadInterstitialAd() {

        // Set Ad Request for AdMob
        int gdprStatus = GdprPrefs.getEffectiveGdprStatus(getApplicationContext());
        if (gdprStatus == -10) return;

        AdRequest adRequest;
        if(gdprStatus==10) {
            adRequest = new AdRequest.Builder().build();
        }
        else {
            Bundle extras=new Bundle();
            extras.putString("npa","1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        // Start loading the interstitialAd in the background.
        interstitialAd.loadAd(adRequest);

    }

    /**
     * Clearing fromCrop makes the picked image's thumbnail use the centered square.
     */
    final void pickImage() {
        fromCrop=false;
        // pick Image from Storage.
        Intent intent;
        int reqCode;
        // ACTION_PICK is used below KitKat and ACTION_GET_CONTENT from KitKat on, each with its
        // own request code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            reqCode=pickRequestCode;
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");// find all kind of Image
            reqCode=contentRequestCode;
        }

        // after that, move to onActivityResult().
        startActivityForResult(intent, reqCode);
    }

    /**
     * Visits the eleven filter views, filter_00 to filter_10, named the same way as in
     * selectFilter.
     */
    private void refreshFilterViews() {
        //clear Filter Imageviews cache.----
        for(int i=0;i<11;i++) {
            String name = "filter_" + (i < 10 ? "0" + i : i);
            ImageView v = findViewById(getResources().getIdentifier(name, "id", getPackageName()));
            v.refreshDrawableState();
            v.clearFocus();
        }
    }

    private void restoreSubMenu() {

        if (subMenuId == R.id.sub_adjust_menu)
            findViewById(R.id.sub_adjust_menu).setVisibility(View.VISIBLE);
    }

    /**
     * Synchronized on the activity, the same lock onDestroy holds while it recycles saveBitmap, so
     * the bitmap is not recycled during compress.
     */
    private synchronized boolean saveBitmapToFile() {

        // A recycled bitmap makes the save fail at once without creating a file.
        if (saveBitmap.isRecycled()) return false;    // the bitmap has already been released.

        boolean saveResult=false;

        // The name comes from the current time, so two saves in the same second get the same name
        // and the second overwrites the first.
        File imageFile = getSaveFile(createFileName());
        FileOutputStream out = null;

        try {
            try {
                out = new FileOutputStream(imageFile);    // FileOutputStream object.
                // JPEG at quality 100; saveResult becomes true only when compressing and closing
                // throw nothing.
                saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);    // save as file.
                out.close();
                saveResult=true;
            } catch (FileNotFoundException e) {
                // the file could not be opened.
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // When opening the stream failed, out is still null, so this close throws and the
                // exception is swallowed.
                try {
                    out.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (Exception e) {
                    // ignore
                }
        }

        // The path is recorded even when saving failed, because onSaveFinished uses it in both
        // cases.
        setImagePath(imageFile.getAbsolutePath());  // get the path of Image File
        return saveResult;

    }

    /**
     * Runs on LoadImageTask's worker thread or in loadImage, and always leaves thumbnailBitmap
     * set.
     */
    private void loadThumbnail() {
        try {
            // Both loaders get 80 as the thumbnail size; the crop version is used when the image
            // came from the crop screen.
            if(fromCrop)
                thumbnailBitmap=SavedImageLoader.loadCropRegionBitmap(this, 80.0F);
            else
                thumbnailBitmap=SavedImageLoader.loadCenteredSquare(this,80.0F);
            // If loading returns null or throws, a copy of the filter_00 image is used, so the
            // thumbnail is never null after this.
            if (thumbnailBitmap == null)
                thumbnailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.filter_00);
        }
        catch (Exception ex)
        {
            thumbnailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.filter_00);
            ex.printStackTrace();
        }
    }

    /**
     * Gives all eleven filter buttons the same thumbnail; each previews filter i through the color
     * filter the view builds for that index.
     */
    private void applyThumbnails() {
        for(int i=0;i<11;i++) {
            String n = "filter_" + (i < 10 ? "0" + i : i);
            ImageView v = findViewById(getResources().getIdentifier(n, "id", getPackageName()));
            v.setImageBitmap(thumbnailBitmap);
            if(graffitiView!=null)
                v.setColorFilter(graffitiView.createColorFilter(i));
        }
        // Called without a null check, so graffitiView must already be set; both callers meet
        // this.
        graffitiView.resetAdjustments();
    }

    /**
     * Sizes the main, move and blur menus from the display width stored in preferences.
     */
    private void setupMenuWidths() {
        //----------------- set width & height of menus-----------
        Resources res = getResources();
        //default 200
        int menuWidth=0;
        try{
            // The default is 200; if reading fails, menuWidth stays 0 and every width below
            // becomes 0.
            menuWidth= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(res.getString(R.string.set_disp_width), 200);
        }
        catch(Exception ex){
            // keep 0
        }
        // Five buttons per row share the width; for example, 1080 gives 216 each.
        int buttonWidth = menuWidth / 5;    // acquire the image size width of five Imageviews.

        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.clear();
        ids.add(R.id.m_img_blur);
        ids.add(R.id.m_img_adjust);
        ids.add(R.id.m_img_filter);
        ids.add(R.id.m_img_photo);
        ids.add(R.id.m_img_save);

        ids.add(R.id.m_txt_blur);
        ids.add(R.id.m_txt_adjust);
        ids.add(R.id.m_txt_filter);
        ids.add(R.id.m_txt_photo);
        ids.add(R.id.m_txt_save);

        setViewsWidth(ids, buttonWidth);

        ids.clear();
        ids.add(R.id.move_btn_flip_h);
        ids.add(R.id.move_btn_flip_v);
        ids.add(R.id.move_btn_zoom_in);
        ids.add(R.id.move_btn_zoom_out);
        ids.add(R.id.move_btn_center_up);

        ids.add(R.id.move_txt_flip_h);
        ids.add(R.id.move_txt_flip_v);
        ids.add(R.id.move_txt_zoom_in);
        ids.add(R.id.move_txt_zoom_out);
        ids.add(R.id.move_txt_center_up);

        setViewsWidth(ids, buttonWidth);

        ids.clear();
        ids.add(R.id.blur_cancel);
        ids.add(R.id.blur_circle);
        ids.add(R.id.blur_liner);
        ids.add(R.id.blur_txt_cancel);
        ids.add(R.id.blur_txt_circle);
        ids.add(R.id.blur_txt_liner);

        // The blur menu has three columns; for example, 1080 gives 360 each.
        setViewsWidth(ids, menuWidth / 3);
    }

    private void saveImage() {

        try {
            // The previous saved bitmap is recycled before the task takes a fresh one in
            // onPreExecute; the argument 0 is not read by doInBackground.
            recycleBitmap(saveBitmap);    // recycle saveImg
            new SaveImageTask(this).execute(0);    // execute Screen Capture and Image Save.
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The CALL_TOP extra goes to ATop, and finish removes this screen from the back stack.
     */
    final void openTopScreen() {
        Intent intent=new Intent(getApplicationContext(),ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        finish();
    }

    /**
     * While LoadImageTask runs, this only records the failure and onPostExecute acts on it;
     * otherwise it shows a message and returns to the top screen at once.
     */
    public void onLoadFailed() {
        errorCount++;
        loadOk=false;
        if(!loading) {
            AppUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_top));
            openTopScreen();
        }
    }

    /**
     * Types 1 to 3 return their bar to the midpoint, for example max 200 gives 100. Type 4 returns
     * seekbar_sat to filterValue, and any unknown type resets the blur bar.
     */
    public void resetSeekBar(int type) {
        SeekBar seek;
        int progress=0;
        switch(type) {
            case 1:    // Blur seekbar
            default:
                seek=findViewById(R.id.seekbar_blur_alpha);
                progress=seek.getMax()/2;
                break;
            case 2: // Brightness seekbar
                seek=findViewById(R.id.seekbar_bright);
                progress=seek.getMax()/2;
                break;
            case 3: // Saturation seekbar
                seek=findViewById(R.id.seekbar_saturation);
                progress=seek.getMax()/2;
                break;
            case 4: // sat seekbar, restored to the filter's value
                seek=findViewById(R.id.seekbar_sat);
                progress=filterValue;
                break;
        }
        // setProgress also notifies the bar's change listener when the value changes, so the view
        // is updated through the same path as a drag.
        seek.setProgress(progress);
    }

    public void setImageSize(int w,int h) {
        ViewGroup.LayoutParams layoutParams = editLayout.getLayoutParams();
        layoutParams.width=w;
        layoutParams.height=h;
        editLayout.setLayoutParams(layoutParams);
    }

    /**
     * Registers the file with the media store as image/jpeg so gallery apps can find it; no
     * completion callback is used.
     */
    public void scanMediaFile(String filepath) {
        // register the new image with the media store.
        MediaScannerConnection.scanFile(this, new String[]{filepath}, new String[]{"image/jpeg"}, null);
    }

    public void setAdjustMenuHidden(boolean hidden) {
        findViewById(R.id.sub_adjust_menu).setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    // create file name for edit image by timestamp.
    public String createFileName() {

        long dateTaken = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTaken);
        // The Japanese locale gets year-month-day digits; every other locale gets an English month
        // abbreviation first. Both end with hours, minutes and seconds, and the result is prefixed
        // with the app name.
        SimpleDateFormat formatter = (Locale.getDefault().equals(Locale.JAPAN))?
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN) : new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        return getString(R.string.app_name) + "_" + formatter.format(cal.getTime()) + ".jpg";
    }

    // it is callback event, when called returnIntent from other Activities.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Image selection completed.
        if (requestCode == pickRequestCode || requestCode == contentRequestCode) {

            // A failed or empty result falls through to the cancel branch only when resultCode is
            // RESULT_CANCELED.
            if(resultCode==RESULT_OK && data != null){

                //----This is a way to get the URI of the image. ------
                Uri uri;
                // When the intent carries no data, the URI is read from "pictureUri" in this
                // activity's private preferences; an empty string means no image.
                if(data.getData()!=null){
                    uri = data.getData();
                }else{
                    String pictureUri = this.getPreferences(Context.MODE_PRIVATE).getString("pictureUri", "");
                    uri = pictureUri.isEmpty() ? null : Uri.parse(pictureUri);
                }

                if(uri==null)
                    showLoadErrorDialog();
                else
                {
                    loadImage(uri);
                    // Unless the adjust menu is open, the screen switches to the filter sub menu
                    // so the new filter thumbnails are visible.
                    if (subMenuId != R.id.sub_adjust_menu) {
                        // if another sub menu is shown.
                        animateVisibility(subMenuId, View.GONE);

                        subMenuId = R.id.sub_filter_menu;
                        animateVisibility(subMenuId, View.VISIBLE);

                        selectMenuItem(R.id.m_img_filter, R.id.m_txt_filter);
                    }
                }

            }
            else if(resultCode==RESULT_CANCELED && graffitiView==null)
            {
                // Cancelling the picker with no image loaded leaves the editor; with an image
                // already loaded, editing continues.
                openTopScreen();
            }

        }
        else if(requestCode==saveRequestCode)
        {
            // Any result other than RESULT_OK re-reads the saved count and the rating flag, so the
            // next rating check uses the stored values; RESULT_OK ends editing.
            if(resultCode!=RESULT_OK) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                try {
                    savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
                    askRating = pref.getBoolean(getString(R.string.set_ask_ratings), true);
                } catch (Exception ex) {
                    // ignore
                }
            }
            else
            {
                openTopScreen();
            }
        }

    }

    // it is callback event, when clicked in the Activity.
    @Override
    public void onClick(View v) {

        // The four main menu cases follow one pattern: hide the old sub menu, show the new one,
        // move the highlight, then set the view's modes for that menu.
        switch (v.getId()) {

            case R.id.m_img_blur:
                // Re-selecting the open menu does nothing. Blur mode disables touch moving, and
                // the blur type comes from setBlurMode(true).
                if (subMenuId != R.id.sub_blur_menu) {

                    animateVisibility(subMenuId, View.GONE);
                    subMenuId = R.id.sub_blur_menu;
                    animateVisibility(subMenuId, View.VISIBLE);
                    //指定されたIDのメニューを選択する
                    selectMenuItem(R.id.m_img_blur, R.id.m_txt_blur);

                    if (graffitiView != null) {
                        graffitiView.setMenuGone(false);
                        graffitiView.setTouchMove(false);
                        // The blur type is whatever setBlurMode(true) returns, not a fixed
                        // value.
                        int blurType = graffitiView.setBlurMode(true);
                        graffitiView.setBlurType(blurType);
                        graffitiView.setCompareMode(false);
                        graffitiView.startFadeAnimation();
                    }
                }
                break;

            case R.id.m_img_adjust:
                if (subMenuId != R.id.sub_adjust_menu) {
                    animateVisibility(subMenuId, View.GONE);
                    subMenuId = R.id.sub_adjust_menu;
                    animateVisibility(subMenuId, View.VISIBLE);
                    selectMenuItem(R.id.m_img_adjust, R.id.m_txt_adjust);

                    if(graffitiView!=null) {
                        // Only the adjust menu passes true to setMenuGone.
                        graffitiView.setMenuGone(true);
                        graffitiView.setTouchMove(false);
                        graffitiView.setBlurMode(false);
                        graffitiView.setCompareMode(false);
                    }

                }
                break;

            case R.id.m_img_filter:
                if (subMenuId != R.id.sub_filter_menu) {
                    animateVisibility(subMenuId, View.GONE);
                    subMenuId = R.id.sub_filter_menu;
                    animateVisibility(subMenuId, View.VISIBLE);
                    selectMenuItem(R.id.m_img_filter, R.id.m_txt_filter);
                    if (graffitiView != null) {
                        graffitiView.setMenuGone(false);
                        graffitiView.setTouchMove(false);
                        graffitiView.setBlurMode(false);
                        // Only the filter menu turns compare mode on.
                        graffitiView.setCompareMode(true);
                    }
                }
                break;

            case R.id.m_img_photo:
                if (subMenuId != R.id.sub_photo_menu) {
                    animateVisibility(subMenuId, View.GONE);
                    subMenuId = R.id.sub_photo_menu;
                    animateVisibility(subMenuId, View.VISIBLE);
                    selectMenuItem(R.id.m_img_photo, R.id.m_txt_photo);

                    if(graffitiView!=null) {
                        graffitiView.setMenuGone(false);
                        // Only the photo menu allows the image to be moved by touch.
                        graffitiView.setTouchMove(true);
                        graffitiView.setBlurMode(false);
                        graffitiView.setCompareMode(false);
                    }
                }
                break;

            case R.id.m_img_save:
                if(graffitiView!=null) {
                    // The transform is reset before saving because the image to write is taken in
                    // SaveImageTask.onPreExecute.
                    graffitiView.resetTransform();
                    saveImage();
                }
                break;


            case R.id.img_cancel_clearly:
                // Each reset button resets the matching view value and then returns its seekbar to
                // the default.
                if(graffitiView!=null)
                    graffitiView.resetAlpha();

                resetSeekBar(1);
                break;

            case R.id.img_cancel_bright:
                if(graffitiView!=null)
                    graffitiView.resetBrightness();

                resetSeekBar(2);
                break;

            case R.id.img_cancel_saturation:
                if(graffitiView!=null)
                    graffitiView.resetWarmth();

                resetSeekBar(3);
                break;

            case R.id.img_cancel_sat:
                // resetContrast returns the value seekbar_sat goes back to; with no view, the old
                // filterValue is used.
                if(graffitiView!=null)
                    filterValue = graffitiView.resetContrast();

                resetSeekBar(4);
                break;

            // The icon and its label act the same. Cancel clears the blurred layer and sets type
            // 0; circle and line use types 1 and 2 and replay the fade animation.
            case R.id.blur_cancel:
            case R.id.blur_txt_cancel:
                if(graffitiView!=null) {
                    graffitiView.resetBlurredLayer();
                    graffitiView.setBlurMode(true);
                    graffitiView.setBlurType(0);
                    selectBlurType(R.id.blur_cancel); //エフェクトセット
                }
                break;

            case R.id.blur_circle:
            case R.id.blur_txt_circle:
                if(graffitiView!=null) {
                    graffitiView.setBlurMode(true);
                    graffitiView.setBlurType(1);
                    graffitiView.startFadeAnimation();
                    selectBlurType(R.id.blur_circle);     //エフェクトセット
                }
                break;

            case R.id.blur_liner:
            case R.id.blur_txt_liner:
                if(graffitiView!=null) {
                    graffitiView.setBlurMode(true);
                    graffitiView.setBlurType(2);
                    graffitiView.startFadeAnimation();
                    selectBlurType(R.id.blur_liner);
                }
                break;

            // setFlip(1) handles the horizontal buttons and setFlip(2) the vertical ones.
            case R.id.move_btn_flip_h:
            case R.id.move_txt_flip_h:
                if(graffitiView!=null)
                    graffitiView.setFlip(1);
                break;

            case R.id.move_btn_flip_v:
            case R.id.move_txt_flip_v:
                if(graffitiView!=null)
                    graffitiView.setFlip(2);
                break;

            case R.id.move_btn_center_up:
            case R.id.move_txt_center_up:
                if(graffitiView!=null)
                    graffitiView.resetViewState();
                break;

            case R.id.move_btn_zoom_in:
            case R.id.move_txt_zoom_in:
                // Zoom in passes 1.2 and zoom out passes 0.8.
                if(graffitiView!=null)
                    graffitiView.setMoveZoom(1.2f);
                break;

            case R.id.move_btn_zoom_out:
            case R.id.move_txt_zoom_out:
                if(graffitiView!=null)
                    graffitiView.setMoveZoom(0.8f);
                break;

            //////////////////////filters/////////////
            case R.id.filter_00:
                // Buttons filter_00 to filter_10 map to filter indices 0 to 10.
                selectFilter(0);
                break;
            case R.id.filter_01:
                selectFilter(1);
                break;
            case R.id.filter_02:
                selectFilter(2);
                break;
            case R.id.filter_03:
                selectFilter(3);
                break;
            case R.id.filter_04:
                selectFilter(4);
                break;
            case R.id.filter_05:
                selectFilter(5);
                break;
            case R.id.filter_06:
                selectFilter(6);
                break;
            case R.id.filter_07:
                selectFilter(7);
                break;
            case R.id.filter_08:
                selectFilter(8);
                break;
            case R.id.filter_09:
                selectFilter(9);
                break;
            case R.id.filter_10:
                selectFilter(10);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //-----------------Set full screen---------------------
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aedit);

        // Ads are set up before the image load starts; bannerAd then exists for onDestroy.
        setupBannerAd(findViewById(R.id.edit_ads_space),
                findViewById(R.id.ad_view_container),
                getString(R.string.ad_edit_banner_id));

        initInterstitialAd();

        try {
            Intent intent = getIntent();
            // Set when the crop screen started this activity; it decides which thumbnail loader
            // runs.
            fromCrop = intent.getBooleanExtra("From_ACropActivity_Cropped", false);
        }
        catch(Exception ex){
            // ignore
        }

        //-------get the image URI from the preferences.-------
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try{
            // Falls back to the setvalue_no_uri text, which is tested below to mean no stored
            // image.
            imageUri = Uri.parse(pref.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
        }
        catch(Exception ex)
        {
            // ignore
        }

        try {
            savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
            askRating = pref.getBoolean(getString(R.string.set_ask_ratings), true);
        } catch (Exception ex) {
            // ignore
        }
        // Outside the Japanese locale, rating prompts are switched off and the false value is
        // saved, so this runs only once per install.
        if(askRating && !Locale.getDefault().equals(Locale.JAPAN)){
            askRating=false;
            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(getString(R.string.set_ask_ratings), askRating);
                editor.apply();
            } catch (Exception ex) {
                // ignore
            }
        }

        //---------link the component of Activity.------------
        bindViews();

        //submenu setting to initial----
        subMenuId = R.id.sub_filter_menu; // make filter menu "visible"
        // The current menu ids are set to the filter pair first because selectMenuItem clears the
        // current ids before highlighting.
        menuIconId = R.id.m_img_filter;
        menuTextId = R.id.m_txt_filter;
        //-----selected menu item setting at the initial start
        selectMenuItem(menuIconId, menuTextId); // it is selected filters.

        //blur menu initialize
        blurIconId=R.id.blur_circle;
        blurTextId=R.id.blur_txt_circle;
        // The previous blur pair starts as cancel, so this first call highlights circle and clears
        // cancel.
        prevBlurIconId=R.id.blur_cancel;
        prevBlurTextId=R.id.blur_txt_cancel;

        selectBlurType(blurIconId);

        //--- Setting the menu size according to the screen size. ---
        setupMenuWidths();

        // A stored URI loads in the background; otherwise the user gets a message and the image
        // picker.
        if(imageUri!=null && !imageUri.toString().equals(getString(R.string.setvalue_no_uri))) {
            new LoadImageTask(this).execute(imageUri);
        }
        else
        {
            // no stored image: let the user pick one.
            if(graffitiView==null){
                AppUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
                pickImage();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the banner before the views are dismantled.
        bannerAd.destroy();

        //-----clear up to use System.gc()-------
        // remove GraffitiView and covered objects.
        if (graffitiView!=null)
            graffitiView.release();
        // The view is released first and the container emptied, so nothing keeps drawing the freed
        // bitmaps.
        graffitiView=null;
        editLayout.removeAllViews(); //GraffitiView release
        editLayout=null;
        // Holds the same lock as saveBitmapToFile, so a running save finishes before its bitmap is
        // recycled.
        synchronized (this) {
            recycleBitmap(saveBitmap);    //saveBitmap release
            saveBitmap=null;
        }
        recycleBitmap(thumbnailBitmap); //thumbnail release
        thumbnailBitmap=null;

        // Runs after the thumbnail is recycled so the filter views drop their cached drawable
        // state.
        refreshFilterViews();

        System.gc();

        // clean up the view tree.

        try {
            // Removes drawables and listeners from the whole tree; failures here are ignored.
            cleanupView(findViewById(R.id.activity_aedit));
        }
        catch(Exception ex)
        {
            //not critical
        }

        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // cutomize key back.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // The back key is always consumed, but the confirm dialog opens only in the default
            // back state.
            if(backState==defaultBackState) showConfirmDialog(finishDialogId);      // if the back key is pressed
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
        // visible is set true on resume and false on stop, which decides what onSaveFinished does.
        visible = true;
    }

    @Override
    protected void onStop() {
        visible = false;
        super.onStop();
    }

    /**
     * Inner class, so it can call the activity's private save methods and read graffitiView
     * directly.
     */
    public class SaveImageTask extends AsyncTask<Integer, Integer, Long> {

        final String tag = "MyAsyncTask";
        ProgressDialog progressDialog;
        boolean saveResult;
        Context context;
        int attempts=0;

        public SaveImageTask(Context context) {
            this.context = context;
        }

        @Override    // woking other thread(Background) after went onPreExecute().
        protected Long doInBackground(Integer... params) {

            // Runs on the worker thread; the result is stored in a field because doInBackground
            // returns null.
            saveResult=saveBitmapToFile();
            return null;

        }

        @Override    // update the progress of working.
        protected void onProgressUpdate(Integer... values) {

        }

        @Override    // excute with UI thread just before doInBackground()
        @SuppressLint("InlinedApi")
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            // Not cancelable, so the user cannot leave while the file is being written.
            progressDialog.setCancelable(false); //not cancelable
            progressDialog.setMessage(getString(R.string.wait)); //Let's wait...
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();    // let's start to DISPLAY Progress dialog.

            // Takes the rendered image on the UI thread before the worker starts, so the worker
            // only reads a finished bitmap.
            saveBitmap = graffitiView.getSaveImg();
        }

        // Working with Main Thread, when the work is over.
        @Override
        protected void onPostExecute(Long time) {
            if(progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss(); // let's finish to DISPLAY Progress Dialog
            // The dialog is closed before onSaveFinished may open another screen.
            onSaveFinished(saveResult);
            // Drops the context so the finished task no longer refers to the activity.
            this.context = null;
        }
    }

    /**
     * Holds the activity only through a weak reference and cancels itself when its progress dialog
     * is cancelled.
     */
    public class LoadImageTask extends AsyncTask<Uri, Integer, Long>
            implements DialogInterface.OnCancelListener{

        ProgressDialog progressDialog;
        int attempts=0;
        private WeakReference<AEdit> editRef;

        LoadImageTask(AEdit edit) {
            this.editRef = new WeakReference<>(edit);
        }

        @Override    // woking other thread(Background) after went onPreExecute().
        protected Long doInBackground(Uri... params) {

            AEdit edit=editRef.get();

            // Stops if the activity is gone or closing, so no view is built for a destroyed
            // screen.
            if (edit == null || edit.isFinishing() || edit.isDestroyed())
                return null;
            // The view is built on the worker thread; failures reach the activity through
            // onLoadFailed, which clears loadOk.
            edit.graffitiView = new GraffitiView(edit,edit.imageUri);
            edit.loadThumbnail();

            return null;

        }

        @Override    // update the progress of working.
        protected void onProgressUpdate(Integer... values) {

        }

        // Working with Main Thread, when the work is over.
        @Override
        protected void onPostExecute(Long time) {

            AEdit edit=editRef.get();
            if (edit == null || edit.isFinishing() || edit.isDestroyed()) return;
            // A recorded failure sends the user to the picker; otherwise the view is attached,
            // sized, redrawn and its filter previews filled in.
            if(!edit.loadOk)
            {
                edit.onImageLoadFailed();
            }
            else {
                edit.editLayout.addView(edit.graffitiView);
                edit.setImageSize((int)edit.graffitiView.getViewW(),(int)edit.graffitiView.getViewH());
                edit.graffitiView.invalidate();
                edit.applyThumbnails();
            }

            if(progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss(); // let's finish to DISPLAY Progress Dialog

            // Clearing loading makes later load failures go straight to the top screen.
            edit.loading=false;
            // The reference is cleared after use, so each task instance finishes its work only
            // once.
            editRef=null;
        }

        @Override    // excute with UI thread just before doInBackground()
        @SuppressLint("InlinedApi")
        protected void onPreExecute() {

            AEdit edit=editRef.get();
            if (edit == null || edit.isFinishing()) return;

            try {
                progressDialog = new ProgressDialog(edit, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setMessage(edit.getString(R.string.loading)); //Let's wait...
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Back cancels the load, which closes the editor through onCancelled; a touch
                // outside the dialog does nothing.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(this);
                try {
                    if(progressDialog!=null && !progressDialog.isShowing())
                        progressDialog.show();    // let's start to DISPLAY Progress dialog.
                }
                catch(Exception ex)
                {
                    ex.getMessage();
                    //just a display problem. ignore.
                }

            }
            catch(Exception ex)
            {
                //just a display problem.
                ex.getMessage();
            }

            // Marks a load in progress so onLoadFailed only records failures until onPostExecute
            // runs.
            edit.loading=true;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling means onCancelled runs instead of onPostExecute, so the view is never
            // attached.
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            AEdit edit=editRef.get();
            // Closes the dialog, clears loading and returns to the top screen, because no image
            // was loaded.
            if (edit == null || edit.isFinishing()) return;

            if(progressDialog!=null)
            {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog=null;
            }
            edit.loading=false;
            edit.openTopScreen();
            editRef=null;
        }
    }
}
