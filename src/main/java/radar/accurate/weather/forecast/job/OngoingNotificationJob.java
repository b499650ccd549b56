/*
 * Keeps the ongoing weather notification fresh by running every 15 minutes, with a 5-minute flex
 * window, while a network is connected. Each run restarts OngoingNotificationService only while
 * the ongoing setting is on. Scheduling and cancelling both go through the same tag that
 * AppJobCreator maps to this class.
 */
package radar.accurate.weather.forecast.job;

import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.service.OngoingNotificationService;

public class OngoingNotificationJob extends Job {

    public static void scheduleOngoingNotification() {
        new JobRequest.Builder("job_ongoing_notification_tag").setPeriodic(
                TimeUnit.MINUTES.toMillis(15),
                TimeUnit.MINUTES.toMillis(5))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED).setRequirementsEnforced(true)
                .build().schedule();
    }

    public static void cancelOngoingNotification() {
        // Removes every scheduled or pending job with this tag.
        JobManager.instance().cancelAllForTag("job_ongoing_notification_tag");
    }

    @Override
    protected Result onRunJob(Params params) {
        if (WeatherFormatter.isOngoingEnabled(getContext())) {
            OngoingNotificationService.startOngoing(getContext(), new Intent());
            return Result.SUCCESS;
        }
        // Reports FAILURE without starting the service when the ongoing setting is off.
        return Result.FAILURE;
    }

}
