/*
 * Static helpers that keep the app's settings in the default SharedPreferences, using keys taken
 * from string resources. They cover screen and view sizes, banner ad heights, ad click throttling,
 * thumbnail quality and a one-shot thumbnail refresh flag, plus cache deletion and toasts. Several
 * methods share keys: recordAdClickTimes writes the click times and safety flag that checkAdSafety
 * later reads and resets. saveAdBannerHeights writes the dp height that getAdBannerAreaHeight
 * returns and that saveDisplaySize subtracts from the screen height. Writes that use apply persist
 * asynchronously, while those that use commit block until written.
 */
package norvatix.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;

public class AppUtils {

    /**
     * Multiplies by the display density without rounding; for example 50 dp at density 2.0 gives
     * 100 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float px = dp * displayMetrics.density;
        return px;
    }

    /**
     * Deletes the external cache directory, when one exists, and then the internal one. Each step
     * has its own try, so a failure in the first still lets the second run; failures only print a
     * stack trace.
     */
    public static void clearCache(Context context){
        try {
            if (context.getExternalCacheDir()!= null) {
                AppUtils.deleteRecursively(context.getExternalCacheDir());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppUtils.deleteRecursively(context.getCacheDir()); //内部キャッシュ
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the raw display size and the height left for the image view once the banner area and
     * both menu bars are taken out. It also sets the flag that isDisplaySizeSet reads.
     */
    public static void saveDisplaySize(Context context, int displayW, int displayH){
        Resources resources = context.getResources();

        float interfaceH = 0;
        try {
            // The stored banner height is in dp and is truncated to whole dp here before
            // conversion to pixels, so 50.7 dp counts as 50.
            int adHeightDp = (int)AppUtils.getAdBannerAreaHeight(context.getApplicationContext());
            interfaceH = AppUtils.dpToPx(context.getApplicationContext(), adHeightDp)
                    + resources.getDimension(R.dimen.main_menu_height)
                    + resources.getDimension(R.dimen.sub_menu_height);
        } catch (Resources.NotFoundException e) {
            e.getMessage();
            // If a dimension resource is missing, a fixed 300 px stands in for the whole interface
            // height; a 1920 px display then yields a view height of 1620.
            interfaceH = 300;
        }
        float maxH = displayH - interfaceH;
        // The float-to-int cast truncates, and the result is negative if the interface is taller
        // than the display.
        int viewH = (int)maxH;

        try {
            SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = data.edit();
            editor.putInt(resources.getString(R.string.set_disp_width), displayW);
            editor.putInt(resources.getString(R.string.set_disp_height), displayH);
            editor.putInt(resources.getString(R.string.set_max_height), viewH);
            // The view width is the full display width, while the view height and the max height
            // are the same reduced value.
            editor.putInt(resources.getString(R.string.set_view_width), displayW);
            editor.putInt(resources.getString(R.string.set_view_height), viewH);
            editor.putBoolean(resources.getString(R.string.is_set_display_size), true);

            // The first five characters of the package name are stored under the get_img_uri key.
            String imgUriKey = getPackagePrefix(context.getApplicationContext());
            editor.putString(resources.getString(R.string.get_img_uri), imgUriKey);
            // commit writes synchronously, so the values are on disk before this method returns.
            editor.commit();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * areaH is the value that getAdBannerAreaHeight later returns and callers treat as dp. Passing
     * a null Float throws when it is unboxed.
     */
    public static void saveAdBannerHeights(Context context, Float areaH, Float requestH){
        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = savedSettings.edit();
        editor.putFloat(context.getString(R.string.set_admob_banner_area_height_size), areaH);
        editor.putFloat(context.getString(R.string.set_admob_banner_request_height_size), requestH);
        editor.commit();
    }

    static void showToast(Context context, String message){
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Centers the toast on both axes with no offset.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public static void setHqThumbnail(Context context, boolean hq){
        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = savedSettings.edit();
        editor.putBoolean(context.getString(R.string.set_hq_thumbnail_size), hq);
        editor.apply();
    }

    /**
     * Returns false while ads are blocked. Once the safety flag (default true) is false, ads stay
     * blocked until more than the configured number of minutes has passed since the newest
     * recorded click; then the flag is restored to true. Example: an interval of 10 gives 600 s,
     * so a click 400 s before loadTime keeps the result false, while one 700 s before returns
     * true.
     */
    public static boolean checkAdSafety(Context context, long loadTime){
        boolean safetyFlag = true;
        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean adClose = savedSettings.getBoolean(context.getString(R.string.admob_safety), true);
        int confirmInterval = context.getResources().getInteger(R.integer.admob_interval_time_m);
        long intervalSec = 60*confirmInterval;
        if(adClose == false){
            long lastTime = savedSettings.getLong(context.getString(R.string.admob_click_time03), 0);
            // Both times are epoch milliseconds, so dividing by 1000 gives whole seconds. With no
            // recorded click the default 0 makes the gap huge, and the block lifts.
            long adCheckSecond = (loadTime - lastTime)/1000;
            if(adCheckSecond > intervalSec){
                safetyFlag = true;
                SharedPreferences.Editor editor = savedSettings.edit();
                editor.putBoolean(context.getString(R.string.admob_safety), true);
                editor.apply();
            }else{
                safetyFlag = false;
            }
        }
        return safetyFlag;
    }

    /**
     * Deletes depth first and stops at the first entry that cannot be removed, leaving the rest in
     * place. Returns false for null, or for a path that is neither a file nor a directory, such as
     * one that does not exist.
     */
    public static boolean deleteRecursively(File file){
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
            return file.delete();
        } else if(file != null && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Returns the banner area height in dp. Until a value is saved, the ads_space_height dimension
     * (in pixels) is divided by density to get dp, so callers multiply by density to get pixels.
     */
    public static float getAdBannerAreaHeight(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        float defaultdp = context.getResources().getDimension(R.dimen.ads_space_height) / context.getResources().getDisplayMetrics().density;
        String setting = context.getString(R.string.set_admob_banner_area_height_size);
        float areaHeight = pref.getFloat(setting, defaultdp);

        return areaHeight;
    }

    /**
     * Records a click time in a three-slot history (time01 oldest, time03 newest) and sets the
     * safety flag that checkAdSafety reads. The new time is compared with the slot that becomes
     * the oldest, so the flag turns false when three clicks fall within the judgment window.
     * Example with a 5-minute window (300 s): clicks at 0, 100 and 200 s give 200 - 0 = 200, which
     * is not above 300, so the result is false. Slots default to 0, so the first two clicks always
     * pass.
     */
    public static boolean recordAdClickTimes(Context context, long loadTime){
        boolean adSafetyFlag = true;
        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(context);
        long time02 = savedSettings.getLong(context.getString(R.string.admob_click_time02), 0);
        long time03 = savedSettings.getLong(context.getString(R.string.admob_click_time03), 0);
        int judgmentTime = context.getResources().getInteger(R.integer.admob_judgment_time_m);
        long safetyTime = 60*judgmentTime;
        if((loadTime - time02)/1000 > safetyTime){
            adSafetyFlag = true;
        }else{
            adSafetyFlag = false;
        }
        SharedPreferences.Editor editor = savedSettings.edit();
        editor.putBoolean(context.getString(R.string.admob_safety), adSafetyFlag);

        // Each slot moves down one place before the new time is stored as the newest.
        editor.putLong(context.getString(R.string.admob_click_time01), time02);
        editor.putLong(context.getString(R.string.admob_click_time02), time03);
        editor.putLong(context.getString(R.string.admob_click_time03), loadTime);
        editor.apply();

        return adSafetyFlag;
    }

    /**
     * Defaults to false until setHqThumbnail has stored a value.
     */
    public static boolean isHqThumbnail(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        boolean defaultValue = false;
        String setting = context.getString(R.string.set_hq_thumbnail_size);
        boolean isHq = pref.getBoolean(setting, defaultValue);
        return isHq;
    }

    /**
     * True only when the package-name prefix is exactly "photo".
     */
    public static boolean isPhotoVariant(Context context) {
        if (getPackagePrefix(context).equals("photo")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads and clears the flag in one call. It returns true the first time (the default is true)
     * and false afterwards, until something else stores true under the same key.
     */
    public static boolean consumeThumbnailUpdate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.set_is_update_Thumbnail);
        boolean needsUpdate = prefs.getBoolean(key, true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, false);
        editor.apply();
        return needsUpdate;
    }

    @SuppressLint("NewApi")
    public static String getPackagePrefix(Context context){
        // Throws StringIndexOutOfBoundsException if the package name is shorter than five
        // characters.
        String start = context.getPackageName().substring(0, 5);
        return start;
    }

    public static boolean isDisplaySizeSet(Context context){
        boolean isSetDisplaySize = false;
        Resources resources = context.getResources();
        String keyName = resources.getString(R.string.is_set_display_size);
        SharedPreferences savedSettings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Becomes true only after saveDisplaySize has committed its values.
        isSetDisplaySize = savedSettings.getBoolean(keyName, false);
        return isSetDisplaySize;
    }

    public static void saveScreenSize(Context context){
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wManager.getDefaultDisplay();

        Point size = new Point();
        // getSize writes into the Point, where x is the width and y the height in pixels.
        disp.getSize(size);
        int displayH = size.y;
        int displayW = size.x;
        Log.e("test_setD", "--------------");
        Log.e("test_setD", "crop_ by widthDefH : "+displayH);
        AppUtils.saveDisplaySize(context.getApplicationContext(), displayW, displayH);
    }
}
