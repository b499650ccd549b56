package radar.accurate.weather.forecast.widgets;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

import com.google.gson.Gson;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.json.JSONObject;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.SettingActivity;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.receiver.ClockReceiver;
import radar.accurate.weather.forecast.service.WidgetService;
import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;
import radar.accurate.weather.forecast.widgets.hourly.WidgetDailyService;
import radar.accurate.weather.forecast.widgets.hourly.WidgetHourlyService;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x1;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x3;
import standin.StandInWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B11 (the 13 widget providers) and B10 (WidgetService), placed and tapped as on a home screen. */
@Config(shadows = WidgetsTest.OneAppWidgetManager.class)
public class WidgetsTest extends AppTestBase {
    private final Address paris = address("Paris, France", 48.8566, 2.3522);
    private final Address tokyo = address("Tokyo, Japan", 35.6762, 139.6503);
    private ShadowAppWidgetManager widgets;

    /** On a device every AppWidgetManager talks to one system service; Robolectric keeps the widgets per
     *  instance, so instances got from other contexts (LocaleHelper.wrapContext, services) are the application's. */
    @Implements(AppWidgetManager.class)
    public static class OneAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected static AppWidgetManager getInstance(Context context) {
            // Every context resolves to the application context's service, so one shadow holds all
            // the widgets.
            return (AppWidgetManager) context.getApplicationContext().getSystemService(Context.APPWIDGET_SERVICE);
        }
    }

    @Before
    public void deliverExplicitBroadcastsOnlyToTheirProvider() {
        // Robolectric also hands an explicit APPWIDGET_UPDATE to every receiver whose filter has that action;
        // a device delivers it only to the named provider, as the component match alone does here.
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            // An empty filter matches no action, so only broadcasts addressed to the provider's
            // component still reach it.
            if (wrapper.broadcastReceiver instanceof BaseWeatherWidget) wrapper.intentFilter = new IntentFilter();
        }
        // Taken after the filters are changed, from the same manager that the providers reach
        // through the shadow above.
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    /** The weather cache as the app leaves it after fetching the stand-in's forecast for forecastTime, ageMillis ago. */
    private WeatherEntity cache(Address address, long forecastTime, long ageMillis) throws Exception {
        WeatherEntity entity = WeatherFormatter.parseWeatherEntity(StandInWeather.forecast(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng(), forecastTime / 1000));
        // The age is applied after parsing: 31 minutes gives an updatedTime 1,860,000 ms before
        // now.
        entity.setUpdatedTime(System.currentTimeMillis() - ageMillis);
        return save(address, entity);
    }

    private WeatherEntity save(Address address, WeatherEntity entity) throws Exception {
        // Rewrites one entry of the cache JSON under the address's id and keeps the others; the
        // entity is returned so tests compare against exactly what was stored.
        JSONObject cache = new JSONObject(SharedPreference.getString(context, "radar.accurate.weather.forecastWEATHER_DATA", "{}"));
        cache.put(ApplicationModules.getAddressId(address), new Gson().toJson(entity));
        SharedPreference.setString(context, "radar.accurate.weather.forecastWEATHER_DATA", cache.toString());
        return entity;
    }

    private static String text(View widget, int id) {
        return String.valueOf(((TextView) widget.findViewById(id)).getText());
    }

    private static String celsius(double fahrenheit) {
        // Fahrenheit to rounded Celsius, which the widgets print with no unit: 50 gives "10" and
        // 212 gives "100".
        return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
    }

    private void click(int widgetId, int viewId) {
        // The view is always taken fresh from the widget, and idle lets the click's broadcast
        // redraw it.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        idle(100);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void widgetsShowTheFirstAddressAndNextShowsTheSecond() throws Exception {
        setUpApp(paris, tokyo);
        // Both addresses are cached with age 0, so neither cache is old enough to be refreshed.
        WeatherEntity first = cache(paris, System.currentTimeMillis(), 0);
        WeatherEntity second = cache(tokyo, System.currentTimeMillis(), 0);
        // The opacity is saved before the widgets are created, so they draw with it from the
        // start.
        WidgetPreferences.setWidgetOpacity(context, 0.5f);
        // One opaque 4x2 widget and one transparent 4x3 widget, both starting on the first
        // address.
        int opaque = widgets.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        int transparent = widgets.createWidget(WidgetTransparentProvider_4x3.class, R.layout.view_widget_transparent_4x3);
        idle(100);

        View view = widgets.getViewFor(opaque);
        assertEquals("Paris, France", text(view, R.id.tv_widget_address_name));
        assertEquals(celsius(first.getCurrently().getTemperature()), text(view, R.id.tv_widget_temperature));
        // Humidity is stored as a fraction: 0.65 appears as "65%" at the end of the text, after a
        // space.
        assertTrue(text(view, R.id.tv_widget_humidity).endsWith(" " + Math.round(first.getCurrently().getHumidity() * 100) + "%"));
        view = widgets.getViewFor(transparent);
        assertEquals("Paris, France", text(view, R.id.tv_address_name));
        assertEquals(celsius(first.getCurrently().getTemperature()), text(view, R.id.tv_temp));
        assertEquals(celsius(first.getDaily().getData().get(0).getTemperatureMax()), text(view, R.id.tv_temp_max));
        // The transparent background is drawn at the saved opacity: 0.5 -> alpha 128.
        Bitmap background = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.iv_background_widget)).getDrawable()).getBitmap();
        assertEquals(128, Color.alpha(background.getPixel(0, 0)));

        // Each widget pages on its own, so both are tapped.
        click(opaque, R.id.iv_next_widget);
        click(transparent, R.id.iv_next_widget);
        assertEquals("Tokyo, Japan", text(widgets.getViewFor(opaque), R.id.tv_widget_address_name));
        assertEquals(celsius(second.getCurrently().getTemperature()), text(widgets.getViewFor(opaque), R.id.tv_widget_temperature));
        assertEquals("Tokyo, Japan", text(widgets.getViewFor(transparent), R.id.tv_address_name));
        assertEquals(celsius(second.getCurrently().getTemperature()), text(widgets.getViewFor(transparent), R.id.tv_temp));

        // The body opens the app on the shown address, the settings icon MainActivity's widget settings.
        click(opaque, R.id.rl_widget);
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Tokyo, Japan", started.getStringExtra("KEY_LOCATION_WIDGET"));
        click(opaque, R.id.iv_widget_setting);
        started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("OPEN_WIDGET_SETTINGS"));
        // The date opens the calendar once chosen; the time (alarm not chosen) opens the app on the address.
        WidgetPreferences.setOpenCalendarOnDateClick(context, true);
        click(opaque, R.id.tv_widget_date);
        // With the calendar option on, the date opens the calendar provider's time URI.
        assertTrue(shadowOf((Application) context).getNextStartedActivity().getDataString().startsWith("content://com.android.calendar/time/"));
        click(opaque, R.id.tv_widget_hour);
        assertEquals("Tokyo, Japan", shadowOf((Application) context).getNextStartedActivity().getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void nextAndPreviousWrapAroundTheAddresses() throws Exception {
        setUpApp(paris, tokyo);
        int widget = widgets.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        // From the first of two addresses, previous wraps to the last; from the last, next wraps
        // back to the first.
        click(widget, R.id.iv_previous_widget);
        assertEquals("Tokyo, Japan", text(widgets.getViewFor(widget), R.id.tv_widget_address_name));
        click(widget, R.id.iv_next_widget);
        assertEquals("Paris, France", text(widgets.getViewFor(widget), R.id.tv_widget_address_name));
    }

    /** Runs WidgetService's work as JobScheduler would (on a worker thread) while the main looper turns. */
    private void runWidgetService(Address address) throws Exception {
        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        // Found by reflection because code in this test's package cannot call the service's
        // onHandleWork directly.
        Method onHandleWork = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // The work intent carries the refresh extra and the id of the address to refresh.
        Intent work = new Intent(context, WidgetService.class).putExtra("radar.accurate.weather.forecastWIDGET_REFRESH", "radar.accurate.weather.forecastWIDGET_REFRESH")
                .putExtra("ADDRESS_ID", ApplicationModules.getAddressId(address));
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, work);
            } catch (Exception e) {
                // Reflection failures are rethrown unchecked on the worker thread.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // At most 300 rounds, each running the main looper and then sleeping 20 ms.
        for (int i = 0; i < 300 && worker.isAlive(); i++) {
            idle(500);
            Thread.sleep(20);
        }
        // A last idle runs the redraws posted as the work ended.
        idle(1000);
        assertFalse("WidgetService still running", worker.isAlive());
    }

    @Test
    public void refreshWithAStaleCacheFetchesFromTheServerAndRedraws() throws Exception {
        setUpApp(paris, tokyo);
        // 182 days back in milliseconds, about half a year, so the test can expect the fetched
        // temperature to differ from this one.
        long halfAYearAgo = System.currentTimeMillis() - 182L * 24 * 3600 * 1000;
        // 31 minutes is past the 30-minute refresh limit.
        WeatherEntity stale = cache(paris, halfAYearAgo, 31 * 60 * 1000);
        int widget = widgets.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        // Placing the widget draws the stale cache as it is.
        assertEquals(celsius(stale.getCurrently().getTemperature()), text(widgets.getViewFor(widget), R.id.tv_widget_temperature));

        click(widget, R.id.iv_refresh_widget);
        // The tap changes only the refresh icon: the widget keeps its texts when the launcher rebuilds it.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widget);
        assertEquals(celsius(stale.getCurrently().getTemperature()), text(widgets.getViewFor(widget), R.id.tv_widget_temperature));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The refresh tap enqueued WidgetService as job 114.
        assertEquals(WidgetService.class.getName(), scheduler.getPendingJob(114).getService().getClassName());
        runWidgetService(paris);

        // Looked up by the name, which this test relies on being the key getAddressId gave for
        // this address.
        WeatherEntity fresh = ApplicationModules.getInstance().getWeatherData(context, "Paris, France");
        assertTrue(System.currentTimeMillis() - fresh.getUpdatedTime() < 60 * 1000);
        // The fresh cache must no longer show the half-year-old temperature, and the widget must
        // now show the new one.
        assertNotEquals(celsius(stale.getCurrently().getTemperature()), celsius(fresh.getCurrently().getTemperature()));
        assertEquals(celsius(fresh.getCurrently().getTemperature()), text(widgets.getViewFor(widget), R.id.tv_widget_temperature));
    }

    @Test
    public void onlyACacheOfThirtyMinutesOrMoreIsRefreshed() throws Exception {
        Address berlin = address("Berlin, Germany", 52.52, 13.405);
        setUpApp(berlin);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // 29 minutes, one minute under the limit.
        WeatherEntity recent = cache(berlin, System.currentTimeMillis(), 29 * 60 * 1000);
        widgets.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        // Placing a widget over a young cache enqueues no job 114.
        assertNull(scheduler.getPendingJob(114));
        runWidgetService(berlin);
        // Even when run directly, the service keeps the cache's timestamp, so it did not fetch.
        assertEquals(recent.getUpdatedTime(), ApplicationModules.getInstance().getWeatherData(context, "Berlin, Germany").getUpdatedTime());

        // A minute later the clock tick redraws the widget, which now finds its cache 30 minutes old.
        cache(berlin, System.currentTimeMillis(), 30 * 60 * 1000);
        // The tick's redraw finds the cache exactly 30 minutes old, which already counts as stale,
        // and enqueues job 114.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor("the widget's refresh job", () -> scheduler.getPendingJob(114) != null);
        runWidgetService(berlin);
        // A timestamp less than a minute old shows that this run fetched.
        assertTrue(System.currentTimeMillis() - ApplicationModules.getInstance().getWeatherData(context, "Berlin, Germany").getUpdatedTime() < 60 * 1000);
    }

    @Test
    public void theClockReceiverIsUnregistered() {
        // Unregistering first clears any earlier registration, so the count starts from zero.
        WidgetStore.unregisterClockReceiver(context);
        WidgetStore.registerClockReceiver(context);
        // One registration gives exactly one ClockReceiver listening for TIME_TICK.
        assertEquals(1, clockReceivers());
        WidgetStore.unregisterClockReceiver(context);
        assertEquals(0, clockReceivers());
    }

    private int clockReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            // Counts only ClockReceivers whose filter includes ACTION_TIME_TICK.
            if (wrapper.broadcastReceiver instanceof ClockReceiver && wrapper.intentFilter.hasAction(Intent.ACTION_TIME_TICK)) count++;
        }
        return count;
    }

    @Test
    public void theTransparent4x1ShowsThePlacesDate() throws Exception {
        // Twelve hours east or west of Greenwich, whichever is on another day than UTC now.
        Address place = System.currentTimeMillis() / 3600000 % 24 >= 12 ? address("Suva, Fiji", -18.14, 178.44) : address("Baker Island", 0.19, -176.48);
        // currentTimeMillis / 3600000 % 24 is the current UTC hour. At 15 it picks Suva, twelve
        // hours ahead and already on the next date; at 03 it picks Baker Island, twelve hours
        // behind and still on the previous date.
        setUpApp(place);
        WeatherEntity entity = cache(place, System.currentTimeMillis(), 0);
        int widget = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        String date = text(widgets.getViewFor(widget), R.id.tv_widget_date);
        // The widget's date must end with today's date in the forecast's own time zone, not the
        // device's.
        assertTrue(date, date.endsWith(DateFormatHelper.formatDateInZone(context, System.currentTimeMillis(), entity.getTimezone())));
    }

    /** A list row's tap: the list's pending-intent template, the same explicit broadcast to the provider. */
    private void tapListRow(int widget, String action) {
        // The action has the widget id appended, while WIDGET_ACTION carries the bare action and
        // EXTRA_APPWIDGET_ID the widget.
        context.sendBroadcast(new Intent(context, WidgetProvider_4x3.class).setAction(action + widget)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra("radar.accurate.weather.forecastWIDGET_ACTION", action));
        // idle lets the provider handle the broadcast before the factory rereads.
        idle(100);
    }

    @Test
    public void theListsOfA4x3WidgetHoldTheDaysAndHours() throws Exception {
        setUpApp(paris, tokyo);
        WeatherEntity entity = cache(paris, System.currentTimeMillis(), 0);
        int widget = widgets.createWidget(WidgetProvider_4x3.class, R.layout.view_widget_4x3);
        // The list adapter the widget binds: WidgetDailyService for this widget id.
        Intent adapter = new Intent(context, WidgetDailyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // The factory is obtained from the service the way a RemoteViewsService binding gets it,
        // with this widget's id in the intent.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetDailyService.class, adapter).create().get().onGetViewFactory(adapter);
        // onCreate is called before getCount and getViewAt, as the host calls it.
        factory.onCreate();
        // The daily list shows five rows.
        assertEquals(5, factory.getCount());
        for (int i = 0; i < 5; i++) {
            DataDay day = entity.getDaily().getData().get(i);
            View cell = factory.getViewAt(i).apply(context, new FrameLayout(context));
            // Day names are formatted in the forecast's time zone, and temperatures are rounded
            // Celsius.
            assertEquals(UtilsLib.getDateTimeByTimezone(day.getTime() * 1000, entity.getTimezone(), "EEE"), text(cell, R.id.tv_day_item_widget_hourly));
            assertEquals(String.valueOf(Math.round((day.getTemperatureMax() - 32) * 5 / 9)), text(cell, R.id.tv_temp_max_item_widget_hourly));
            assertEquals(String.valueOf(Math.round((day.getTemperatureMin() - 32) * 5 / 9)), text(cell, R.id.tv_temp_min_item_widget_hourly));
        }
        // Tapping a day asks for the next page: days 2 to 6 of the 8 (the page is shifted back to end in the data).
        tapListRow(widget, "radar.accurate.weather.forecast.WIDGET_DAILY_NEXT");
        // onDataSetChanged makes the factory reread the page that the tap chose.
        factory.onDataSetChanged();
        DataDay third = entity.getDaily().getData().get(2);
        // The new page starts at daily index 2.
        assertEquals(UtilsLib.getDateTimeByTimezone(third.getTime() * 1000, entity.getTimezone(), "EEE"),
                text(factory.getViewAt(0).apply(context, new FrameLayout(context)), R.id.tv_day_item_widget_hourly));

        // The hourly list (WidgetHourlyService) shows five hours; tapping an hour moves to the next five.
        adapter = new Intent(context, WidgetHourlyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        factory = Robolectric.buildService(WidgetHourlyService.class, adapter).create().get().onGetViewFactory(adapter);
        factory.onCreate();
        // The hourly list also shows five rows.
        assertEquals(5, factory.getCount());
        DataHour hour = entity.getHourly().getData().get(0);
        assertEquals(UtilsLib.getDateTimeByTimezone(hour.getTime() * 1000, entity.getTimezone(), "HH:mm"),
                text(factory.getViewAt(0).apply(context, new FrameLayout(context)), R.id.tv_day_item_widget_hourly));
        tapListRow(widget, "radar.accurate.weather.forecast.WIDGET_HOURLY_NEXT");
        factory.onDataSetChanged();
        // After one tap the page starts at hour index 5, five on from index 0.
        hour = entity.getHourly().getData().get(5);
        assertEquals(UtilsLib.getDateTimeByTimezone(hour.getTime() * 1000, entity.getTimezone(), "HH:mm"),
                text(factory.getViewAt(0).apply(context, new FrameLayout(context)), R.id.tv_day_item_widget_hourly));
    }

    @Test
    public void aDailyListOfFewerThanSixDaysStartsAtTheFirst() throws Exception {
        setUpApp(paris);
        WeatherEntity entity = cache(paris, System.currentTimeMillis(), 0);
        // subList(...).clear() cuts the entity's own list down to the first three days; the cache
        // written by cache() still holds every day, which is why the entity is saved again.
        entity.getDaily().getData().subList(3, entity.getDaily().getData().size()).clear();
        save(paris, entity);
        int widget = widgets.createWidget(WidgetProvider_4x3.class, R.layout.view_widget_4x3);
        Intent adapter = new Intent(context, WidgetDailyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetDailyService.class, adapter).create().get().onGetViewFactory(adapter);
        factory.onCreate();
        DataDay first = entity.getDaily().getData().get(0);
        // With only three days, the list starts at day 0 instead of being shifted back.
        assertEquals(UtilsLib.getDateTimeByTimezone(first.getTime() * 1000, entity.getTimezone(), "EEE"),
                text(factory.getViewAt(0).apply(context, new FrameLayout(context)), R.id.tv_day_item_widget_hourly));
    }
}
