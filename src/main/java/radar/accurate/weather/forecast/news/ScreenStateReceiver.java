/*
 * Runs on every screen broadcast it receives and shows the news dialog only when three things
 * hold: the preference check passes, at least one saved address exists, and weather data is found
 * for the first address. If any of these is missing, the call returns silently. The dialog's
 * dismiss callback unbinds its views.
 */
package radar.accurate.weather.forecast.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;

/**
 * Registered by WeatherNewsPrefs for SCREEN_ON and SCREEN_OFF. When WeatherNewsPrefs allows it (once a day,
 * from 05:00), it shows the weather news dialog for the first address, from the cache.
 */
public class ScreenStateReceiver extends BroadcastReceiver {
    private WeatherNewsDialog dialog;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!WeatherNewsPrefs.shouldShowWeatherNews(context)) {
            return;
        }
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        Address address = addresses.get(0);
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
        if (weatherEntity == null) {
            return;
        }
        dialog = new WeatherNewsDialog();
        // Passes the application context rather than the receiver's own context; on dismissal the
        // callback unbinds the views of the dialog held in the field.
        dialog.show(context.getApplicationContext(), address, weatherEntity, d -> dialog.unbindViews());
    }
}
