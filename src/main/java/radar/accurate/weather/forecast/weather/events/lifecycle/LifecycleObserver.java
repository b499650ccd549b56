/*
 * Callbacks that WeatherState.ConfigChangeRegistry calls; implementers must provide all three,
 * even when a screen needs only one.
 */
package radar.accurate.weather.forecast.weather.events.lifecycle;

/** Told when the date or time format changes, and on every clock minute (updateTime). */
public interface LifecycleObserver {
    void onDateFormatChanged();

    void updateTime();

    void onTimeFormatChanged();
}
