/*
 * Draws a one-row home-screen weather widget for whichever saved address a widget id points at.
 * updateWidget resolves that address through the shared navigator and reads any cached weather for
 * it. It then writes time, date, place, summary, icon, background and temperature into
 * RemoteViews, or placeholders when nothing is cached. The navigator, time format, temperature
 * unit and address count are inherited state read on every pass, and each pass ends in a single
 * updateAppWidget call.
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
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;

public class WidgetProvider_4x1 extends BaseWeatherWidget{

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x1.class;
    }

    @Override
    public void updateWidget(Context con, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created lazily and kept on the instance, so later passes reuse the same
        // one.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        // The saved position for this widget id selects which address is shown, and resolveAddress
        // turns it into an Address or null.
        int position = WidgetStore.getWidgetAddressPosition(con, appWidgetId);
        Address address = navigator.resolveAddress(con, position, appWidgetId);
        RemoteViews views = new RemoteViews(con.getPackageName(), getLayoutId(con));
        if (address == null){

            // With no address, the layout inflated just above is discarded and the empty views are
            // pushed instead.
            views = buildEmptyViews(con, appWidgetId);

        }else {

            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity entity = navigator.fetchWeather(con, address);
            // Device-clock time is written first as a fallback for when no weather is cached. In
            // 12h mode the hour drops to "hh:mm" and the AM/PM marker goes in its own view, so
            // 14:05 shows 02:05 plus the marker; otherwise that view is cleared.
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
                // This offset, built from the address and the entity, replaces the device-clock
                // time with the location's local time.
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
                } else {
                    // Fahrenheit is shown as delivered, rounded half up, so 70.5 shows 71.
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(entity.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }

                views.setImageViewBitmap(R.id.iv_background_widget, null);

                String rainProb = "(" + WeatherFormatter.getPrecipTypeText(con, entity.getCurrently().getPrecipType()) + ")";

                try {
                    String probability = entity.getCurrently().getPrecipProbability() == null ? "0" : entity.getCurrently().getPrecipProbability();
                    float chanceRain = Float.parseFloat(probability) * 100;
                    rainProb = rainProb + " " + (int) chanceRain;
                } catch (NumberFormatException e) {
                    rainProb = rainProb + " 0";
                }
                rainProb = rainProb + "%";

                // Weather is already on screen here, so refreshIfStale decides whether to fetch
                // again, and the spinner flag stays false.
                refreshIfStale(con, address, entity);

            } else {

                // With nothing cached, a fetch starts only when WidgetStore reports the address as
                // due and the network is up. Otherwise only placeholders are shown.
                if (WidgetStore.isUpdateDue(addressId) && UtilsLib.isNetworkConnect(con)){
                    refreshWidgetData(con, address);
                    refreshing = true;
                }

                // Placeholders are dashes for summary and temperature, an empty unit, and the icon
                // and background chosen for an empty condition.
                views.setTextViewText(R.id.tv_widget_summary, "--");
                views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
                views.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(con, ""));
                views.setTextViewText(R.id.tv_widget_temperature, "--");
                views.setTextViewText(R.id.tv_widget_temp_unit, "");

            }

            //set next
            if (addressCount <= 1) {
                // The arrows are hidden for zero or one address, because there is no other address
                // to step to.
                views.setViewVisibility(R.id.iv_next_widget, View.GONE);
                views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            updateRefreshState(con, appWidgetId);

            // Only a refresh started in this pass swaps the refresh icon for the animation view.
            // This runs after updateRefreshState, so it sets those two views last.
            if (refreshing){
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            bindClickIntents(con, views, appWidgetId, address);
        }


        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public int getLayoutId(Context context) {
        // Heights are tested from largest to smallest and the first match wins. If none match, the
        // plain 4x1 layout is used.
        if (hasLargeHeight(context)) {
            return R.layout.view_widget_4x1_note8;
        } else if (hasMediumHeight(context)) {
            return R.layout.view_widget_4x1_s8;
        } else if (hasMinimumHeight(context)) {
            return R.layout.view_widget_4x1_hl;
        } else {
            return R.layout.view_widget_4x1;
        }
    }
}
