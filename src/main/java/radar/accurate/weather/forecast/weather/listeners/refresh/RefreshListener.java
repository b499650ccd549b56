/*
 * An alias of OnRefreshListener that declares no methods of its own.
 */
package radar.accurate.weather.forecast.weather.listeners.refresh;

import radar.accurate.weather.forecast.weather.events.refresh.OnRefreshListener;

public interface RefreshListener extends OnRefreshListener {
}
