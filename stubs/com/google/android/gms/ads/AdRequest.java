package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request, which no registry serves. It carries
 * nothing, since no ad network is asked.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
