// Stand-in for Google Mobile Ads (play-services-ads, not served): a banner slot. No ad service is rebuilt
// here, so loadAd loads nothing and reports a failed load (network error) to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class AdView extends ViewGroup {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No check that the size and ad unit ID are set; Google Mobile Ads throws
     * IllegalStateException when loadAd runs without both.
     */
    public void loadAd(AdRequest request) {
        reportFailedLoad(adListener);
    }

    static void reportFailedLoad(AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(adSize == null ? 0 : resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
                adSize == null ? 0 : resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
