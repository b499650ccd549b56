/*
 * Components holds one address part: its long and short names and its type strings.
 */
package radar.accurate.weather.forecast.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    /**
     * Starts as an empty list, not null.
     */
    public ArrayList<String> types = new ArrayList<>();
}
