/*
 * Callback that carries a success flag and the source string given with the request.
 */
package radar.accurate.weather.forecast.weather.listeners;

/** source names the requester, e.g. "LOCK_HOME" or "LOCK_SETTINGS". */
public interface OnResultListener {
    void onResult(boolean success, String source);
}
