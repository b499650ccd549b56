/*
 * Reacts to clock broadcasts by running WeatherFormatter.onClockTick on new background threads.
 * For a REFRESH_ONGOING_NOTIFICATION action it also starts the ongoing notification service with
 * an empty intent.
 */
package radar.accurate.weather.forecast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;

import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.service.OngoingNotificationService;

public class ClockReceiver extends BroadcastReceiver {

    private static void refreshOnTimeTick(Context context) {
        WeatherFormatter.onClockTick(context);
    }

    private static void refreshOngoingNotification(Context context) {
        WeatherFormatter.onClockTick(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        // Each refresh runs on its own new thread so onReceive returns at once. Nothing waits for
        // these threads or limits how many there are.
        new Thread(() -> refreshOngoingNotification(context)).start();
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            new Thread(() -> refreshOnTimeTick(context)).start();
        } else if (intent.getAction().equals("REFRESH_ONGOING_NOTIFICATION")) {
            // Display the ongoing notification
            OngoingNotificationService.startOngoing(context, new Intent());
        }
    }
}
