/*
 * Maps overlay type names to display titles, map keys and unit strings, and drives a map page
 * loaded in a WebView by running JavaScript against its W object. changeLayer switches the overlay
 * with W.store.set, then calls changeLayerUnit, which picks a unit from shared preferences and
 * calls W.overlays.<key>.setMetric. getLayerTypes builds the selectable list of overlays for the
 * menu. Layers are passed around as the enum constant names, such as "WIND".
 */
package radar.accurate.weather.forecast.radar.layers;

import android.content.Context;
import android.webkit.WebView;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.Precipitation;
import radar.accurate.weather.forecast.models.Pressure;
import radar.accurate.weather.forecast.models.WindSpeed;
import radar.accurate.weather.forecast.models.radar.RadarType;

public class OverlayLayers {
    /**
     * Holds the constant name "WIND", the same form the other methods expect as input.
     */
    public static String defaultLayer = OverlayType.WIND.toString();

    public enum OverlayType {
        WIND,
        RAIN_SNOW,
        TEMPERATURE,
        CLOUDS,
        HUMIDITY,
        PRESSURE,
        WAVES,
        CURRENTS
    }

    /**
     * WIND is matched case-sensitively while the rest ignore case, so "wind" gives "" here. Wind
     * and humidity labels have colons stripped, so a label "Wind:" becomes "Wind". A null argument
     * or an unknown name also gives "".
     */
    public static String getLayerTitle(Context context, String layer) {
        if (context != null && layer != null) {
            if (layer.equals(OverlayLayers.OverlayType.WIND.toString())) {
                return context.getString(R.string.wind).replaceAll("\\:", "");
            }
            if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.RAIN_SNOW.toString())) {
                return context.getString(R.string.lbl_rain_snow);
            }
            if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.TEMPERATURE.toString())) {
                return context.getString(R.string.settings_temperature);
            }
            if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.CLOUDS.toString())) {
                return context.getString(R.string.lbl_clouds);
            }
            if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.HUMIDITY.toString())) {
                return context.getString((R.string.details_weather_humidity)).replaceAll("\\:", "");
            }
            if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.PRESSURE.toString())) {
                return context.getString(R.string.lbl_pressure);
            }
            if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.WAVES.toString())) {
                return context.getString(R.string.lbl_waves);
            }
            if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.CURRENTS.toString())) {
                return context.getString((R.string.lbl_currents));
            }
            return "";
        }
        return "";
    }

    /**
     * A null layer gives "", but an unknown name falls back to "temp"; for example "wind" in
     * lowercase misses the case-sensitive WIND test and returns "temp".
     */
    public static String getLayerKey(String layer) {
        if (layer == null) {
            return "";
        }
        if (layer.equals(OverlayLayers.OverlayType.WIND.toString())) {
            return "wind";
        }
        if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.RAIN_SNOW.toString())) {
            return "rain";
        }
        if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.TEMPERATURE.toString())) {
            return "temp";
        }
        if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.CLOUDS.toString())) {
            return "clouds";
        }
        if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.HUMIDITY.toString())) {
            return "rh";
        }
        if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.PRESSURE.toString())) {
            return "pressure";
        }
        if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.WAVES.toString())) {
            return "waves";
        }
        if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.CURRENTS.toString())) {
            return "currents";
        }
        return "temp";
    }

    /**
     * Eight entries in enum order, each with title, constant name, inactive icon and active icon.
     * There is no null check here, so context must not be null.
     */
    public static List<RadarType> getLayerTypes(Context context) {
        List<RadarType> radarTypeList = new ArrayList();
        radarTypeList.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""), OverlayLayers.OverlayType.WIND.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypeList.add(new RadarType(context.getString(R.string.lbl_rain_snow), OverlayLayers.OverlayType.RAIN_SNOW.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypeList.add(new RadarType(context.getString(R.string.settings_temperature), OverlayLayers.OverlayType.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypeList.add(new RadarType(context.getString(R.string.lbl_clouds), OverlayLayers.OverlayType.CLOUDS.toString(), R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
        radarTypeList.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""), OverlayLayers.OverlayType.HUMIDITY.toString(), R.drawable.ic_humidity, R.drawable.ic_humidity_active));
        radarTypeList.add(new RadarType(context.getString(R.string.lbl_pressure), OverlayLayers.OverlayType.PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        radarTypeList.add(new RadarType(context.getString(R.string.lbl_waves), OverlayLayers.OverlayType.WAVES.toString(), R.drawable.ic_waves, R.drawable.ic_waves_active));
        radarTypeList.add(new RadarType(context.getString(R.string.lbl_currents), OverlayLayers.OverlayType.CURRENTS.toString(), R.drawable.ic_currents, R.drawable.ic_currents_active));
        return radarTypeList;
    }

    // Switches the map overlay through the page's JavaScript API, then applies the unit
    public static void changeLayer(Context context, WebView webView, String layerToChangeTo) {
        // If any argument is null, nothing is sent to the page.
        if (context != null && webView != null && layerToChangeTo != null) {
            StringBuilder apiString = new StringBuilder();
            // For RAIN_SNOW the script becomes W.store.set('overlay', 'rain').
            apiString.append("W.store.set('overlay', '");
            apiString.append(getLayerKey(layerToChangeTo));
            apiString.append("')");

            // The javascript: scheme runs the script in the page already loaded, so it only has an
            // effect once that page has defined W.
            webView.loadUrl("javascript:" + apiString.toString());
            DebugLog.logd("changeLayer\n" + apiString.toString());
            // The unit is sent after the overlay switch, so it applies to the overlay just
            // selected.
            changeLayerUnit(context, webView, layerToChangeTo);
        }

    }

    /**
     * TEMPERATURE uses WeatherFormatter.isFahrenheit; all other layers read a saved preference
     * with a default. CLOUDS and WAVES follow the wind speed setting, not a unit setting of their
     * own. Any layer not listed, HUMIDITY included, gets "".
     */
    private static String getLayerUnit(Context context, String layer) {
        if (context != null && layer != null) {
            if (!layer.equalsIgnoreCase(OverlayLayers.OverlayType.TEMPERATURE.toString())) {
                if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.WIND.toString()) || layer.equalsIgnoreCase(OverlayLayers.OverlayType.CURRENTS.toString())) {
                    // With the default Kmh, or any value that is not Mph or Ms, the result is
                    // "km/h".
                    if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                        return "mph";
                    }
                    if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Ms.toString())) {
                        return "m/s";
                    }
                    return "km/h";
                }
                if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.PRESSURE.toString())) {
                    // Defaults to mmHg; a stored value that is neither inHg, mmHg nor mbar gives
                    // "hPa".
                    if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.inHg.toString())) {
                        return "inHg";
                    }
                    if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mmHg.toString())) {
                        return "mmHg";
                    }
                    if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mbar.toString())) {
                        return "mbar";
                    }
                    return "hPa";
                } else if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.CLOUDS.toString())) {
                    // A Mph wind setting gives "in" for clouds, otherwise "mm".
                    if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                        return "in";
                    }
                    return "mm";
                } else if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.RAIN_SNOW.toString())) {
                    // Only a stored "in" precipitation unit gives inches; the default mm and any
                    // other value give "mm".
                    if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equalsIgnoreCase(Precipitation.in.toString())) {
                        return "in";
                    }
                    return "mm";
                } else if (layer.equalsIgnoreCase(OverlayLayers.OverlayType.WAVES.toString())) {
                    // A Mph wind setting gives feet, otherwise metres.
                    if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                        return "ft";
                    }
                    return "m";
                } else {
                    return "";
                }
            } else if (WeatherFormatter.isFahrenheit(context)) {
                return "°F";
            } else {
                return "°C";
            }
        }
        return "";
    }

    public static void changeLayerUnit(Context context, WebView webView, String layer) {
        if (context != null && webView != null && layer != null) {
            String unit = getLayerUnit(context, layer);
            // An empty unit, as for HUMIDITY, sends no script at all.
            if (!unit.isEmpty()) {
                StringBuilder apiString = new StringBuilder();
                // For example, PRESSURE with inHg stored produces
                // W.overlays.pressure.setMetric('inHg').
                apiString.append("W.overlays." + getLayerKey(layer) + ".setMetric('");
                apiString.append(unit);
                apiString.append("')");
                webView.loadUrl("javascript:" + apiString.toString());
                DebugLog.logd("changeMetric:\n" + apiString.toString());
            }

        }
    }
}
