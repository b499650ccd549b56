/*
 * One address search hit, with its display name, country and coordinates as public fields.
 */
package radar.accurate.weather.forecast.models.search;

public class SearchAddressEntity {
    public String address_name;
    public String country_name;
    public double latitude;
    public double longitude;
}
