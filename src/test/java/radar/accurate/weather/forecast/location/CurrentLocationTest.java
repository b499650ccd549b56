/*
 * Checks that a GPS fix, carried through the app's location and address services, replaces the IP
 * lookup's place as the current address, and that a failed address lookup falls back to the IP
 * lookup. startHome brings the home screen up on the IP lookup's place, with current location on,
 * permissions granted and GPS enabled. fixAt taps the location button, then runs LocationService
 * and FetchAddressIntentService by hand from the recorded start requests, and feeds a simulated
 * fix between the two. Results are read from the toolbar title, ApplicationModules and CityStore.
 */
package radar.accurate.weather.forecast.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.CityStore;
import radar.accurate.weather.forecast.models.GeoPlace;
import radar.accurate.weather.forecast.service.FetchAddressIntentService;
import radar.accurate.weather.forecast.service.LocationService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** B1: a fix becomes the current address on the home screen; a failed lookup falls back to the IP lookup. */
public class CurrentLocationTest extends AppTestBase {

    private MainActivity startHome() throws Exception {
        setUpApp(address("London, GB", 51.5074, -0.1278));
        // Current location, permissions and the GPS provider are all set before the activity is
        // built, so it starts with them in place.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title first shows the IP lookup's place; the test also waits for that country's city
        // list, which the local search uses.
        waitFor("the IP lookup's place", () -> title(main).equals("New York,United States"));
        waitFor("its country's cities for the local search", () -> !ApplicationModules.getInstance().getLocalCities(context).isEmpty());
        return main;
    }

    /** Taps the location button, runs the services it starts and gives them a fix at lat,lng. */
    private void fixAt(MainActivity main, double lat, double lng) throws Exception {
        main.findViewById(R.id.ivLocation).performClick();
        // Robolectric only records service starts, so the service is built and started from the
        // intent the click produced.
        Robolectric.buildService(LocationService.class, nextStarted(LocationService.class)).create().startCommand(0, 1);
        idle(100);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated only after the service has had looper time to start listening.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(100);
        // The address service is expected to have been requested for the fix, and it is run the
        // same way.
        Robolectric.buildService(FetchAddressIntentService.class, nextStarted(FetchAddressIntentService.class)).create().startCommand(0, 1);
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Skips recorded starts of other services; if none matches, the null intent throws and the
        // test fails.
        do intent = shadowOf((Application) context).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void fixBecomesTheCurrentAddressShown() throws Exception {
        MainActivity main = startHome();
        fixAt(main, 52.51, 13.39); // near Berlin: Geocoder has nothing, no GEO_PLACES entry, so the reverse-geocode stand-in
        waitFor("the fix's address", () -> title(main).equals("Berlin, Germany"));
        assertEquals("Berlin, Germany", ApplicationModules.getCurrentAddress(context).getFormatted_address());
    }

    /** The reverse-geocode answer is cached under the fix's coordinates, written with a dot in any locale. */
    @Test
    @Config(qualifiers = "+de-rDE")
    public void placeIsCachedUnderTheFixInACommaLocale() throws Exception {
        MainActivity main = startHome();
        fixAt(main, 52.51, 13.39);
        // A German locale writes decimals with a comma, so this lookup with dotted "52.51" finds
        // the place only if the key was written independently of locale.
        waitFor("the fix's place cached", () -> CityStore.getGeoPlace(context, "52.51", "13.39") != null);
    }

    /** A new fix that comes while the address answer for the first one is processed does not lend it its coordinates. */
    @Test
    public void addressKeepsTheCoordinatesItWasLookedUpFor() throws Exception {
        MainActivity main = startHome();
        // Holds IO tasks submitted from code whose call stack includes LocationService; all other
        // IO work goes to the normal scheduler.
        List<Runnable> held = new CopyOnWriteArrayList<>(); // LocationService's background work waits here
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(task -> {
            if (Arrays.stream(new Throwable().getStackTrace()).anyMatch(frame -> frame.getClassName().equals(LocationService.class.getName()))) held.add(task);
            else io.scheduleDirect(task);
        }));
        try {
            fixAt(main, 52.51, 13.39);
            waitFor("the address answer", () -> !held.isEmpty());
            Location paris = new Location(LocationManager.GPS_PROVIDER);
            paris.setLatitude(48.85);
            paris.setLongitude(2.35);
            paris.setTime(System.currentTimeMillis());
            // A second fix and a providers-changed broadcast arrive while the first address answer
            // is still held.
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(paris);
            context.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
            idle(100);
        } finally {
            // Restored in finally, so the scheduler hook never outlives this block even when a
            // step throws.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        // Running the held work only now makes the first answer finish after the second fix; the
        // stored address must keep 52.51, not 48.85.
        held.forEach(Runnable::run);
        waitFor("the first fix's address", () -> title(main).equals("Berlin, Germany"));
        assertEquals(52.51, ApplicationModules.getCurrentAddress(context).getGeometry().getLocation().getLat(), 1e-6);
    }

    /** Geocoder gives the whole address in line 0, as current platforms do; the cached place keeps it. */
    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void oneLineGeocoderAddressIsCached() throws Exception {
        MainActivity main = startHome();
        fixAt(main, 52.51, 13.39);
        GeoPlace cached = null;
        // Polls the cache up to 100 times at 50 ms, about 5 s, for the place under the fix's
        // coordinates.
        for (int i = 0; i < 100 && (cached = CityStore.getGeoPlace(context, "52.51", "13.39")) == null; i++) Thread.sleep(50);
        assertEquals(OneLineGeocoder.LINE, cached.full_address_name);
    }

    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        static final String LINE = "Unter den Linden 1, 10117 Berlin, Germany";

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, LINE);
            return Collections.singletonList(address);
        }
    }

    @Test
    public void failedLookupFallsBackToTheIpLookup() throws Exception {
        MainActivity main = startHome();
        // A bound socket that never accepts: connections to its free port wait in the backlog and
        // are never answered, so the reverse geocode sent there times out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            server.setIpPlace("Tokyo");
            // The server base is pointed at the silent socket only for the lookup, then restored,
            // so the IP fallback reaches the real server, which now answers Tokyo.
            System.setProperty("weather.server", "http://127.0.0.1:" + silent.getLocalPort());
            fixAt(main, 52.51, 13.39);
            Thread.sleep(1000);
            idle(0); // the address result: the reverse geocode goes to a host that never answers (Volley gives up after 5 s)
            System.setProperty("weather.server", server.baseUrl());
            waitFor("the IP lookup's place", () -> title(main).equals("Tokyo,Japan"));
            assertEquals("Tokyo,Japan", ApplicationModules.getCurrentAddress(context).getFormatted_address());
        }
    }
}
