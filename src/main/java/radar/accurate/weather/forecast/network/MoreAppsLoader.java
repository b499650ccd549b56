/*
 * Fetches a JSON document in one request and passes its "moreapp" value to a MoreAppsCallback,
 * with a ten-second timeout on the loader's Handler. loadMoreApps sets loading, posts the timeout
 * and sends the request with this object as the ResponseCallback. Whichever of onResponse and
 * onTimeout runs first clears loading. The Handler is created in the constructor, so the loader
 * must be built on a thread with a Looper.
 */
package radar.accurate.weather.forecast.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;

import org.json.JSONObject;

import radar.accurate.weather.forecast.helpers.AppShareHelper;

/**
 * Reads the "moreapp" field, stores it via AppShareHelper and reports it through
 * onMoreAppsLoaded. An empty string there means failure or timeout.
 */
public class MoreAppsLoader implements ResponseCallback {
    private final Context context;
    private MoreAppsCallback callback;
    /**
     * Set by loadMoreApps and cleared by a response or a timeout. onTimeout acts only while it is
     * still true.
     */
    private volatile boolean loading = false;
    private Handler handler;


    public interface MoreAppsCallback {
        void onMoreAppsLoaded(String moreApps);
    }

    public MoreAppsLoader(Context context, MoreAppsCallback callback) {
        handler = new Handler();
        this.context = context;
        this.callback = callback;
    }

    public void loadMoreApps() {
        if (context == null) return;
        loading = true;
        // The timeout is posted before sending. A call drops the timeout of the call before it.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> onTimeout(), 10 * 1000);
        // The URL goes through UrlBuilder.resolve, so the weather.server property can redirect it.
        // The tag names the request in the queue.
        new HttpRequester().sendRequestWithContext(context, UrlBuilder.resolve("https://play.google.com/store/apps/details?id=radar.accurate.weather.forecast"),
                "radar.accurate.weather.forecastMORE_APPS_API", false, this);
    }

    /**
     * After the empty result is reported the callback is dropped, so a response arriving later
     * updates AppShareHelper but notifies no one.
     */
    private void onTimeout() {
        if (loading) {
            loading = false;
            if (callback != null) {
                callback.onMoreAppsLoaded("");
                callback = null;
            }
        }
    }

    @Override
    public void onResponse(boolean success, Object response) {
        // The pending timeout is left in place; clearing loading is what turns it into a no-op.
        loading = false;
        if (context == null) return;
        if (success && response != null) {
            try {
                JSONObject json = new JSONObject(String.valueOf(response));
                // getString throws when the field is missing. That lands in the catch, reports an
                // empty result and leaves the stored value unchanged.
                String moreapps = json.getString("moreapp");
                DebugLog.loge(moreapps);
                AppShareHelper.setMoreAppsInfo(context, moreapps);
                if (callback != null) callback.onMoreAppsLoaded(moreapps);
            } catch (Exception e) {
                DebugLog.loge(e);
                if (callback != null) callback.onMoreAppsLoaded("");
            }
        } else {
            DebugLog.loge(response);
            if (callback != null) callback.onMoreAppsLoaded("");
        }
    }
}
