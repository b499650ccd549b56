/*
 * Backs a widget's collection view with hourly forecast cells. The host calls onCreate once, then
 * onDataSetChanged on each refresh, and then getCount and getViewAt to draw. loadData resolves the
 * widget's address through WidgetAddressNavigator and WidgetStore, reads the cached WeatherEntity
 * through ApplicationModules, and copies one five-hour page into items. The page index survives
 * between refreshes and advances only when the widget's id was queued in WidgetStore.hourlyNextIds
 * before the refresh.
 */
package radar.accurate.weather.forecast.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.widgets.WidgetAddressNavigator;
import radar.accurate.weather.forecast.widgets.WidgetStore;

/**
 * Supplies the hourly list of the 3- and 4-row widgets: five hours of the widget's address from the cache.
 * Each WIDGET_HOURLY_NEXT (the widget's id in WidgetStore.hourlyNextIds) moves one page of five hours further,
 * wrapping to the first page at the end of the data.
 */
public class WidgetHourlyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing extra gives INVALID_APPWIDGET_ID, which is passed unchanged to the WidgetStore
        // and navigator lookups.
        return new HourlyViewsFactory(this, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    static class HourlyViewsFactory implements RemoteViewsFactory {
        private final Context context;
        private final int appWidgetId;
        /**
         * Holds the cells of the current page, at most five. The list is rebuilt from nothing on
         * every loadData.
         */
        private final List<HourlyWidgetItem> items = new ArrayList<>();
        /**
         * Starts as the device zone and is replaced only when data loads. A later load that finds
         * no data keeps the last zone.
         */
        private String timezone = java.util.TimeZone.getDefault().getID();
        /**
         * The zero-based page of five hours. It is kept across refreshes so that a next-page
         * request can advance it.
         */
        private int pageIndex = 0;

        HourlyViewsFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        private void loadData() {
            // The list is cleared first, so a failed load leaves it empty rather than showing
            // stale cells.
            items.clear();
            Address address = new WidgetAddressNavigator().resolveAddress(context, WidgetStore.getWidgetAddressPosition(context, appWidgetId), appWidgetId);
            WeatherEntity weatherEntity = address == null ? null
                    : ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
            // With no address, no cached entity or no hourly block, the list stays empty and
            // getCount returns 0.
            if (weatherEntity == null || weatherEntity.getHourly() == null) {
                return;
            }
            timezone = weatherEntity.getTimezone();
            List<DataHour> hours = weatherEntity.getHourly().getData();
            // Wraps to the first page when the page would start past the end. Example: with 12
            // hours the pages cover 0-4, 5-9 and 10-11. A fourth advance gives start 15, which is
            // not below 12, so pageIndex becomes 0. An empty hour list also resets the page and
            // adds no cells.
            if (pageIndex * 5 >= hours.size()) {
                pageIndex = 0;
            }
            // The upper bound is clamped to the list size, so the last page can be short.
            for (int i = pageIndex * 5; i < Math.min(hours.size(), pageIndex * 5 + 5); i++) {
                HourlyWidgetItem item = new HourlyWidgetItem();
                item.icon = hours.get(i).getIcon();
                // The stored time is multiplied by 1000 to give the milliseconds that
                // HourlyWidgetItem holds and getViewAt formats.
                item.time = hours.get(i).getTime() * 1000L;
                // An hour has one temperature, so min and max both get it. getViewAt shows only
                // maxTemp.
                item.minTemp = item.maxTemp = hours.get(i).getTemperature();
                items.add(item);
            }
        }

        @Override
        public void onCreate() {
            loadData();
        }

        @Override
        public void onDataSetChanged() {
            // remove returns true only if the id was queued, so each request advances exactly one
            // page and consumes itself. A plain refresh keeps the current page. The id is matched
            // as its decimal string.
            if (WidgetStore.hourlyNextIds.remove(String.valueOf(appWidgetId))) {
                pageIndex++;
            }
            loadData();
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RemoteViews getViewAt(int i) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
            HourlyWidgetItem item = items.get(i);
            // The 12- or 24-hour setting is read on every bind, so changing it shows on the next
            // redraw without reloading data.
            String pattern = WeatherFormatter.isTimeFormat12Hour(context) ? "h a" : "HH:mm";
            views.setTextViewText(R.id.tv_day_item_widget_hourly, UtilsLib.getDateTimeByTimezone(item.time, timezone, pattern));
            views.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherFormatter.getWeatherIcon(item.icon));
            // Values are held in °F and converted only when the user wants Celsius, then rounded.
            // Example: 50 °F gives 10 °C and shows as 10°.
            double temperature = WeatherFormatter.isFahrenheit(context) ? item.maxTemp : WeatherFormatter.fahrenheitToCelsius(item.maxTemp);
            views.setTextViewText(R.id.tv_temp_max_item_widget_hourly, Math.round(temperature) + "°");
            // The layout's min field is blanked because an hourly cell shows a single temperature.
            views.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "");
            // The empty fill-in Intent merges with the list's pending-intent template and adds no
            // extras, so every cell fires the same click.
            views.setOnClickFillInIntent(R.id.ll_item_widget_hourly, new Intent());
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int i) {
            // Ids are list positions, and they stay stable within one page load.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
