// Stand-in for the mobile ads SDK's banner view, which can't be had here. There is no ad
// server: loadAd keeps the request and answers the listener that no ad was filled.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Keeps the request and reports, on the main thread, that no ad was filled.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
        final AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    /**
     * Drops the listener, which holds the screen.
     */
    public void destroy() {
        adListener = null;
    }

    /**
     * The last request given to loadAd, or null when none was made.
     */
    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
