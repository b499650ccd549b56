/*
 * Requests current and time-based forecasts through UrlBuilder and HttpRequester and reports
 * results to a WeatherCallback, tagged with requestType or hourlyRequestType. The forecast path
 * has two throttled entry points, getWeatherData and getWeatherDataIfStale30Min, which skip the
 * request when the last update is recent. getHourlyWeatherData is guarded only by its in-flight
 * flag. Each send posts a ten-second timeout on its own Handler that cancels the queued request by
 * tag and reports an error, and the fetching and fetchingHourly flags decide whether that timeout
 * still acts. Every failure, throttle refusals included, is reported as -101 with an empty
 * message.
 */
package radar.accurate.weather.forecast.network;

import com.utility.UtilsLib;
import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;

import radar.accurate.weather.forecast.BaseApplication;

public class WeatherFetcher {
    private WeatherCallback listener;
    /**
     * Requests are tagged "GET_WEATHER_DATA" plus the enum name, for example
     * GET_WEATHER_DATAWEATHER_REQUEST. Instances using the same type therefore share a tag, and
     * one timeout cancels all of their queued requests.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    private boolean fetching = false;
    private boolean fetchingHourly = false;

    private String updateTime = "";
    /**
     * These Handlers are made during field initialisation and bind to the constructing thread's
     * Looper, so the fetcher must be created on a thread that has one.
     */
    private Handler timeoutHandler = new Handler();
    private Handler timeoutHandlerHourly = new Handler();
    /**
     * Acts only while fetching is true. The response callback clears the flag, so a timeout
     * firing after the response does nothing.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (fetching) {
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + requestType.toString());
                if (listener != null) listener.onWeatherError(requestType, -101, "");
            }
        }
    };

    /**
     * Clears fetchingHourly before cancelling, so getHourlyWeatherData accepts a new request after
     * a timeout. The error carries hourlyRequestType.
     */
    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (fetchingHourly) {
                DebugLog.loge("Cancel get weather data hourly");
                fetchingHourly = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyRequestType.toString());
                if (listener != null)
                    listener.onWeatherError(hourlyRequestType, -101, "");
            }
        }
    };

    public WeatherFetcher(WeatherCallback listener) {
        this.listener = listener;
    }

    /**
     * Overrides the type reported for forecast results and used in the forecast request tag. The
     * hourly type stays WEATHER_REQUEST_HOURLY.
     */
    public WeatherFetcher(RequestType requestType, WeatherCallback listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    /**
     * A forecast is refused with an error while an hourly request is still pending. A response
     * counts as success only when its text contains both "timezone" and "hourly"; anything else is
     * reported as an error.
     */
    private void requestWeather(double lat, double lng) {
        if (fetchingHourly) {
            if (listener != null) listener.onWeatherError(requestType, -101, "");
            return;
        }
        fetchingHourly = false;
        String url = UrlBuilder.buildForecastUrl(lat, lng);
        new HttpRequester().sendRequest(url, "GET_WEATHER_DATA" + requestType.toString(), true, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object response) {
                fetching = false;
                if (success) {
                    String message = String.valueOf(response);
                    if (message == null || message.isEmpty() ||
                            !(message.contains("timezone") && message.contains("hourly"))) {
                        success = false;
                    }
                }
                if (success) {
                    if (listener != null)
                        listener.onWeatherSuccess(requestType, String.valueOf(response), updateTime);
                } else {
                    if (listener != null) listener.onWeatherError(requestType, -101, "");
                }
            }
        });
        if (timeoutHandler == null)
            timeoutHandler = new Handler();
        // Removing before posting keeps one pending timeout, so a second call restarts the ten
        // seconds instead of adding a second timer.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, 10 * 1000);
    }


    public void getWeatherData(double lat, double lng, long lastUpdated) {
        DebugLog.loge("getWeatherData");
        // Values of 0 or below skip the throttle and go straight to requestWeather.
        if (lastUpdated > 0) {
            // Fifteen minutes
            int interval = 1000 * 60 * 15;
            long elapsed = System.currentTimeMillis() - lastUpdated;
            // Example: an update 10 minutes ago gives elapsed 600000 ms, below the 900000 ms
            // interval, so an error is reported and no request is sent. At 16 minutes the request
            // goes ahead.
            if (elapsed < interval) {
                Log.e(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " + "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdated, "HH:mm:ss"));
                if (listener != null) listener.onWeatherError(requestType, -101, "");
                return;
            }
        }
        requestWeather(lat, lng);
    }
    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * This is the only place fetching becomes true, so the forecast timeout does nothing
     * unless this was called.
     */
    public void setFetching(boolean fetching) {
        this.fetching = fetching;
    }

    public void getWeatherDataIfStale30Min(double lat, double lng, long lastUpdated) {
        if (lastUpdated > 0) {
            // Thirty minutes
            int interval = 1000 * 60 * 30;
            long elapsed = System.currentTimeMillis() - lastUpdated;
            // Same check with a 1800000 ms window: an update 20 minutes ago is refused, and one 31
            // minutes ago is fetched.
            if (elapsed < interval) {
                Log.e(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " + "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdated, "HH:mm:ss"));
                if (listener != null) listener.onWeatherError(requestType, -101, "");
                return;
            }
        }
        requestWeather(lat, lng);
    }

    /**
     * Only one hourly request may be in flight. A second call while it is pending gets an
     * immediate error and leaves the first untouched.
     */
    public void getHourlyWeatherData(double lat, double lng, long time) {
        if (fetchingHourly) {
            if (listener != null) listener.onWeatherError(hourlyRequestType, -101, "");
            return;
        }
        fetchingHourly = true;
        String url = UrlBuilder.buildTimeMachineUrl(lat, lng, time);
        new HttpRequester().sendRequest(url, "GET_WEATHER_DATA" + hourlyRequestType.toString(), true, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object response) {
                fetchingHourly = false;
                if (success) {
                    String message = String.valueOf(response);
                    if (message == null || message.isEmpty() ||
                            !(message.contains("timezone") && message.contains("hourly"))) {
                        success = false;
                    }
                }
                if (success) {
                    if (listener != null)
                        listener.onWeatherSuccess(hourlyRequestType, String.valueOf(response), String.valueOf(time));
                } else {
                    if (listener != null) listener.onWeatherError(hourlyRequestType, -101, "");
                }
            }
        });
        if (timeoutHandlerHourly == null)
            timeoutHandlerHourly = new Handler();
        // Same single-pending-timeout rule as the forecast path, but on its own Handler and
        // runnable.
        timeoutHandlerHourly.removeCallbacks(hourlyTimeoutTask);
        timeoutHandlerHourly.postDelayed(hourlyTimeoutTask, 10 * 1000);
    }
}
