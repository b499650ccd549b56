/*
 * Finds the first vendor auto-start screen that resolves on the device and drives a one-time
 * prompt toward it. The table is probed in order through the package manager, and the first match
 * both decides whether the device has such a screen and is the screen that gets opened. Two
 * preference flags track progress: AUTO_START_DIALOG_SEEN is set when the dialog is shown and
 * AUTO_START_OPENED when the screen was started. The should... checks read those flags.
 */
package radar.accurate.weather.forecast.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import radar.accurate.weather.forecast.R;

/**
 * Vendor "auto-start" managers (MIUI, ColorOS, Funtouch, EMUI...) stop background jobs unless the
 * user allows the app there. The app asks once, through a dialog that opens that screen.
 */
public class OverlayPermissionHelper {

    /**
     * Each row is a package name and an activity class name; the order decides which row wins when
     * more than one resolves.
     */
    private static final String[][] AUTO_START_ACTIVITIES = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"}};

    private static Intent getAutoStartIntent(Context context) {
        for (String[] activity : AUTO_START_ACTIVITIES) {
            Intent intent = new Intent().setComponent(new ComponentName(activity[0], activity[1]));
            // Resolving before returning means only a screen present on this device is ever
            // returned; null from every row means there is none.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) return intent;
        }
        return null;
    }

    /**
     * True on devices that have an auto-start manager.
     */
    public static boolean shouldCheckAutoStart(Context context) {
        // Probes the package manager on every call; nothing is cached.
        return getAutoStartIntent(context) != null;
    }

    /**
     * True until the user has opened the auto-start manager from the dialog.
     */
    public static boolean shouldShowEnableAutoStart(Context context) {
        return shouldCheckAutoStart(context) && !SharedPreference.getBoolean(context, "AUTO_START_OPENED", false);
    }

    /**
     * The warning icon is shown until the dialog has been seen once; afterwards only the drawer
     * entry reminds of it.
     */
    public static boolean shouldShowWarningIcon(Context context) {
        return !SharedPreference.getBoolean(context, "AUTO_START_DIALOG_SEEN", false);
    }

    /**
     * Settings opens the auto-start manager (or the app's system settings page on other devices)
     * and then runs the callback, which may be null.
     */
    public static void showAutoStartDialog(Context context, MaterialDialog.SingleButtonCallback callback) {
        // Marked seen before the dialog appears, so closing it with Later still hides the warning
        // icon.
        SharedPreference.setBoolean(context, "AUTO_START_DIALOG_SEEN", true);
        new MaterialDialog.Builder(context)
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.button_settings)
                .negativeText(R.string.lbl_later)
                .onPositive((dialog, which) -> {
                    Intent intent = getAutoStartIntent(context);
                    if (intent == null) intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                    try {
                        // NEW_TASK lets a non-activity context start it.
                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        // Set only when the launch did not throw, so a failed launch leaves
                        // shouldShowEnableAutoStart true.
                        SharedPreference.setBoolean(context, "AUTO_START_OPENED", true);
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                    // Runs after the launch attempt whether or not it succeeded. Later has no
                    // handler, so the callback never runs for it.
                    if (callback != null) callback.onClick(dialog, which);
                })
                .show();
    }
}
