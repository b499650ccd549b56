/*
 * Drives RadarActivity under Robolectric with a WebView shadow that records every URL passed to
 * loadUrl, so the javascript: calls sent into the radar page can be checked in order. The tests
 * cover opening from the home screen, moving between saved addresses with wrap-around, switching
 * the overlay layer, the drawer's targets, the lock-screen toggle after an unlock broadcast, and
 * the address returned to the caller. openRadar clears the shared record before each launch
 * because the list is static.
 */
package radar.accurate.weather.forecast.activities.radar;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.MyLocationActivity;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.models.radar.RadarType;
import radar.accurate.weather.forecast.radar.layers.OverlayLayers;
import radar.accurate.weather.forecast.service.ServiceLockScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs RecordingWebView in place of the default WebView shadow for every test in this class.
 */
@Config(shadows = RadarActivityTest.RecordingWebView.class)
public class RadarActivityTest extends AppTestBase {
    /** Keeps every URL and javascript: call the app gives a WebView (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instances. It is cleared only in
         * openRadar, so a test that reads it must open the radar through that method.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling super keeps ShadowWebView's tracking, which getLastLoadedUrl still relies
            // on.
            super.loadUrl(url);
        }
    }

    private RadarActivity openRadar(Intent intent) {
        RecordingWebView.loaded.clear();
        return Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
    }

    /** ButterKnife takes one click per main-looper turn, so each click lets the looper run. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    private static String shown(Activity activity) {
        // Reads the address name in the radar's toolbar, which tells which saved address is
        // current.
        return ((TextView) activity.findViewById(R.id.tv_address_radar)).getText().toString();
    }

    @Test
    public void radarOpensOnFirstAddressMovesToNextAndSwitchesLayer() {
        setUpApp(address("Paris, France", 48.85, 2.35), address("Berlin, Germany", 52.52, 13.4));
        // The radar is opened from the home screen as users reach it. Eight seconds of idling let
        // the home screen finish starting.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(8000);
        main.findViewById(R.id.llWeatherRadar).performClick();
        // The home screen starts the radar for a result with request code 888. The test then
        // launches it with that same Intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(888, request.requestCode);
        RadarActivity radar = openRadar(request.intent);
        WebView web = radar.findViewById(R.id.web_view_radar);
        String page = shadowOf(web).getLastLoadedUrl();
        // The first page is built from the first saved address's coordinates and the temp overlay,
        // since no layer is stored.
        assertEquals(server.baseUrl() + "/en/radar-mobile?lat=48.85&lng=2.35&overlay=temp", page);
        assertEquals("Paris, France", shown(radar));

        // Reports the page as finished, as a real WebView would, then idles so any follow-up calls
        // to the page are made.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        idle(5000);
        // Counts the calls made so far, so the next assertion looks only at what the click sent.
        int told = RecordingWebView.loaded.size();
        click(radar, R.id.iv_next_radar);
        assertEquals("Berlin, Germany", shown(radar));
        // Moving to the next address recentres the map with setView instead of loading a new page.
        assertEquals("javascript:W.maps.setView([52.52,13.4])", RecordingWebView.loaded.get(told));

        click(radar, R.id.iv_drop_menu);
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        told = RecordingWebView.loaded.size();
        // Row 1 of the layer menu is rain. Clicking it saves RAIN_SNOW and sends exactly two
        // calls: the overlay switch and then its mm unit.
        menu.getChildAt(1).performClick();
        assertEquals("RAIN_SNOW", PreferenceHelper.getRadarType(context));
        assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'rain')", "javascript:W.overlays.rain.setMetric('mm')"),
                RecordingWebView.loaded.subList(told, RecordingWebView.loaded.size()));

        click(radar, R.id.fab_weather_forecast);
        // The forecast button closes the radar with RESULT_OK and the address now shown, Berlin,
        // rather than the one it opened on.
        assertTrue(radar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(radar).getResultCode());
        assertEquals("Berlin, Germany", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void firstPageFinishSetsTheUnitOfTheStoredLayerOnly() {
        setUpApp(address("Paris, France", 48.85, 2.35));
        PreferenceHelper.setRadarType(context, "RAIN_SNOW");
        RadarActivity radar = openRadar(new Intent(context, RadarActivity.class).putExtra("ADDRESS_ID", "Paris, France"));
        WebView web = radar.findViewById(R.id.web_view_radar);
        // With RAIN_SNOW stored before launch, finishing the page sends the rain unit call and no
        // call that touches the temp overlay.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle(5000);
        assertTrue(RecordingWebView.loaded.toString(), RecordingWebView.loaded.contains("javascript:W.overlays.rain.setMetric('mm')"));
        assertFalse(RecordingWebView.loaded.toString(), RecordingWebView.loaded.stream().anyMatch(url -> url.contains("overlays.temp")));
    }

    @Test
    public void drawerTargetsOpenTheirScreens() {
        setUpApp(address("Paris, France", 48.85, 2.35), address("Berlin, Germany", 52.52, 13.4));
        RadarActivity radar = openRadar(new Intent(context, RadarActivity.class).putExtra("ADDRESS_ID", "Berlin, Germany").putExtra("HIDE_RATE", true));
        radar.findViewById(R.id.llLocation).performClick();
        ShadowActivity.IntentForResult request = shadowOf(radar).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), request.intent.getComponent().getClassName());
        // The location entry starts MyLocationActivity for a result with code 110, the same code
        // the home screen's drawer uses.
        assertEquals(110, request.requestCode);
        // WEATHER_FORECAST returns the address shown; its row is hidden in this drawer, so it is clicked directly.
        radar.findViewById(R.id.llWeatherRadar).performClick();
        assertTrue(radar.isFinishing());
        assertEquals("Berlin, Germany", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
        // HOME returns the first address instead.
        radar.findViewById(R.id.llHome).performClick();
        assertEquals("Paris, France", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    /** An unlock broadcast that leaves the lock screen as it was does not swallow the user's next tap on its toggle. */
    @Test
    public void drawerLockToggleTakesTheTapAfterAnUnlockBroadcast() {
        setUpApp(address("Paris, France", 48.85, 2.35));
        // Overlay permission is granted so that turning the lock screen on can start its service.
        ShadowSettings.setCanDrawOverlays(true);
        RadarActivity radar = openRadar(new Intent(context, RadarActivity.class).putExtra("ADDRESS_ID", "Paris, France"));
        // The unlock broadcast is handled before the tap. The tap must still switch the setting on
        // and start ServiceLockScreen.
        context.sendBroadcast(new Intent("radar.accurate.weather.forecast.weather.unlock"));
        idle(100);
        radar.findViewById(R.id.tg_lock_screen).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(radar).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void addressesWrapAroundAndLocationsPickIsReturned() {
        setUpApp(address("A", 1, 1), address("B", 2, 2), address("C", 3, 3));
        RadarActivity radar = openRadar(new Intent(context, RadarActivity.class).putExtra("ADDRESS_ID", "A"));
        // Previous from the first of three addresses wraps to the last, and next from the last
        // wraps back to the first.
        click(radar, R.id.iv_previous_radar);
        assertEquals("C", shown(radar));
        click(radar, R.id.iv_next_radar);
        assertEquals("A", shown(radar));
        click(radar, R.id.iv_next_radar);
        assertEquals("B", shown(radar));
        // Tapping the address opens the locations screen; one added and picked there is shown and returned on Back.
        click(radar, R.id.tv_address_radar);
        Intent locations = shadowOf(radar).getNextStartedActivityForResult().intent;
        assertEquals(MyLocationActivity.class.getName(), locations.getComponent().getClassName());
        // D is saved directly, as if it had been added on the locations screen, before that
        // screen's result is delivered.
        Preference.saveAddress(context, address("D", 4, 4));
        // The result names D as the picked address and flags that the address list changed.
        shadowOf(radar).receiveResult(locations, Activity.RESULT_OK, new Intent()
                .putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED").putExtra("KEY_FORMATTED_ADDRESS", "D"));
        assertEquals("D", shown(radar));
        radar.onBackPressed();
        Intent result = shadowOf(radar).getResultIntent();
        // Back returns the shown address and passes the list-changed flag on to the caller.
        assertEquals("D", result.getStringExtra("ADDRESS_NAME"));
        assertTrue(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    public void layersMapToPageOverlays() {
        List<String> keys = new ArrayList<>();
        for (RadarType type : OverlayLayers.getLayerTypes(context)) {
            keys.add(OverlayLayers.getLayerKey(type.type));
            assertEquals(type.title, OverlayLayers.getLayerTitle(context, type.type));
        }
        // The keys come in menu order. Index 1 is rain, which matches the row clicked in the first
        // test.
        assertEquals(Arrays.asList("wind", "rain", "temp", "clouds", "rh", "pressure", "waves", "currents"), keys);
        // getLayerKey takes a layer type name, not a key: given the key wind it returns temp.
        assertEquals("temp", OverlayLayers.getLayerKey("wind"));
    }
}
