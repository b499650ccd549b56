// Stand-in for Google Mobile Ads (play-services-ads, not served): a full-screen ad. No ad service is rebuilt
// here, so loadAd loads nothing and reports a failed load to the listener; isLoaded() stays false.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdView.reportFailedLoad(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows nothing here; the Google Mobile Ads class displays a loaded ad.
     */
    public void show() {
    }
}
