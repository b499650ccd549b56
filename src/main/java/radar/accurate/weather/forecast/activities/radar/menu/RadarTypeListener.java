/*
 * Single-method callback that passes on a chosen RadarType.
 */
package radar.accurate.weather.forecast.activities.radar.menu;

import radar.accurate.weather.forecast.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType type);
}
