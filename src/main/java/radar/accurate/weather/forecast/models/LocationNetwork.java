/*
 * Holds the fields of an IP geolocation reply. There are no setters, so the values come only from
 * whatever fills the fields, and country_code is read as a public field while the others go
 * through getters.
 */
package radar.accurate.weather.forecast.models;

/**
 * An IP-geolocation reply (ipfind): city, country, country_code and coordinates.
 */
public class LocationNetwork {
    private String city;
    private String country;
    public String country_code;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
