/*
 * Handles screen broadcasts by first checking the lock screen preference, then requesting
 * voice-call audio focus through the AudioManager kept in a field. LockScreenService starts when
 * focus is granted at once, or through the focus listener on a gain, a permanent loss or a
 * duckable loss. A transient loss schedules a later mode check instead. The field is set in
 * onReceive and cleared after a service start, so requestAudioFocus must run after onReceive on
 * the same instance.
 */
package radar.accurate.weather.forecast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.utility.DebugLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.service.LockScreenService;

/**
 * Shows the lock screen on screen events once audio focus is granted, at once or through a later
 * callback, and the current audio mode can cancel it.
 */
public class LockScreenReceiver extends BroadcastReceiver {


    /**
     * Set by onReceive just before requestAudioFocus uses it. startLockScreenService clears it
     * after its own focus request, so that request happens at most once for each onReceive.
     */
    private AudioManager audioManager;


    /**
     * Starts LockScreenService only when ApplicationModules holds at least one stored address.
     * Below Android O it is a plain service; from O on it is a foreground service.
     */
    private void startLockScreenService(Context context, String action) {
        if (context == null) {
            return;
        }
        try {
            DebugLog.loge("");
            Intent lockscreenService = new Intent(context, LockScreenService.class);
            if (!ApplicationModules.getAddressList(context).isEmpty()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    context.startService(lockscreenService);
                else
                    context.startForegroundService(lockscreenService);
            }
            if (audioManager != null) {
                // Requests focus again with no listener, then drops the reference. Later calls on
                // this instance skip this step until onReceive sets the field again.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                audioManager = null;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Permanent loss, duckable transient loss and gain each start the service at once. A plain
     * transient loss defers to onDeferredFocusChange, and any other value does nothing.
     */
    private void onAudioFocusChange(Context context, String action, int focusChange) {


        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            startLockScreenService(context, action);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // A one-thread scheduler runs the mode check 100 ms later. The executor keeps delayed
            // tasks after shutdown by default, so shutting down right after scheduling still lets
            // the check run, and then the thread ends.
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(() -> onDeferredFocusChange(context), 100, TimeUnit.MILLISECONDS);
            scheduler.shutdown();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            startLockScreenService(context, action);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            startLockScreenService(context, action);
        }
    }

    /**
     * The ringtone and in-call modes stop the lock screen. Any other mode leaves it as it is.
     */
    private void onDeferredFocusChange(Context context) {
        // Looks up its own AudioManager instead of using the field, which may already be null when
        // this runs 100 ms later.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
        switch (audioManager.getMode()) {
            case AudioManager.MODE_RINGTONE:
            case AudioManager.MODE_IN_CALL:
                WeatherFormatter.stopLockScreen(context);
                return;
            default:
        }
    }

    /**
     * Needs the audioManager field to be non-null, as onReceive ensures. The listener captures the
     * context and action for focus changes reported later.
     */
    public void requestAudioFocus(final Context context, final String action) {
        // A focus granted at once fires no callback, so the lock screen is started here.
        if (audioManager.requestAudioFocus((focusChange) -> onAudioFocusChange(context, action, focusChange), AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            startLockScreenService(context, action);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With the lock screen turned off, every screen event stops any lock screen still shown
        // and requests no focus.
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherFormatter.stopLockScreen(context);
            return;
        }

        String action = intent.getAction();
        DebugLog.loge("action: " + action);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The application context outlives this call, and the focus listener and the deferred
        // check use it after onReceive has returned.
        requestAudioFocus(context.getApplicationContext(), action);


    }
}
