/*
 * Chooses which radar type list the app shows, based on a static flag.
 */
package radar.accurate.weather.forecast.radar.layers;

import android.content.Context;

import java.util.List;

import radar.accurate.weather.forecast.models.radar.RadarType;

public class RadarTypeProvider {
    /**
     * Mutable and shared across the app; each call to getRadarTypes reads it afresh, so a change
     * affects the next call.
     */
    public static boolean useOverlayLayers = true;


    // Picks the overlay layer list or the default radar type list
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types;
        // true gives the eight overlay layers, false gives the eleven default radar layers.
        if (useOverlayLayers) {
            types = OverlayLayers.getLayerTypes(context);
        } else {
            types = RadarTypeDefaults.createDefaultTypes(context);
        }
        return types;
    }

}
