package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad listener, which no registry serves.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
