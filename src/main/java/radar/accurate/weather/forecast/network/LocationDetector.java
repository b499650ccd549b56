/*
 * Finds the device's location from its IP address in up to two HTTP steps and reports it to a
 * WeatherCallback as CURRENT_LOCATION_IP. detectLocation looks up the stored API key. If none is
 * stored, it first fetches one through the proxy URL, saves it via PreferenceHelper and re-enters
 * itself to query the IP lookup URL with that key. Each send clears both pending timeout tasks and
 * posts its own ten-second one on the Handler. A response or a timeout resets the step's flags, so
 * whichever comes second does nothing. Every failure is reported with code -101.
 */
package radar.accurate.weather.forecast.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;

import radar.accurate.weather.forecast.BaseApplication;
import radar.accurate.weather.forecast.database.PreferenceHelper;

public class LocationDetector {
    /**
     * Shared by all instances. Both timeout tasks wait this many milliseconds.
     */
    private static int timeoutMs = 10000;
    /**
     * Set when the first key fetch starts and never cleared, so an instance fetches a key at most
     * once.
     */
    private boolean keyRequested = false;
    private WeatherCallback listener;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private Handler handler;
    /**
     * locating is true from sending until the response or the timeout. keyReady and networkReady
     * are false while their step is pending, and the timeout tasks check exactly these flags.
     */
    private volatile boolean locating=false;
    private volatile boolean keyReady=true;
    private volatile boolean networkReady=true;

    public LocationDetector(WeatherCallback listener) {
        this.listener = listener;
        // The no-argument Handler binds to the constructing thread's Looper, so the detector must
        // be created on a thread that has one. Timeouts and the callbacks they raise then run on
        // that thread.
        handler=new Handler();
    }

    /**
     * Marks the key step pending, then sends the request tagged REQUEST_TAG_GET_KEY, the same tag
     * keyTimeoutTask cancels.
     */
    private void fetchApiKey(final Context context) {
        keyRequested = true;
        keyReady=false;
        locating=true;
        String url = UrlBuilder.buildIpLocationUrl();
        new HttpRequester().sendRequest(url, "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object response) {
                // keyReady is restored and both tasks are removed first, so a late timeout cannot
                // also report an error for this step.
                keyReady=true;
                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                if (success) {
                    String apiKey = String.valueOf(response);
                    DebugLog.logd("apiKey received");
                    // Text that is empty or mentions Volley or Exception is treated as a failed
                    // fetch instead of being stored as a key.
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        if (listener != null) {
                            locating = false;
                            listener.onWeatherError(requestType, -101, "Detect current location failed.");
                        }
                    } else {
                        // The key is saved only when it differs from the stored one, then
                        // detectLocation runs again. keyRequested is now true, so that call goes
                        // straight to the lookup.
                        if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context)))
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);

                        detectLocation(context);
                    }
                } else {
                    locating = false;
                    if (listener != null) listener.onWeatherError(requestType, -101, "Detect current location failed.");
                }
            }

        });
        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(keyTimeoutTask,timeoutMs);
        }catch (Exception e){

        }

    }

    public void detectLocation(final Context context) {
        if (context == null) return;
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        // With no stored key, the first call fetches one and returns, and the lookup happens from
        // the fetch callback. Once keyRequested is set, an empty key no longer triggers a fetch
        // and the lookup is sent with the key as is.
        if (apiKey.isEmpty()&&!keyRequested) {
            fetchApiKey(context);
            return;
        }
        DebugLog.logd("getAddressFromNetwork");
         networkReady=false;
         locating=true;
        String url = UrlBuilder.buildIpFindUrl(apiKey);
        // Tagged GET_ADDRESS_FROM_NETWORK so networkTimeoutTask can cancel it in the request
        // queue.
        new HttpRequester().sendRequestWithContext(context, url, "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object response) {
                locating = false;
                networkReady = true;
                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                if (success) {
                    DebugLog.logd("response: " + response);
                    // Only a body containing "country_code" counts as a location. It is passed to
                    // onWeatherSuccess as raw text with an empty update time.
                    if (response == null || String.valueOf(response).isEmpty() || !String.valueOf(response).contains("country_code")) {
                        if (listener != null)
                            listener.onWeatherError(requestType, -101, "Detect current location failed.");
                        return;
                    }
                    listener.onWeatherSuccess(requestType, String.valueOf(response), "");
                    return;
                } else {
                    if (listener != null)
                        listener.onWeatherError(requestType, -101, "Detect current location failed.");
                }
            }
        });
        // Both tasks are removed before posting, which leaves one timeout pending. This stops the
        // key timeout from the previous step from firing during the lookup.
        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(networkTimeoutTask, timeoutMs);
        }catch (Exception e){

        }

    }

    /**
     * True from the first request until a response, failure or timeout ends the run, so callers
     * can check it before starting another detection.
     */
    public boolean isLocating() {
        return locating;
    }

    /**
     * Fires after timeoutMs and acts only if the lookup response has not arrived. It then cancels
     * that request by tag and reports failure once.
     */
    Runnable networkTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if (!networkReady) {
                DebugLog.loge("Cancel get location from network");
                locating = false;
                networkReady = true;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null)
                    listener.onWeatherError(requestType, -101, "Detect current location failed.");
            }

        }
    };
    /**
     * Same pattern for the key step: it acts only while keyReady is false, cancels the key request
     * by its tag and reports failure.
     */
    Runnable keyTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if (!keyReady) {
                DebugLog.loge("Cancel get API key");
                locating = false;
                keyReady = true;
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null)
                    listener.onWeatherError(requestType, -101, "Detect current location failed.");
            }

        }
    };
}
