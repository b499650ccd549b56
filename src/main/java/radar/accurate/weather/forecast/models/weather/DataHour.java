/*
 * Inherits the temperatures and shared fields from Currently and adds only the hour's ozone.
 */
package radar.accurate.weather.forecast.models.weather;

/**
 * An hourly data point: the current-conditions fields plus ozone.
 */
public class DataHour extends Currently {
    private double ozone;

    public double getOzone() { return ozone; }
}
