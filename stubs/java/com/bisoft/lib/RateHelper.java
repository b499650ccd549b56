// Stand-in for the maker's com.bisoft.lib library: the "rate this app" dialog offered when leaving the app.
package com.bisoft.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.utility.SharedPreference;

public class RateHelper {
    public static String language;
    private static final String KEY_RATE_DONE = "com.bisoft.lib.RATE_DONE";
    private static boolean rateDialogClosed;

    public static boolean isRateDialogClosed() {
        return rateDialogClosed;
    }

    public static void setRateDialogClosed(boolean closed) {
        rateDialogClosed = closed;
    }

    /**
     * Shows the dialog once the app has been launched at least minLaunches times (LibInitializer.init),
     * until the user rates or sends feedback. Returns whether it was shown; closing it sets isRateDialogClosed().
     */
    public static boolean showRateDialog(final Activity activity, int minLaunches, final String email, final String appName) {
        if (activity.isFinishing() || SharedPreference.getBoolean(activity, KEY_RATE_DONE, false)
                || SharedPreference.getInt(activity, LibInitializer.KEY_LAUNCH_COUNT, 0) < minLaunches) return false;
        rateDialogClosed = false;
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    SharedPreference.setBoolean(activity, KEY_RATE_DONE, true);
                    open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                })
                .setNeutralButton("Feedback", (dialog, which) -> {
                    SharedPreference.setBoolean(activity, KEY_RATE_DONE, true);
                    open(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)).putExtra(Intent.EXTRA_SUBJECT, appName));
                })
                .setNegativeButton("Later", null)
                .setOnDismissListener(dialog -> rateDialogClosed = true)
                .show();
        return true;
    }

    private static void open(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
