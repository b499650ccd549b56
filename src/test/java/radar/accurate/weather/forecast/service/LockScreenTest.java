/*
 * Runs the lock screen's parts through Robolectric. turnLockOnFromMainActivity saves Hanoi, grants
 * the overlay permission, taps the lock button and runs the ServiceLockScreen that the tap starts.
 * screenOffOn then broadcasts screen off and screen on and runs the LockScreenService those
 * broadcasts start. Lock views are found among the views the shadow window manager holds, and
 * audio focus is read from shadow AudioManagers. The helpers must run in that order, because
 * screenOffOn expects a started LockScreenService, which the screen-off broadcast produces only
 * once the lock screen is on.
 */
package radar.accurate.weather.forecast.service;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.utility.SharedPreference;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.Pressure;
import radar.accurate.weather.forecast.models.location.Address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B6: the lock screen, turned on from MainActivity's lock button and shown by a screen-off/on pair. */
public class LockScreenTest extends AppTestBase {
    /**
     * Its id picks the cached weather that the tests compare with what the lock view shows.
     */
    private final Address hanoi = address("Hanoi", 21.0285, 105.8542);

    /** The user taps the lock button with the overlay permission granted; the keeper service it starts runs. */
    private void turnLockOnFromMainActivity() {
        setUpApp(hanoi);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        activity.findViewById(R.id.ll_lock_home).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // The service is built from the intent the tap started, so it runs with the same extras,
        // and is then created and given one start command.
        Robolectric.buildService(ServiceLockScreen.class, shadowOf((Application) context).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Screen off, then on, and runs the LockScreenService that LockScreenReceiver starts as soon as the screen-off
     * event's audio focus request is granted (the screen-on event starts it again).
     */
    private LockScreenService screenOffOn() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        Intent started = shadowOf((Application) context).getNextStartedService();
        // The screen-off broadcast must already have started LockScreenService, before any
        // screen-on broadcast.
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        // filterEquals compares action, data, type, component and categories, so the screen-on
        // start must target the same service in the same way. The service is then run once from
        // that intent.
        assertTrue(started.filterEquals(shadowOf((Application) context).getNextStartedService()));
        return Robolectric.buildService(LockScreenService.class, started).create().startCommand(0, 1).get();
    }

    /** The receiver's audio manager with the application context, the lock screen's with the service. */
    private AudioManager audio(Context owner) {
        return (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Threads of single-thread scheduled executors that wait for work. */
    private static Set<Thread> idleExecutorThreads() {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                // Default executor threads are named "pool-", and a $DelayedWorkQueue frame marks
                // a scheduled executor waiting for work. Comparing the set before and after a step
                // shows whether that step left such a thread behind.
                if (thread.getName().startsWith("pool-") && frame.getClassName().endsWith("$DelayedWorkQueue")) threads.add(thread);
            }
        });
        return threads;
    }

    private List<View> windows() {
        // Lists the views added through the window manager, where the lock screen puts its
        // overlay.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View lockView() {
        for (View view : windows()) {
            if (view.findViewById(R.id.view_main_lock_screen) != null) return view;
        }
        return null;
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing view reads as empty, so waitFor conditions can poll before the lock view is
        // filled.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void screenOffOnShowsAddressTemperatureAndUnlockRemovesIt() throws Exception {
        turnLockOnFromMainActivity();
        List<View> windowsBefore = new ArrayList<>(windows());
        LockScreenService service = screenOffOn();
        // The focus listener is captured before unlocking, so it can be compared with the one
        // abandoned afterwards.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio(service)).getLastAudioFocusRequest().listener;
        assertEquals(1338, shadowOf(service).getLastForegroundNotificationId());
        waitFor("the lock view with the temperature", () -> lockView() != null && !text(lockView(), R.id.tv_temperature_lock).isEmpty());
        View lock = lockView();
        double fahrenheit = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(hanoi)).getCurrently().getTemperature();
        // The cached temperature is in Fahrenheit, and the lock view shows it rounded in Celsius;
        // 86 °F would show as 30.
        assertEquals(Math.round(WeatherFormatter.fahrenheitToCelsius(fahrenheit)), Integer.parseInt(text(lock, R.id.tv_temperature_lock)));
        assertEquals("Hanoi", text(lock, R.id.tv_address_lock));

        View bar = lock.findViewById(R.id.iv_unlock);
        long now = SystemClock.uptimeMillis();
        // Drags across the unlock bar at half its height, from x = 1 to its full width, as down,
        // move and up within 100 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, bar.getWidth(), bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth(), bar.getHeight() / 2f, 0));
        assertNull(lockView());
        // Unlocking must remove exactly the lock view, leaving the window list as it was before
        // the screen went off.
        assertEquals(windowsBefore, windows());
        // The same listener that requested the focus must be the one abandoned, or the service
        // would keep the audio focus.
        assertSame(focus, shadowOf(audio(service)).getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The phone rings while the lock screen shows: it closes, and its 100 ms wait leaves no thread behind. */
    @Test
    public void ringingCallClosesLockScreen() throws Exception {
        turnLockOnFromMainActivity();
        LockScreenService service = screenOffOn();
        Set<Thread> idleBefore = idleExecutorThreads();
        audio(service).setMode(AudioManager.MODE_RINGTONE);
        shadowOf(audio(service)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // 500 ms covers the lock screen's 100 ms wait. The unchanged thread set then shows that
        // the wait ran on no executor thread that stayed alive.
        Thread.sleep(500);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(idleBefore, idleExecutorThreads());
    }

    /** A call holds the audio focus when the screen goes off; once it ends the lock screen shows, and a second call closes it. */
    @Test
    public void secondCallClosesLockScreen() throws Exception {
        turnLockOnFromMainActivity();
        // The failed focus request stands for the call holding the audio focus, so the screen-off
        // broadcast starts no service yet.
        shadowOf(audio(context)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertNull(shadowOf((Application) context).getNextStartedService());
        AudioManager.OnAudioFocusChangeListener screenOff = shadowOf(audio(context)).getLastAudioFocusRequest().listener;
        // Gaining the focus back, as when the call ends, is what starts LockScreenService.
        screenOff.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(LockScreenService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        Set<Thread> idleBefore = idleExecutorThreads();
        while (shadowOf((Application) context).getNextStoppedService() != null) ;
        audio(context).setMode(AudioManager.MODE_IN_CALL);
        // In-call mode with a transient loss on the screen-off listener must stop
        // LockScreenService within the 500 ms below.
        screenOff.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Thread.sleep(500);
        assertEquals(LockScreenService.class.getName(), shadowOf((Application) context).getNextStoppedService().getComponent().getClassName());
        assertEquals(idleBefore, idleExecutorThreads());
    }

    @Test
    public void pressureInInchesOfMercuryKeepsItsHundredths() throws Exception {
        turnLockOnFromMainActivity();
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.inHg.toString());
        screenOffOn();
        waitFor("the lock view's pressure", () -> lockView() != null && !text(lockView(), R.id.tvPressure).isEmpty());
        double mbar = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(hanoi)).getCurrently().getPressure();
        // Two decimals are kept: a value of 29.9 shows as "29.90" followed by the unit.
        assertEquals(String.format("%.2f %s", WeatherFormatter.mbarToInHg(mbar), context.getString(R.string.unit_inHg)), text(lockView(), R.id.tvPressure));
    }

    @Test
    public void settingsDialogTurnsLockScreenOff() throws Exception {
        turnLockOnFromMainActivity();
        screenOffOn();
        waitFor("the lock view", () -> lockView() != null && !text(lockView(), R.id.tv_temperature_lock).isEmpty());
        // The settings icon opens a dialog, and the latest dialog shown is taken to be it.
        lockView().findViewById(R.id.iv_setting_lock).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ToggleButton lockToggle = settings.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lockToggle.isChecked());
        lockToggle.performClick();
        settings.findViewById(R.id.tvDoneLock).performClick();
        assertFalse(settings.isShowing());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        assertNull(lockView());
        // Turning the toggle off and pressing done clears the preference, removes the lock view
        // and stops ServiceLockScreen.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf((Application) context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionTheSecondTryTurnsLockScreenOff() {
        turnLockOnFromMainActivity();
        // The permission is revoked only after the lock screen has been turned on.
        ShadowSettings.setCanDrawOverlays(false);
        screenOffOn();
        // The first try without the permission opens the overlay settings and keeps the lock
        // screen on.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf((Application) context).getNextStartedActivity().getAction());
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        screenOffOn();
        // The second try turns the setting off, and the last broadcast it sends is the unlock
        // action.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        List<Intent> broadcasts = shadowOf((Application) context).getBroadcastIntents();
        assertEquals("radar.accurate.weather.forecast.weather.unlock", broadcasts.get(broadcasts.size() - 1).getAction());
        assertNull(lockView());
    }

    /** First run leaves the current location first, with no place found yet: the lock screen finds it by IP (the stand-in answers New York). */
    @Test
    public void currentLocationIsFoundThroughTheIpLookup() throws Exception {
        // No address is saved, so the current location is the only place the lock screen can show.
        setUpApp();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        ShadowSettings.setCanDrawOverlays(true);
        // The service is built without the button's intent, because this test sets the preferences
        // directly.
        Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1);
        screenOffOn();
        waitFor("the lock view with the temperature", () -> lockView() != null && !text(lockView(), R.id.tv_temperature_lock).isEmpty());
        assertEquals("New York,United States", text(lockView(), R.id.tv_address_lock));
        assertEquals("New York,United States", ApplicationModules.getCurrentAddress(context).getFormatted_address());
        // The place found is also stored as the current address, and its weather is cached under
        // "CURRENT_ADDRESS" with the latitude stored as a string.
        assertEquals(40.7128, Double.parseDouble(ApplicationModules.getInstance().getWeatherData(context, "CURRENT_ADDRESS").getLatitude()), 1e-4);
    }
}
