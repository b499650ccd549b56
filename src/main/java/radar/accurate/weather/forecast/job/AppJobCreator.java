/*
 * Tells the job library which Job to build for a scheduled tag: the three daily tags share
 * DailyNotificationJob, which reads the tag again to pick an hour. Unknown tags get null.
 */
package radar.accurate.weather.forecast.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "DailyNotificationJob_3":
            case "DailyNotificationJob_2":
            case "DailyNotificationJob_1":
                return new DailyNotificationJob();
            case "job_ongoing_notification_tag":
                return new OngoingNotificationJob();
            default:
                return null;
        }
    }
}
