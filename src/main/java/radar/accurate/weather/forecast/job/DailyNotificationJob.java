/*
 * Schedules and runs a once-a-day job that asks DailyNotificationService to post the notification
 * for a given hour. The hour used to schedule comes from the caller, but onRunDailyJob works it
 * out again from the tag, so the tag and hour must agree.
 */
package radar.accurate.weather.forecast.job;

import android.content.Intent;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

import radar.accurate.weather.forecast.service.DailyNotificationService;

public class DailyNotificationJob extends DailyJob {

    // Runs once a day in the window from hourOfDay:00 to hourOfDay:05
    public static void scheduleDailyNotification(String tag, int hourOfDay) {
        // Times are measured from midnight; hourOfDay 6 gives a window from 21,600,000 to
        // 21,900,000 milliseconds. The job waits for a connected network because requirements are
        // enforced.
        DailyJob.schedule(
                new JobRequest.Builder(tag)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED).setRequirementsEnforced(true),
                TimeUnit.HOURS.toMillis(hourOfDay),
                TimeUnit.HOURS.toMillis(hourOfDay) + TimeUnit.MINUTES.toMillis(5));
    }

    @Override
    protected DailyJobResult onRunDailyJob(Params params) {
        int hourOfDay;
        Intent intent = new Intent(getContext(), DailyNotificationService.class);
        switch (params.getTag()) {
            case "DailyNotificationJob_1":
                hourOfDay = 6;
                break;
            case "DailyNotificationJob_2":
                hourOfDay = 12;
                break;
            case "DailyNotificationJob_3":
                hourOfDay = 18;
                break;
            default:
                // Unknown tags fall back to the 6 o'clock notification.
                hourOfDay = 6;
        }
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        // Every tag enqueues under the same job id 1100, so the service gets all three hours
        // through one queue.
        android.support.v4.app.JobIntentService.enqueueWork(getContext(), DailyNotificationService.class, 1100, intent);
        // Reports success as soon as the work is queued, whatever the service later does.
        return DailyJobResult.SUCCESS;
    }
}
