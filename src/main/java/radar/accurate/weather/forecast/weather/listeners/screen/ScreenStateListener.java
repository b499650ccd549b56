/*
 * An alias of OnErrorListener that declares no methods of its own.
 */
package radar.accurate.weather.forecast.weather.listeners.screen;

import radar.accurate.weather.forecast.weather.events.error.OnErrorListener;

public interface ScreenStateListener extends OnErrorListener {
}
