/*
 * Supplies the rows of a widget's daily forecast list, each row showing a weekday, a weather icon
 * and rounded high and low temperatures for one day. The constructor reads the widget id from the
 * intent and the stored address id. onCreate and onDataSetChanged both call loadData, which
 * resolves the widget's address, fetches its stored weather and refills dailyItems with one page
 * of days, or with six nulls when the address or weather is missing. onDataSetChanged first
 * consumes a next-page request from WidgetStore.dailyNextIds and advances pageIndex; loadData
 * wraps it back to zero past the end. getViewAt then reads dailyItems, timezone and unit to build
 * each row and attaches the address name and id as click extras.
 */
package radar.accurate.weather.forecast.widgets.transparent;

import com.utility.UtilsLib;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.widgets.WidgetAddressNavigator;
import radar.accurate.weather.forecast.widgets.WidgetStore;
import radar.accurate.weather.forecast.widgets.hourly.HourlyWidgetItem;

public class TransparentDailyViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Used for stored widget settings, weather lookups and the package name of every row's
     * RemoteViews.
     */
    private Context context;
    /**
     * Holds the last row built by getViewAt and is returned by getLoadingView, so it stays null
     * until the first row is built; a null loading view makes the host use its default one.
     */
    private RemoteViews remoteViews;
    /**
     * Read once from the intent; when the extra is absent it is INVALID_APPWIDGET_ID, and that
     * value is then used as the key for every store lookup.
     */
    private volatile int appWidgetId;
    private WidgetAddressNavigator navigator;
    /**
     * Rows of the current page, read by position in getViewAt: up to six forecast days, or six
     * nulls when no address or weather is available.
     */
    private volatile List<HourlyWidgetItem> dailyItems = new ArrayList<>();
    private volatile String addressId = "", addressName = "";
    /**
     * These start as the device timezone and Celsius, and keep those values until loadData or
     * onDataSetChanged replaces them.
     */
    private volatile String timezone = TimeZone.getDefault().getID(),
            unit = "C";
    /**
     * Index of the page of days to show; onDataSetChanged raises it, and loadData resets it to
     * zero when it runs past the data or the data is missing.
     */
    private int pageIndex = 0;

    public TransparentDailyViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // loadData updates the address id with the address it shows.
        addressId = WidgetStore.getWidgetAddressId(this.context, appWidgetId);
        unit = WeatherFormatter.isFahrenheit(context) ? "F" : "C";
        navigator = new WidgetAddressNavigator();
    }

    /**
     * Multiplies the day's time by 1000 because getViewAt formats item.time as milliseconds.
     */
    private HourlyWidgetItem toHourlyItem(DataDay dataDay) {
        HourlyWidgetItem item = new HourlyWidgetItem();
        item.icon = dataDay.getIcon();
        item.time = dataDay.getTime() * 1000L;
        item.minTemp = dataDay.getTemperatureMin();
        item.maxTemp = dataDay.getTemperatureMax();
        return item;
    }

    /**
     * Resolves the address from the widget's stored position, looks up that address's stored
     * weather and rebuilds dailyItems for pageIndex; the list is cleared and then refilled with a
     * single addAll, so each call replaces the whole page.
     */
    private void loadData() {
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);

        Address address = navigator.resolveAddress(context, position, appWidgetId);

        WeatherEntity weatherEntity = ApplicationModules.getInstance()
                .getWeatherData(context, ApplicationModules.getAddressId(address));

        dailyItems.clear();
        List<HourlyWidgetItem> days = new ArrayList<>();
        if (weatherEntity != null && address != null) {
            timezone = weatherEntity.getTimezone();
            addressName = address.getFormatted_address();
            addressId = ApplicationModules.getAddressId(address);
            // Wrap back to the first page once the current page runs past the available days
            int index = (pageIndex - 1) * 5;
            if (index >= weatherEntity.getDaily().getData().size() || pageIndex * 5 >= weatherEntity.getDaily().getData().size())
                pageIndex = 0;

            int start = pageIndex * 5;
            int end = (pageIndex + 1) * 5;

            // When a page would run past the end, it is shifted back, but not before the first
            // entry, so it still ends near the last entry rather than coming up short.
            if (end >= weatherEntity.getDaily().getData().size()) {
                // With 8 days on page 1, start is 5 and end is 10, so the offset is 10 - 7 = 3 and
                // start becomes 2.
                int startOffset = end - (weatherEntity.getDaily().getData().size() - 1);
                start = Math.max(0, start - startOffset);
            }

            // The bound is inclusive but the size check drops the last day: with 8 days, page 0
            // takes days 0 to 5 (six items) and page 1 takes days 2 to 6 (five items).
            for (int i = start; i <= end; i++) {
                if (i < weatherEntity.getDaily().getData().size() - 1)
                    days.add(toHourlyItem(weatherEntity.getDaily().getData().get(i)));
            }
        } else {
            pageIndex = 0;
            // Six null rows make getViewAt draw dashes in every shown position.
            for (int i = 0; i <= 5; i++) {
                days.add(null);
            }
        }

        dailyItems.addAll(days);
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadData();
    }

    @Override
    public void onDataSetChanged() {
        // The unit setting is reread on each refresh, so a change shows without recreating the
        // factory.
        unit = WeatherFormatter.isFahrenheit(context) ? "F" : "C";
        // dailyNextIds holds widget ids as strings; each entry is removed once it is read, so one
        // request moves this widget forward by exactly one page.
        if (WidgetStore.dailyNextIds.contains(String.valueOf(appWidgetId))) {
            WidgetStore.dailyNextIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        loadData();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five rows whatever dailyItems holds; getViewAt handles positions that have no
        // item.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
        // A position past the end of the list gets the bare layout with no text set.
        if (i <= dailyItems.size() - 1) {
            HourlyWidgetItem item = dailyItems.get(i);
            if (item != null) {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, UtilsLib.getDateTimeByTimezone(item.time, timezone, "EEE"));
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherFormatter.getWeatherIcon(item.icon));
                // Stored temperatures are treated as Fahrenheit: Celsius mode converts and then
                // rounds, and any other mode only rounds, so 71.6 shows as 22 or 72.
                if (unit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(item.maxTemp))));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(item.minTemp))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.maxTemp)));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(item.minTemp)));
                }
            } else {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                // A null bitmap leaves the icon view empty next to the dashes.
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }

        // When a row is clicked, Android merges these extras into the list's pending-intent
        // template.
        Intent extrasIntent = new Intent();
        extrasIntent.putExtra("ADDRESS_NAME", addressName);
        extrasIntent.putExtra("ADDRESS_ID", addressId);
        remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, extrasIntent);

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, and hasStableIds reports them as stable.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
