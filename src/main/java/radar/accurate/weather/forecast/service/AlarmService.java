/*
 * Sends a once-a-day weather notification. onHandleIntent checks that the intent's HOUR_OF_DAY is
 * the current hour, that the minute is 5 or less and that today's flag is not yet stored. It then
 * picks an address and shows stored weather at once. When that data is stale and the network is
 * up, it starts a fetch whose success callback reposts and saves fresh data. The fields
 * weatherData, address and formattedAddress carry state from the selection step to that callback,
 * and notification id 1100 is shared by posting and cancelling.
 */
package radar.accurate.weather.forecast.service;

import android.app.IntentService;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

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

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherCallback {

    /**
     * Weather last loaded: first from the store, then replaced by each parsed response. Null means
     * no notification is posted.
     */
    private WeatherEntity weatherData;
    /**
     * Reset to null on each selection, so a failed selection cancels the notification.
     * onWeatherSuccess reads it again to save the response under the same address id.
     */
    private Address address = new Address();
    /**
     * The channel id and importance apply only when the channel is created on Android O and later.
     * Creating an existing channel again does not change its importance.
     */
    private static String channelId = "weather_daily_notification";
    private static int importance = NotificationManager.IMPORTANCE_HIGH;
    /**
     * formattedAddress becomes the notification title. dailyFlag is the day, month and year
     * followed by a space and the notification hour.
     */
    private String formattedAddress, dailyFlag;
    /**
     * Created on the main thread, where the service is constructed, so posted work runs there and
     * not on the onHandleIntent worker thread.
     */
    private Handler handler = new Handler();

    public AlarmService() {
        super("AlarmService");
    }

    /**
     * The temperature is passed through fahrenheitToCelsius for the Celsius text and shown rounded
     * as is for the Fahrenheit text. The condition summary is translated in both cases.
     */
    private void showWeatherNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Without weather data nothing is posted, and an earlier notification stays as it is.
        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();

            String temperature = Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) + "\u00B0C " + ("(" + WeatherFormatter.translateSummary(currently.getSummary(), this) + ")");

            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temperature = Math.round(currently.getTemperature()) + "\u00B0F " + ("(" + WeatherFormatter.translateSummary(currently.getSummary(), this) + ")");
            }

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

            // Channels exist only from Android O on. Below it, the builder's defaults supply
            // sound, vibration and lights.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.txt_notification);

                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                builder.setChannelId(channelId); // Channel ID
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = builder.build();
            // Assigning the field replaces any flags set by the builder with auto-cancel alone, so
            // a tap removes the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The fixed id makes each post replace the previous daily notification. It is the same
            // id that fetchWeatherForLocation cancels.
            notificationManager.notify(1100, notification);
        }
    }

    private void requestWeather(double lat, double lng) {
        // Results come back through this service's WeatherCallback methods, tagged NOTIFI_WEATHER.
        new WeatherFetcher(RequestType.NOTIFI_WEATHER, this).getWeatherData(lat, lng, 0L);
    }

    private void fetchWeatherForLocation() {
        // When KEY_CURRENT_LOCATION is true, the saved device address object is used. Otherwise
        // the first entry of the saved address list is used.
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type type = new TypeToken<Address>() {
        }.getType();
        address = null;
        if (useCurrentLocation)
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        else
            if ((Preference.getAddressList(this) != null) && Preference.getAddressList(this).size() != 0)
                address = Preference.getAddressList(this).get(0);
        // With no address, a previously posted daily notification is removed rather than left
        // showing old weather.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // An address without geometry or coordinates neither cancels nor posts anything.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {

            formattedAddress = address.getFormatted_address();


            final double lat = address.getGeometry().getLocation().getLat();
            final double lng = address.getGeometry().getLocation().getLng();

            weatherData = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));

            // Stored weather is shown first, so a notification appears even if the fetch below
            // never returns.
            showWeatherNotification();
            // Cached data younger than 15 minutes is used as is
            if (weatherData != null && (System.currentTimeMillis() - weatherData.getUpdatedTime() < 60 * 1000 * 15)) {
                DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(Long.valueOf(weatherData.getUpdatedTime()), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            // Without a connection, the notification from stored data, if any, is all that is
            // shown.
            if (UtilsLib.isNetworkConnect(this)) {

                // The request starts on the handler's thread, and its result arrives later in
                // onWeatherSuccess, which reads the address field set above.
                handler.post(() -> requestWeather
                        (lat, lng));

            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String response, String extra) {

        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // Parsing can give null, in which case nothing is shown or saved.
            weatherData = WeatherFormatter.parseWeatherEntity(response);

            showWeatherNotification();

            if (weatherData != null) {
                // Stamping the current time lets a run within the next 15 minutes reuse this entry
                // instead of fetching again.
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
        // Resources that this service reads, such as the channel name and the translated summary,
        // come from the wrapped context.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Intents without an HOUR_OF_DAY extra are ignored.
        if (workIntent != null && workIntent.getExtras() != null && workIntent.getExtras().containsKey("HOUR_OF_DAY")) {
            int notificationHour = workIntent.getExtras().getInt("HOUR_OF_DAY");
            // The hour and minute come from formatting the current time. For example, 07:03 gives
            // currentHour 7 and currentMinutes 3, so an HOUR_OF_DAY of 7 passes, while 07:06 fails
            // the minute check.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(Long.valueOf(System.currentTimeMillis()), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(Long.valueOf(System.currentTimeMillis()), "mm"));
            DebugLog.loge("hour: " + notificationHour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            // The flag pairs today's date with the hour. A second run in the same window finds it
            // stored and stops, while another day or hour gives a new flag.
            dailyFlag = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + notificationHour;
            // Notify once per day, within the first minutes of the chosen hour
            if (notificationHour == currentHour && currentMinutes <= 5 && !SharedPreference.getString(this, "radar.accurate.weather.forecast.DAILY_NOTIFICATION_FLAG", "").equals(dailyFlag)) {
                // The flag is written before fetching, so a later failure still counts as today's
                // notification.
                SharedPreference.setString(this, "radar.accurate.weather.forecast.DAILY_NOTIFICATION_FLAG", dailyFlag);
                fetchWeatherForLocation();
            }
        }
    }


}
