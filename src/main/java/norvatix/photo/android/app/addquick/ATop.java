/*
 * Start screen that lets the user pick an image from an embedded grid fragment, take a new photo,
 * or open an info screen. A camera photo is written to a time-named file in the public DCIM
 * folder; its file and uri are kept in fields, saved across recreation, and read back in
 * onActivityResult, which stores the uri in default preferences before starting ACrop. On API 23
 * and up, camera use goes through a runtime permission request whose answer either launches the
 * camera, shows a toast, or offers the system settings page. A banner ad is loaded as on the save
 * screen, with TopAdListener updating showAds, adOpenCount and adView.
 */
package norvatix.photo.android.app.addquick;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class ATop extends AppCompatActivity implements View.OnClickListener {
    /**
     * Whether WRITE_EXTERNAL_STORAGE is held, read once in onCreate and always true below API 23.
     * The select buttons open the grid when true and APrepare otherwise.
     */
    private boolean storageGranted;
    /**
     * Holds the latest ATop, set at the end of onCreate. onDestroy finishes the stored instance
     * and clears it only when it is this one.
     */
    public static Activity activeInstance;

    /**
     * Target that the camera is asked to write to: a FileProvider content uri from API 24 and a
     * file uri below. It is kept across recreation through the saved state and cleared when a
     * capture is canceled.
     */
    private Uri cameraImageUri;
    AdView adView;
    boolean showAds = true;
    /**
     * Banner opens counted by TopAdListener against R.integer.admob_limit_number_each.
     * TopAdListener and loadBanner both update showAds.
     */
    int adOpenCount = 0;

    /**
     * Request code shared by requestCameraPermission and the check in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1004;
    private final int settingsRequestCode = 2222;

    /**
     * launchCamera does nothing while this is false. It is set true by a granted check, a granted
     * request, or on API below 23, and set false after a denial.
     */
    private boolean cameraPermitted;

    /**
     * Stores the uri string under the R.string.set_img_uri key, then opens the crop screen. commit
     * writes synchronously, so the value is saved before ACrop starts. If anything throws,
     * including on a null uri, the exception is dropped and the crop screen is not opened.
     */
    private void saveImageUri(Uri imageUri) {
        try {
            //save image url
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putString(getResources().getString(R.string.set_img_uri), imageUri.toString());
            prefEditor.commit();

            openCrop();
        } catch (Exception ex) {
        }
    }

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

        // A refusal is kept in showAds and stops here, before the AdView gets a unit id, size or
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

        adView.setAdListener(new TopAdListener(this, adContainer));

        adView.loadAd(adRequest);

    }

    private void openCrop() {
        // finish follows startActivity, so going back from ACrop does not land on this screen.
        startActivity(new Intent(getApplicationContext(), ACrop.class));
        finish();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    /**
     * Reached only on API 23 and up. When CAMERA is not yet granted, the permission is requested
     * and the camera is launched later from onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            cameraPermitted = true;
            launchCamera();
        }
    }

    private boolean hasStoragePermission() {
        return PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        // Converts pixels to dp for the adaptive banner width: 1080 px at density 2.625 gives 411
        // dp after the cast drops the fraction.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void bindClickListeners() {
        findViewById(R.id.topicon).setOnClickListener(this);
        findViewById(R.id.top_txt_to_select).setOnClickListener(this);
        findViewById(R.id.top_img_to_select).setOnClickListener(this);
        findViewById(R.id.top_txt_to_camera).setOnClickListener(this);
        findViewById(R.id.top_img_to_camera).setOnClickListener(this);
        findViewById(R.id.top_txt_to_info).setOnClickListener(this);
        findViewById(R.id.top_img_to_info).setOnClickListener(this);
    }

    // for camera
    private File cameraImageFile = null;

    private void launchCamera() {
        // check camera permission before taking a photo
        if (!cameraPermitted) {
            return;
        }

        // The file name is the current time in milliseconds plus .jpg, inside the public DCIM
        // folder. cameraImageFile is kept so the result handler can build a file uri from it.
        String filename = System.currentTimeMillis() + ".jpg";
        File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        cameraImageFile = new File(sd, filename);
        // From API 24, passing a file uri to another app throws FileUriExposedException, so a
        // FileProvider uri is used, with the package name plus .provider as its authority. The
        // write grant flag lets the camera app write to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", cameraImageFile);
        } else {
            cameraImageUri = Uri.fromFile(cameraImageFile);
        }


        Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        takePictureFromCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Request code 10002 is matched by the camera branch of onActivityResult.
        startActivityForResult(takePictureFromCameraIntent, 10002);
    }
    // end for camera

    private void openImageGrid() {
        // The grid screen replaces this one because finish follows startActivity.
        Intent intent = new Intent(getApplicationContext(), ImageGridActivity.class);
        startActivity(intent);
        finish();
    }

    final void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Opens the system details page for this package; it is reached from the permission-denied
        // dialog through SettingsClickListener.
        startActivityForResult(intent, settingsRequestCode);
    }

    private void requestCameraPermission() {
        // Both branches send the same CAMERA request under permissionRequestCode. The answer
        // arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
        }
    }

    // info

    private void openPrepareRestart() {
        Intent intent = new Intent(getApplicationContext(), APrepare.class);
        // Called only when the info screen reports a thumbnail size change. The RESTART_TOP extra
        // marks that case for APrepare, and this screen finishes.
        intent.putExtra("RESTART_TOP", true);
        startActivity(intent);
        finish();
    }
    // end info

    private void openPrepare() {
        // Used when storage permission is missing, both from onCreate and from the select buttons.
        // This screen finishes after starting APrepare.
        Intent it = new Intent(getApplicationContext(), APrepare.class);
        startActivity(it);
        finish();
    }

    /**
     * Shown after a denial where the system no longer shows the permission prompt. The positive
     * button leads to the settings page, and the neutral one only dismisses the dialog.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Material_Dialog));
        } else {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Dialog));
        }
        alertDialog.setTitle(getString(R.string.per_camera_ever_deny_title));
        alertDialog.setMessage(getString(R.string.per_camera_ever_deny_massage));
        alertDialog.setPositiveButton(getString(R.string.per_setting),
                new SettingsClickListener(this));
        alertDialog.setNeutralButton(getString(R.string.back),
                null);
        alertDialog.create();
        alertDialog.show();
    }


    // screen size
    private boolean sizeCheckPending = true;

    /**
     * Stores the root layout size once it has been measured, and falls back to
     * AppUtils.saveScreenSize(this) while the layout still reports zero. Clearing sizeCheckPending
     * makes onPause do this only once per instance.
     */
    private void saveScreenSize() {
        RelativeLayout rl = findViewById(R.id.activity_atop);
        int width = rl.getWidth();
        int height = rl.getHeight();

        if (height > 0 && width > 0) {
            AppUtils.saveDisplaySize(getApplicationContext(), width, height);
        } else {
            AppUtils.saveScreenSize(this);
        }

        sizeCheckPending = false;

        Log.e("test_setD", "--------------");
        Log.e("test_setD", "Top_ by root screenW : " + width);
        Log.e("test_setD", "Top_ by root screenH : " + height);
    }

    // top fragment

    private void showTopFragment() {
        // create ImageGrid if not exist
        try {
            // A new grid fragment is put into R.id.top_fragment only when no fragment tagged ATop
            // is found. Any exception from the transaction is dropped.
            Fragment fr = getSupportFragmentManager().findFragmentByTag("ATop");

            if (fr == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.top_fragment, ImageGridFragment.newInstance(
                        -1, "",
                        true, 0, 0));
                transaction.commit();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10002 is the camera request from launchCamera and 10003 is the info screen started from
        // onClick. 10001 is handled together with the camera result.
        switch (requestCode) {
            case 10001:
            case 10002:
                if (resultCode == RESULT_OK) {

                    Uri filePathUri = Uri.parse("");
                    switch (requestCode) {
                        case 10001:
                            // Uses the returned data uri, or the pending camera uri when no intent
                            // came back.
                            filePathUri = data == null ? cameraImageUri : data.getData();
                            break;
                        case 10002:
                            // For the camera, a file uri built from cameraImageFile is preferred.
                            // If building it throws or gives an empty string, the stored
                            // cameraImageUri is used.
                            try {
                                filePathUri = Uri.fromFile(cameraImageFile);
                            } catch (Exception ex) {
                                filePathUri = cameraImageUri;
                            }
                            if (filePathUri == null || filePathUri.toString().equals("")
                                    || filePathUri.toString().isEmpty()) {
                                filePathUri = cameraImageUri;
                            }
                            break;
                    }

                    // Only a non-null, non-empty uri is stored and passed on to ACrop; otherwise a
                    // toast reports the camera image error.
                    if (filePathUri != null && !filePathUri.toString().equals("")
                            && !filePathUri.toString().isEmpty()) {
                        saveImageUri(filePathUri);
                    } else {
                        AppUtils.showToast(getApplicationContext(),
                                getString(R.string.error_get_camera_img));

                    }

                } else {
                    // not completed: discard the pending image uri
                    switch (requestCode) {
                        // On cancel or failure, a pending 10001 uri is deleted through the content
                        // resolver. There is no break, so execution falls into the 10002 case,
                        // which clears cameraImageUri. With no pending uri the method returns at
                        // once.
                        case 10001:
                            if (cameraImageUri == null) {
                                return;
                            }
                            getContentResolver().delete(cameraImageUri, null, null);

                        case 10002:
                            cameraImageUri = null;
                            break;
                    }
                }

                break;
            case 10003:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras() != null) {
                        try {
                            // getBoolean defaults to false when CHANGE_THUMBNAIL_SIZE is missing,
                            // so only an explicit true restarts through APrepare.
                            boolean isChange = data.getExtras().getBoolean("CHANGE_THUMBNAIL_SIZE");
                            if (isChange) {
                                // clear and restart top
                                openPrepareRestart();
                            }
                        } catch (NullPointerException ex) {
                            // not define -> not change
                        }
                    }

                } else {
                    // Any result other than RESULT_OK from the info screen closes this screen as
                    // well.
                    this.finish();
                }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topicon:
            case R.id.top_txt_to_select:
            case R.id.top_img_to_select:
                // Uses the value read in onCreate; when storage is missing, the click goes to
                // APrepare instead of the grid.
                if (storageGranted) {
                    openImageGrid();
                } else {
                    openPrepare();
                }
                break;
            case R.id.top_txt_to_camera:
            case R.id.top_img_to_camera:
                //camera
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraPermission();
                } else {
                    cameraPermitted = true;
                    launchCamera();
                }
                break;
            case R.id.top_txt_to_info:
            case R.id.top_img_to_info:
                // info
                Intent infoIt = new Intent(getApplicationContext(), AInfo.class);
                // The info screen's answer comes back under request code 10003.
                startActivityForResult(infoIt, 10003);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, is ignored and leaves
        // cameraPermitted unchanged.
        if (grantResults == null) {
            return;
        }
        if (grantResults.length <= 0) {
            return;
        }

        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermitted = true;
                launchCamera();
            } else {
                cameraPermitted = false;
                // After a denial, a true rationale means the system will prompt again next time,
                // so a toast is enough. False means the prompt is suppressed, so the dialog points
                // to settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // deny but you can ask next time
                    AppUtils.showToast(getApplicationContext(), getString(R.string.per_camera_deny_massage));
                } else {
                    // deny and not ask next time
                    showPermissionDeniedDialog();
                }

            }

            // Rechecks the real permission after a reported grant, and reverts cameraPermitted
            // with a toast if it is not held.
            if (cameraPermitted) {
                int check = PermissionChecker.checkSelfPermission(this,
                        Manifest.permission.CAMERA);
                if (check != PackageManager.PERMISSION_GRANTED) {
                    cameraPermitted = false;
                    AppUtils.showToast(getApplicationContext(), getString(R.string.per_camera_deny_massage));

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atop);
        setStatusBarColor();
        // Restores the pending camera file and uri, so a capture result that arrives after
        // recreation can still be resolved.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
            cameraImageFile = (File) savedInstanceState.getSerializable("cameraImageFile");
        }

        // From API 23 storage is checked at runtime. Without it, APrepare is started and this
        // activity finishes, though the rest of onCreate still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storageGranted = hasStoragePermission();
            if (!storageGranted) {
                openPrepare();

            }
        } else {
            // Below API 23, both permissions are granted at install time.
            cameraPermitted = true;
            storageGranted = true;
        }

        setupBanner(findViewById(R.id.top_ads_space),
                findViewById(R.id.ad_view_container),
                getString(R.string.ad_top_banner_id));
        bindClickListeners();

        showTopFragment();

        // Set last, after the views, banner and fragment are in place.
        activeInstance = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the camera result handler can find the file if the activity is recreated while
        // the camera app is open.
        outState.putParcelable("cameraImageUri", cameraImageUri);
        outState.putSerializable("cameraImageFile", cameraImageFile);
    }

    @Override
    protected void onDestroy() {
        adView.destroy();

        // The check keeps the destruction of an older instance from clearing a newer instance's
        // reference.
        if (activeInstance == this) {
            activeInstance.finish();
            activeInstance = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // By the first pause the layout has usually been measured. saveScreenSize falls back when
        // it has not, and later pauses skip this step.
        if (sizeCheckPending) {
            saveScreenSize();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
