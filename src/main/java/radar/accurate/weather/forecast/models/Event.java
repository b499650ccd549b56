/*
 * Event is a set of named events that code can pass around and compare by constant.
 */
package radar.accurate.weather.forecast.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED,
    DARK_BACKGROUND_ENABLE,
    RECREATE_APP,
    OPEN_NAV_MENU, CURRENT_ADDRESS_CHANGED, CHECK_AUTO_START_MANAGER;
}
