/*
 * An alias of OnDataLoadedListener that declares no methods of its own.
 */
package radar.accurate.weather.forecast.weather.listeners.time;

import radar.accurate.weather.forecast.weather.events.dataloaded.OnDataLoadedListener;

public interface TimeChangeListener extends OnDataLoadedListener {
}
