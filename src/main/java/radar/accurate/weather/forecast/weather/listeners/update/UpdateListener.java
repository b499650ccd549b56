/*
 * An alias of OnUpdateListener that declares no methods of its own.
 */
package radar.accurate.weather.forecast.weather.listeners.update;

import radar.accurate.weather.forecast.weather.events.update.OnUpdateListener;

public interface UpdateListener extends OnUpdateListener {
}
