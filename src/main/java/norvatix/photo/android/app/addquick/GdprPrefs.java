/*
 * Keeps the consent-related ad settings in the default SharedPreferences: an ad status (default
 * 12), a user area (default 2) and an error flag (default false) for a failed info lookup.
 * getEffectiveGdprStatus combines the three into one value for the ad loaders: 10 gives a standard
 * request, -10 skips loading, and any other value gives a non-personalized request. The defaults 2
 * and 12 are repeated in several methods and in resetGdpr, so changing one means changing all of
 * them.
 */
package norvatix.photo.android.app.addquick;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class GdprPrefs {

    public static void setGdprAdStatus(Context context,int gdprStatus) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(R.string.set_gdpr_ad_status), gdprStatus);
        editor.apply();
    }

    public static void setGdprError(Context context, boolean gdprError) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.set_gdpr_error_get_info), gdprError);
        editor.apply();
    }

    public static boolean isGdprError(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.set_gdpr_error_get_info), false);
    }

    public static int getGdprUserArea(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default 2 is the same area value that getEffectiveGdprStatus pairs with the error
        // flag.
        return prefs.getInt(context.getString(R.string.set_gdpr_user_area), 2);
    }

    public static void setGdprUserArea(Context context, int area) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(R.string.set_gdpr_user_area), area);
        editor.apply();
    }

    public static int getEffectiveGdprStatus(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isError = prefs.getBoolean(context.getString(R.string.set_gdpr_error_get_info), false);
        int status = prefs.getInt(context.getString(R.string.set_gdpr_ad_status), 12);
        int area = prefs.getInt(context.getString(R.string.set_gdpr_user_area), 2);
        // -10 tells callers not to request ads: the status is still unset,
        // or the info lookup failed while the area is the default one
        if (status == 12) {
            return -10;
        }
        // When a status is stored, an error suppresses ads only while the area is still the
        // default 2; any other area returns the stored status.
        if (isError && area == 2) {
            return -10;
        }
        return status;
    }

    /**
     * Restores the area and status defaults with a blocking commit and leaves the error flag as
     * stored.
     */
    public static void resetGdpr(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(context.getString(R.string.set_gdpr_user_area), 2);
        editor.putInt(context.getString(R.string.set_gdpr_ad_status), 12);

        editor.commit();
    }
}
