/*
 * Draws a two-row home-screen weather widget for the saved address that a widget id points at.
 * updateWidget resolves the address through the shared navigator, reads any cached weather, and
 * fills RemoteViews. Besides time, date, place, summary and temperature, it adds today's high and
 * low (in tall enough layouts), a rain-probability line and humidity. With no cached weather it
 * shows dashes and may start a fetch. Inherited state (navigator, time format, unit, address
 * count) is read each pass, and every path ends in one updateAppWidget call.
 */
package radar.accurate.weather.forecast.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;

public class WidgetProvider_4x2 extends BaseWeatherWidget {

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x2.class;
    }

    @Override
    public void updateWidget(Context con, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is built lazily once and then shared by later passes of this instance.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        int position = WidgetStore.getWidgetAddressPosition(con, appWidgetId);
        // The stored position for this widget id is resolved to an Address, or to null when there
        // is none to show.
        Address address = navigator.resolveAddress(con, position, appWidgetId);
        RemoteViews views = new RemoteViews(con.getPackageName(), getLayoutId(con));
        if (address == null){

            // A missing address replaces the freshly inflated layout with the empty views,
            // skipping all field setup below.
            views = buildEmptyViews(con, appWidgetId);

        }else {
            // Writes the resolved address name to the debug log on every update.
            DebugLog.loge("address: " + address.getFormatted_address());

            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity entity = navigator.fetchWeather(con, address);
            // Device-clock time is a fallback for when no weather is cached, and the entity branch
            // overwrites it. In 12h mode 14:05 becomes 02:05 with the AM/PM marker in its own
            // view; other modes clear that view.
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            views.setTextViewText(R.id.tv_widget_date, formatDate(con, TimeZone.getDefault().getID()));
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(con, ""));

            boolean refreshing = false;

            if (entity != null) {
                // The offset from the address and entity lets the hour show the location's local
                // time instead of the device's.
                int timeOffset = getTimeOffset(address, entity);

                views.setTextViewText(R.id.tv_widget_date, formatDate(con, entity.getTimezone()));
                views.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");

                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(timeOffset, "hh:mm"));
                    views.setTextViewText(R.id.tv_widget_hour_type, DateFormatHelper.formatWithOffset(timeOffset, "a"));
                }
                views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                views.setTextViewText(R.id.tv_widget_summary, WeatherFormatter.translateSummary(entity.getCurrently().getSummary(), con));
                views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(entity.getCurrently().getSummary(), entity.getCurrently().getIcon()));
                views.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(con, entity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // The Fahrenheit reading is converted and only the result is rounded, so 70.6
                    // shows 21.
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(entity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    // High and low come from the first daily entry, so the daily list must have at
                    // least one element. They are only written when hasMinimumHeight holds;
                    // otherwise those views keep whatever the layout holds.
                    if (hasMinimumHeight(con)) {
                        views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(entity.getDaily().getData().get(0).getTemperatureMax()))));
                        views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(entity.getDaily().getData().get(0).getTemperatureMin()))));
                    }
                } else {
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(entity.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    if (hasMinimumHeight(con)) {
                        // In Fahrenheit the daily high and low are only rounded, so 81.5 shows 82.
                        views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(entity.getDaily().getData().get(0).getTemperatureMax())));
                        views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(entity.getDaily().getData().get(0).getTemperatureMin())));
                    }

                }

                views.setImageViewBitmap(R.id.iv_background_widget, null);

                // The line is built as label, then "(precip type)", then the percentage.
                String rainProb = con.getString(R.string.lbl_rain_probability) + " ";
                rainProb = rainProb + "(" + WeatherFormatter.getPrecipTypeText(con, entity.getCurrently().getPrecipType()) + ")";

                try {
                    // A null probability counts as "0". A parsed value is scaled by 100 and
                    // truncated, so "0.456" gives 45, and text that will not parse becomes 0;
                    // either way "%" is appended.
                    String probability = entity.getCurrently().getPrecipProbability() == null ? "0" : entity.getCurrently().getPrecipProbability();
                    float chanceRain = Float.parseFloat(probability) * 100;
                    rainProb = rainProb + " " + (int) chanceRain;
                } catch (NumberFormatException e) {
                    rainProb = rainProb + " 0";
                }
                rainProb = rainProb + "%";

                views.setTextViewText(R.id.tv_widget_chance_of_rain, rainProb);
                // Humidity is a fraction scaled by 100 and rounded, so 0.734 shows 73 followed by
                // "%".
                views.setTextViewText(R.id.tv_widget_humidity, con.getString(R.string.details_weather_humidity) + " " + Math.round(entity.getCurrently().getHumidity() * 100.0) + "%");

                // Data is already displayed, so any refetch is left to refreshIfStale and the
                // spinner flag stays false.
                refreshIfStale(con, address, entity);

            } else {

                // A fetch is started only when the address is due for an update and the network is
                // connected. The flag then switches the refresh icon to its animation further
                // down.
                if (WidgetStore.isUpdateDue(addressId) && UtilsLib.isNetworkConnect(con)){
                    refreshWidgetData(con, address);
                    refreshing = true;
                }

                views.setTextViewText(R.id.tv_widget_summary, "--");
                views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
                views.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(con, ""));
                views.setTextViewText(R.id.tv_widget_temperature, "--");
                // Unlike the unit in the data branch, every text field here, the unit included,
                // shows dashes, and high and low are set regardless of height.
                views.setTextViewText(R.id.tv_widget_temp_unit, "--");
                views.setTextViewText(R.id.tv_widget_humidity, "--");
                views.setTextViewText(R.id.tv_widget_chance_of_rain, "--");
                views.setTextViewText(R.id.tv_widget_temperature_max, "--");
                views.setTextViewText(R.id.tv_widget_temperature_min, "--");

            }

            //set next
            if (addressCount <= 1) {
                // Fewer than two addresses leaves nothing to page to, so both arrows are hidden.
                views.setViewVisibility(R.id.iv_next_widget, View.GONE);
                views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            updateRefreshState(con, appWidgetId);

            // This visibility swap comes after updateRefreshState, so a refresh started in this
            // pass is what decides those two views.
            if (refreshing){
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            bindClickIntents(con, views, appWidgetId, address);
        }


        // Pushes whichever views the branch above produced.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public int getLayoutId(Context context) {
        // The first height test that passes picks the layout, checking largest first. The plain
        // 4x2 layout is the fallback.
        if (hasLargeHeight(context)) {
            return R.layout.view_widget_4x2_note8;
        } else if (hasMediumHeight(context)) {
            return R.layout.view_widget_4x2_s8;
        } else if (hasMinimumHeight(context)) {
            return R.layout.view_widget_4x2_hl;
        } else {
            return R.layout.view_widget_4x2;
        }
    }
}
