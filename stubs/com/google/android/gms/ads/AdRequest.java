// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK): a request the
// stand-in AdView and InterstitialAd accept. It carries nothing; no ad network is asked.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
