/*
 * Keeps per-widget address choices and refresh timing. The lasting part is one shared-preferences
 * string holding a JSON object keyed by widget id, each entry holding "address_id" and
 * "address_position". saveWidgetAddress re-parses and rewrites that object, and the getters each
 * read one entry. The static maps for cached address ids and last-update times, and the clock
 * receiver for minute ticks and locale changes, live only in memory.
 */
package radar.accurate.weather.forecast.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import radar.accurate.weather.forecast.receiver.ClockReceiver;

public class WidgetStore {
    /**
     * Memory-only mapping from widget id to address id, separate from the JSON stored in
     * preferences.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();
    /**
     * Last refresh time per address id: written by markUpdated, read by isUpdateDue, dropped by
     * clearUpdateMark.
     */
    private static Map<String, Long> lastUpdateTimes = new HashMap<>();

    public static List<String> hourlyNextIds = new ArrayList<>();
    public static List<String> dailyNextIds = new ArrayList<>();
    private static ClockReceiver clockReceiver;

    public static String getWidgetAddressId(Context context, int appWidgetId) {
        try {
            String jsonStr = SharedPreference.getString(context, "radar.accurate.weather.forecast.WIDGET_APP_IDS", "");
            // An unset key is treated as an empty object; getJSONObject then throws for an unknown
            // widget id, which is caught and yields "".
            if (jsonStr.isEmpty()) {
                jsonStr = "{}";
            }

            JSONObject json = new JSONObject(jsonStr);
            JSONObject widgetObj = json.getJSONObject(String.valueOf(appWidgetId));
            return widgetObj.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return "";
    }

    public static void cacheAddressId(int widgetId, String addressId) {
        widgetAddressIds.put(widgetId, addressId);
    }

    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int addressPosition) {
        try {
            String jsonStr = SharedPreference.getString(context, "radar.accurate.weather.forecast.WIDGET_APP_IDS", "");
            if (jsonStr.isEmpty()) {
                jsonStr = "{}";
            }

            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject saveObject = new JSONObject();

            saveObject.put("address_id", addressId);
            saveObject.put("address_position", addressPosition);
            // Replaces this widget's whole entry, so the id and position are always saved
            // together; other widgets' entries survive because the stored object is parsed first.
            // On any exception the stored string is left unchanged.
            jsonObject.put(String.valueOf(appWidgetId), saveObject);

            SharedPreference.setString(context, "radar.accurate.weather.forecast.WIDGET_APP_IDS", jsonObject.toString());
        } catch (Exception e) {
        }
    }

    public static void setLargeResolution(Context context, boolean largeResolution) {
        SharedPreference.setBoolean(context, "radar.accurate.weather.forecastLARGE_RESOLUTION", largeResolution);
    }

    public static void removeCachedAddressId(String addressId) {
        // Only the first widget mapped to addressId is removed. The break also stops iteration
        // right after remove, which would otherwise throw ConcurrentModificationException on the
        // next step over the key set.
        for (Integer widgetId : widgetAddressIds.keySet()) {
            if (widgetAddressIds.get(widgetId).equals(addressId)) {
                widgetAddressIds.remove(widgetId);
                break;
            }
        }
    }

    public static boolean hasCachedAddressId(int widgetId) {
        if (widgetAddressIds.containsKey(widgetId)) {
            return !widgetAddressIds.get(widgetId).isEmpty();
        }

        return false;
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, "radar.accurate.weather.forecastLARGE_RESOLUTION", false);
    }

    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        try {
            String jsonStr = SharedPreference.getString(context, "radar.accurate.weather.forecast.WIDGET_APP_IDS", "");
            if (jsonStr.isEmpty()) {
                jsonStr = "{}";
            }

            JSONObject json = new JSONObject(jsonStr);
            JSONObject widgetObj = json.getJSONObject(String.valueOf(appWidgetId));
            // Gives -1 when the preference, the widget's entry or its position field is missing;
            // resolveAddress turns that into 0.
            return widgetObj.getInt("address_position");
        } catch (Exception e) {
            return -1;
        }
    }

    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

            // Each call overwrites the field, so unregisterClockReceiver releases only the most
            // recently registered receiver.
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isUpdateDue(String addressId) {
        if (lastUpdateTimes.containsKey(addressId)) {
            long lastUpdateTime = lastUpdateTimes.get(addressId);
            long curTime = System.currentTimeMillis();

            // At most one refresh per address every two minutes
            if (Math.abs(curTime - lastUpdateTime) < 120000L) {
                return false;
            }
        }

        return true;
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                // Clearing the field makes a repeated unregister call a no-op.
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void markUpdated(String addressId) {
        lastUpdateTimes.put(addressId, System.currentTimeMillis());
    }

    public static void clearUpdateMark(String addressId) {
        if (lastUpdateTimes.containsKey(addressId)) {
            // After removal, the next isUpdateDue for this address returns true immediately.
            lastUpdateTimes.remove(addressId);
        }
    }
}
