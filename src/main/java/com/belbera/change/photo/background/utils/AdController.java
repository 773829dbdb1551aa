package com.belbera.change.photo.background.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The app's interstitial-ad controller. Each screen makes one, which starts loading an ad at once;
 * the screen shows it at its natural breaks.
 */
public class AdController {

    private final InterstitialAd interstitialAd;

    public AdController(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ad only when one has loaded; otherwise nothing happens.
     */
    public void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Loads again when none is loaded, as after a show or a failed load.
     */
    public void resume() {
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * After a save the ad is shown as showAd shows it.
     */
    public void onSaveFinished() {
        showAd();
    }
}
