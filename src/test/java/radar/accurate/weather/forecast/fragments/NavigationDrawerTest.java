/*
 * Tests the home screen's navigation drawer under Robolectric. Each test seeds preferences with
 * setUpApp and builds MainActivity with startHome. It opens the drawer through the toolbar's
 * button and steps animation frames, then clicks a drawer view and checks the Intent, service,
 * job, dialog or preference that resulted. The drawer layout and container are read from static
 * fields of NavigationDrawerFragment, so they refer to the most recently created drawer; tests
 * that restart the activity rely on that. The toggle test restarts the activity twice to check
 * that saved states are shown again.
 */
package radar.accurate.weather.forecast.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;


import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.MyLocationActivity;
import radar.accurate.weather.forecast.activities.radar.RadarActivity;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.news.WeatherNewsPrefs;
import radar.accurate.weather.forecast.service.OngoingNotificationService;
import radar.accurate.weather.forecast.service.ServiceLockScreen;
import radar.accurate.weather.forecast.widget_guide.AppWidgetsGuideActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the drawer of the home screen, opened by the toolbar's menu button, its items and its toggles. */
public class NavigationDrawerTest extends AppTestBase {
    /**
     * Tags of the three jobs the daily-notification toggle schedules. All three must appear and
     * disappear together.
     */
    private static final String[] DAILY_TAGS = {"DailyNotificationJob_1", "DailyNotificationJob_2", "DailyNotificationJob_3"};
    /**
     * Kept so that tests can take the activity through pause, stop and destroy before starting a
     * new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void startHome() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Eight seconds let the home screen finish starting. The loop that follows empties the
        // started-activity queue, so each later getNextStartedActivity sees only what a tap
        // started.
        idle(8000);
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the location permission request
    }

    /** The drawer slides in on animation frames: run them as drawing would. */
    private static void frames() {
        // Forty frames of 16 ms, about 640 ms, outlast the slide. computeScroll advances the
        // drawer's scroller as a draw pass would.
        for (int i = 0; i < 40; i++) {
            NavigationDrawerFragment.drawerLayout.computeScroll();
            idle(16);
        }
    }

    private void openDrawer() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton child of the toolbar, which is how the navigation button is
            // reached.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        frames();
        // Fails here if the frames were not enough to open the drawer fully.
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(NavigationDrawerFragment.drawerContainer));
    }

    private <T extends View> T drawerView(int id) {
        return NavigationDrawerFragment.drawerContainer.findViewById(id);
    }

    /** Opens the drawer, taps the entry and returns the activity it starts. */
    private Intent tap(int id) {
        openDrawer();
        // isShown requires the entry and all its parents to be visible, so a hidden entry fails
        // here instead of being clicked silently.
        assertTrue(drawerView(id).isShown());
        drawerView(id).performClick();
        frames();
        // Returns null when the tap starts nothing, as for Home and the auto-start entry.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachItemStartsWhatItNames() throws Exception {
        setUpApp(address("London", 51.5074, -0.1278), address("Paris", 48.8566, 2.3522));
        ShadowSettings.setCanDrawOverlays(true);
        // a share app and a vendor auto-start manager on the device; a background feature is on
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.ShareActivity");
        // Registers an activity that accepts text/plain ACTION_SEND, so the share entry has a
        // target to aim at.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(facebook, send);
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registers the auto-start activity that the drawer entry is expected to open after its
        // dialog.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(autoStart);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
        SharedPreference.setBoolean(context, "AUTO_START_DIALOG_SEEN", true);
        startHome();

        openDrawer();
        drawerView(R.id.llLocation).performClick();
        frames();
        // Location starts MyLocationActivity for a result with request code 110.
        ShadowActivity.IntentForResult location = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), location.intent.getComponent().getClassName());
        assertEquals(110, location.requestCode);
        // Drops the same start from the plain started-activity queue, so the next tap's check
        // begins empty.
        shadowOf(activity).getNextStartedActivity();

        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        assertNull(tap(R.id.llHome));
        // Home starts nothing and only moves the pager, here from page 2 to page 1.
        assertEquals(1, pager.getCurrentItem());

        assertEquals(RadarActivity.class.getName(), tap(R.id.llWeatherRadar).getComponent().getClassName());

        // Share wraps a send Intent in a chooser. The Intent is aimed at the registered share
        // app's package, and its text ends with the app's store page path.
        Intent share = tap(R.id.llShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shareTarget = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", shareTarget.getPackage());
        assertTrue(shareTarget.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=radar.accurate.weather.forecast"));

        String store = "market://details?id=radar.accurate.weather.forecast";
        // Rate opens the store page through a market: URI.
        assertEquals(store, tap(R.id.llRate).getDataString());
        assertEquals(store, tap(R.id.ll_get_full_version).getDataString()); // shown: FeatureFlags.FEATURE_FLAG_3 is false
        Intent[] moreApps = {tap(R.id.llMoreApp)}; // opens once the store parameters are fetched (none are served)
        // The array lets the lambda keep the Intent once it is seen. getNextStartedActivity
        // removes the Intent from the queue, so a later poll would return null.
        waitFor("the store", () -> moreApps[0] != null || (moreApps[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(store, moreApps[0].getDataString());

        // Report a problem also sends through a chooser that wraps ACTION_SEND.
        Intent report = tap(R.id.ll_report_problem);
        assertEquals(Intent.ACTION_CHOOSER, report.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) report.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        assertEquals(AppWidgetsGuideActivity.class.getName(), tap(R.id.ll_weather_widgets).getComponent().getClassName());

        // Auto-start first asks in a dialog. Only the dialog's positive button starts the
        // registered activity.
        assertNull(tap(R.id.ll_auto_start_manager));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(autoStart, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /**
     * Opens the drawer and checks the checked states in the order lock screen, daily notification,
     * ongoing notification, weather news.
     */
    private void assertToggles(boolean lock, boolean daily, boolean ongoing, boolean news) {
        openDrawer();
        assertEquals(lock, ((ToggleButton) drawerView(R.id.tg_lock_screen)).isChecked());
        assertEquals(daily, ((ToggleButton) drawerView(R.id.tg_alarm)).isChecked());
        assertEquals(ongoing, ((ToggleButton) drawerView(R.id.tg_notifi_ongoing)).isChecked());
        assertEquals(news, ((ToggleButton) drawerView(R.id.tg_daily_weather_news)).isChecked());
    }

    private static int jobs(String tag) {
        // Counts the scheduled JobManager requests with the given tag.
        return JobManager.instance().getAllJobRequestsForTag(tag).size();
    }

    @Test
    public void eachToggleShowsItsSavedStateAndSchedulesOrCancelsItsWork() throws Exception {
        setUpApp(address("London", 51.5074, -0.1278));
        ShadowSettings.setCanDrawOverlays(true);
        // Cancels all jobs first because jobs left by earlier tests would break the exact counts
        // below.
        JobManager.instance().cancelAll(); // jobs outlive earlier tests
        startHome();
        // In the fresh state only weather news is on.
        assertToggles(false, false, false, true);

        drawerView(R.id.tg_lock_screen).performClick();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        drawerView(R.id.tg_alarm).performClick();
        // Turning daily on schedules exactly one job for each of the three tags.
        for (String tag : DAILY_TAGS) assertEquals(1, jobs(tag));
        drawerView(R.id.tg_notifi_ongoing).performClick();
        assertEquals(1, jobs("job_ongoing_notification_tag"));
        // Turning ongoing on schedules both a JobManager request and a platform job with id 121
        // that runs OngoingNotificationService.
        assertEquals(OngoingNotificationService.class.getName(), context.getSystemService(JobScheduler.class).getPendingJob(121).getService().getClassName());
        drawerView(R.id.tg_daily_weather_news).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick(); // "Turn off"
        assertFalse(WeatherNewsPrefs.isWeatherNewsEnabled(context));

        // the app started again: the drawer shows what was saved
        controller.pause().stop().destroy();
        // A new activity over the same preferences must show every toggle flipped.
        startHome();
        assertToggles(true, true, true, false);

        drawerView(R.id.tg_lock_screen).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); // "Turn off"
        // Lock screen off asks for confirmation first. After the confirm, the idle lets the stop
        // reach the recorded service queue.
        idle(100);
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        drawerView(R.id.tg_alarm).performClick();
        // Turning daily off cancels all three jobs.
        for (String tag : DAILY_TAGS) assertEquals(0, jobs(tag));
        drawerView(R.id.tg_notifi_ongoing).performClick();
        assertEquals(0, jobs("job_ongoing_notification_tag"));
        drawerView(R.id.tg_daily_weather_news).performClick();
        assertTrue(WeatherNewsPrefs.isWeatherNewsEnabled(context));

        controller.pause().stop().destroy();
        // A third start confirms that the off states were saved too, giving back the fresh
        // pattern.
        startHome();
        assertToggles(false, false, false, true);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void fahrenheitAndKmhInTheUnitsDialogChangeTheOpenPage() throws Exception {
        setUpApp(address("London", 51.5074, -0.1278));
        // Wind speed starts in mph, so switching to km/h has something to convert.
        SharedPreference.setString(context, "WIND_SPEED_UNIT", "Mph");
        ShadowSettings.setCanDrawOverlays(true);
        // The ongoing notification is on, so applying the units must reschedule its job 121.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        startHome();
        ViewPager pager = activity.findViewById(R.id.pager);
        // instantiateItem returns the fragment already attached at the current position, which
        // gives access to the page's views.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        // Waits for the weather from the server before reading any values.
        waitFor("the weather", () -> text(page, R.id.tvTemperature).length() > 0);
        long celsius = Long.parseLong(text(page, R.id.tvTemperature));
        // This view shows a speed as a value and a unit separated by a space, so splitting gives
        // the number and then the unit.
        String[] mph = text(page, R.id.tv_rain_probability).split(" ");
        assertEquals("C", text(page, R.id.tvTypeTemperature));
        assertEquals("mph", mph[1]);

        tap(R.id.ll_unit_settings);
        // The units dialog is the DialogFragment tagged "dialog".
        View units = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        units.findViewById(R.id.tg_temperature).performClick();
        units.findViewById(R.id.rl_distance_format).performClick();
        MaterialDialog windUnits = (MaterialDialog) ShadowDialog.getLatestDialog();
        idle(100);
        // The list dialog opened by the distance row has km/h at position 1.
        windUnits.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick(); // km/h
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Clears the pending jobs, so job 121 can only come from pressing Done.
        scheduler.cancelAll();
        units.findViewById(R.id.btn_done).performClick();
        idle(100);
        assertEquals(OngoingNotificationService.class.getName(), scheduler.getPendingJob(121).getService().getClassName()); // redrawn in °F

        assertEquals("F", text(page, R.id.tvTypeTemperature));
        // Both sides are rounded on screen: up to 0.5 + 0.5 * 9/5 apart.
        assertEquals(celsius * 9 / 5.0 + 32, Long.parseLong(text(page, R.id.tvTemperature)), 1.4);
        String[] kmh = text(page, R.id.tv_rain_probability).split(" ");
        assertEquals("km/h", kmh[1]);
        // 1.609 converts mph to km/h. The tolerance of 1.31 covers the mph value's rounding scaled
        // (0.5 × 1.609 ≈ 0.80) plus the km/h rounding (0.5).
        assertEquals(Long.parseLong(mph[0]) * 1.609, Long.parseLong(kmh[0]), 1.31);
        // Done also dismisses the units dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    private MaterialDialog openLanguages() throws InterruptedException {
        tap(R.id.ll_languages_settings);
        // Polls because the list dialog may show only after work on other threads completes.
        waitFor("the language list", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The list suggests the language of the IP's country under Auto and English: none more for the US, Deutsch for Germany. */
    @Test
    public void aLanguageChosenInTheDrawerRestartsTheHomeScreenInIt() throws Exception {
        setUpApp(address("London", 51.5074, -0.1278));
        ShadowSettings.setCanDrawOverlays(true);
        startHome();
        MaterialDialog languages = openLanguages();
        assertEquals("English", languages.getItems().get(1));
        assertEquals(16, languages.getItems().size()); // Auto and the 15 languages offered, none twice
        languages.dismiss();

        server.setIpPlace("Berlin");
        // Clears the stored country code so the app looks up the IP's country again, now Berlin.
        SharedPreference.setString(context, "KEY_COUNTRY_CODE_BY_IP", "");
        languages = openLanguages();
        // Germany adds one entry, making 17 instead of 16, with Deutsch at index 2 right after
        // English.
        assertEquals(17, languages.getItems().size());
        int german = 2;
        assertEquals("Deutsch", languages.getItems().get(german));
        // Scrolls first so that a view holder exists at that position before it is clicked.
        languages.getRecyclerView().scrollToPosition(german);
        idle(100);
        languages.getRecyclerView().findViewHolderForAdapterPosition(german).itemView.performClick();
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        // Idles long enough for any delayed restart after confirming the language.
        idle(3100);

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so the old activity stack does not remain under the new
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        controller.pause().stop().destroy();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Building from the restart Intent shows that German is applied as the first configured
        // locale.
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
