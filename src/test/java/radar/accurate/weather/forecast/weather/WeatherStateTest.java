/*
 * Checks the registries nested in WeatherState. One Screen implementing every listener interface
 * is registered with all of them, each notify method is called once, and the recorded call names
 * must come out once each and in order. A plain Object in ConfigChangeRegistry checks that
 * notifying passes over members that implement none of the listeners. Removal is then exercised
 * through unregister, reset and clear, which leaves only WeatherLifecycleRegistry holding the
 * screen.
 */
package radar.accurate.weather.forecast.weather;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.weather.events.dataloaded.OnDataLoadedListener;
import radar.accurate.weather.forecast.weather.events.error.OnErrorListener;
import radar.accurate.weather.forecast.weather.events.lifecycle.LifecycleObserver;
import radar.accurate.weather.forecast.weather.events.refresh.OnRefreshListener;
import radar.accurate.weather.forecast.weather.events.update.OnUpdateListener;

import static org.junit.Assert.assertEquals;

/** Each unit/format change reaches the registered screens through its registry, and only while registered. */
public class WeatherStateTest {
    static class Screen implements OnUpdateListener, OnRefreshListener, OnErrorListener, OnDataLoadedListener, LifecycleObserver {
        /**
         * Records each callback's name in arrival order, so a single list comparison checks which
         * callbacks ran, how often and in what order.
         */
        final List<String> calls = new ArrayList<>();
        public void onTemperatureUnitChanged() { calls.add("temperature"); }
        public void onWindSpeedUnitChanged() { calls.add("wind"); }
        public void onPressureUnitChanged() { calls.add("pressure"); }
        public void onPrecipitationUnitChanged() { calls.add("precipitation"); }
        public void onDateFormatChanged() { calls.add("date"); }
        public void updateTime() { calls.add("clock"); }
        public void onTimeFormatChanged() { calls.add("time"); }
    }

    @Test
    public void everyNotifyReachesRegisteredScreensOnly() {
        Screen screen = new Screen();
        Object other = new Object();
        WeatherState.TimeReceiverRegistry.register(screen);
        WeatherState.ScreenStateRegistry.register(screen);
        WeatherState.ConfigChangeRegistry.register(screen);
        // The plain Object implements no listener, so every notify must pass over it without
        // failing.
        WeatherState.ConfigChangeRegistry.register(other);
        WeatherState.WeatherUpdateRegistry.register(screen);
        WeatherState.WeatherLifecycleRegistry.register(screen);
        // The same screen is registered a second time, yet the expected list holds "temperature"
        // only once, so a duplicate registration is not delivered twice.
        WeatherState.TimeReceiverRegistry.register(screen);

        WeatherState.TimeReceiverRegistry.notifyTemperatureChanged();
        WeatherState.ScreenStateRegistry.notifyWindSpeedUnitChanged();
        WeatherState.WeatherUpdateRegistry.notifyPressureUnitChanged();
        WeatherState.WeatherLifecycleRegistry.notifyPrecipitationUnitChanged();
        WeatherState.ConfigChangeRegistry.notifyDateFormatChanged();
        // notifyChanged reaches updateTime, which is recorded as "clock".
        WeatherState.ConfigChangeRegistry.notifyChanged();
        WeatherState.ConfigChangeRegistry.notifyTimeFormatChanged();
        // Any registry's notify method reaches the screen, whichever interface the callback
        // belongs to.
        assertEquals(List.of("temperature", "wind", "pressure", "precipitation", "date", "clock", "time"), screen.calls);

        WeatherState.TimeReceiverRegistry.unregister(screen);
        WeatherState.WeatherUpdateRegistry.unregister(screen);
        WeatherState.ConfigChangeRegistry.reset();
        WeatherState.ScreenStateRegistry.clear();
        screen.calls.clear();
        WeatherState.TimeReceiverRegistry.notifyTemperatureChanged();
        WeatherState.WeatherUpdateRegistry.notifyPressureUnitChanged();
        WeatherState.ConfigChangeRegistry.notifyChanged();
        WeatherState.ScreenStateRegistry.notifyWindSpeedUnitChanged();
        WeatherState.WeatherLifecycleRegistry.notifyPrecipitationUnitChanged();
        // Only WeatherLifecycleRegistry still holds the screen, so only its precipitation callback
        // arrives.
        assertEquals(List.of("precipitation"), screen.calls);
        // Removes the last registration, so no registry keeps the screen once the test ends.
        WeatherState.WeatherLifecycleRegistry.unregister(screen);
    }
}
