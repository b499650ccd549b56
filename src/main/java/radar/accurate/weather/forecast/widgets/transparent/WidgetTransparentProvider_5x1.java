/*
 * Renders a single-row transparent weather widget showing only address, date, clock, summary and
 * current, max and min temperature. updateWidget resolves the widget's address through the
 * inherited navigator, fetches its weather and fills a RemoteViews from a height-dependent layout.
 * A null address swaps in the base class's empty views. A missing forecast shows dashes and may
 * start a refresh with an animated icon when one is due and the network is up. Unlike the 4x4
 * provider, it binds no list adapter and sends no data-changed notice.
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

public class WidgetTransparentProvider_5x1 extends BaseWeatherWidget {

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // The inherited navigator is created on first use and shared by later updates of this
        // provider instance.
        if (navigator == null)
            navigator = new WidgetAddressNavigator();

        // The per-widget position picks the saved address; a null result selects the empty layout.
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, position, appWidgetId);
        boolean isUpdateRequired = false;
        String addressId;
        WeatherEntity weatherResponse;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        setBackgroundAlpha(context, remoteViews, appWidgetId, WidgetPreferences.getWidgetOpacity(context));

        // The empty views replace the ones built above, alpha setting included, and go straight to
        // updateAppWidget.
        if (address == null) {
            // Transparent empty state
            remoteViews = buildTransparentEmptyViews(context, appWidgetId);
        } else {
            // The id is needed only to check WidgetStore for a due update when no weather is
            // available.
            addressId = ApplicationModules.getAddressId(address);
            weatherResponse = navigator.fetchWeather(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

            remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

            if (weatherResponse != null) {
                // Set date and time
                int offset = getTimeOffset(address, weatherResponse);
                // Both the date and the clock offset come from the forecast location, not the
                // device.
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, weatherResponse.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherResponse.getCurrently().getSummary(), context));
                // Set weather summary icon
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherResponse.getCurrently().getSummary(), weatherResponse.getCurrently().getIcon()));

                // Set temperature now
                if (temperatureUnit.equals("C")) {
                    // The reading is converted, then rounded. Max and min read the first daily
                    // entry, so the daily list must not be empty.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weatherResponse.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weatherResponse.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weatherResponse.getDaily().getData().get(0).getTemperatureMin()))));
                } else {
                    // Units other than exactly "C" are shown as stored, rounded: 58.4 becomes 58.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherResponse.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherResponse.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherResponse.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // Set time
                if (timeFormat.equals("12h")) {
                    // formatWithOffset renders the address's local time; "a" supplies the AM/PM
                    // marker for its own view.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(offset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatHelper.formatWithOffset(offset, "a"));
                } else {
                    // Any timeFormat besides exactly "12h" gives 24-hour time, and the marker view
                    // is emptied.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(offset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // With data present, the base class judges staleness from the response, and no
                // spinner is shown.
                refreshIfStale(context, address, weatherResponse);
            } else {
                // No weather data available — Transparent empty state
                if (WidgetStore.isUpdateDue(addressId) && UtilsLib.isNetworkConnect(context)) {
                    // A refresh starts only when one is due and a network connection exists; the
                    // flag then turns on the animated icon below.
                    refreshWidgetData(context, address);
                    isUpdateRequired = true;
                }
                // With no forecast, the date uses the device clock, with the weekday and month
                // names spelled out.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                // Only the five text views this layout shows get "--", and the cloudy icon stands
                // in for the summary.
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                // Format Time
                if (timeFormat.equals("12h")) {
                    // The clock falls back to device time because no response offset exists.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // Runs on both paths, before the visibility override, so a fetch started above ends
            // with the animated refresh icon showing.
            updateRefreshState(context, appWidgetId);
            if (isUpdateRequired) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Click intents receive the resolved address with the widget id.
            bindClickIntents(context, remoteViews, appWidgetId, address);
        }
        // Sends whichever view was built; a new RemoteViews is made on every call.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public int getLayoutId(Context context) {
        // The checks run from large to minimum height, the first match decides, and the plain 5x1
        // layout covers every other screen.
        if (hasLargeHeight(context)) {
            return R.layout.view_widget_transparent_5x1_note8;
        }
        if (hasMediumHeight(context)) {
            return R.layout.view_widget_transparent_5x1_s8;
        }
        if (hasMinimumHeight(context)) {
            return R.layout.view_widget_transparent_5x1_hl;
        }
        return R.layout.view_widget_transparent_5x1;
    }
}
