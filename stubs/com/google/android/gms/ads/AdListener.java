// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK): the callback the
// stand-in InterstitialAd reports to when a shown ad is closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Abstract here, while the real AdListener's onAdClosed is an empty method.
     */
    public abstract void onAdClosed();
}
