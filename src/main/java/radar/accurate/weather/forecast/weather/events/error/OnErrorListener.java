/*
 * Callback that WeatherState.WeatherUpdateRegistry calls on each registered object that implements
 * it.
 */
package radar.accurate.weather.forecast.weather.events.error;

/** Told when the pressure unit changes. */
public interface OnErrorListener {
    void onPressureUnitChanged();
}
