// Stand-in for the consent SDK's consent information, which can't be had here. There is no
// server: the location is "in the EEA or unknown" unless a test sets it, and a lookup answers
// with the status stored on this device (UNKNOWN until a form or the app stores one).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String PREFS_NAME = "consent_stand_in";
    private static final String KEY_STATUS = "consent_status";

    /** Set by tests only: null means unknown, as without a server. */
    private static Boolean testLocationInEea;
    /** Set by tests only: when not null, every lookup fails with this description. */
    private static String testLookupError;

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Answers the listener on the main thread with the stored status, or with the failure a test
     * set. The publisher ids are not checked.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final String error = testLookupError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onFailedToUpdateConsentInfo(error);
                } else {
                    listener.onConsentInfoUpdated(getConsentStatus());
                }
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return testLocationInEea == null || testLocationInEea;
    }

    public ConsentStatus getConsentStatus() {
        String name = prefs().getString(KEY_STATUS, ConsentStatus.UNKNOWN.name());
        return ConsentStatus.valueOf(name);
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs().edit().putString(KEY_STATUS, consentStatus.name()).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** For tests: true in the EEA, false outside it, null for unknown. */
    public static void setTestLocationInEea(Boolean inEea) {
        testLocationInEea = inEea;
    }

    /** For tests: a description makes every lookup fail with it; null lets lookups succeed. */
    public static void setTestLookupError(String errorDescription) {
        testLookupError = errorDescription;
    }
}
