/*
 * Chooses which saved address each home-screen widget shows, and moves that choice forward or
 * backward through the address list. The choice is kept in WidgetStore as an address id plus a
 * list position for each widget id. resolveAddress repairs a stale position, while showNextAddress
 * and showPreviousAddress cycle with wraparound and then broadcast an update so the provider
 * redraws from the newly saved position. fetchWeather looks up stored weather by the address id.
 */
package radar.accurate.weather.forecast.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;

import java.util.List;

import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;

public class WidgetAddressNavigator {

    /**
     * Resolves the address at the stored position, clamped to the list bounds, and saves it for the widget.
     */
    public Address resolveAddress(Context context, int storedPosition, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);

        // With no addresses, the widget's entry is reset to an empty id at position 0, and null
        // tells the caller to draw its empty layout.
        if (addresses.isEmpty()) {
            WidgetStore.saveWidgetAddress(context, appWidgetId, "", 0);
            return null;
        }

        // A widget with no entry gets -1, which becomes 0 here, and a position past the end, such
        // as 5 after the list shrank to 3, becomes 2. The clamped index is saved so later
        // next/previous steps start from a valid spot.
        int index = storedPosition < 0 ? 0 : storedPosition;
        if (index >= addresses.size()) {
            index = addresses.size() - 1;
        }

        Address address = addresses.get(index);
        WidgetStore.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(address), index);
        return address;
    }

    public WeatherEntity fetchWeather(Context context, Address address) {
        return ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    public void showNextAddress(Context context, int appWidgetId, Class widgetClass) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int currentPos = WidgetStore.getWidgetAddressPosition(context, appWidgetId);

        DebugLog.loge("[" + appWidgetId + "]: " + currentPos);
        if (!addresses.isEmpty()) {
            // Wraps at the end: with 3 addresses, position 2 or any larger stale value goes to 0.
            // A position of -1 falls to the else branch and also lands on 0.
            if (currentPos >= addresses.size() - 1) {
                String addressId = ApplicationModules.getAddressId(addresses.get(0));
                WidgetStore.saveWidgetAddress(context, appWidgetId, addressId, 0);
            } else {
                int nextPos = currentPos + 1;
                String addressId = ApplicationModules.getAddressId(addresses.get(nextPos));
                WidgetStore.saveWidgetAddress(context, appWidgetId, addressId, nextPos);
            }
        }

        // Runs even when the list is empty, so the widget still redraws.
        requestWidgetUpdate(context, widgetClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }

    public void requestWidgetUpdate(Context context, Class widgetClass) {
        Intent intent = new Intent(context, widgetClass);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");

        // Every placed instance of widgetClass is updated, not only appWidgetId; when none are
        // placed, no broadcast is sent.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));

        if (ids != null && ids.length > 0) {
            intent.putExtra("appWidgetIds", ids);
            context.sendBroadcast(intent);
        }
    }

    public void showPreviousAddress(Context context, int appWidgetId, Class widgetClass) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int currentPos = WidgetStore.getWidgetAddressPosition(context, appWidgetId);

        DebugLog.loge("[" + appWidgetId + "]: " + currentPos);
        if (!addresses.isEmpty()) {
            // Steps back only from positions 1 to size-1; 0, -1 and stale out-of-range values jump
            // to the last address. With 3 addresses, 2 goes to 1, 0 goes to 2 and 7 goes to 2.
            if (currentPos > 0 && currentPos <= addresses.size() - 1) {
                int prevPos = currentPos - 1;
                String addressId = ApplicationModules.getAddressId(addresses.get(prevPos));
                WidgetStore.saveWidgetAddress(context, appWidgetId, addressId, prevPos);
            } else {
                int lastPos = addresses.size() - 1;
                String addressId = ApplicationModules.getAddressId(addresses.get(lastPos));
                WidgetStore.saveWidgetAddress(context, appWidgetId, addressId, lastPos);
            }
        }

        requestWidgetUpdate(context, widgetClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }
}
