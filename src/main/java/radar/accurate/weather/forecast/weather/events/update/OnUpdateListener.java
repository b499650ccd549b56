/*
 * Callback that WeatherState.TimeReceiverRegistry calls on each registered object that implements
 * it.
 */
package radar.accurate.weather.forecast.weather.events.update;

/** Told when the temperature unit changes. */
public interface OnUpdateListener {
    void onTemperatureUnitChanged();
}
