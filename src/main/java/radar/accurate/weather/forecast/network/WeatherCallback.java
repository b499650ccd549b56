package radar.accurate.weather.forecast.network;

/**
 * Callback used by {@link WeatherFetcher} to deliver results.
 */
public interface WeatherCallback {
    /**
     * volleyCode is -101 for every failure raised by WeatherFetcher and LocationDetector.
     * volleyResponse is either empty or a short message.
     */
    void onWeatherError(RequestType requestType, int volleyCode, String volleyResponse);
    void onWeatherSuccess(RequestType requestType, String response, String updateTime);
}
