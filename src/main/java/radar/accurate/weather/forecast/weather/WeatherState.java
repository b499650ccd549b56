/*
 * Holds static app-wide values and five static listener registries. Each registry class wraps its
 * own Registry. Screens register any object there, and each notify method calls one listener
 * interface method on every registered object that implements that interface, skipping the others.
 * An object stays registered until unregister or clear, because the static lists keep strong
 * references to it.
 */
package radar.accurate.weather.forecast.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import radar.accurate.weather.forecast.weather.events.dataloaded.OnDataLoadedListener;
import radar.accurate.weather.forecast.weather.events.error.OnErrorListener;
import radar.accurate.weather.forecast.weather.events.lifecycle.LifecycleObserver;
import radar.accurate.weather.forecast.weather.events.refresh.OnRefreshListener;
import radar.accurate.weather.forecast.weather.events.update.OnUpdateListener;

/**
 * App-wide state: the loaded ads, the detail-list mode tags, and the registries that tell screens
 * about unit, format and clock changes.
 */
public class WeatherState {
    public static AdView bannerAdTop;
    public static AdView bannerAdMiddle;
    public static AdView bannerAdBottom;
    public static AdView bannerAdFooter;
    public static InterstitialAd interstitialAd;
    public static boolean adsLoaded;
    public static int detailViewCount;
    public static String dayFragmentTag = "DAY_FRAGMENT";
    public static String hourFragmentTag = "HOUR_FRAGMENT";
    public static String supportEmail = "support@example.com";

    /**
     * The registered objects of one registry. notify calls the listener method on each of them that
     * implements the listener type.
     */
    static class Registry {
        /**
         * Copy-on-write lets a listener register or unregister during notify: the loop runs over a
         * snapshot, so such changes take effect on the next notify and raise no
         * ConcurrentModificationException.
         */
        private final List<Object> objects = new CopyOnWriteArrayList<>();

        void register(Object object) {
            // Registering the same object twice (by equals) keeps one entry, so it is notified
            // only once.
            if (!objects.contains(object)) objects.add(object);
        }

        void unregister(Object object) {
            // Removing an object that is not registered does nothing.
            objects.remove(object);
        }

        void clear() {
            objects.clear();
        }

        <T> void notify(Class<T> type, Consumer<T> call) {
            // Objects are visited in registration order, and those that do not implement type are
            // skipped. An exception thrown by call ends the loop, so objects after it go
            // unnotified.
            for (Object object : objects) {
                if (type.isInstance(object)) call.accept(type.cast(object));
            }
        }
    }

    /** Temperature unit changes. */
    public static class TimeReceiverRegistry {
        /**
         * Each registry has its own list, so an object must register with every registry whose
         * notifications it wants.
         */
        private static final Registry registry = new Registry();

        public static void register(Object object) { registry.register(object); }

        public static void unregister(Object object) { registry.unregister(object); }

        public static void clear() { registry.clear(); }

        public static void notifyTemperatureChanged() {
            registry.notify(OnUpdateListener.class, OnUpdateListener::onTemperatureUnitChanged);
        }
    }

    /** Wind speed unit changes. */
    public static class ScreenStateRegistry {
        private static final Registry registry = new Registry();

        public static void register(Object object) { registry.register(object); }

        public static void unregister(Object object) { registry.unregister(object); }

        public static void clear() { registry.clear(); }

        public static void notifyWindSpeedUnitChanged() {
            registry.notify(OnRefreshListener.class, OnRefreshListener::onWindSpeedUnitChanged);
        }
    }

    /** Time and date format changes, and the clock minute (notifyChanged). */
    public static class ConfigChangeRegistry {
        private static final Registry registry = new Registry();

        public static void register(Object object) { registry.register(object); }

        public static void unregister(Object object) { registry.unregister(object); }

        /**
         * Does what clear does in the other registries: drops every registered object.
         */
        public static void reset() { registry.clear(); }

        public static void notifyTimeFormatChanged() {
            registry.notify(LifecycleObserver.class, LifecycleObserver::onTimeFormatChanged);
        }

        public static void notifyDateFormatChanged() {
            registry.notify(LifecycleObserver.class, LifecycleObserver::onDateFormatChanged);
        }

        /**
         * Calls updateTime on LifecycleObserver objects; nothing here schedules it, so the caller
         * decides how often it fires.
         */
        public static void notifyChanged() {
            registry.notify(LifecycleObserver.class, LifecycleObserver::updateTime);
        }
    }

    /** Pressure unit changes. */
    public static class WeatherUpdateRegistry {
        /**
         * This registry and WeatherLifecycleRegistry have no clear method, so objects leave them
         * only through unregister.
         */
        private static final Registry registry = new Registry();

        public static void register(Object object) { registry.register(object); }

        public static void unregister(Object object) { registry.unregister(object); }

        public static void notifyPressureUnitChanged() {
            registry.notify(OnErrorListener.class, OnErrorListener::onPressureUnitChanged);
        }
    }

    /** Precipitation unit changes. */
    public static class WeatherLifecycleRegistry {
        private static final Registry registry = new Registry();

        public static void register(Object object) { registry.register(object); }

        public static void unregister(Object object) { registry.unregister(object); }

        public static void notifyPrecipitationUnitChanged() {
            registry.notify(OnDataLoadedListener.class, OnDataLoadedListener::onPrecipitationUnitChanged);
        }
    }
}
