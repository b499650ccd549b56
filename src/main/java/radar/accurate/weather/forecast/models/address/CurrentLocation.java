/*
 * CurrentLocation wraps a list of AddressLocation results.
 */
package radar.accurate.weather.forecast.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    /**
     * Stays null until setResults is called, so getResults can return null.
     */
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
