/*
 * Creates Google Mobile Ads banner and interstitial objects, each of which starts loading as soon
 * as it is built, and the request they load with. Every banner factory returns its view hidden
 * with GONE. A caller then places it with showBannerInGroup, which uses FEATURE_FLAG_2 to decide
 * whether the container is shown at all. createAdRequest feeds every factory and calls
 * getDeviceIdHash to register the device as a test device under FEATURE_FLAG_1. Most factories
 * return null for a null context.
 */
package radar.accurate.weather.forecast.helpers;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import radar.accurate.weather.forecast.FeatureFlags;
import radar.accurate.weather.forecast.R;

/**
 * Builds ad views and requests. When FEATURE_FLAG_1 is on, every factory swaps the unit id for a test
 * id from resources, and requests carry the hashed device id.
 */
public class AdHelper {

    /**
     * Builds a fresh request for each load. Only under FEATURE_FLAG_1 is the hashed device id
     * added as a test device, so normal builds send a plain request.
     */
    public static AdRequest createAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();

        if (FeatureFlags.FEATURE_FLAG_1) {
            builder.addTestDevice(getDeviceIdHash(context));
        }
        return builder.build();
    }

    /**
     * Returns null for a null context. Otherwise it builds a standard BANNER view on the
     * application context rather than the passed one and starts loading at once. The listener is
     * set even when it is null.
     */
    public static AdView createBannerAd(Context context, AdListener listener) {
        if (context == null) {
            return null;
        }
        AdView bannerAd = new AdView(context.getApplicationContext());
        bannerAd.setAdSize(AdSize.BANNER);

        if (FeatureFlags.FEATURE_FLAG_1) {
            bannerAd.setAdUnitId(context.getResources().getString(R.string.banner_test_id));
        } else {
            //show real ads
            bannerAd.setAdUnitId(context.getResources().getString(R.string.banner_ads));
        }
        bannerAd.setAdListener(listener);
        bannerAd.setVisibility(View.GONE);
        bannerAd.loadAd(createAdRequest(context));
        return bannerAd;
    }


    /**
     * Same flow as createBannerAd, but with a caller-supplied unit id and the MEDIUM_RECTANGLE
     * size, and built on the given context itself. A null listener is skipped rather than set, and
     * FEATURE_FLAG_1 overrides adId with the banner test id.
     */
    public static AdView createBannerAdWithId(Context context, String adId, AdListener listener) {
        if (context == null) {
            return null;
        }
        String adMobId = adId;
        if (FeatureFlags.FEATURE_FLAG_1) {
            adMobId = context.getString(R.string.banner_test_id);
        }

        AdView bannerAd = new AdView(context);
        bannerAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        bannerAd.setAdUnitId(adMobId);
        if (listener != null) {
            bannerAd.setAdListener(listener);
        }
        bannerAd.setVisibility(View.GONE);
        bannerAd.loadAd(createAdRequest(context));
        return bannerAd;
    }

    /**
     * Places bannerAd as the only child of viewGroup when FEATURE_FLAG_2 is on and an ad exists;
     * otherwise it hides the container. An ad already inside this very group is left as it is, so
     * repeated calls do not re-add it. Any exception, such as one from a null viewGroup, is
     * swallowed.
     */
    public static void showBannerInGroup(ViewGroup viewGroup, AdView bannerAd) {
        try {
            if (FeatureFlags.FEATURE_FLAG_2 && bannerAd != null) {
                if (bannerAd.getParent() != null) {
                    if (bannerAd.getParent() == viewGroup) {
                        return;
                    }
                    ((ViewGroup) bannerAd.getParent()).removeAllViews();
                }
                viewGroup.setVisibility(View.VISIBLE);
                // Clears whatever the group held, so the ad ends up as its only child.
                viewGroup.removeAllViews();
                viewGroup.addView(bannerAd);
            } else {
                viewGroup.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Despite the name, this uses the fixed BANNER size on the application context. Otherwise it
     * matches createBannerAdWithId, including the test id swap and skipping a null listener.
     */
    public static AdView createAdaptiveBannerAd(Context context,
                                                String adId, AdListener listener) {
        if (context == null) {
            return null;
        }
        String adMobId = adId;
        if (FeatureFlags.FEATURE_FLAG_1) {
            adMobId = context.getString(R.string.banner_test_id);
        }

        AdView bannerAd = new AdView(context.getApplicationContext());
        bannerAd.setAdSize(AdSize.BANNER);
        bannerAd.setAdUnitId(adMobId);

        if (listener != null) {
            bannerAd.setAdListener(listener);
        }
        bannerAd.setVisibility(View.GONE);
        bannerAd.loadAd(createAdRequest(context));
        return bannerAd;
    }

    /**
     * Takes its unit id from resources, not from the caller, and attaches no listener before
     * loading starts.
     */
    public static InterstitialAd createInterstitialAd(Context context) {
        if (context == null) {
            return null;
        }
        String id = context.getString(R.string.interstitial_gift);
        if (FeatureFlags.FEATURE_FLAG_1) {
            id = context.getString(R.string.interstitial_test_id);
        }
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(id);
        interstitialAd.loadAd(createAdRequest(context));
        return interstitialAd;
    }

    /**
     * Unlike the other factories, a null adId also yields null. It builds a LARGE_BANNER view on
     * the given context, and under FEATURE_FLAG_1 the id is replaced with the interstitial test id
     * from resources.
     */
    public static AdView createInterstitialBannerAd(Context context, String adId, AdListener listener) {
        if (context == null || adId == null) {
            return null;
        }
        String id = adId;
        if (FeatureFlags.FEATURE_FLAG_1) {
            id = context.getString(R.string.interstitial_test_id);
        }
        AdView bannerAd = new AdView(context);
        bannerAd.setAdSize(AdSize.LARGE_BANNER);
        bannerAd.setAdUnitId(id);

        if (listener != null) {
            bannerAd.setAdListener(listener);
        }
        bannerAd.setVisibility(View.GONE);
        bannerAd.loadAd(createAdRequest(context));
        return bannerAd;
    }

    /**
     * Hashes the ANDROID_ID setting with MD5 into 32 upper-case hex characters, the form
     * createAdRequest passes as a test device id. It returns an empty string only when MD5 is
     * unavailable.
     */
    public static String getDeviceIdHash(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(androidId.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so negative bytes don't
                // print as ffffff... For example, byte -1 gives "ff", and byte 10 gives "a", which
                // the loop below pads to "0a". Each byte therefore takes exactly two characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same as createInterstitialAd, but with a caller-supplied id and an optional listener. The
     * listener is attached before loadAd, so load callbacks reach it.
     */
    public static InterstitialAd createInterstitialFullAd(Context context, String adId, AdListener listener) {
        String id = adId;
        if (FeatureFlags.FEATURE_FLAG_1) {
            id = context.getString(R.string.interstitial_test_id);
        }

        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(id);
        if (listener != null) {
            interstitialAd.setAdListener(listener);
        }

        interstitialAd.loadAd(createAdRequest(context));
        return interstitialAd;
    }
}
