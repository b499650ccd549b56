/*
 * Labels the kind of request a WeatherCallback result belongs to. LocationDetector reports
 * CURRENT_LOCATION_IP.
 */
package radar.accurate.weather.forecast.network;

public enum RequestType {
    // Request type
    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    LOCATION_REQUEST,
    CURRENT_LOCATION_IP,
    LOCK_WEATHER,
    NOTIFI_WEATHER,
    WIDGET_WEATHER,
    NOTIFI_TEMP_WEATHER
}
