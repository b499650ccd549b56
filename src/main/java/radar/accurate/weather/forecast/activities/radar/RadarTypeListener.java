/*
 * Callback for a chosen radar overlay type, passed to RadarTypeDropMenu by RadarActivity.
 */
package radar.accurate.weather.forecast.activities.radar;

import radar.accurate.weather.forecast.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
