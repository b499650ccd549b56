/*
 * Tests when the weather news dialog shows. It moves the device's hour by changing the default
 * time zone, not the clock. deviceHour sets the Java and Joda defaults together and records the
 * offset. day then formats dates in that offset as dd/MM/yyyy, the form the FLAG preference holds.
 * restoreZone puts back the zones captured when the test object was built. newsDialogs picks the
 * news dialog out of everything Robolectric has shown.
 */
package radar.accurate.weather.forecast.news;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.utility.SharedPreference;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * B7: the weather news dialog that ScreenStateReceiver (registered by BaseApplication) shows on a screen event, once
 * a day from 05:00. The rule reads the device clock in the default time zone, so each test picks the zone in which
 * it is now the hour it needs.
 */
public class WeatherNewsTest extends AppTestBase {
    /**
     * The preference that stores the date of the last news shown; tests write yesterday into it to
     * make today's showing due.
     */
    private static final String FLAG = "com.utilityFLAG_SHOW_WEATHER_NEWS";
    /**
     * Captured at construction, before any test changes the default, so restoreZone can put back
     * the original zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();
    private ZoneOffset offset;

    /** Makes it now `hour` o'clock on the device. */
    private void deviceHour(int hour) {
        // Picks a whole-hour offset from -12 to +11 that makes the local hour equal hour. For
        // example, for hour 12 at 20:00 UTC: 12 - 20 + 12 = 4, floorMod gives 4, minus 12 gives
        // -8, and UTC-8 reads 12:00.
        int hours = Math.floorMod(hour - java.time.LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        offset = ZoneOffset.ofHours(hours);
        TimeZone.setDefault(TimeZone.getTimeZone(offset));
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(hours));
    }

    private String day(int fromToday) {
        // Uses the offset set by deviceHour, so it must be called after deviceHour, and "today" is
        // the device's date.
        return LocalDate.now(offset).plusDays(fromToday).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    private static List<Dialog> newsDialogs() {
        // Only dialogs that contain the news container count, so other dialogs the app shows do
        // not change the counts.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.container_weather_news) != null).collect(Collectors.toList());
    }

    @Test
    public void screenOnAfterFiveShowsTodaysWeatherOnceThatDay() throws Exception {
        deviceHour(12);
        setUpApp(address("Hanoi", 21.0285, 105.8542));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        waitFor("Hanoi's weather", () -> ApplicationModules.getInstance().getWeatherData(context, "Hanoi") != null);
        // Pausing and stopping puts the app in the background before the screen event, and the
        // weather is already cached for the dialog.
        app.pause().stop();
        SharedPreference.setString(context, FLAG, day(-1));

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(500);
        assertEquals(1, newsDialogs().size());
        Dialog news = newsDialogs().get(0);
        assertTrue(news.isShowing());
        assertEquals("Hanoi", ((TextView) news.findViewById(R.id.tv_address_name)).getText().toString());
        assertFalse(((TextView) news.findViewById(R.id.tv_temp_max)).getText().toString().isEmpty());
        // Showing the dialog stores today's date, which blocks a second showing that day.
        assertEquals(day(0), SharedPreference.getString(context, FLAG, ""));

        news.findViewById(R.id.btn_more_details).performClick();
        assertFalse(news.isShowing());
        // The details button closes the dialog and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(500);
        // A second off/on pair on the same day adds no dialog, so the count stays at 1.
        assertEquals(1, newsDialogs().size());
    }

    @Test
    public void onceADayFromFiveRule() {
        deviceHour(12);
        // With no stored date, the first call returns false and only saves today. A second call on
        // the same day is also false.
        assertFalse("a fresh install only stores today", WeatherNewsPrefs.shouldShowWeatherNews(context));
        assertEquals(day(0), SharedPreference.getString(context, FLAG, ""));
        assertFalse(WeatherNewsPrefs.shouldShowWeatherNews(context));

        SharedPreference.setString(context, FLAG, day(-1));
        assertTrue(WeatherNewsPrefs.shouldShowWeatherNews(context));
        WeatherNewsPrefs.setWeatherNewsEnabled(context, false);
        assertFalse("switched off", WeatherNewsPrefs.shouldShowWeatherNews(context));
        WeatherNewsPrefs.setWeatherNewsEnabled(context, true);

        // At 03:00 a stored yesterday is still not enough, because the rule only opens from 05:00.
        deviceHour(3);
        SharedPreference.setString(context, FLAG, day(-1));
        assertFalse("before 05:00", WeatherNewsPrefs.shouldShowWeatherNews(context));
    }
}
