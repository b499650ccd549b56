/*
 * Starts the ongoing notification service with an empty intent when the stored
 * KEY_NOTIFICATION_ONGOING flag is true. Any exception is logged and swallowed, so a failure never
 * escapes onReceive.
 */
package radar.accurate.weather.forecast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;

import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.service.OngoingNotificationService;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                OngoingNotificationService.startOngoing(context, new Intent());
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
