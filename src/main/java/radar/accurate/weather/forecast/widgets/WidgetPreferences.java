/*
 * Reads and writes app-wide widget display options in shared preferences: background opacity,
 * whether the settings button appears, and whether tapping the date or time opens the calendar or
 * alarm. The values are not keyed by widget id, so every widget instance shares them.
 */
package radar.accurate.weather.forecast.widgets;

import android.content.Context;

import com.utility.SharedPreference;

public class WidgetPreferences {

    /**
     * Defaults when never set are opacity 0.05, settings button shown, and both tap actions off.
     */
    public static float getWidgetOpacity(Context context) {
        return SharedPreference.getFloat(context, "TRANSPARENT_WIDGET_OPACITY", 0.05f);
    }

    public static void setWidgetOpacity(Context context, float alpha) {
        SharedPreference.setFloat(context, "TRANSPARENT_WIDGET_OPACITY", alpha);
    }

    public static void setShowSettingOnWidget(Context context, boolean show) {
        SharedPreference.setBoolean(context, "SHOW_SETTING_ON_WIDGET", show);
    }

    public static void setOpenCalendarOnDateClick(Context context, boolean open) {
        SharedPreference.setBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", open);
    }

    public static boolean isShowSettingOnWidget(Context context) {
        return SharedPreference.getBoolean(context, "SHOW_SETTING_ON_WIDGET", true);
    }

    public static void setOpenAlarmOnTimeClick(Context context, boolean open) {
        SharedPreference.setBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", open);
    }

    public static boolean isOpenCalendarOnDateClick(Context context) {
        return SharedPreference.getBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", false);
    }

    public static boolean isOpenAlarmOnTimeClick(Context context) {
        return SharedPreference.getBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", false);
    }
}
