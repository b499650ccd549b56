/*
 * Draws the 5x3 weather widget from the address chosen through WidgetAddressNavigator and the
 * weather stored for it, then pushes the finished RemoteViews to AppWidgetManager. The layout is
 * picked by screen height. The fields timeFormat, temperatureUnit, addressCount and navigator, and
 * the helpers for dates, backgrounds, refreshes, list adapters and click intents, come from
 * BaseWeatherWidget. Without stored weather it shows "--" placeholders and may start a network
 * refresh; with weather it shows current conditions and the first daily entry, with times shifted
 * to the address's offset.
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

public class WidgetProvider_5x3 extends BaseWeatherWidget {

    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public int getLayoutId(Context context) {
        // Height tests run from tallest to shortest, so the first match wins: a screen passing
        // both the large and medium checks gets the large layout, and a screen passing none gets
        // the plain 5x3 layout.
        return hasLargeHeight(context) ? R.layout.view_widget_5x3_note8 : hasMediumHeight(context) ? R.layout.view_widget_5x3_s8 :
                hasMinimumHeight(context) ? R.layout.view_widget_5x3_hl : R.layout.view_widget_5x3;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }

    @Override
    public void updateWidget(final Context ctx, AppWidgetManager appWidgetManager, final int appWidgetId) {
        // The navigator is inherited and may still be unset on the first update, so it is created
        // on demand.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        // The stored position is -1 when this widget has no entry yet; resolveAddress clamps it
        // and writes the result back, so this call also fixes the saved choice.
        int position = WidgetStore.getWidgetAddressPosition(ctx, appWidgetId);
        final Address address = navigator.resolveAddress(ctx, position, appWidgetId);

        // The layout view is built before the null check but is replaced by the empty layout when
        // no address exists, and the early return skips all weather binding.
        RemoteViews view = new RemoteViews(ctx.getPackageName(), getLayoutId(ctx));
        if (address == null) {
            view = buildEmptyViews(ctx, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, view);
            return;
        }

        final String addressId = ApplicationModules.getAddressId(address);
        // Records whether this pass started a network refresh, so the refresh button can be
        // swapped for its animation near the end.
        final boolean[] refreshStarted = {false};

        final WeatherEntity weather = navigator.fetchWeather(ctx, address);

        // Device-local time and date are set first as fallbacks; the weather branch overwrites
        // them using the address's offset and timezone. In 24h mode the suffix field is blank, and
        // 12h mode overwrites both fields.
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
            // A refresh starts only when WidgetStore's per-address throttle allows it and the
            // device is online; otherwise the placeholders are drawn and nothing is fetched.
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
            // Sunrise, sunset and the max/min temperatures below all read the first daily entry,
            // shown with the address's offset rather than the device zone.
            int timeOffset = getTimeOffset(address, weather);

            DataDay dataDay = weather.getDaily().getData().get(0);

            view.setTextViewText(R.id.tv_widget_date, formatDate(ctx, weather.getTimezone()));

            // Humidity is a fraction turned into a percent, e.g. 0.63 becomes "63%".
            view.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100)) + "%");
            view.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(ctx, weather.getCurrently().getUvIndex()));
            view.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            view.setTextViewText(R.id.tv_widget_summary, WeatherFormatter.translateSummary(weather.getCurrently().getSummary(), ctx));
            view.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            view.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(ctx, weather.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                // Sunrise and sunset arrive in seconds and are multiplied by 1000L to get long
                // milliseconds before offset formatting.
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

            // Stored temperatures are shown unconverted as Fahrenheit. For Celsius the value is
            // converted first and rounded after.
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
            // Builds "(type) N%": a probability string "0.5" yields 50, giving "(<type text>)
            // 50%". A null probability is parsed as "0", and an unparseable string falls back to "
            // 0", so the result always ends in a number and "%". The int cast truncates rather
            // than rounds.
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

        // List adapters are attached in both the placeholder and weather cases, and this widget
        // id's collection data is then flagged as changed.
        setRemoteAdapters(ctx, view, appWidgetId);

        WeatherFormatter.notifyWidgetDataChanged(ctx, appWidgetId);

        // Next/previous arrows appear only when more than one address exists; with a single
        // address, stepping would always land on the same entry.
        if (addressCount > 1) {
            view.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            view.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.iv_next_widget, View.GONE);
            view.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        }

        updateRefreshState(ctx, appWidgetId);

        // The refresh button is replaced by its animation only when this pass itself started a
        // refresh.
        if (refreshStarted[0]) {
            view.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Click intents are bound last, and updateAppWidget then replaces the widget's whole view,
        // so every field must be set during this pass.
        bindClickIntents(ctx, view, appWidgetId, address);
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }
}
