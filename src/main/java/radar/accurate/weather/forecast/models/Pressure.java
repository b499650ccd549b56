/*
 * Pressure lists the pressure units and turns them into display labels through WeatherFormatter.
 */
package radar.accurate.weather.forecast.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.helpers.WeatherFormatter;

public enum Pressure {
    /**
     * Declaration order sets each ordinal(), which getList() below uses as the label's index.
     */
    mmHg("mmHg"), inHg("inHg"), hPa("hPa"), mbar("mbar");

    protected String value;

    private Pressure(String value) {
        this.value = value;
    }

    /**
     * Returns one label per constant in declaration order, so index 2 is the hPa label and matches
     * hPa.ordinal().
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<String>();
        Pressure[] all = Pressure.values();
        for (Pressure one : all) {
            list.add(WeatherFormatter.getPressureUnitLabel(context, one));
        }
        return list;
    }

    public String getValue() {
        return value;
    }

}
