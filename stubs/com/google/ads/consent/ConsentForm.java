// Stand-in for the consent SDK's consent form, which can't be had here. A loaded form, once
// shown, is a plain dialog with the options the builder asked for; closing it stores the choice
// and reports it to the listener (UNKNOWN when dismissed without a choice).
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {

    /** Set by tests only: when not null, every load fails with this description. */
    private static String testFormError;

    private final Context context;
    private final String privacyPolicyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;

    private boolean loaded;
    private AlertDialog dialog;
    private ConsentStatus choice;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyPolicyUrl = builder.privacyPolicyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /**
     * Reports, on the main thread, that the form loaded, or the failure a test set.
     */
    public void load() {
        final String error = testFormError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    loaded = false;
                    if (listener != null) {
                        listener.onConsentFormError(error);
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onConsentFormLoaded();
                }
            }
        });
    }

    /**
     * Shows the dialog when the form has loaded and is not on screen yet.
     */
    public void show() {
        if (!loaded || isShowing()) {
            return;
        }
        choice = ConsentStatus.UNKNOWN;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Ads and your data")
                .setMessage("Can ads shown in this app use your data to be personalized? "
                        + "Privacy policy: " + privacyPolicyUrl);
        if (personalizedOption) {
            builder.setPositiveButton("Personalized ads", new ChoiceClickListener(ConsentStatus.PERSONALIZED));
        }
        if (nonPersonalizedOption) {
            builder.setNegativeButton("Non-personalized ads", new ChoiceClickListener(ConsentStatus.NON_PERSONALIZED));
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
                ConsentInformation.getInstance(context).setConsentStatus(choice);
                if (listener != null) {
                    listener.onConsentFormClosed(choice, false);
                }
            }
        });
        dialog = builder.create();
        dialog.show();
        if (listener != null) {
            listener.onConsentFormOpened();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** For tests: a description makes every load fail with it; null lets forms load. */
    public static void setTestFormError(String errorDescription) {
        testFormError = errorDescription;
    }

    private class ChoiceClickListener implements DialogInterface.OnClickListener {

        private final ConsentStatus status;

        ChoiceClickListener(ConsentStatus status) {
            this.status = status;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            // The dialog dismisses itself after a button; onDismiss reports the choice.
            choice = status;
        }
    }

    public static class Builder {

        private final Context context;
        private final String privacyPolicyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, String privacyPolicyUrl) {
            this.context = context;
            this.privacyPolicyUrl = privacyPolicyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
