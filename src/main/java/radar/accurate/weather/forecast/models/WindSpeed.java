/*
 * WindSpeed lists the wind speed units and turns them into display labels through
 * WeatherFormatter.
 */
package radar.accurate.weather.forecast.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.helpers.WeatherFormatter;

public enum WindSpeed {
    Mph("Mph"), Kmh("Kmh"), Ms("Ms"), Knot("Knot"), Fts("Fts");

    protected String value;

    private WindSpeed(String value) {
        this.value = value;
    }

    /**
     * Returns five labels in declaration order, so index 1 is Kmh and each index equals that
     * constant's ordinal().
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed windSpeed : WindSpeed.values()) {
            list.add(WeatherFormatter.getWindSpeedUnitLabel(context, windSpeed));
        }
        return list;
    }

    public String getValue() {
        return value;
    }

}
