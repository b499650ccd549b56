/*
 * Maps a weather icon key, such as "rain" or "partly-cloudy-day", to the drawable used as a widget
 * background.
 */
package radar.accurate.weather.forecast.helpers;

import radar.accurate.weather.forecast.R;

public class WidgetBackgroundResolver {

  public static int getWidgetBackground(String prefWeatherIcon) {

    // A null string in a String switch throws a NullPointerException, so null is mapped to the
    // default background first.
    if (prefWeatherIcon == null) {
      return R.drawable.default_bg_widget;
    }

    switch (prefWeatherIcon) {

      case "clear-day":
        return R.drawable.clear_day_widget_bg;

      case "clear-night":
        return R.drawable.clear_night_widget_bg;

      case "rain":
        return R.drawable.rain_widget_bg;

      case "snow":
        // Snow uses snow_bg rather than a drawable with the widget_bg suffix.
        return R.drawable.snow_bg;

      case "sleet":
        return R.drawable.sleet_widget_bg;

      case "wind":
        return R.drawable.wind_widget_bg;

      case "fog":
        return R.drawable.fog_widget_bg;

      case "cloudy":
        return R.drawable.cloudy_widget_bg;

      case "partly-cloudy-day":
        return R.drawable.partly_cloudy_day_widget_bg;

      case "partly-cloudy-night":
        return R.drawable.partly_cloudy_night_widget_bg;

      case "night":
        return R.drawable.night_widget_bg;

      // Any key not listed above falls back to the default background, including keys that differ
      // only in case, such as "Rain".
      default:
        return R.drawable.default_bg_widget;
    }
  }
}
