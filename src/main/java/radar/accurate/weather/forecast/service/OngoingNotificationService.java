/*
 * Keeps an ongoing notification showing current weather for the first saved address. Work enqueued
 * through startOngoing runs onHandleWork, which calls loadWeatherForAddress and then holds the
 * worker thread while isRefreshing is true. loadWeatherForAddress first draws the notification
 * from cached data. If that data is under 15 minutes old it stops after a short delay; otherwise
 * it asks WeatherFetcher for fresh data, and the success and error callbacks clear isRefreshing.
 * Every path redraws through showNotification, which reads the shared weatherEntity,
 * formattedAddress and isRefreshing fields.
 */
package radar.accurate.weather.forecast.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.SettingActivity;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.Currently;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.WeatherCallback;
import radar.accurate.weather.forecast.network.WeatherFetcher;
import radar.accurate.weather.forecast.receiver.ClockReceiver;

public class OngoingNotificationService extends JobIntentService implements Response.ErrorListener, WeatherCallback {

    /**
     * Last weather shown, filled from the database cache or a fresh response; showNotification
     * draws the "--" placeholder while it is null.
     */
    private WeatherEntity weatherEntity;
    private String formattedAddress;
    private Address address = new Address();
    /**
     * Written on the handler's thread and read by the loop in onHandleWork on the worker thread;
     * volatile makes each write visible to that loop. While true, showNotification shows the
     * refresh animation in place of the refresh button.
     */
    private volatile boolean isRefreshing = false;
    private Handler handler = new Handler();

    private void requestWeather(double lat, double lng) {
        // onWeatherSuccess parses only responses tagged NOTIFI_TEMP_WEATHER, so this request type
        // must stay in step with that check.
        new WeatherFetcher(RequestType.NOTIFI_TEMP_WEATHER, this).getWeatherData(lat, lng, -1L);
    }

    /*
     *  START SERVICE WITH INTENT
     * */
    public static void startOngoing(Context context, Intent intent) {
        // Every call uses job id 121, so all enqueued intents go to this one service.
        enqueueWork(context, OngoingNotificationService.class, 121, intent);
    }

    /*
     *  IF REQUEST FAILED
     * */
    private void onRequestFailed() {
        isRefreshing = false;
        showNotification();
    }

    private void onRequestDone() {
        isRefreshing = false;
        showNotification();
    }

    private void stopAfterCache() {
        isRefreshing = false;
        showNotification();
        // Ends the service after the cached data has been drawn; no network request is made on
        // this path.
        stopSelf();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        loadWeatherForAddress();
        // Spins until a callback posted through handler sets isRefreshing to false; returning
        // earlier would let the work finish while the request or the delayed stopAfterCache is
        // still pending. Paths in loadWeatherForAddress that return before setting the flag leave
        // it false, so the loop exits at once.
        while (isRefreshing) {
            // Wait for all request done!
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley errors take the same path as weather errors: after 1000 ms the flag clears and
        // the notification is redrawn with whatever weatherEntity already holds.
        handler.postDelayed(this::onRequestDone, 1000);
    }

    @Override
    public void onWeatherError(RequestType requestType, int statusCode, String message) {
        handler.postDelayed(this::onRequestFailed, 1000);
    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String jsonResponse, String updateTime) {
        // Cleared before drawing so the notification switches from the animation back to the
        // refresh button.
        isRefreshing = false;
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {

            // A parse that yields null replaces any cached entity, so the next draw shows the
            // placeholder.
            weatherEntity = WeatherFormatter.parseWeatherEntity(jsonResponse);
            showNotification();
            if (weatherEntity == null) return;

            // Stamps the fetch time that loadWeatherForAddress compares against the 15-minute
            // window on the next run.
            weatherEntity.setUpdatedTime(System.currentTimeMillis());
            // Without an address there is no id to save under, so fresh data is shown but not
            // stored.
            if (address == null) return;
            weatherEntity.setAddressFormatted(address.getFormatted_address());
            String addressId = ApplicationModules.getAddressId(address);
            // FINALLY - SAVE WEATHER DATA => DB
            ApplicationModules.getInstance().saveWeatherData(this, addressId, weatherEntity);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }

    public void loadWeatherForAddress() {
        try {
            // Reset first so an empty lookup never reuses the address from an earlier run.
            address = null;
            List<Address> listAddress = ApplicationModules.getAddressList(this);
            if (listAddress != null && !listAddress.isEmpty()) address = listAddress.get(0);
            if (address == null) {
                // With no saved address the notification is removed; isRefreshing is still false,
                // so onHandleWork returns at once.
                NotificationManagerCompat.from(this).cancel(1122);
                return;
            }

            if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null)
                return;

            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));

            // Set before the first draw so the notification opens with the refresh animation;
            // every later path must clear it or the loop in onHandleWork keeps running.
            isRefreshing = true;
            if (weatherEntity != null) {
                showNotification();
                // Cached data younger than 15 minutes is used as is
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 15 * 60 * 1000) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(Long.valueOf(weatherEntity.getUpdatedTime()), "dd-MM-yyyy HH:mm:ss"));
                    // Example: data saved 10 minutes ago is 600000 ms old, under the 900000 ms
                    // limit, so no request is made and stopAfterCache runs 1500 ms later; at 20
                    // minutes the code falls through to the request.
                    handler.postDelayed(this::stopAfterCache, 1500);
                    return;
                }
            } else {
                showNotification();
            }

            // Posted through handler so the request runs on the handler's thread, not on the
            // worker thread spinning in onHandleWork.
            handler.post(() -> requestWeather(latitude, longitude));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception clears the flag so onHandleWork can return, and still redraws so the
            // notification reflects the last known state.
            isRefreshing = false;
            showNotification();
            stopSelf();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        // When the ongoing option is off the notification is cancelled, not drawn, so every caller
        // can redraw without checking the setting.
        if (!WeatherFormatter.isOngoingEnabled(this)) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }

        Context context = LocaleHelper.wrapContext(this);
        Notification.Builder builder = new Notification.Builder(this);

        // Get the layout
        RemoteViews layout = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);

        String timeSystem = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        // The same moment shows as, for example, "09:05 PM" with the 12-hour setting and "21:05"
        // without it.
        layout.setTextViewText(R.id.tv_time_system, is12HourFormat() ? UtilsLib.getDateTime(Long.valueOf(System.currentTimeMillis()), "hh:mm a") : timeSystem);
        layout.setTextViewText(R.id.tv_address_name, formattedAddress);

        if (weatherEntity != null) {
            Currently currently = weatherEntity.getCurrently();

            int icon;
            int temp;
            String tempNotification;
            // The preference is stored as a string; anything other than "true" in any case means
            // Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));

            // Negative temperatures are mapped to a separate range of icon levels
            if (isFahrenheit) {
                temp = (int) Math.round(currently.getTemperature());
                tempNotification = temp + "\u00b0F (" + WeatherFormatter.translateSummary(currently.getSummary(), context) + ")";

                // Example: -5 °F is shown as "-5°F", but its icon level becomes 140 - (-5) = 145;
                // values from 0 upward are used as levels directly.
                if (temp >= -130 && temp <= -1)
                    temp = 140 - temp;
            } else {
                // The reading is converted with fahrenheitToCelsius before rounding, so the stored
                // value is treated as Fahrenheit.
                temp = (int) Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()));
                tempNotification = temp + "\u00b0C (" + WeatherFormatter.translateSummary(currently.getSummary(), context) + ")";

                // Example: -3 °C becomes level 60 - (-3) = 63, while 0 and positive values keep
                // their own number.
                if (temp >= -60 && temp <= -1) {
                    temp = 60 - temp;
                }
            }

            // setSmallIcon with a level shows the image of temp_image_f or temp_image_c that
            // matches the level computed above.
            if (isFahrenheit)
                builder.setSmallIcon(R.drawable.temp_image_f, temp);
            else
                builder.setSmallIcon(R.drawable.temp_image_c, temp);

            icon = WeatherFormatter.getWeatherIcon(currently.getSummary(), currently.getIcon(), false);
            layout.setTextViewText(R.id.tv_temperature, tempNotification);
            layout.setImageViewResource(R.id.iv_large_weather, icon);
        } else {
            layout.setTextViewText(R.id.tv_temperature, "--");
            layout.setImageViewResource(R.id.iv_large_weather, R.drawable.ic_cloudy_min);
            builder.setSmallIcon(R.drawable.ic_cloudy_min);
        }

        Intent intent = new Intent(this, SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens SettingActivity; FLAG_UPDATE_CURRENT lets an existing
        // matching PendingIntent take the new intent's extras.
        builder.setContentIntent(PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT,
                intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The refresh button broadcasts REFRESH_ONGOING_NOTIFICATION to ClockReceiver rather than
        // starting this service directly.
        Intent intentRefresh = new Intent(this, ClockReceiver.class);
        intentRefresh.setAction("REFRESH_ONGOING_NOTIFICATION");
        layout.setOnClickPendingIntent(R.id.iv_refresh_notification, PendingIntent.getBroadcast(
                this, PendingIntent.FLAG_UPDATE_CURRENT, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT));

        builder.setAutoCancel(true);
        builder.setContent(layout);
        builder.setOngoing(true);
        // Only one of the two refresh views is visible: the animation while a request is pending,
        // the button otherwise.
        if (isRefreshing) {
            layout.setViewVisibility(R.id.iv_refresh_notification,
                    View.INVISIBLE);
            layout.setViewVisibility(R.id.iv_refresh_notification_animation,
                    View.VISIBLE);
        } else {
            layout.setViewVisibility(R.id.iv_refresh_notification,
                    View.VISIBLE);
            layout.setViewVisibility(R.id.iv_refresh_notification_animation,
                    View.INVISIBLE);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        String channelId = "weather_ongoing_notification";

        // Channels exist only from Android O; creating one with an id that already exists does not
        // add a second channel, so this can run on every draw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.txt_notification), NotificationManager.IMPORTANCE_HIGH);
            builder.setChannelId(channelId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = builder.build();
        // Assignment replaces the flags the builder produced, leaving FLAG_NO_CLEAR as the only
        // flag on the posted notification.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // Id 1122 is the same one the cancel calls use, so each draw replaces the same
        // notification.
        notificationManager.notify(1122, notification);
    }

    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.loge("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("OngoingNotificationService onDestroy");
    }
}
