/*
 * FamousCity is a serializable record of a city: display and search names, city and country,
 * coordinates and a selected flag.
 */
package radar.accurate.weather.forecast.models;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    /**
     * Coordinates default to 0 and names to empty strings, so a new instance has no null fields.
     */
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;

}
