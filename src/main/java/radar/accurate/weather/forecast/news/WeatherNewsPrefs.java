/*
 * Keeps the persisted state behind the daily weather news as static helpers: an enabled switch,
 * the date string of the last showing, and a counter for the turn-off hint. shouldShowWeatherNews
 * first migrates the settings from the default preferences, then checks the switch, a first-run
 * flag, the hour, and whether today's date differs from the stored one. It also registers and
 * unregisters a screen on/off receiver held in one static field.
 */
package radar.accurate.weather.forecast.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.models.Event;

public class WeatherNewsPrefs {

    /**
     * Only the latest registration is kept, so unregisterScreenReceiver can remove only that one.
     */
    private static BroadcastReceiver screenReceiver;

    /**
     * Formats epoch milliseconds with a Joda pattern in the default time zone. The same pattern is
     * used for saving and comparing, so the stored flag matches today's string on the same day.
     */
    private static String formatDate(long time, String pattern) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern);
        fmt.withLocale(Locale.ENGLISH);
        return fmt.print(time);
    }

    /**
     * The posted event lets subscribers react to the switch change.
     */
    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled);
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }

    public static boolean shouldShowWeatherNews(Context context) {
        // Runs first so that settings migrated from the default preferences are read below.
        syncPreferences(context);

        boolean enable = SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
        if (enable) {
            String flagStored = SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
            // On the very first check, no date is stored yet, so today is recorded and nothing is
            // shown. News can first appear on a later day.
            if (flagStored.isEmpty()) {
                WeatherNewsPrefs.saveFlagToday(context);
                return false;
            }

            String hourText = UtilsLib.getDateTime(System.currentTimeMillis(), "HH");
            // Hours 0–4 suppress the news: at 04:59 the text "04" parses to 4 and returns false,
            // while from 05:00 the date check decides.
            int hour = Integer.parseInt(hourText);
            if (hour < 5) {
                return false;
            }

            String flagToday = formatDate(System.currentTimeMillis(), "dd/MM/yyyy");
            DebugLog.loge("\n---\nflagToday: " + flagToday + "\nflagStored: " + flagStored + "\n---");

            // A plain string comparison: any stored value other than today's formatted date allows
            // a showing.
            return !flagStored.equals(flagToday);
        } else {
            return false;
        }
    }

    public static void saveFlagToday(Context context) {
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS",
                formatDate(System.currentTimeMillis(), "dd/MM/yyyy"));
    }

    public static void incrementTurnOffCount(Context context) {
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        count++;
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count);
    }

    /**
     * A counter of 0–9 allows the hint, so it shows for the first ten showings, each counted by
     * the dialog.
     */
    public static boolean shouldShowTurnOffDescription(Context context) {
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        return count < 10;
    }

    /**
     * Uses the same default of true as shouldShowWeatherNews but runs no migration first.
     */
    public static boolean isWeatherNewsEnabled(Context context) {
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
    }

    public static void registerScreenReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            BroadcastReceiver receiver = new ScreenStateReceiver();
            context.registerReceiver(receiver, filter);
            screenReceiver = receiver;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterScreenReceiver(Context context) {
        try {
            if (screenReceiver != null) {
                BroadcastReceiver receiver = screenReceiver;
                // The field is cleared before unregistering, so it is gone even if unregistering
                // throws, for example when the receiver is not registered.
                screenReceiver = null;
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Copies the weather news settings from the default preferences into the package preferences once
    private static void syncPreferences(Context context) {
        SharedPreferences globalPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences localPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Copies only when the package preferences lack the switch and the default preferences
        // have it. After the copy the switch exists locally, so the check fails from then on. The
        // date flag is copied too, defaulting to an empty string when absent.
        if (!localPref.contains("com.utilitySHOW_WEATHER_NEWS_ENABLE") && globalPref.contains("com.utilitySHOW_WEATHER_NEWS_ENABLE")) {
            DebugLog.loge("\n---------\n SYNC DATA PREFERENCE WEATHER NEWS \n---------");

            SharedPreferences.Editor editor = localPref.edit();
            editor.putBoolean("com.utilitySHOW_WEATHER_NEWS_ENABLE", globalPref.getBoolean("com.utilitySHOW_WEATHER_NEWS_ENABLE", true));
            editor.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", globalPref.getString("com.utilityFLAG_SHOW_WEATHER_NEWS", ""));

            editor.apply();
        }
    }
}
