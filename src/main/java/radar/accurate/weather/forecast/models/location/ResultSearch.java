/*
 * Holds the Address results of one geocode search; getResults returns the list itself, not a copy.
 */
package radar.accurate.weather.forecast.models.location;

import java.util.List;

/**
 * A geocode reply: results[]{formatted_address, geometry.location{lat, lng}}.
 */
public class ResultSearch {
    private List<Address> results;

    public List<Address> getResults() {
        return results;
    }
}
