package radar.accurate.weather.forecast.network;

/**
 * Callback used by {@link WeatherFetcher} to deliver results.
 */
public interface WeatherCallback {
    /**
     * errorCode is -101 for every failure raised by WeatherFetcher and LocationDetector.
     * message is either empty or a short message.
     */
    void onWeatherError(RequestType requestType, int errorCode, String message);
    void onWeatherSuccess(RequestType requestType, String response, String updateTime);
}
