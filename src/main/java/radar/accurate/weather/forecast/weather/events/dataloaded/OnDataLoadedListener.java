/*
 * Callback that WeatherState.WeatherLifecycleRegistry calls on each registered object that
 * implements it.
 */
package radar.accurate.weather.forecast.weather.events.dataloaded;

/** Told when the precipitation unit changes. */
public interface OnDataLoadedListener {
    void onPrecipitationUnitChanged();
}
