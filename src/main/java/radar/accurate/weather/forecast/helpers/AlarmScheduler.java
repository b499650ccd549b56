/*
 * Starts and tears down the app's scheduled notification work: the ongoing notification service,
 * the three daily notification jobs and the alarms behind them. Daily jobs are scheduled through
 * DailyNotificationJob under three fixed tags and cancelled through the Evernote JobManager by the
 * same tags, so the tag strings in scheduleDailyJobs and cancelDailyJobs must stay in step. A
 * system alarm can only be cancelled with a PendingIntent built from the same request code and
 * target component as the one that scheduled it.
 */
package radar.accurate.weather.forecast.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import radar.accurate.weather.forecast.job.DailyNotificationJob;
import radar.accurate.weather.forecast.job.OngoingNotificationJob;
import radar.accurate.weather.forecast.receiver.AlarmOngoingNotification;
import radar.accurate.weather.forecast.service.AlarmService;
import radar.accurate.weather.forecast.service.OngoingNotificationService;

public class AlarmScheduler {

    /**
     * Passes an empty Intent, so the service gets no extras from this path.
     */
    public static void startOngoingService(Context context){
        OngoingNotificationService.startOngoing(context, new Intent());
    }

    /**
     * Removes the notification posted with id 1122, stops the ongoing-notification job and cancels
     * the broadcast alarm behind it.
     */
    public static void cancelNotifications(Context context){
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(1122);
        OngoingNotificationJob.cancelOngoingNotification();
        cancelOngoingAlarm(context);
    }

    /**
     * Cancels first, so repeated calls replace the jobs under these tags instead of adding to
     * them; the tags _1, _2 and _3 are then scheduled with 6, 12 and 18 as the second argument.
     */
    public static void scheduleDailyJobs(Context context){
        cancelDailyJobs(context);
        DailyNotificationJob.scheduleDailyNotification("DailyNotificationJob_1",6);
        DailyNotificationJob.scheduleDailyNotification("DailyNotificationJob_2",12);
        DailyNotificationJob.scheduleDailyNotification("DailyNotificationJob_3",18);
    }

    /**
     * Clears the AlarmService alarms with request codes 111, 112 and 113 as well as every job
     * under the three daily tags.
     */
    public static void cancelDailyJobs(Context context){
        Intent serviceIntent = new Intent(context, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent servicePendingIntent = PendingIntent.getService(context, 111,
            serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        assert alarmManager != null;
        alarmManager.cancel(servicePendingIntent);

        PendingIntent servicePendingIntent2 = PendingIntent.getService(context, 112,
            serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(servicePendingIntent2);


        PendingIntent servicePendingIntent3 = PendingIntent.getService(context, 113,
            serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(servicePendingIntent3);

        com.evernote.android.job.JobManager jobManager = com.evernote.android.job.JobManager.instance();
        jobManager.cancelAllForTag("DailyNotificationJob_1");
        jobManager.cancelAllForTag("DailyNotificationJob_2");
        jobManager.cancelAllForTag("DailyNotificationJob_3");
    }
    /**
     * Targets the AlarmOngoingNotification broadcast alarm with request code 102; any exception is
     * printed and swallowed, so cancelNotifications still returns normally.
     */
    private static void cancelOngoingAlarm(Context context){
        try {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, AlarmOngoingNotification.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 102,i,PendingIntent.FLAG_CANCEL_CURRENT);

            assert alarmManager != null;
            alarmManager.cancel(alarmIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }}
