/*
 * Keeps a single screen-event receiver registered while the service runs and the lock-screen flag
 * is on. Each start command reads the flag again. If it is off, the service stops itself. If it is
 * on, the receiver is registered if not already, and the service asks to be recreated if it is
 * killed. onDestroy unregisters the receiver.
 */
package radar.accurate.weather.forecast.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.receiver.LockScreenReceiver;

/**
 * The lock screen's keeper, started by MainActivity and BootUpReceiver and stopped when the lock screen is
 * turned off. While the lock screen is on it keeps LockScreenReceiver registered for the screen events, which
 * start LockScreenService.
 */
public class ServiceLockScreen extends Service {
    private LockScreenReceiver receiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The null check keeps repeated start commands from registering a second receiver on the
        // same service.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            receiver = new LockScreenReceiver();
            registerReceiver(receiver, filter);
        }
        // START_STICKY lets the system recreate the service after killing it; the new instance's
        // start command then registers a receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
