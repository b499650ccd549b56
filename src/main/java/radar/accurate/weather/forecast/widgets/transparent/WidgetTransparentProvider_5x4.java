/*
 * Builds the 5x4 transparent weather widget with the same flow as WidgetTransparentProvider_5x3,
 * using 5x4 layouts and a row count of four. updateWidget resolves the widget's address from its
 * stored position and pushes the empty layout when there is none. With a stored forecast it fills
 * the date, clock, summary, temperatures, humidity, UV, precipitation, wind and moon phase;
 * without one it shows dashes with a device-time date and clock and may start a refresh. It then
 * binds the list adapter, signals a data change, updates the refresh state and click intents, and
 * pushes everything. navigator, temperatureUnit and timeFormat are fields of BaseWeatherWidget.
 */
package radar.accurate.weather.forecast.widgets.transparent;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.UtilsLib;

import java.util.TimeZone;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.widgets.WidgetAddressNavigator;
import radar.accurate.weather.forecast.widgets.WidgetPreferences;
import radar.accurate.weather.forecast.widgets.WidgetStore;
import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;

public class WidgetTransparentProvider_5x4 extends BaseWeatherWidget {

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first height check that passes picks the layout, from large down to minimum; a
        // screen that passes none falls back to the plain 5x4 layout.
        if (hasLargeHeight(context)) {
            return R.layout.view_widget_transparent_5x4_note8;
        } else
        if (hasMediumHeight(context)) {
            return R.layout.view_widget_transparent_5x4_s8;
        } else if (hasMinimumHeight(context)){
            return R.layout.view_widget_transparent_5x4_hl;
        }
        return R.layout.view_widget_transparent_5x4;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Becomes true only when this call starts a refresh because weather is missing, and then
        // switches the refresh icon to its animated form.
        boolean refreshStarted = false;

        // Lazily created, then reused on later updates handled by this provider instance.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);

        // Maps the widget's stored address position to an Address, which may be null.
        Address address = navigator.resolveAddress(context, position, appWidgetId);

        // Built from the height-dependent layout with the saved opacity; the no-address path
        // discards this object for buildTransparentEmptyViews.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        setBackgroundAlpha(context, remoteViews, appWidgetId, WidgetPreferences.getWidgetOpacity(context));

        if (address == null) {
            remoteViews = buildTransparentEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            return;
        }

        // Needed only by the update-due check when no weather is stored.
        String addressId = ApplicationModules.getAddressId(address);
        WeatherEntity weather = navigator.fetchWeather(context, address);
        remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // This device-timezone date holds only until one of the branches below rewrites the date
        // field.
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

        if (weather != null) {
            // Offset computed by getTimeOffset; the hour and AM/PM texts below are formatted with
            // it.
            int timezoneOffset = getTimeOffset(address, weather);
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, weather.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weather.getCurrently().getSummary(),context));

            // Humidity arrives as a fraction, so 0.48 becomes 48.0, rounds to 48 and shows as 48%.
            String humidityPercent = String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0));
            remoteViews.setTextViewText(R.id.tv_humidity, humidityPercent + "%");

            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weather.getCurrently().getUvIndex()));
            remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            // Daily entry 0 supplies today's moon phase, parsed from a string, as well as the high
            // and low below.
            remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

            // Source temperatures are treated as Fahrenheit: this branch converts them, the other
            // shows them as they are. Values are converted first and rounded after.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // In 12-hour mode the marker view gets AM or PM from pattern "a"; in 24-hour mode it
            // is set to empty text.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour,
                    DateFormatHelper.formatWithOffset(timezoneOffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type,
                    DateFormatHelper.formatWithOffset(timezoneOffset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_hour,
                    DateFormatHelper.formatWithOffset(timezoneOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }

            // The result reads "(type) N%": 0.75 gives 75, a null probability gives 0, the cast
            // drops fractions, and a NumberFormatException falls back to " 0".
            StringBuilder precipText = new StringBuilder();
            precipText.append("(");
            precipText.append(WeatherFormatter.getPrecipTypeText(context, weather.getCurrently().getPrecipType()));
            precipText.append(")");
            try {
                precipText.append(" ")
                    .append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipText.append(" 0");
            }
            precipText.append("%");
            remoteViews.setTextViewText(R.id.tv_rain_probability, precipText.toString());
            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

            refreshIfStale(context, address, weather);
        } else {
            // Starts a refresh only when the stored update for this address id is due and a
            // network connection exists, and records that it did.
            boolean dueForUpdate = WidgetStore.isUpdateDue(addressId);
            if (dueForUpdate && UtilsLib.isNetworkConnect(context)) {
                refreshWidgetData(context, address);
                refreshStarted = true;
            }
            // No forecast timezone is available here, so the date and clock are taken from device
            // time.
            remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            remoteViews.setTextViewText(R.id.tv_summary, "--");
            remoteViews.setTextViewText(R.id.tv_temp, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setTextViewText(R.id.tv_wind, "--");
            remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.tv_humidity, "--");
            remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            // Shows the cloudy icon in place of a current-conditions icon.
            remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // Shared tail of both paths, run after all fields are filled: the list adapter is bound
        // before the data-change signal.
        setRemoteAdapters(context, remoteViews, appWidgetId);
        WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
        WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
        new Dialog(context);
        updateRefreshState(context, appWidgetId);

        // Applied after updateRefreshState, so these views go out with the animated refresh icon
        // showing.
        if (refreshStarted) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        bindClickIntents(context, remoteViews, appWidgetId, address);
        // Sends the finished views to the widget host as the last step.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
