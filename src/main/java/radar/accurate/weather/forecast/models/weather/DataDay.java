/*
 * Extends the shared data point with the day's ozone, low and high temperatures, felt high,
 * sunrise and sunset times and moon phase, all read-only through getters.
 */
package radar.accurate.weather.forecast.models.weather;

/**
 * A daily data point. moonPhase is kept as text (0 to 1) and parsed by the callers.
 */
public class DataDay extends DataPoint {
    private double ozone;
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Being a String, the moon phase is stored without validation, so callers must handle null or
     * text that does not parse.
     */
    private String moonPhase;

    public double getOzone() { return ozone; }
    public double getTemperatureMin() { return temperatureMin; }
    public double getTemperatureMax() { return temperatureMax; }
    public double getApparentTemperatureMax() { return apparentTemperatureMax; }
    public long getSunriseTime() { return sunriseTime; }
    public long getSunsetTime() { return sunsetTime; }
    public String getMoonPhase() { return moonPhase; }
}
