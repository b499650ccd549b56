/*
 * Precipitation lists the precipitation units and turns them into display labels through
 * WeatherFormatter.
 */
package radar.accurate.weather.forecast.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.helpers.WeatherFormatter;

public enum Precipitation {
    /**
     * Each value string matches its constant's name, so getValue() and name() give the same text.
     */
    mm("mm"), in("in");

    protected String value;

    private Precipitation(String value) {
        this.value = value;
    }

    /**
     * Builds labels in declaration order, so index 0 is mm and index 1 is in, and each index
     * equals the constant's ordinal().
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<String>();
        Precipitation[] all = Precipitation.values();
        for (Precipitation one : all) {
            list.add(WeatherFormatter.getPrecipitationUnitLabel(context, one));
        }
        return list;
    }

    public String getValue() {
        return value;
    }

}
