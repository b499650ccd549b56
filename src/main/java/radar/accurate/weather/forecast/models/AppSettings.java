/*
 * AppSettings holds the chosen temperature and wind speed units as strings, defaulting to "C" and
 * "Kmh".
 */
package radar.accurate.weather.forecast.models;

public class AppSettings {
    public String temperature = "C";
    /**
     * Enum toString() gives the constant's name, so this stores "Kmh".
     */
    public String windSpeed = WindSpeed.Kmh.toString();
    public AppSettings() {

    }
    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }

}
