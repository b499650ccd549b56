/*
 * Holds process-wide setup for the app. onCreate stores this object as the static instance and
 * kills the process if resources are unavailable. Otherwise it creates the job manager, sets the
 * preference mode, re-registers the screen and clock receivers, and may start the ongoing
 * notification service. A Volley request queue is built on first use and shared by every caller of
 * addToRequestQueue. The static running and isVisible flags are plain shared state that other code
 * sets and reads.
 */
package radar.accurate.weather.forecast;

import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evernote.android.job.JobManager;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.job.AppJobCreator;
import radar.accurate.weather.forecast.news.WeatherNewsPrefs;
import radar.accurate.weather.forecast.widgets.WidgetStore;

public class BaseApplication extends MultiDexApplication {
    public static final String TAG = "BaseApplication";
    /**
     * Public static flag that this class never reads or writes; other code owns it.
     */
    public static boolean isVisible = false;
    private static BaseApplication instance = null;
    /**
     * Set and cleared only through setRunning and clearRunning, and false again in each new
     * process.
     */
    private static boolean running = false;
    private RequestQueue requestQueue;

    public static boolean isRunning() {
        return BaseApplication.running;
    }

    public static void setRunning() {
        BaseApplication.running = true;
    }

    public static void clearRunning() {
        BaseApplication.running = false;
    }

    /**
     * Normally returns the object stored by onCreate. Only a call made before onCreate has run
     * reaches the construction branch.
     */
    public static synchronized BaseApplication getInstance() {
        if (BaseApplication.instance == null) {
            BaseApplication.instance = new BaseApplication();
        }
        return BaseApplication.instance;
    }

    /**
     * A null Resources is taken to mean the app is being replaced. The process ends itself, and
     * the true result makes onCreate skip the rest of its setup.
     */
    private boolean killIfReplacing() {
        Resources res = this.getResources();
        if (res == null) {
            DebugLog.loge("app is replacing...kill");
            Process.killProcess(Process.myPid());
            return true;
        }
        return false;
    }

    public <T> void addToRequestQueue(final Request<T> req, final String tag) {
        // A null or empty tag falls back to TAG, so req.setTag never receives an empty tag.
        req.setTag(TextUtils.isEmpty(tag) ? BaseApplication.TAG : tag);
        this.getRequestQueue().add(req);
    }

    /**
     * Lazily built on first call and then reused, so every request added through addToRequestQueue
     * goes to one queue.
     */
    public RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            // The queue is built from the application context, so it is tied to the process rather
            // than to any activity.
            this.requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        }
        return this.requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the replacement check, so getInstance returns this object from here on,
        // even when setup stops early.
        BaseApplication.instance = this;
        if (this.killIfReplacing()) {
            return;
        }
        // Creates the job manager for this process and registers the creator it uses to build this
        // app's jobs.
        JobManager.create(this).addJobCreator(new AppJobCreator());
        SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_PRIVATE);
        // Each receiver is unregistered before it is registered, so at most one registration from
        // these calls remains.
        WeatherNewsPrefs.unregisterScreenReceiver(this);
        WeatherNewsPrefs.registerScreenReceiver(this);
        WidgetStore.unregisterClockReceiver(this);
        WidgetStore.registerClockReceiver(this);
        // The ongoing service starts only when the stored preference is on and the device runs
        // below Android O (API 26).
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AlarmScheduler.startOngoingService(this);
        }
    }
}
