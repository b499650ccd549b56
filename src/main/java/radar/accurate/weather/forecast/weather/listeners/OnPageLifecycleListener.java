/*
 * Callbacks for the three stages of a page: load, ready and error.
 */
package radar.accurate.weather.forecast.weather.listeners;

public interface OnPageLifecycleListener {
    void onPageLoad();

    void onPageReady();

    void onPageError();
}
