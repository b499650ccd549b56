/*
 * Renders a two-row transparent weather widget with the same fields as the 4x4 provider:
 * temperatures, summary, humidity, UV, moon phase, precipitation, wind and a local clock.
 * updateWidget resolves the widget's address through the inherited navigator, asks for its weather
 * and writes into a RemoteViews from a height-dependent layout. A null address switches to the
 * base class's empty views. Missing weather shows dashes and, if an update is due and the network
 * is up, starts a refresh and shows the animated refresh icon. Unlike the 4x4 provider, it sets up
 * no list adapter.
 */
package radar.accurate.weather.forecast.widgets.transparent;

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

public class WidgetTransparentProvider_5x2 extends BaseWeatherWidget {

    @Override
    public int getRowCount() {
        // Two rows, between the one-row 5x1 and the four-row 4x4 providers.
        return 2;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Lazily creates the inherited navigator, which later updates on this instance reuse.
        if (navigator == null)
            navigator = new WidgetAddressNavigator();

        // The saved position for this widget id chooses the address; null means nothing to show
        // but the empty layout.
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, position, appWidgetId);
        boolean isUpdateRequired = false;
        String addressId;
        WeatherEntity weatherResponse;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        setBackgroundAlpha(context, remoteViews, appWidgetId, WidgetPreferences.getWidgetOpacity(context));

        // The replacement views discard the alpha applied above and are pushed unchanged by
        // updateAppWidget.
        if (address == null) {
            // Transparent empty state
            remoteViews = buildTransparentEmptyViews(context, appWidgetId);
        } else {
            // The address id is read only by the no-weather branch when checking whether an update
            // is due.
            addressId = ApplicationModules.getAddressId(address);
            weatherResponse = navigator.fetchWeather(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

            remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

            if (weatherResponse != null) {
                // Set date and time
                int offset = getTimeOffset(address, weatherResponse);
                // The date uses the forecast's time zone, matching the offset computed above for
                // the clock.
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, weatherResponse.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherResponse.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to percent and rounded: 0.875 becomes 87.5, then
                // 88, shown as 88%.
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherResponse.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weatherResponse.getCurrently().getUvIndex()));
                // Set weather summary icon
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherResponse.getCurrently().getSummary(), weatherResponse.getCurrently().getIcon()));
                // Set moon phase
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherResponse.getDaily().getData().get(0).getMoonPhase())));

                // Set temperature now
                if (temperatureUnit.equals("C")) {
                    // The reading is converted, then rounded.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weatherResponse.getCurrently().getTemperature()))));
                    // The first daily entry feeds both the moon phase above and these extremes, so
                    // the response needs at least one daily entry and a numeric moon phase.
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weatherResponse.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weatherResponse.getDaily().getData().get(0).getTemperatureMin()))));
                } else {
                    // Units other than exactly "C" display the stored value rounded: -3.6 becomes
                    // -4.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherResponse.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherResponse.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherResponse.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // Set time
                if (timeFormat.equals("12h")) {
                    // The offset makes the clock follow the address's time zone rather than the
                    // device's.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(offset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatHelper.formatWithOffset(offset, "a"));
                } else {
                    // Only exactly "12h" selects 12-hour time; otherwise the AM/PM view is set to
                    // empty text.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(offset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // Produces "(type) N%": the translated precipitation type in brackets, then a
                // whole-number percent.
                StringBuilder precipText = new StringBuilder();
                precipText.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherResponse.getCurrently().getPrecipType())).append(")");
                try {
                    // A null probability is treated as "0".
                    String precipProb = weatherResponse.getCurrently().getPrecipProbability() == null ? "0" : weatherResponse.getCurrently().getPrecipProbability();
                    // Casting truncates: 0.999 yields 99.9 and shows as 99.
                    precipText.append(" ").append((int) (Float.parseFloat(precipProb) * 100));
                } catch (NumberFormatException e) {
                    // Unparseable probability text falls back to 0 instead of aborting the update.
                    precipText.append(" 0");
                }
                precipText.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, precipText.toString());

                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherResponse.getCurrently().getWindSpeed()));
                // Data is already on screen, so the base class judges staleness from this
                // response, and no spinner is shown.
                refreshIfStale(context, address, weatherResponse);
            } else {
                // No weather data available — Transparent empty state
                if (WidgetStore.isUpdateDue(addressId) && UtilsLib.isNetworkConnect(context)) {
                    // A fetch starts only when an update is due and the device is online; the flag
                    // switches the refresh icon to its animation below.
                    refreshWidgetData(context, address);
                    isUpdateRequired = true;
                }
                // The fallback date comes from the device clock, with full weekday and month
                // names.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                // Every weather view, wind, rain, humidity and UV included, shows "--", and the
                // cloudy icon fills the summary slot.
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                // Format Time
                if (timeFormat.equals("12h")) {
                    // No response means no address offset, so device time is shown.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // Runs on both paths before the visibility change, so a refresh started in this call
            // ends with the animated icon visible.
            updateRefreshState(context, appWidgetId);
            if (isUpdateRequired) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Click intents are bound with the resolved address and the widget id.
            bindClickIntents(context, remoteViews, appWidgetId, address);
        }
        // Whichever view was built, full or empty, is sent as a freshly built RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public int getLayoutId(Context context) {
        // Heights are tested from large to minimum, the first match selects the layout, and the
        // default 5x2 layout covers the rest.
        if (hasLargeHeight(context)) {
            return R.layout.view_widget_transparent_5x2_note8;
        }
        if (hasMediumHeight(context)) {
            return R.layout.view_widget_transparent_5x2_s8;
        }
        if (hasMinimumHeight(context)) {
            return R.layout.view_widget_transparent_5x2_hl;
        }
        return R.layout.view_widget_transparent_5x2;
    }
}
