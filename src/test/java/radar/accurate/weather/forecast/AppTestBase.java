/*
 * The base class every app test extends. Before each test it makes sure the StandInServer is
 * running, resets its IP place, sets the weather.server property and takes the application
 * Context. Subclasses then call setUpApp to seed preferences and saved addresses, and idle or
 * waitFor to drain the main looper at the points where work from other threads must land.
 */
package radar.accurate.weather.forecast;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.location.Geometry;
import radar.accurate.weather.forecast.models.location.Location;
import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the app's tests: the stand-in server on 127.0.0.1 (one per test JVM sandbox, its IP place
 * reset to New York), the app pointed at it, and helpers to let the main looper run while answers arrive from other threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    /**
     * Static, so the first test in a sandbox creates the server and later tests reuse it. Nothing
     * in this class stops it.
     */
    protected static StandInServer server;
    protected Context context;

    @Before
    public void pointAppAtStandIn() throws Exception {
        if (server == null) {
            // Started on port 0, and its actual address is read back through baseUrl.
            server = StandInServer.start(0);
        }
        // Reset for every test because some tests move it, such as the language test that switches
        // to Berlin.
        server.setIpPlace("New York");
        System.setProperty("weather.server", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        // JobIntentService keeps its job enqueuers in a static map that outlives each test's application.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /**
     * Only the name and the geometry are set. The address is not saved until it is passed to
     * setUpApp.
     */
    protected static Address address(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** The state the first-run settings leave behind (°C, 24h, no current location), plus saved addresses. */
    protected void setUpApp(Address... saved) {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        // Addresses are saved in argument order. Tests rely on this: Home returns the first
        // address, and next and previous on the radar follow this order.
        for (Address address : saved) {
            Preference.saveAddress(context, address);
        }
    }

    /**
     * Advances the main looper's clock by millis and runs everything due by then, including
     * delayed posts.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (answers from the server arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, for about ten seconds. Each round drains the main
        // looper so that callbacks posted from worker threads are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last drain runs work posted just before the condition became true. The assertion
        // then fails with the description if the condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
