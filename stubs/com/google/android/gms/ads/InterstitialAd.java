// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK): loadAd makes it
// loaded; show() uses up the loaded ad, shows nothing, and reports onAdClosed to the listener set at
// that moment, posted to the main thread as a real ad closes after it was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private final Handler mainHandler;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "Interstitial ad requested (" + request + ")");
        // Loaded at once, without onAdLoaded; the SDK loads asynchronously, then calls onAdLoaded.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "The interstitial has not loaded yet");
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Interstitial ad closed");
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
