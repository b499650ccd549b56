/*
 * Restores background work when a broadcast arrives, checking stored preferences in a fixed order:
 * the weather news screen receiver, the ongoing notification, the daily notification jobs and the
 * lock screen. Below Android O it then starts the location service. A false flag skips only its
 * own step. An exception stops every later step, and the catch only prints it.
 */
package radar.accurate.weather.forecast.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.utility.DebugLog;
import com.utility.RuntimePermissions;

import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.news.WeatherNewsPrefs;
import radar.accurate.weather.forecast.service.LocationService;
import radar.accurate.weather.forecast.service.ServiceLockScreen;

public class BootUpReceiver extends BroadcastReceiver {

    /**
     * Registers a new LockScreenReceiver instance on the application context for screen on, screen
     * off and user present on every call. A receiver registered at runtime lasts only as long as
     * the app process.
     */
    private void registerScreenReceiver(Context context) {
        try {
            // Add screen lock broadcast receiver
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.getApplicationContext().registerReceiver(new LockScreenReceiver(), filter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }



    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.loge("BootUpReceiver");
        try {

            // The news screen receiver is registered only when the feature is enabled and overlay
            // permission is held.
            if (WeatherNewsPrefs.isWeatherNewsEnabled(context) && RuntimePermissions.checkOverlayPermission(context)) {
                WeatherNewsPrefs.registerScreenReceiver(context);
            }
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                AlarmScheduler.startOngoingService(context);
            }

            // The daily flag is stored as text, so only a value that parses as "true" (case
            // ignored) schedules the jobs. Null or any other text gives false.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context))) {
                AlarmScheduler.scheduleDailyJobs(context);
            }
            // Below Android O the lock screen service is started directly. From O on, only the
            // screen receiver is registered here, since services are not started from this
            // receiver.
            if (PreferenceHelper.isLockScreenEnable(context)) {
                registerScreenReceiver(context);
                // Start lock screen service
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    context.startService(new Intent(context, ServiceLockScreen.class));
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                context.startService(new Intent(context, LocationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
