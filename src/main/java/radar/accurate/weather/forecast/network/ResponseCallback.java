/*
 * Single-method callback through which HttpRequester reports a success flag and the response
 * object.
 */
package radar.accurate.weather.forecast.network;

public interface ResponseCallback {
    void onResponse(boolean success, Object response);
}
