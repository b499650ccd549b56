/*
 * Performs the daily weather check as a JobIntentService. It gates on the hour, a five-minute
 * window and a stored per-day flag, then chooses a location, posts stored weather and may start a
 * network fetch whose callback reposts and saves the result. It uses the same flag key and
 * notification id 1100 as AlarmService, so both share one daily record and one visible
 * notification. The clock is read with Joda-Time formatting.
 */
package radar.accurate.weather.forecast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.Currently;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.WeatherCallback;
import radar.accurate.weather.forecast.network.WeatherFetcher;

/**
 * Runs the same daily check and notification as AlarmService, entered through onHandleWork(Intent).
 */
public class DailyNotificationService extends JobIntentService implements Response.ErrorListener, WeatherCallback {

    /**
     * Created on the main thread, where the service is constructed, so the posted fetch runs there
     * rather than on the background thread that runs onHandleWork.
     */
    private Handler handler = new Handler();
    /**
     * formattedAddress is the notification title. dailyFlag is the date followed by a space and
     * the notification hour.
     */
    private String formattedAddress, dailyFlag;
    /**
     * Reset to null on each selection. The success callback reads it to save fetched weather under
     * its address id.
     */
    private Address address = new Address();
    /**
     * Weather last loaded, from the store or from a parsed response. Null suppresses the
     * notification.
     */
    private WeatherEntity weatherData;
    /**
     * Formats epoch milliseconds with a Joda-Time pattern in the default time zone. For example,
     * "HH" at 07:03 gives "07", which parses to 7.
     */
    private String formatTime(long time, String pattern) {
        DateTimeFormatter dateFormat = DateTimeFormat.forPattern(pattern);
        dateFormat.withLocale(Locale.ENGLISH);
        return dateFormat.print(time);
    }

    private void requestWeather(double lat, double lng) {
        // The response is delivered to onWeatherSuccess or onWeatherError on this service.
        new WeatherFetcher(RequestType.NOTIFI_WEATHER, this).getWeatherData(lat, lng, 0L);
    }

    /**
     * The Celsius text passes the raw temperature through fahrenheitToCelsius. When
     * KEY_FAHRENHEIT_TEMPERATURE parses as true, the raw value is shown rounded instead.
     */
    private void showWeatherNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Null weather data posts nothing and leaves any earlier notification in place.
        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();

            String temperature = Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) + "\u00B0C " + ("(" + WeatherFormatter.translateSummary(currently.getSummary(), this) + ")");

            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temperature = Math.round(currently.getTemperature()) + "\u00B0F " + ("(" + WeatherFormatter.translateSummary(currently.getSummary(), this) + ")");
            }

            // These are the same channel values AlarmService uses, so both services post to one
            // channel.
            String channelId = "weather_daily_notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            int imageId = WeatherFormatter.getWeatherIcon(currently.getSummary(), currently.getIcon(), true);

            NotificationCompat.Builder builder;
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            builder = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(temperature)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setSmallIcon(imageId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.txt_notification);

                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                builder.setChannelId(channelId); // Channel ID
                // Java assertions are normally off on Android, so this line does not check
                // anything at run time.
                assert notificationManager != null;
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = builder.build();
            // Assignment leaves auto-cancel as the only flag, so a tap dismisses the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            assert notificationManager != null;
            // Posting under 1100 replaces the previous daily notification, whether AlarmService or
            // this service posted it.
            notificationManager.notify(1100, notification);
        }
    }

    private void fetchWeatherForLocation() {
        // A true KEY_CURRENT_LOCATION selects the saved device address object; otherwise the first
        // saved address is used.
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type type = new com.google.gson.reflect.TypeToken<Address>() {
        }.getType();
        address = null;
        if (useCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            if ((Preference.getAddressList(this) != null) && Preference.getAddressList(this).size() != 0) {
                address = Preference.getAddressList(this).get(0);
            }
        }
        // No address cancels notification 1100, so stale weather is not left showing.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // Without geometry or coordinates, nothing is posted or cancelled.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {

            formattedAddress = address.getFormatted_address();


            final double lat = address.getGeometry().getLocation().getLat();
            final double lng = address.getGeometry().getLocation().getLng();

            weatherData = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));

            // Stored weather is shown before any fetch, so a notification appears even without
            // network.
            showWeatherNotification();
            // Cached data younger than 15 minutes is used as is
            if (weatherData != null && (System.currentTimeMillis() - weatherData.getUpdatedTime() < 60 * 1000 * 15)) {
                DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(Long.valueOf(weatherData.getUpdatedTime()), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            // Without a connection the run ends here, whether or not stored data was shown.
            if (UtilsLib.isNetworkConnect(this)) {

                handler.post(() -> requestWeather
                        (lat, lng));

            }
        }
    }

    @Override
    protected void onHandleWork(Intent workIntent) {
        DebugLog.loge("");
        // Work without an HOUR_OF_DAY extra is dropped.
        if (workIntent.getExtras() != null && workIntent.getExtras().containsKey("HOUR_OF_DAY")) {
            int notificationHour = workIntent.getExtras().getInt("HOUR_OF_DAY");
            // At 07:03 this gives currentHour 7 and currentMinutes 3, so HOUR_OF_DAY 7 passes. At
            // 07:06 the minute check fails.
            int currentHour = Integer.parseInt(formatTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(formatTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + notificationHour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            // Pairing the date with the hour means a repeat in the same window finds the flag
            // already stored, while a new day or hour does not.
            dailyFlag = formatTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + notificationHour;
            // Notify once per day, within the first minutes of the chosen hour
            if (notificationHour == currentHour && currentMinutes <= 5
                    && !SharedPreference.getString(this,
                    "radar.accurate.weather.forecast.DAILY_NOTIFICATION_FLAG", "").equals(dailyFlag)) {
                // The flag is saved before the fetch, so a failed fetch still uses up today's
                // notification.
                SharedPreference.setString(this, "radar.accurate.weather.forecast.DAILY_NOTIFICATION_FLAG", dailyFlag);
                fetchWeatherForLocation();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String response, String extra) {

        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // A null parse result posts nothing and saves nothing.
            weatherData = WeatherFormatter.parseWeatherEntity(response);

            showWeatherNotification();
            if (weatherData != null) {
                // The current time stamp lets runs within the next 15 minutes reuse this entry.
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weatherData);
                }
            }
        }
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String errorMessage) {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources read by this service, such as the channel name and translated summary, come
        // from the wrapped context.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));

    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        DebugLog.loge("");
    }
}
