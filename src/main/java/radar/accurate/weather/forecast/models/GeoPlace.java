/*
 * GeoPlace is a serializable place with coordinates and long and short address names.
 */
package radar.accurate.weather.forecast.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {

    /**
     * Coordinates are kept as text, so callers must parse them to use them as numbers.
     */
    public String latitude = "0";
    public String longitude = "0";
    public String full_address_name = "";
    public String short_address_name = "";
}
