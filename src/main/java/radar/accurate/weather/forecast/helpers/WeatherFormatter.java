/*
 * Collects stateless conversions from the forecast's imperial units, label and icon lookups keyed
 * by forecast.io strings, readers of the app's preferences, and thin wrappers around system
 * services and intents. Most methods take a Context only to reach resources, preferences or system
 * services, and their results depend on preference state at call time. The only shared state is
 * the single loading dialog held between showLoading and hideLoading. Failures in asset reading,
 * JSON parsing and activity launches are logged and turned into an empty string, null or a no-op
 * rather than thrown.
 */
package radar.accurate.weather.forecast.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.icu.util.ULocale;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import org.joda.time.format.DateTimeFormat;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.models.LiveBackgroundRes;
import radar.accurate.weather.forecast.models.Precipitation;
import radar.accurate.weather.forecast.models.Pressure;
import radar.accurate.weather.forecast.models.WindSpeed;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.service.LocationService;
import radar.accurate.weather.forecast.service.LockScreenService;
import radar.accurate.weather.forecast.service.OngoingNotificationService;
import radar.accurate.weather.forecast.widget_guide.AppWidgetsGuideActivity;

/**
 * Static helpers for the forecast.io data: unit conversions (the API answers in °F, inches, mbar
 * and mph), labels and icons, the app's settings, and a few device and widget actions.
 */
public class WeatherFormatter {

    /**
     * getMoonPhaseName indexes R.array.moon_phase_names with the same moonPhaseIndex, so both must
     * list the eight phases in the same order, starting at new.
     */
    private static final int[] MOON_PHASE_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};
    /**
     * At most one dialog is tracked; showLoading replaces it and hideLoading sets it back to null.
     */
    private static MaterialDialog loadingDialog;

    // ---- Unit conversions ----

    public static double fahrenheitToCelsius(double fahrenheit) {
        // The subtraction yields a double, so 5 / 9 does not truncate; 212 °F gives (212 - 32) * 5
        // / 9 = 100 °C.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double inchToMm(double inch) {
        // 25.4 mm per inch, so 0.1 in gives 2.54 mm.
        return inch * 25.4;
    }

    public static double mbarToMmHg(double mbar) {
        // 1013.25 mbar gives about 760 mmHg.
        return mbar * 0.750062;
    }

    public static double mbarToInHg(double mbar) {
        // 1013.25 mbar gives about 29.92 inHg.
        return mbar * 0.0295300;
    }

    public static double toKmh(double mph) {
        // 10 mph gives about 16.09 km/h.
        return mph * 1.609344;
    }

    public static double toMs(double mph) {
        // 10 mph gives about 4.47 m/s.
        return mph * 0.44704;
    }

    public static double toKnots(double mph) {
        // 10 mph gives about 8.69 knots.
        return mph * 0.868976;
    }

    public static double toFts(double mph) {
        // Feet per mile over seconds per hour; 30 mph gives 30 * 5280 / 3600 = 44 ft/s.
        return mph * 5280 / 3600;
    }

    // ---- Labels ----

    /**
     * The API is asked for English text and the app ships no translations of it, so the summary
     * is shown as received.
     */
    public static String translateSummary(String summary, Context context) {
        // The context is unused; a null summary becomes "" so it can go straight into a TextView.
        return summary == null ? "" : summary;
    }

    /**
     * forecast.io omits precipType while nothing falls; that case shows as rain.
     */
    public static String getPrecipTypeText(Context context, String precipType) {
        // Only exact lower-case "snow" and "sleet" match. Calling equals on the literal makes a
        // null precipType fall through to rain without throwing.
        if ("snow".equals(precipType)) return context.getString(R.string.precip_type_snow);
        if ("sleet".equals(precipType)) return context.getString(R.string.precip_type_sleet);
        return context.getString(R.string.precip_type_rain);
    }

    /**
     * WHO levels: 0-2 low, 3-5 moderate, 6-7 high, 8-10 very high, 11+ extreme.
     */
    public static String formatUvIndex(Context context, double uvIndex) {
        long uv = Math.round(uvIndex);
        // Rounds before choosing, so 2.5 counts as 3 (moderate). For 5.6: it rounds to 6, fails uv
        // < 6 and passes uv < 8, giving level 2 (high); R.array.uv_index_levels needs five
        // entries.
        int level = uv < 3 ? 0 : uv < 6 ? 1 : uv < 8 ? 2 : uv < 11 ? 3 : 4;
        return context.getResources().getStringArray(R.array.uv_index_levels)[level];
    }

    /**
     * The bearing is where the wind comes from, in degrees clockwise from north.
     */
    public static String getWindDirection(double bearing, Context context) {
        // Folds any bearing, even a negative one, into 0..360 and then picks one of 16 points
        // 22.5° wide, centred on each point. For -10: it becomes 350, 350 / 22.5 = 15.56 rounds to
        // 16, and % 16 wraps it to 0, the first name in the array.
        int point = (int) Math.round(((bearing % 360) + 360) % 360 / 22.5) % 16;
        return context.getResources().getStringArray(R.array.wind_direction_names)[point];
    }

    /**
     * moonPhase runs from 0 (new) through 0.25 (first quarter), 0.5 (full) and 0.75 (last quarter).
     */
    public static String getMoonPhaseName(double moonPhase, Context context) {
        return context.getResources().getStringArray(R.array.moon_phase_names)[moonPhaseIndex(moonPhase)];
    }

    public static int getMoonPhaseIcon(double moonPhase) {
        return MOON_PHASE_ICONS[moonPhaseIndex(moonPhase)];
    }

    private static int moonPhaseIndex(double moonPhase) {
        // Rounds to the nearest eighth, and % 8 folds the end of the cycle back to new. 0.97 * 8 =
        // 7.76 rounds to 8 and gives 0; 0.3 * 8 = 2.4 gives 2 (first quarter).
        return (int) Math.round(moonPhase * 8) % 8;
    }

    /**
     * Uses the PRESSURE_UNIT setting; an unknown or missing value shows mbar.
     */
    public static String formatPressure(Context context, double mbar) {
        Pressure unit = Pressure.valueOf(SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()));
        // hPa takes the raw value like mbar, since the two units are equal.
        double value = unit == Pressure.mmHg ? mbarToMmHg(mbar) : unit == Pressure.inHg ? mbarToInHg(mbar) : mbar;
        // inHg keeps two decimals because its values sit near 30; the others are rounded, so
        // 1013.25 mbar shows "1013". String.format uses the default locale, so the decimal
        // separator follows it.
        return (unit == Pressure.inHg ? String.format("%.2f", value) : String.valueOf(Math.round(value))) + " " + getPressureUnitLabel(context, unit);
    }

    public static String formatTemperature(long temperature) {
        // Formats with the default locale, which LocaleHelper.wrapContext sets, so the digits
        // follow that locale; no degree sign or unit is added.
        return String.format("%d", temperature);
    }

    public static String getWindSpeedUnitLabel(Context context, WindSpeed windSpeed) {
        // Any other constant, including the miles-per-hour one, shows the miles label.
        switch (windSpeed) {
            case Kmh: return context.getString(R.string.distance_km);
            case Ms: return context.getString(R.string.distance_ms);
            case Knot: return context.getString(R.string.distance_knot);
            case Fts: return context.getString(R.string.distance_fts);
            default: return context.getString(R.string.distance_mi);
        }
    }

    public static String getPressureUnitLabel(Context context, Pressure pressure) {
        switch (pressure) {
            case mmHg: return context.getString(R.string.unit_mmHg);
            case inHg: return context.getString(R.string.unit_inHg);
            case hPa: return context.getString(R.string.unit_hPa);
            default: return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationUnitLabel(Context context, Precipitation precipitation) {
        // Anything but in, including null, shows mm.
        return context.getString(precipitation == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    // ---- Dates ----

    /**
     * The date in the device's zone, in the DATE_FORMAT setting.
     */
    public static String formatDate(Context context, long millis) {
        // Uses the device zone's offset at that instant, so daylight saving is applied for the
        // given date rather than for the current one.
        return DateFormatHelper.formatDateTimeWithOffset(context, millis, TimeZone.getDefault().getOffset(millis));
    }

    /**
     * The full weekday name of a forecast time (Unix seconds) in the location's zone.
     */
    public static String getDayName(long seconds, String timeZone, Context context) {
        // The location's zone decides the day, so a time near midnight can fall on a different
        // weekday than on the device. TimeZone.getTimeZone falls back to GMT for an unknown id.
        SimpleDateFormat format = new SimpleDateFormat("EEEE", LocaleHelper.getLocale(context.getResources()));
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        // Capitalized because some locales give lower-case weekday names, such as French "lundi".
        return capitalize(format.format(seconds * 1000L));
    }

    /**
     * The DATE_FORMAT setting as a pattern. Empty or SYSTEM_DATE_FORMAT means the device's date
     * setting, or the locale's medium date pattern when that is empty.
     */
    public static String getDateFormatPattern(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // A user-chosen pattern is returned as stored; "SYSTEM_DATE_FORMAT" is matched ignoring
        // case.
        if (!pattern.isEmpty() && !pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) return pattern;
        pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        // "M-" is Joda's medium date style with no time part.
        return TextUtils.isEmpty(pattern) ? DateTimeFormat.patternForStyle("M-", LocaleHelper.getLocale(context.getResources())) : pattern;
    }

    // ---- Strings ----

    public static String capitalize(String text) {
        // Upper-cases only the first character, using the default locale; null and "" come back
        // unchanged.
        return TextUtils.isEmpty(text) ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static String encodeParam(String value) {
        try {
            // UTF-8 is always available, so the checked exception is rethrown unchecked. Spaces
            // encode as "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The form used to store and match searched names: lower case, without accents, single spaces.
     */
    public static String normalizeText(String text) {
        if (text == null) return "";
        // NFD splits letters from their accents, and removing \p{M} (combining marks) drops the
        // accents, so "São  Paulo " ends up as "sao paulo".
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Locale.US keeps lowercasing free of locale rules such as Turkish dotless i.
        return plain.toLowerCase(Locale.US).replaceAll("\\s+", " ").trim();
    }

    public static String formatResponse(String response) {
        return response == null ? null : response.trim();
    }

    // ---- Data ----

    /**
     * The country's likely language when the app offers it (R.array.key_language_support), or English when none
     * is known. Likely subtags need API 24; below it the answer is English.
     */
    public static String getLanguageByCountry(Context context, String countryCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // "und" plus a region asks ICU for the likely language there, for example BR gives
            // "pt"; countryCode must be non-null.
            String language = ULocale.addLikelySubtags(new ULocale("und", countryCode.toUpperCase(Locale.US))).getLanguage();
            // getLanguage returns the language code alone, so only bare entries such as "pt" can
            // match.
            if (Arrays.asList(context.getResources().getStringArray(R.array.key_language_support)).contains(language)) return language;
        }
        return "en";
    }

    /**
     * The whole text of an asset, or "" when it cannot be read.
     */
    public static String readAssetJson(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter (start of input) makes next() return the whole stream as one token.
            // An empty file has no token and gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * The city list of one region, e.g. assets/local_cities/GB.
     */
    public static String getLocalCitiesData(Context context, String regionCode) {
        // Upper-casing makes "gb" and "GB" read the same file.
        return readAssetJson(context, "local_cities/" + regionCode.toUpperCase(Locale.US));
    }

    /**
     * Null when the text is not a forecast.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            // A new Gson per call. Malformed JSON throws JsonSyntaxException, which becomes null.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    // ---- Icons and backgrounds ----

    /**
     * Maps a forecast.io icon name; cloudy, unknown or empty names give the cloudy icon.
     */
    public static int getWeatherIcon(String icon) {
        // Switching on a null String throws, so null is mapped to "" and takes the default branch.
        switch (icon == null ? "" : icon) {
            case "clear-day": return R.drawable.ic_weather_clear_day;
            case "clear-night": return R.drawable.ic_weather_clear_night;
            case "rain": return R.drawable.ic_weather_rain;
            case "snow": return R.drawable.ic_weather_snow;
            case "sleet": return R.drawable.ic_weather_sleet;
            case "wind": return R.drawable.ic_weather_wind;
            case "fog": return R.drawable.ic_weather_fog;
            case "partly-cloudy-day": return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night": return R.drawable.ic_weather_partly_cloudy_night;
            default: return R.drawable.ic_cloudy_max;
        }
    }

    /**
     * A summary containing "Humid" shows the humidity icon. The small form (large == false, for
     * the notification) of the cloudy icon is ic_cloudy_min.
     */
    public static int getWeatherIcon(String summary, String icon, boolean large) {
        // The case-sensitive "Humid" check looks at the summary text and wins over any icon name.
        int res = summary != null && summary.contains("Humid") ? R.drawable.humidity : getWeatherIcon(icon);
        // Only the cloudy icon has a small form; every other result is returned whatever large is.
        return large || res != R.drawable.ic_cloudy_max ? res : R.drawable.ic_cloudy_min;
    }

    public static int getPrecipTypeIcon(String precipType) {
        if ("snow".equals(precipType)) return R.drawable.ic_precip_snow;
        if ("sleet".equals(precipType)) return R.drawable.ic_precip_sleet;
        return R.drawable.ic_precip_rain;
    }

    /**
     * The home background for a forecast.io icon name; other keys (DEFAULT_BACKGROUND,
     * ADD_LOCATION_BACKGROUND) give the default picture.
     */
    public static int getBackgroundRes(String key) {
        int res = WidgetBackgroundResolver.getWidgetBackground(key);
        // Only the widget mapping's default is swapped, so each condition maps to the same picture
        // as in the widget mapping.
        return res == R.drawable.default_bg_widget ? R.drawable.bg1 : res;
    }

    /**
     * The app ships no background videos, so the live background stays off.
     */
    public static boolean isLiveBackgroundEnabled() {
        return false;
    }

    public static LiveBackgroundRes getLiveBackground(String key, Context context) {
        // The same colour and 0 are returned for every key.
        return new LiveBackgroundRes(ContextCompat.getColor(context, R.color.color_bg_partly_cloudy_day), 0);
    }

    public static void loadBackground(Context context, int drawableRes, ImageView imageView) {
        imageView.setImageResource(drawableRes);
    }

    // ---- Settings ----

    public static boolean isFahrenheit(Context context) {
        // Stored as a string, so only "true" in any case reads true; a missing value reads false
        // because parseBoolean(null) is false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean isTimeFormat12Hour(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isOngoingEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
    }

    public static boolean isDailyNotificationEnabled(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
    }

    public static boolean isLocationTrackingEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
    }

    /**
     * The app offers no full-address setting; places are named by their short form.
     */
    public static boolean useFullAddress(Context context) {
        return false;
    }

    /**
     * True once the first-run settings were saved with Done.
     */
    public static boolean isAppReady(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", context));
    }

    public static boolean isRadarDisabled() {
        return false;
    }

    public static boolean isAdRetryEnabled() {
        return true;
    }

    // ---- Device state ----

    public static boolean isLocationProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network counts as on; a missing LocationManager counts as off.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isScreenOn(Context context) {
        // isInteractive means the device is awake for interaction, which is not the same as the
        // lock screen being dismissed.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 checks existence only; an absent package throws NameNotFoundException, which
            // becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by full class name. On API 26 and later the list holds only this app's own
        // services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    // ---- Views and dialogs ----

    public static boolean isEmpty(TextView textView) {
        // Null text and "" both count as empty.
        return TextUtils.isEmpty(textView.getText());
    }

    public static boolean hasText(TextView textView) {
        return !isEmpty(textView);
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Sizes are percentages of the screen; a negative value is kept as a LayoutParams constant
     * (-1 MATCH_PARENT, -2 WRAP_CONTENT).
     */
    public static void resizeView(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet in a layout has no params; new ones start at MATCH_PARENT and are
        // overwritten below.
        if (params == null) params = new ViewGroup.LayoutParams(-1, -1);
        // 80 on a 1080-px-wide screen gives 1080 * 80 / 100 = 864; integer division drops any
        // fraction.
        params.width = widthPercent < 0 ? widthPercent : metrics.widthPixels * widthPercent / 100;
        params.height = heightPercent < 0 ? heightPercent : metrics.heightPixels * heightPercent / 100;
        view.setLayoutParams(params);
    }

    public static MaterialDialog createDialog(Context context) {
        // Built but not shown; the caller shows it. progress(true, 0) is an indeterminate spinner,
        // and cancelable(false) ignores back presses and outside taps.
        return new MaterialDialog.Builder(context).content(R.string.lbl_please_wait).progress(true, 0).cancelable(false).build();
    }

    /**
     * One progress dialog at a time; hideLoading closes it.
     */
    public static void showLoading(Context context, String message) {
        // Closes any dialog still open first, so calling this twice never leaves an untracked
        // dialog on screen.
        hideLoading();
        try {
            // If show() throws, for example when the activity is finishing, the error is logged
            // and loadingDialog stays null.
            loadingDialog = new MaterialDialog.Builder(context).content(message).progress(true, 0).show();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public static void hideLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // Cleared even when dismiss threw, so that dialog is never dismissed again from here.
        loadingDialog = null;
    }

    /**
     * Lets the activity window show over the lock screen, or stops it doing so.
     */
    public static void setOverlayState(Context context, boolean showWhenLocked) {
        // Only an activity has a window to flag; other contexts are ignored.
        if (!(context instanceof Activity)) return;
        if (showWhenLocked) ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        else ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    // ---- Widgets, services and other apps ----

    /**
     * Reloads the hourly and daily lists of one widget.
     */
    public static void notifyWidgetDataChanged(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Makes each list's remote views factory reload its data; the rest of the widget is not
        // redrawn.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /**
     * Each minute: redraws the widget clocks and the ongoing notification's time.
     */
    public static void onClockTick(Context context) {
        // Sends an update to every provider with placed widgets, so whole widgets redraw, not only
        // their clocks.
        AppUtils.refreshWidgets(context);
        // The empty intent only asks the service to rebuild the notification.
        if (isOngoingEnabled(context)) OngoingNotificationService.startOngoing(context, new Intent());
    }

    public static void stopLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreenService.class));
    }

    /**
     * Location updates run only while the current-location setting is on.
     */
    public static void refreshLocationState(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        // Starting a running service only delivers another start, and stopping a stopped one does
        // nothing, so this can run on every settings change.
        if (isLocationTrackingEnabled(context)) context.startService(intent);
        else context.stopService(intent);
    }

    public static void openCalendar(Context context) {
        // The time/<millis> path opens the calendar app at the current moment.
        startActivity(context, new Intent(Intent.ACTION_VIEW, CalendarContract.CONTENT_URI.buildUpon()
                .appendPath("time").appendPath(String.valueOf(System.currentTimeMillis())).build()));
    }

    public static void openAlarm(Context context) {
        // With no app to show alarms, the launch failure is logged by startActivity below.
        startActivity(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
    }

    /**
     * First run: the widget guide is shown over the settings screen.
     */
    public static void openOnboarding(Context context) {
        startActivity(context, new Intent(context, AppWidgetsGuideActivity.class));
    }

    private static void startActivity(Context context, Intent intent) {
        try {
            // NEW_TASK lets services and widget contexts start activities.
            // ActivityNotFoundException and other failures are logged and dropped.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
