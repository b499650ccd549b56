/*
 * Callback that WeatherState.ScreenStateRegistry calls on each registered object that implements
 * it.
 */
package radar.accurate.weather.forecast.weather.events.refresh;

/** Told when the wind speed unit changes. */
public interface OnRefreshListener {
    void onWindSpeedUnitChanged();
}
