/*
 * A latitude and longitude pair fixed at construction; with no setters it never changes, and being
 * Serializable lets a Geometry holding it be serialized.
 */
package radar.accurate.weather.forecast.models.location;

import java.io.Serializable;

public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
