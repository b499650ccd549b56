/*
 * Drives the ongoing notification (id 1122) and the daily notification (id 1100) end to end under
 * Robolectric. Settings clicks, alarms, android-job requests and a boot broadcast schedule the
 * work, and the helpers then run that work the way the platform would. runJob plays a scheduled
 * android-job request. runEnqueued checks that a JobIntentService job was enqueued, then runs its
 * onHandleWork on a worker thread while the main looper turns. posted and shown read the result
 * back from the shadow NotificationManager. The weather cache is written straight into shared
 * preferences with a chosen age, so each test decides whether a service shows the cache or
 * fetches, and clock tests move the default time zones, which restoreClock puts back.
 */
package radar.accurate.weather.forecast.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import com.google.gson.Gson;
import com.utility.SharedPreference;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.SettingActivity;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.job.OngoingNotificationJob;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.receiver.AlarmOngoingNotification;
import standin.StandInWeather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** B2-B5, B8, B9: the ongoing notification 1122, the daily notification 1100, their jobs, alarms and receivers. */
public class NotificationJobsTest extends AppTestBase {
    private final Address hanoi = address("Hanoi, Vietnam", 21.0285, 105.8542);
    /**
     * The JVM and Joda defaults are captured when the test instance is built, before any test
     * moves them, so restoreClock can put both back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();

    @Before
    public void forgetEarlierTests() {
        // runJob runs the first request it finds for a tag, so requests left over from an earlier
        // test would otherwise be run in place of the ones this test schedules.
        JobManager.instance().cancelAll();
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    /** Moves the default time zone so that the local time is now hour:minute. */
    private static void localTimeNow(int hour, int minute) {
        // The offset is the target time of day minus now, taken modulo one day: with UTC at 10:00
        // and a target of 06:01, -3h59m becomes 20h01m.
        long day = 86_400_000L, offset = Math.floorMod(hour * 3_600_000L + minute * 60_000L - System.currentTimeMillis(), day);
        // Offsets past half a day move to the negative side, so 20h01m becomes -3h59m and the
        // offset stays within twelve hours either way, well inside an int.
        if (offset > day / 2) offset -= day;
        // Both the JVM and the Joda defaults are set, so the local time is the same whichever of
        // the two the app reads.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis((int) offset));
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    private Notification posted(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private String shown(int viewId) {
        // Inflates the content view of the ongoing notification now posted, so a test reads the
        // texts the status bar would show; this needs 1122 to be posted.
        View view = posted(1122).contentView.apply(context, new FrameLayout(context));
        return String.valueOf(((TextView) view.findViewById(viewId)).getText());
    }

    private WeatherEntity cached(Address address) {
        // Reads the cache back through the app's own lookup, keyed by getAddressId, so tests see
        // what the services stored.
        return ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    private String celsius(WeatherEntity weather) {
        // Expected start of the temperature text: the cached Fahrenheit value converted and
        // rounded, then °C and an opening parenthesis; 212 gives "100°C (".
        return Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getCurrently().getTemperature())) + "\u00b0C (";
    }

    /** What the platform then does with an enqueued JobIntentService: its work on a worker thread, the main looper running. */
    private void runEnqueued(int jobId, Runnable onHandleWork) throws InterruptedException {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The service must have enqueued itself under jobId; the pending job is then cancelled, so
        // a later call for the same id proves a fresh enqueue instead of finding this one.
        assertNotNull("job " + jobId + " enqueued", scheduler.getPendingJob(jobId));
        scheduler.cancel(jobId);
        // onHandleWork runs off the main thread as on a device, and idle runs whatever it posts to
        // the main looper between 20 ms sleeps, for at most 300 rounds.
        Thread worker = new Thread(onHandleWork);
        worker.start();
        for (int i = 0; i < 300 && worker.isAlive(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        // A worker still alive after the last round fails the test instead of leaving it hanging.
        assertFalse("job " + jobId + " done", worker.isAlive());
    }

    private void runOngoingService() throws InterruptedException {
        OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class).create().get();
        runEnqueued(121, () -> service.onHandleWork(new Intent()));
    }

    private void runDailyService(int hourOfDay) throws InterruptedException {
        DailyNotificationService service = Robolectric.buildService(DailyNotificationService.class).create().get();
        // The daily service learns from HOUR_OF_DAY which hour it is run for; its enqueued job id
        // is 1100.
        runEnqueued(1100, () -> service.onHandleWork(new Intent().putExtra("HOUR_OF_DAY", hourOfDay)));
    }

    /** What android-job's PlatformJobService does when the platform starts the request scheduled under the tag. */
    private static Job.Result runJob(String tag) {
        // Only the first request for the tag is run; with none scheduled, next() throws
        // NoSuchElementException.
        int jobId = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next().getJobId();
        // A created PlatformJobService takes the platform's place as the service that runs the
        // request with this job id.
        JobProxy.Common common = new JobProxy.Common(Robolectric.buildService(PlatformJobService.class).create().get(), new JobCat("test"), jobId);
        // The Job.Result returned is what tests compare with SUCCESS or FAILURE.
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    /** First run: both notification toggles on, Done; then MainActivity stores the place it located (here Hanoi). */
    private ShadowAlarmManager settingsDoneWithNotificationsOn() {
        // The address is stored before the activity is set up, so anything the screen reads while
        // starting already finds it.
        Preference.saveAddress(context, hanoi);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The two toggles start off, so one click each turns them on; Done then schedules the
        // alarms that the returned shadow lists.
        settings.findViewById(R.id.tgNotifi_settings).performClick();
        settings.findViewById(R.id.tg_notifi_second_settings).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        PreferenceHelper.saveObjectSPR(hanoi, "KEY_OBJECT_ADDRESS", context);
        // This shadow holds the alarms that Done set, which alarm later finds by request code.
        return shadowOf(settings.getSystemService(AlarmManager.class));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the PendingIntent's request code, and the first match is returned.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        throw new AssertionError("no alarm " + requestCode);
    }

    /** Stores the weather as the address's cache, updated ageMillis ago (saveWeatherData would stamp it now). */
    private void cache(Address address, WeatherEntity weather, long ageMillis) throws Exception {
        // The timestamp is set by hand: a 20-minute age gives an updatedTime 1,200,000 ms before
        // now.
        weather.setUpdatedTime(System.currentTimeMillis() - ageMillis);
        // Read-modify-write of the whole cache JSON, keyed by address id: "{}" starts an empty
        // cache, and an entry with the same id is replaced.
        JSONObject root = new JSONObject(SharedPreference.getString(context, "radar.accurate.weather.forecastWEATHER_DATA", "{}"));
        root.put(ApplicationModules.getAddressId(address), new Gson().toJson(weather));
        SharedPreference.setString(context, "radar.accurate.weather.forecastWEATHER_DATA", root.toString());
    }

    @Test
    public void settingsOngoingOnPostsTheAddressTemperatureAndItsRefreshButtonUpdatesIt() throws Exception {
        ShadowAlarmManager alarms = settingsDoneWithNotificationsOn();
        // Request code 102 is the alarm whose intent goes to the AlarmOngoingNotification
        // receiver, repeating every 1,800,000 ms.
        ShadowAlarmManager.ScheduledAlarm ongoing = alarm(alarms, 102);
        assertEquals(AlarmOngoingNotification.class.getName(), shadowOf(ongoing.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(30 * 60 * 1000, ongoing.getIntervalMs());
        // Firing delivers the alarm's intent, which must leave the ongoing service enqueued for
        // runOngoingService to find.
        alarms.fireAlarm(ongoing);
        runOngoingService();
        Notification first = posted(1122);
        assertEquals("weather_ongoing_notification", first.getChannelId());
        // assertEquals rather than a bit test: FLAG_NO_CLEAR must be the only flag set.
        assertEquals(Notification.FLAG_NO_CLEAR, first.flags);
        Address current = ApplicationModules.getCurrentAddress(context);
        assertEquals("Hanoi, Vietnam", shown(R.id.tv_address_name));
        assertTrue(shown(R.id.tv_temperature).startsWith(celsius(cached(current))));

        // Ages the cache to 20 minutes, past the 15-minute limit, so the refresh tap has to fetch.
        cache(current, cached(current), 20 * 60 * 1000);
        // The tap is made on the first notification's own inflated view, as a user would press its
        // refresh icon.
        first.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.iv_refresh_notification).performClick();
        runOngoingService();
        // A new Notification object is posted under the same id.
        assertNotSame(first, posted(1122));
        // A timestamp less than a minute old shows that the refresh fetched.
        assertTrue(System.currentTimeMillis() - cached(current).getUpdatedTime() < 60 * 1000);
        assertTrue(shown(R.id.tv_temperature).startsWith(celsius(cached(current))));
    }

    @Test
    public void ongoingShowsCacheYoungerThan15MinutesAndFetchesOlderOne() throws Exception {
        setUpApp(hanoi);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        WeatherEntity planted = WeatherFormatter.parseWeatherEntity(StandInWeather.forecast(21.0285, 105.8542,
                System.currentTimeMillis() / 1000).replaceFirst("\"temperature\":[-0-9.]+", "\"temperature\":212"));
        // At 14 minutes the cache is young enough to be shown as it is.
        cache(hanoi, planted, 14 * 60 * 1000);
        AlarmScheduler.startOngoingService(context);
        runOngoingService();
        assertTrue(shown(R.id.tv_temperature).startsWith("100\u00b0C ("));
        // The timestamp is unchanged, so no fetch took place.
        assertEquals(planted.getUpdatedTime(), cached(hanoi).getUpdatedTime());

        // Exactly 15 minutes already counts as old.
        cache(hanoi, planted, 15 * 60 * 1000);
        AlarmScheduler.startOngoingService(context);
        runOngoingService();
        assertTrue(System.currentTimeMillis() - cached(hanoi).getUpdatedTime() < 60 * 1000);
        // The fetched forecast replaced the planted 212, compared within 0.01.
        assertNotEquals(212, cached(hanoi).getCurrently().getTemperature(), 0.01);
        assertTrue(shown(R.id.tv_temperature).startsWith(celsius(cached(hanoi))));
    }

    @Test
    public void ongoingJobStartsTheNotificationOnlyWhileItIsOn() throws Exception {
        setUpApp(hanoi);
        OngoingNotificationJob.scheduleOngoingNotification();
        // With the ongoing notification off, the job fails and nothing is enqueued under 121.
        assertEquals(Job.Result.FAILURE, runJob("job_ongoing_notification_tag"));
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(121));
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        // The old request is cancelled before rescheduling, so runJob's first-match lookup finds
        // only the new one.
        OngoingNotificationJob.cancelOngoingNotification();
        OngoingNotificationJob.scheduleOngoingNotification();
        // Now the job succeeds, and runOngoingService asserts that job 121 was enqueued.
        assertEquals(Job.Result.SUCCESS, runJob("job_ongoing_notification_tag"));
        runOngoingService();
        assertEquals("Hanoi, Vietnam", shown(R.id.tv_address_name));
    }

    @Test
    public void dailyJobAtSixPostsTheAddressWeatherOnceThatHour() throws Exception {
        setUpApp(hanoi);
        // One minute past 6:00 local time, inside the hour's first five minutes.
        localTimeNow(6, 1);
        AlarmScheduler.scheduleDailyJobs(context);
        // The job's result is not checked; runDailyService then asserts that job 1100 was
        // enqueued.
        runJob("DailyNotificationJob_1");
        runDailyService(6);
        // The notification can arrive after onHandleWork returns, so the test polls for it.
        waitFor("daily notification", () -> posted(1100) != null);
        Notification daily = posted(1100);
        assertEquals("weather_daily_notification", daily.getChannelId());
        assertEquals("Hanoi, Vietnam", daily.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(String.valueOf(daily.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(celsius(cached(hanoi))));

        notifications().cancelAll();
        // A second run in the same hour still enqueues the service, but the service posts nothing.
        runJob("DailyNotificationJob_1");
        runDailyService(6);
        assertNull(posted(1100));
    }

    @Test
    public void settingsDailyAlarmAtSixPostsOnceAndTheJobThenPostsNothingThatHour() throws Exception {
        ShadowAlarmManager alarms = settingsDoneWithNotificationsOn();
        // The clock moves only after Done has scheduled the alarms; the services then run at 6:02.
        localTimeNow(6, 2);
        // Request code 111 is the daily alarm that carries HOUR_OF_DAY 6 and repeats once a day.
        ShadowAlarmManager.ScheduledAlarm six = alarm(alarms, 111);
        assertEquals(AlarmManager.INTERVAL_DAY, six.getIntervalMs());
        Intent started = shadowOf(six.operation).getSavedIntent();
        assertEquals(6, started.getIntExtra("HOUR_OF_DAY", -1));
        // AlarmService is built with the alarm's own intent and handles it directly.
        AlarmService service = Robolectric.buildService(AlarmService.class, started).create().get();
        service.onHandleIntent(started);
        waitFor("daily notification", () -> posted(1100) != null);
        assertEquals("Hanoi, Vietnam", posted(1100).extras.getString(Notification.EXTRA_TITLE));

        notifications().cancelAll();
        // Neither the alarm path again nor DailyNotificationService given the same intent may post
        // again this hour, so both paths must see that the hour was already posted.
        service.onHandleIntent(started);
        Robolectric.buildService(DailyNotificationService.class).create().get().onHandleWork(started);
        assertNull(posted(1100));
    }

    @Test
    public void dailyRunsOnlyInTheFirstFiveMinutesOfItsHourOncePerHour() throws Exception {
        setUpApp(hanoi);
        // The cache is stamped with the current time, so every run below finds it fresh.
        cache(hanoi, WeatherFormatter.parseWeatherEntity(StandInWeather.forecast(21.0285, 105.8542, System.currentTimeMillis() / 1000)), 0);
        DailyNotificationService service = Robolectric.buildService(DailyNotificationService.class).create().get();
        // 6:06 is past the five-minute window, so the hour-6 run posts nothing.
        localTimeNow(6, 6);
        service.onHandleWork(new Intent().putExtra("HOUR_OF_DAY", 6));
        // 6:01 is inside the window, but this run is for hour 12, so it posts nothing either; one
        // assertNull covers both runs.
        localTimeNow(6, 1);
        service.onHandleWork(new Intent().putExtra("HOUR_OF_DAY", 12));
        assertNull(posted(1100));
        service.onHandleWork(new Intent().putExtra("HOUR_OF_DAY", 6));
        assertNotNull(posted(1100));
        notifications().cancelAll();
        // A second run in the same hour is refused.
        service.onHandleWork(new Intent().putExtra("HOUR_OF_DAY", 6));
        assertNull(posted(1100));
        // Minute 5 still counts: 12:05 is inside the window.
        localTimeNow(12, 5);
        service.onHandleWork(new Intent().putExtra("HOUR_OF_DAY", 12));
        assertNotNull(posted(1100));
    }

    @Test
    public void bootWithBothOnReschedulesBoth() throws Exception {
        setUpApp(hanoi);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        // The daily setting is stored as the string "true", the ongoing one as a boolean.
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
        // The broadcast reaches the receivers registered for ACTION_BOOT_COMPLETED, and idle lets
        // them run.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        for (String tag : new String[]{"DailyNotificationJob_1", "DailyNotificationJob_2", "DailyNotificationJob_3"}) {
            // Each of the three daily tags is scheduled exactly once, not duplicated.
            assertEquals(tag, 1, JobManager.instance().getAllJobRequestsForTag(tag).size());
        }
        // runOngoingService also asserts that the boot enqueued job 121.
        runOngoingService();
        assertEquals("Hanoi, Vietnam", shown(R.id.tv_address_name));
    }
}
