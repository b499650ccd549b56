/*
 * Covers the app's first start and its first-run settings screen. The first test checks the
 * application object and the broadcast receivers it registers. The second drives the settings
 * screen from launch to Done through the helpers in HomeJourney. It then checks the saved
 * preferences, the settings object, the scheduled alarms, and that a second launch goes straight
 * to the home screen.
 */
package radar.accurate.weather.forecast.home;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.BaseApplication;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.SettingActivity;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.models.Settings;
import radar.accurate.weather.forecast.news.ScreenStateReceiver;
import radar.accurate.weather.forecast.receiver.ClockReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start-up and J2 the first-run settings screen (the launcher). */
public class FirstRunTest extends HomeJourney {

    /** J1: the manifest's application keeps itself, creates the job manager and registers the screen and clock receivers. */
    @Test
    public void applicationStartRegistersJobsAndReceivers() {
        // The test context is the application itself, so the app's static instance must be that
        // same object and not a copy.
        assertSame(context, BaseApplication.getInstance());
        assertNotNull(JobManager.instance());
        // Each entry is "ReceiverSimpleName ACTION", one per action in each filter, so a receiver
        // registered for two actions adds two entries.
        List<String> registered = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            for (int i = 0; i < wrapper.getIntentFilter().countActions(); i++) {
                registered.add(wrapper.getBroadcastReceiver().getClass().getSimpleName() + " " + wrapper.getIntentFilter().getAction(i));
            }
        }
        // containsAll lets other receivers be registered too; the list is the failure message, so
        // a failing run prints every registration found.
        assertTrue(registered.toString(), registered.containsAll(List.of(ScreenStateReceiver.class.getSimpleName() + " " + Intent.ACTION_SCREEN_ON,
                ScreenStateReceiver.class.getSimpleName() + " " + Intent.ACTION_SCREEN_OFF,
                ClockReceiver.class.getSimpleName() + " " + Intent.ACTION_TIME_TICK)));
    }

    /** J2: a US IP pre-checks °F; the wind dialog, the toggles and Done are saved, alarms set, home opened; a second start skips the screen. */
    @Test
    public void doneSavesTheSettingsAndASecondStartGoesHome() throws Exception {
        // The IP lookup answers "New York", which is what should pre-check the Fahrenheit toggle.
        SettingActivity setting = launch("New York").get();
        ToggleButton fahrenheit = setting.findViewById(R.id.tgTemperature_setting);
        // The IP lookup finishes after the activity is set up, so the check is polled rather than
        // asserted right away.
        waitFor("°F pre-checked for a US IP", fahrenheit::isChecked);
        for (int toggle : new int[]{R.id.tg_format_time_setting, R.id.tgLock_settings, R.id.tgNotifi_settings, R.id.tg_notifi_second_settings}) {
            assertTrue(setting.findViewById(toggle).isShown());
        }

        setting.findViewById(R.id.rl_wind_speed_format).performClick();
        // Lets the click's posted work run so the MaterialDialog exists before it is fetched as
        // the latest dialog.
        idle(100);
        MaterialDialog windDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Clicks the third row of the dialog's list (index 2), which must store "Ms" under
        // WIND_SPEED_UNIT and show "m/s" on the screen.
        windDialog.getRecyclerView().getChildAt(2).performClick();
        assertEquals("Ms", SharedPreference.getString(context, "WIND_SPEED_UNIT", ""));
        assertEquals("m/s", ((android.widget.TextView) setting.findViewById(R.id.tv_wind_speed_format)).getText().toString());

        ToggleButton daily = setting.findViewById(R.id.tgNotifi_settings), ongoing = setting.findViewById(R.id.tg_notifi_second_settings);
        // Both notification toggles must accept clicks on first run, or the two clicks below would
        // change nothing.
        assertTrue(daily.isClickable() && ongoing.isClickable());
        ((ToggleButton) setting.findViewById(R.id.tg_format_time_setting)).setChecked(false);
        // Each click flips its toggle, and the asserts below expect both on, so both start
        // unchecked.
        daily.performClick();
        ongoing.performClick();
        // Done must both start MainActivity and finish the settings screen, as the next two
        // asserts check.
        setting.findViewById(R.id.tvDone).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setting.isFinishing());
        // KEY_REMEMBER set to "true" is what makes the second launch below skip the settings
        // screen.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context) && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        Settings saved = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", Settings.class, context);
        // The lock screen toggle was never touched, so it must be saved as off.
        assertTrue(saved.isTemperatureF && !saved.isTimeFormat12 && saved.isDailyNotification && saved.isOngoingNotification && !saved.isLockScreen);
        List<Integer> hours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) setting.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms()) {
            // Reads each alarm's PendingIntent back to the intent it wraps. An alarm without a
            // HOUR_OF_DAY extra records -1.
            hours.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1));
        }
        // There must be exactly four alarms, three of them for hours 6, 12 and 18. The fourth may
        // carry any hour, or -1.
        assertTrue(hours.toString(), hours.containsAll(List.of(6, 12, 18)) && hours.size() == 4);

        // The preferences saved by Done persist, so this fresh launch must forward to MainActivity
        // and finish at once.
        SettingActivity again = launch("New York").get();
        Intent forwarded = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
