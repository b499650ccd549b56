/*
 * Draws the 5x4 weather widget from the address chosen through WidgetAddressNavigator and its
 * stored weather, and pushes the finished RemoteViews to AppWidgetManager. The layout is chosen by
 * screen height. The fields timeFormat, temperatureUnit, addressCount and navigator, plus the
 * helpers for dates, backgrounds, refreshes, list adapters and click intents, come from
 * BaseWeatherWidget. Missing weather produces "--" placeholders and possibly a network refresh;
 * present weather produces current conditions and the first daily entry, with times shifted to the
 * address's offset.
 */
package radar.accurate.weather.forecast.widgets;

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
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;

public class WidgetProvider_5x4 extends BaseWeatherWidget {

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public int getLayoutId(Context context) {
        // The tallest matching height test wins: a screen that passes both the large and medium
        // checks gets the large layout, and one that passes none falls back to the plain 5x4
        // layout.
        return hasLargeHeight(context) ? R.layout.view_widget_5x4_note8 : hasMediumHeight(context) ? R.layout.view_widget_5x4_s8 :
                hasMinimumHeight(context) ? R.layout.view_widget_5x4_hl : R.layout.view_widget_5x4;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x4.class;
    }

    @Override
    public void updateWidget(final Context ctx, AppWidgetManager appWidgetManager, final int appWidgetId) {
        // The navigator field comes from the base class and may be unset before the first update,
        // so it is created lazily here.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        // The position is -1 for a widget with no saved entry; resolveAddress clamps it into the
        // address list and saves the clamped value back.
        int position = WidgetStore.getWidgetAddressPosition(ctx, appWidgetId);
        final Address address = navigator.resolveAddress(ctx, position, appWidgetId);

        // A fresh view is created before the null check, but it is swapped for the empty layout
        // when no address exists, and returning early skips every weather field.
        RemoteViews view = new RemoteViews(ctx.getPackageName(), getLayoutId(ctx));
        if (address == null) {
            view = buildEmptyViews(ctx, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, view);
            return;
        }

        final String addressId = ApplicationModules.getAddressId(address);
        // Set when this pass launches a network refresh, so the refresh icon can be replaced by
        // its animation at the end.
        final boolean[] refreshStarted = {false};

        final WeatherEntity weather = navigator.fetchWeather(ctx, address);

        // Device-local clock and date act as defaults; with weather present they are replaced by
        // values for the address's own offset and timezone. The 12h branch sets both the time and
        // its AM/PM suffix, while 24h leaves the suffix empty.
        view.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        view.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            view.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            view.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        view.setTextViewText(R.id.tv_widget_date, formatDate(ctx, TimeZone.getDefault().getID()));
        view.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

        view.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(ctx, ""));

        if (weather == null) {
            // Refreshes only when the two-minute per-address throttle in WidgetStore permits and a
            // network is connected; otherwise the placeholders are drawn with no fetch.
            if (WidgetStore.isUpdateDue(addressId)) {
                if (UtilsLib.isNetworkConnect(ctx)) {
                    refreshStarted[0] = true;
                    refreshWidgetData(ctx, address);
                }
            }

            view.setTextViewText(R.id.tv_widget_summary, "--");
            view.setTextViewText(R.id.tv_humidity, "--");
            view.setTextViewText(R.id.tv_uv_index, "--");
            view.setTextViewText(R.id.tv_wind, "--");
            view.setTextViewText(R.id.tv_rain_probability, "--");

            view.setTextViewText(R.id.tv_temp_max, "--");
            view.setTextViewText(R.id.tv_temp_min, "--");
            view.setTextViewText(R.id.tv_sunrise, "--");
            view.setTextViewText(R.id.tv_sunset, "--");
            view.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
            view.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(ctx, ""));

            view.setTextViewText(R.id.tv_widget_temperature, "--");
            view.setTextViewText(R.id.tv_widget_temp_unit, "");
        } else {
            // The first daily entry feeds sunrise, sunset and the max/min temperatures, and every
            // time below uses the address's offset, not the device zone.
            int timeOffset = getTimeOffset(address, weather);

            DataDay dataDay = weather.getDaily().getData().get(0);

            view.setTextViewText(R.id.tv_widget_date, formatDate(ctx, weather.getTimezone()));

            // Humidity is stored as a fraction, so 0.63 is shown as "63%".
            view.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100)) + "%");
            view.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(ctx, weather.getCurrently().getUvIndex()));
            view.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            view.setTextViewText(R.id.tv_widget_summary, WeatherFormatter.translateSummary(weather.getCurrently().getSummary(), ctx));
            view.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            view.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(ctx, weather.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                // The API's second-based sunrise and sunset values become milliseconds via 1000L,
                // keeping the product a long.
                view.setTextViewText(R.id.tv_sunrise, DateFormatHelper.formatMillisWithOffset(dataDay.getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                view.setTextViewText(R.id.tv_sunset, DateFormatHelper.formatMillisWithOffset(dataDay.getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
                view.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(timeOffset, "hh:mm"));
                view.setTextViewText(R.id.tv_widget_hour_type, DateFormatHelper.formatWithOffset(timeOffset, "a"));
            } else {
                view.setTextViewText(R.id.tv_sunrise, DateFormatHelper.formatMillisWithOffset(dataDay.getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                view.setTextViewText(R.id.tv_sunset, DateFormatHelper.formatMillisWithOffset(dataDay.getSunsetTime() * 1000L, timeOffset, "HH:mm"));

                view.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(timeOffset, "HH:mm"));
                view.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            // Raw temperatures are displayed as Fahrenheit. Celsius converts the raw value, then
            // rounds the result.
            if (temperatureUnit.equals("C")) {
                view.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getCurrently().getTemperature()))));
                view.setTextViewText(R.id.tv_widget_temp_unit, "C");

                view.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getDaily().getData().get(0).getTemperatureMax()))));
                view.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                view.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                view.setTextViewText(R.id.tv_widget_temp_unit, "F");

                view.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                view.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }

            view.setImageViewBitmap(R.id.iv_background_widget, null);

            StringBuilder precipText = new StringBuilder();
            // Produces "(type) N%": a probability of "0.5" gives 50, so "(<type text>) 50%". A
            // null probability is read as "0" and a bad string appends " 0", so the text always
            // ends with a number and "%". The cast drops the fraction rather than rounding it.
            precipText.append("(").append(WeatherFormatter.getPrecipTypeText(ctx, weather.getCurrently().getPrecipType())).append(")");

            try {
                precipText.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipText.append(" 0");
            }

            precipText.append("%");
            view.setTextViewText(R.id.tv_rain_probability, precipText.toString());
            view.setTextViewText(R.id.tv_wind, formatWindSpeed(ctx, weather.getCurrently().getWindSpeed()));

            refreshIfStale(ctx, address, weather);
        }

        // Adapters are attached whether or not weather exists, then this widget id's collection
        // data is marked changed.
        setRemoteAdapters(ctx, view, appWidgetId);

        WeatherFormatter.notifyWidgetDataChanged(ctx, appWidgetId);

        // Arrows are hidden with a single address, since stepping would always land on the same
        // entry.
        if (addressCount > 1) {
            view.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            view.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.iv_next_widget, View.GONE);
            view.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        }

        updateRefreshState(ctx, appWidgetId);

        // The animation replaces the refresh button only if this pass began a refresh itself.
        if (refreshStarted[0]) {
            view.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Click intents are bound last; updateAppWidget then replaces the entire widget view, so
        // every field must be filled during this pass.
        bindClickIntents(ctx, view, appWidgetId, address);
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }
}
