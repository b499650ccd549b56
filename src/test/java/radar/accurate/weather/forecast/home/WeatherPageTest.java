/*
 * Drives the home weather page through Robolectric and checks that it shows the forecast the
 * server returns. It also checks that its buttons open the expected dialogs and intents, and that
 * a stored forecast is reused or reloaded depending on its age. Each test starts the app through
 * the HomeJourney helpers (firstRun, setUpApp, home) and reads the page through page(...). It
 * compares the page's text with values computed from the same JSON the server or StandInWeather
 * produces. The store helper writes a forecast straight into SharedPreference with a current
 * temperature of 212 °F, so a shown "100" proves the stored copy was drawn. Two tests change the
 * default time zone and rely on restorePhoneZone running after every test.
 */
package radar.accurate.weather.forecast.home;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.utility.SharedPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.radar.RadarActivity;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.fragments.WeatherDetailDialogs;
import radar.accurate.weather.forecast.fragments.WeatherHomeFragment;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.Pressure;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.location.Location;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.WeatherCallback;
import radar.accurate.weather.forecast.network.WeatherFetcher;
import standin.StandInWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 a weather page, J6 the hours of one day, J7 the day and hour lists. */
public class WeatherPageTest extends HomeJourney {
    private static final TimeZone PHONE_ZONE = TimeZone.getDefault();

    /** J5: a new user's page shows the forecast the stand-in serves for the place the IP lookup found. */
    @Test
    public void firstRunPageShowsTheServedForecast() throws Exception {
        MainActivity main = firstRun("Hanoi").get();
        assertEquals("Hanoi,Vietnam", text(main.findViewById(R.id.toolbar), R.id.tvTitle));
        // assertShows compares the page with the JSON served for whatever address the IP lookup
        // stored as current, so this check does not depend on one fixed place.
        assertShows(page(main).getView(), served(ApplicationModules.getCurrentAddress(context)));
    }

    /** J5: the detail items open their dialogs, share and rate send their intents, the radar page loads and a tap opens radar. */
    @Test
    public void pageActionsOpenDetailsShareRateAndRadar() throws Exception {
        setUpApp(TOKYO);
        // Registers an activity with an ACTION_SEND text/plain filter, so the share click has a
        // resolvable target; the test later expects the inner share intent to name that package.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.twitter.android", "com.twitter.Share"));
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.twitter.android", "com.twitter.Share"), send);
        MainActivity main = home(new Intent(context, MainActivity.class)).get();
        View page = page(main).getView();
        JSONObject now = served(TOKYO).getJSONObject("currently");

        page.findViewById(R.id.tv_detail_currently).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The temperature text is parsed to a long and compared with the served value passed
        // through celsius, so both sides are compared as whole numbers.
        assertEquals(celsius(now.getDouble("temperature")), Long.parseLong(text(dialog.findViewById(android.R.id.content), R.id.tvTemperature)));
        page.findViewById(R.id.tv_detail_weather_detail).performClick();
        // Humidity is served as a fraction and shown as a rounded percentage; for example 0.634 is
        // expected as 63%.
        assertEquals(Math.round(now.getDouble("humidity") * 100) + "%", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.tvHumidity));

        page.findViewById(R.id.iv_share_home).performClick();
        // The share click starts a chooser, and the real share intent travels inside it as
        // EXTRA_INTENT, so that inner intent is the one inspected.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=radar.accurate.weather.forecast"));
        page.findViewById(R.id.iv_rate_home).performClick();
        assertEquals("market://details?id=radar.accurate.weather.forecast", shadowOf(main).getNextStartedActivity().getDataString());

        // The radar web view loads after a delay, so the clock is advanced before its last loaded
        // URL is read; the query carries TOKYO's coordinates.
        idle(2100);
        assertEquals(server.baseUrl() + "/en/radar-mobile?lat=35.6762&lng=139.6503", shadowOf((android.webkit.WebView) page.findViewById(R.id.web_radar_address)).getLastLoadedUrl());
        page.findViewById(R.id.btn_radar_address).performClick();
        ShadowActivity.IntentForResult radar = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RadarActivity.class.getName(), radar.intent.getComponent().getClassName());
        assertEquals(888, radar.requestCode);
    }

    /** J5: a stored forecast younger than 30 min is drawn without asking the stand-in; an older one is drawn and reloaded. */
    @Test
    public void storedForecastYoungerThan30MinIsDrawnOlderIsReloaded() throws Exception {
        setUpApp(TOKYO);
        // A copy 20 minutes old is under the 30-minute limit, so the page should draw it (212 °F
        // shows as "100"); settle gives any unexpected request time to arrive and overwrite that
        // text.
        store(TOKYO, 20);
        ActivityController<MainActivity> home = home(new Intent(context, MainActivity.class));
        settle();
        assertEquals("100", text(page(home.get()).getView(), R.id.tvTemperature));

        // 40 minutes exceeds the limit; pause and resume make the page look at its data again, and
        // waitFor polls until "100" is replaced by the reloaded forecast.
        store(TOKYO, 40);
        home.pause().resume();
        waitFor("the reloaded forecast", () -> !text(page(home.get()).getView(), R.id.tvTemperature).equals("100"));
        assertShows(page(home.get()).getView(), served(TOKYO));
    }

    /** J5: pull to refresh asks the stand-in again, but not while the stored forecast is younger than 15 min. */
    @Test
    public void pullToRefreshReloadsUnlessYoungerThan15Min() throws Exception {
        setUpApp(TOKYO);
        store(TOKYO, 20);
        MainActivity main = home(new Intent(context, MainActivity.class)).get();
        WeatherHomeFragment page = page(main);
        // At 20 minutes the stored copy is past the 15-minute refresh limit, so onRefresh should
        // fetch and replace the 212 °F copy.
        page.onRefresh();
        waitFor("the refreshed forecast", () -> !text(page.getView(), R.id.tvTemperature).equals("100"));
        assertShows(page.getView(), served(TOKYO));

        // At 14 minutes the refresh must be refused: the stored temperature stays 212 and the
        // spinner must not be left running.
        store(TOKYO, 14);
        page.onRefresh();
        settle();
        assertEquals(212, storedTemperature(TOKYO), 0);
        assertTrue(!((android.support.v4.widget.SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    /** J5: in inches of mercury the page's pressure keeps its hundredths. */
    @Test
    public void pressureInInchesOfMercuryKeepsItsHundredths() throws Exception {
        setUpApp(TOKYO);
        store(TOKYO, 20);
        // The pressure unit is set before the activity is built, so the page reads it on its first
        // draw.
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.inHg.toString());
        MainActivity main = home(new Intent(context, MainActivity.class)).get();
        double mbar = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(TOKYO)).getCurrently().getPressure();
        // The expected text is the stored millibar value converted by mbarToInHg and formatted
        // with two decimals, e.g. 1013.25 mbar gives 29.92, followed by the unit string.
        assertEquals(String.format("%.2f %s", WeatherFormatter.mbarToInHg(mbar), context.getString(R.string.unit_inHg)), text(page(main).getView(), R.id.tvPressure));
    }

    /** WeatherFetcher refuses a forecast fetched less than 15 min ago, and asks the stand-in otherwise. */
    @Test
    public void fetcherRefusesWithin15Min() throws Exception {
        List<String> answers = new ArrayList<>();
        // Each outcome is recorded as one string: an error as its code, a success as "Tokyo" when
        // the body carries that zone, so the list can be compared by plain equality.
        WeatherFetcher fetcher = new WeatherFetcher(new WeatherCallback() {
            public void onWeatherError(RequestType type, int code, String message) { answers.add("error " + code); }
            public void onWeatherSuccess(RequestType type, String response, String time) { answers.add(response.contains("\"timezone\":\"Etc/GMT-9\"") ? "Tokyo" : response); }
        });
        // The third argument is the time of the last fetch; 14 minutes ago is inside the 15-minute
        // window, so the refusal arrives at once, and the assertion runs without waiting.
        fetcher.getWeatherData(35.6762, 139.6503, System.currentTimeMillis() - 14 * 60000);
        assertEquals(List.of("error -101"), answers);
        // 16 minutes ago is outside the window, so a real request goes out and its answer arrives
        // asynchronously.
        fetcher.getWeatherData(35.6762, 139.6503, System.currentTimeMillis() - 16 * 60000);
        waitFor("the forecast", () -> answers.size() == 2);
        assertEquals("Tokyo", answers.get(1));
    }

    /** J6: tapping a day lists that day's hours from the time machine under the place's own date, a row opens its details; opened again, they come from the cache; offline and not cached, the app says so. */
    @Test
    public void dayTapListsThatDaysHours() throws Exception {
        // With the phone on UTC, the phone's calendar date differs from Hanoi's for part of each
        // day, so a date formatted in the wrong zone shows up as a mismatch.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the phone's zone, 7 h west of Hanoi
        MainActivity main = firstRun("Hanoi").get();
        SharedPreference.setString(context, "DATE_FORMAT", "SYSTEM_DATE_FORMAT"); // "System" in the units dialog
        Address current = ApplicationModules.getCurrentAddress(context);
        JSONObject forecast = served(current);
        // The second daily entry's time, in epoch seconds, is both the time machine argument and
        // part of the cache key read later.
        long day = forecast.getJSONObject("daily").getJSONArray("data").getJSONObject(1).getLong("time");
        Location location = current.getGeometry().getLocation();
        // The expected hours come from the same StandInWeather.timeMachine call, made for the
        // current address's coordinates and that day.
        JSONArray hours = new JSONObject(StandInWeather.timeMachine(location.getLat(), location.getLng(), day)).getJSONObject("hourly").getJSONArray("data");

        ListView list = openDay(main, 1);
        // The hours list fills asynchronously; a count of 24 means the whole day has arrived.
        waitFor("the day's hours", () -> list.getAdapter() != null && list.getAdapter().getCount() == 24);
        // The header must use placeDate, which is the date in the forecast's own zone and not the
        // phone's UTC date.
        assertEquals(context.getString(R.string.title_hourly_weather) + " " + placeDate(forecast, day), text(main.findViewById(R.id.fragment_container), R.id.tv_hourly_time));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(celsius(hours.getJSONObject(0).getDouble("temperature")) + "", text(first, R.id.tvTemperature));
        assertEquals(celsius(hours.getJSONObject(23).getDouble("temperature")) + "", text(list.getAdapter().getView(23, null, list), R.id.tvTemperature));
        first.findViewById(R.id.tv_detail_weather_item).performClick();
        assertEquals(text(first, R.id.tvTemperature), text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.tvTemperature));

        back(main);
        // Hourly answers are cached under this preference as one JSON object, keyed by the day in
        // seconds plus "_CURRENT_ADDRESS".
        String key = "radar.accurate.weather.forecastHOURLY_WEATHER_DATA_BY_TIME";
        JSONObject cached = new JSONObject(SharedPreference.getString(context, key, ""));
        // The cached first hour is set to 212 °F, so a reopened list showing "100" proves it was
        // read from the cache and not fetched again.
        cached.getJSONObject(day + "_CURRENT_ADDRESS").getJSONObject("hourly").getJSONArray("data").getJSONObject(0).put("temperature", 212);
        SharedPreference.setString(context, key, cached.toString());
        ListView again = openDay(main, 1);
        assertEquals("100", text(again.getAdapter().getView(0, null, again), R.id.tvTemperature));

        back(main);
        // With no active network, and day 2 never cached, opening that day can only fail, and the
        // network-not-found toast is expected.
        shadowOf((android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openDay(main, 2);
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** J7: "More days" and "More hours" list the days and hours of the page's forecast, days under the place's own dates. */
    @Test
    public void moreDaysAndMoreHoursListThePagesForecast() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the phone's zone, 7 h west of Hanoi
        MainActivity main = firstRun("Hanoi").get();
        SharedPreference.setString(context, "DATE_FORMAT", "SYSTEM_DATE_FORMAT"); // "System" in the units dialog
        JSONObject forecast = served(ApplicationModules.getCurrentAddress(context));
        JSONObject today = forecast.getJSONObject("daily").getJSONArray("data").getJSONObject(0);

        page(main).getView().findViewById(R.id.llMoreDay).performClick();
        ListView days = detailList(main, R.id.lvDay);
        // The days list covers all eight daily entries, and the hours list further down covers all
        // 48 hourly entries.
        assertEquals(8, days.getAdapter().getCount());
        View first = days.getAdapter().getView(0, null, days);
        assertEquals(celsius(today.getDouble("temperatureMax")) + "", text(first, R.id.tvMaxTemperature));
        assertEquals(celsius(today.getDouble("temperatureMin")) + "", text(first, R.id.tvMinTemperature));
        assertEquals(placeDate(forecast, today.getLong("time")), text(first, R.id.tvTimeHour));
        assertEquals("Hanoi,Vietnam", text(main.findViewById(R.id.fragment_container), R.id.tv_address_name));

        back(main);
        page(main).getView().findViewById(R.id.llMoreHour).performClick();
        ListView hours = detailList(main, R.id.lvHour);
        assertEquals(48, hours.getAdapter().getCount());
        double firstHour = forecast.getJSONObject("hourly").getJSONArray("data").getJSONObject(0).getDouble("temperature");
        assertEquals(celsius(firstHour) + "", text(hours.getAdapter().getView(0, null, hours), R.id.tvTemperature));
        // the hours show today's moon phase, also after the minute's tick redraws them
        String moon = context.getString(R.string.lbl_moon_phases) + " " + WeatherFormatter.getMoonPhaseName(today.getDouble("moonPhase"), context);
        assertEquals(moon, text(hours.getAdapter().getView(0, null, hours), R.id.tv_moon_phases));
        // A minute-tick broadcast redraws the list; the moon phase must still be today's
        // afterwards.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(100);
        assertEquals(moon, text(hours.getAdapter().getView(0, null, hours), R.id.tv_moon_phases));

        // one details helper showing a day, then an hour, shows the hour's temperature
        WeatherEntity entity = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(ApplicationModules.getCurrentAddress(context)));
        // One helper instance is reused, first with a day and no hour, then with an hour and no
        // day; the second dialog must still show its temperature view.
        WeatherDetailDialogs details = new WeatherDetailDialogs();
        details.showItemDialog(main, entity.getDaily().getData().get(0), null, 0, entity.getTimezone(), "0");
        details.showItemDialog(main, null, entity.getHourly().getData().get(0), 0, entity.getTimezone(), "0");
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tvTemperature).isShown());
    }

    @After
    public void restorePhoneZone() {
        TimeZone.setDefault(PHONE_ZONE);
    }

    /** The date of the moment in the forecast's own zone, in the system's medium date format. */
    private static String placeDate(JSONObject forecast, long seconds) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(forecast.getString("timezone")));
        // Forecast times are epoch seconds, and the formatter takes milliseconds, hence the factor
        // of 1000.
        return format.format(seconds * 1000);
    }

    private ListView openDay(MainActivity main, int day) {
        RecyclerView days = page(main).getView().findViewById(R.id.rvDay);
        // The day row is taken by child position in the RecyclerView, so it must already be laid
        // out; tapping its day-of-week text opens the hours view.
        days.getChildAt(day).findViewById(R.id.tv_day_of_week).performClick();
        return detailList(main, R.id.lvHour);
    }

    private static ListView detailList(MainActivity main, int id) {
        // Gives the fragment transaction 100 ms of looper time before the list is looked up in
        // fragment_container.
        idle(100);
        return main.findViewById(R.id.fragment_container).findViewById(id);
    }

    /** Lets answers the app might have asked for arrive. */
    private static void settle() throws InterruptedException {
        // Alternates draining the main looper with real 100 ms sleeps, about a second in all,
        // because answers come back on other threads before posting to the looper; the last idle
        // runs whatever the final sleep delivered.
        for (int i = 0; i < 10; i++) {
            idle(0);
            Thread.sleep(100);
        }
        idle(0);
    }

    /** Stores for the address the stand-in's forecast with a current temperature of 212 °F, fetched minutes ago. */
    private void store(Address address, int minutesAgo) throws Exception {
        Location location = address.getGeometry().getLocation();
        // Takes the same forecast body StandInWeather builds for now, in epoch seconds, so only
        // the temperature and updatedTime differ from a served one.
        JSONObject forecast = new JSONObject(StandInWeather.forecast(location.getLat(), location.getLng(), System.currentTimeMillis() / 1000));
        forecast.getJSONObject("currently").put("temperature", 212);
        // updatedTime is in milliseconds, and the age limits are measured against it; the 60000L
        // literal keeps the product in long arithmetic.
        forecast.put("updatedTime", System.currentTimeMillis() - minutesAgo * 60000L);
        // Replaces the whole stored map with one entry for this address id, whose value is the
        // forecast as a JSON string, so any other stored address is dropped.
        SharedPreference.setString(context, "radar.accurate.weather.forecastWEATHER_DATA",
                new JSONObject().put(ApplicationModules.getAddressId(address), forecast.toString()).toString());
    }

    private double storedTemperature(Address address) {
        // Reads back through ApplicationModules, the same path the app reads, so the refresh test
        // sees exactly what the app kept.
        return ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address)).getCurrently().getTemperature();
    }
}
