/*
 * Holds the shared steps of a new user's path and the checks that compare the pages with what
 * StandInWeather serves. launch sets the IP answer and starts the launcher activity. firstRun
 * presses Done and hands the started intent to home, which waits past the splash until the visible
 * page shows a temperature. served rebuilds the expected forecast from the moment the app stored.
 * assertShows then compares that forecast, converted to Celsius, mbar and km/h, with the page's
 * text views.
 */
package radar.accurate.weather.forecast.home;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.SettingActivity;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.fragments.WeatherHomeFragment;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.location.Location;
import standin.StandInWeather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run journey as a new user takes it (launcher -> settings -> Done -> home -> weather page) against the
 * stand-in, and what the pages are checked against: the stand-in's forecast for the same place and moment.
 */
public abstract class HomeJourney extends AppTestBase {
    /**
     * The formatted names differ in spacing ("Hanoi,Vietnam" against "Tokyo, Japan"), and the
     * tests compare titles by exact string.
     */
    protected static final Address HANOI = address("Hanoi,Vietnam", 21.0285, 105.8542);
    protected static final Address TOKYO = address("Tokyo, Japan", 35.6762, 139.6503);

    /** Starts the launcher activity as Android would, the IP lookup answering with the place named. */
    protected ActivityController<SettingActivity> launch(String ipPlace) {
        // Must run before the activity is built, so the first IP lookup made during setup already
        // gets this place.
        server.setIpPlace(ipPlace);
        // Uses the package's launch intent so the activity starts with the same MAIN/LAUNCHER
        // intent Android would send.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(SettingActivity.class, launcher).setup();
    }

    /** First run: the settings screen, Done, then the home screen it opens, past the splash, its page loaded. */
    protected ActivityController<MainActivity> firstRun(String ipPlace) throws InterruptedException {
        SettingActivity setting = launch(ipPlace).get();
        setting.findViewById(R.id.tvDone).performClick();
        // Passes on the intent Done recorded, so the home screen gets the same extras as on a real
        // first run.
        return home(shadowOf(setting).getNextStartedActivity());
    }

    /** Opens the home screen with the intent, lets the splash (up to 7 s) pass and waits for the page's forecast. */
    protected ActivityController<MainActivity> home(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Advances the clock 7.1 s, just past the 7 s splash, so any timer the splash posts has
        // fired.
        idle(7100);
        // page() is null until the pager attaches a visible page, so it is checked before its view
        // is read. An empty temperature means the forecast has not arrived yet.
        waitFor("the forecast on the page", () -> page(home.get()) != null && !text(page(home.get()).getView(), R.id.tvTemperature).isEmpty());
        return home;
    }

    /** The user presses Back. */
    protected static void back(MainActivity main) {
        // Only a key-down is sent. The idle then lets whatever Back posts, such as a dialog or a
        // fragment pop, run before the caller checks.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    /** The weather page the pager shows. */
    protected static WeatherHomeFragment page(MainActivity main) {
        for (Object fragment : main.getSupportFragmentManager().getFragments()) {
            // The pager keeps several WeatherHomeFragment instances alive, so the user-visible
            // hint picks the one on screen.
            if (fragment instanceof WeatherHomeFragment && ((WeatherHomeFragment) fragment).getUserVisibleHint()) return (WeatherHomeFragment) fragment;
        }
        return null;
    }

    protected static String text(View root, int id) {
        // Throws if the id is missing from the view tree or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static long celsius(double fahrenheit) {
        // Rounds to the nearest whole degree. For example, 70°F gives 38 / 1.8 = 21.1, so 21.
        return Math.round((fahrenheit - 32) / 1.8);
    }

    /** The stand-in's forecast for the address at the moment of the forecast the app stored for it. */
    protected JSONObject served(Address address) throws Exception {
        // Takes the time of the forecast the app stored for the address, so StandInWeather
        // rebuilds the same forecast and not one for the test's current moment.
        long moment = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address)).getCurrently().getTime();
        Location location = address.getGeometry().getLocation();
        return new JSONObject(StandInWeather.forecast(location.getLat(), location.getLng(), moment));
    }

    /** The page shows the served forecast's current conditions and today's range, in °C, mbar and km/h. */
    protected static void assertShows(View page, JSONObject forecast) throws Exception {
        JSONObject now = forecast.getJSONObject("currently"), today = forecast.getJSONObject("daily").getJSONArray("data").getJSONObject(0);
        // The page text is parsed as a number, so "21" must equal celsius(70.0).
        assertEquals(celsius(now.getDouble("temperature")), Long.parseLong(text(page, R.id.tvTemperature)));
        assertEquals("C", text(page, R.id.tvTypeTemperature));
        assertEquals(celsius(today.getDouble("temperatureMax")) + "", text(page, R.id.tvMaxTemperature));
        assertEquals(celsius(today.getDouble("temperatureMin")) + "", text(page, R.id.tvMinTemperature));
        assertEquals(now.getString("summary"), text(page, R.id.tvSummary));
        // Humidity is a fraction. For example, 0.634 becomes 63.4, which rounds to "63%".
        assertEquals(Math.round(now.getDouble("humidity") * 100) + "%", text(page, R.id.tvHumidity));
        assertEquals(Math.round(now.getDouble("pressure")) + " mbar", text(page, R.id.tvPressure));
        // Wind speed is served in mph and must appear in km/h in the tv_rain_probability view. For
        // example, 10 mph × 1.609344 = 16.09, which shows as "16 km/h".
        assertEquals(Math.round(now.getDouble("windSpeed") * 1.609344) + " km/h", text(page, R.id.tv_rain_probability));
    }
}
