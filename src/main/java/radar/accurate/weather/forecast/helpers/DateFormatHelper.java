/*
 * Formats instants as text in a chosen time zone, given either as a fixed offset in milliseconds
 * or as a zone id. The pattern-based methods use Joda-Time formatters, some with the locale
 * LocaleHelper returns. formatDateTimeWithOffset and formatDateInZone instead follow the
 * DATE_FORMAT preference, using either the system date setting or a stored custom pattern.
 * formatDateWithDay combines two of them to prefix a weekday. Each of the others catches its own
 * exceptions, logs them and returns an empty string, which formatDateWithDay relies on.
 */
package radar.accurate.weather.forecast.helpers;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatHelper {

    /**
     * Formats the current time in a fixed zone of offset milliseconds, in the default locale since
     * none is set. For example, offset 3_600_000 (one hour) with pattern "HH:mm" at 12:00 UTC
     * gives "13:00". An invalid pattern or out-of-range offset is caught and gives "".
     */
    public static String formatWithOffset(int offset, String inputFormat) {
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern(inputFormat);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            long millis = System.currentTimeMillis();
            DateTime dateTime = new DateTime(millis, zone);
            return dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Same as formatWithOffset, but for the given instant instead of the current time.
     */
    public static String formatMillisWithOffset(long millis, int offset, String inputFormat) {
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern(inputFormat);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(millis, zone);
            return dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Joins a weekday abbreviation to the date in the user's chosen format, adding the day only
     * when the date text doesn't already start with it. For example, day "Mon" and date "Jan 5,
     * 2015" give "Mon, Jan 5, 2015", while a date already starting with "Mon" stays unchanged. If
     * the day lookup failed and returned "", startsWith is true and no prefix is added.
     */
    public static String formatDateWithDay(Context context, int timeZoneOffset) {
        StringBuilder sb = new StringBuilder();
        String day = formatDateWithPatternAndOffset(context, System.currentTimeMillis(), timeZoneOffset, "EEE");
        String date = formatDateTimeWithOffset(context, System.currentTimeMillis(), timeZoneOffset);
        if (!date.startsWith(day)) {
            sb.append(day).append(", ");
        }
        sb.append(date);

        return sb.toString().trim();
    }

    /**
     * Formats the current time with pattern in the offset zone, using LocaleHelper's locale so
     * names printed by EEE or MMM come out in that language.
     */
    public static String formatDateWithPattern(Context context,
                                               int offset, String pattern) {
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern(pattern);
            dtf = dtf.withLocale(LocaleHelper.getLocale(context.getResources()));

            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            long millis = System.currentTimeMillis();
            DateTime dateTime = new DateTime(millis, zone);
            return dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Chooses among three formats by the DATE_FORMAT preference. An empty or SYSTEM_DATE_FORMAT
     * value (in any case) uses the device's date-format setting, or the medium date format when
     * that setting is empty. Any other value is treated as a Joda pattern, and a malformed one
     * ends in the catch and yields "".
     */
    public static String formatDateTimeWithOffset(Context context,
                                                  long millis, int offset) {
        try {
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(millis, zone);

            String formatInfo = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (formatInfo.isEmpty() ||
                    formatInfo.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                //System format
                String strDateFormat = Settings.System.getString(context.getContentResolver(),
                        Settings.System.DATE_FORMAT);

                if (!TextUtils.isEmpty(strDateFormat)) {
                    SimpleDateFormat format = new SimpleDateFormat(strDateFormat, LocaleHelper.getLocale(context.getResources()));
                    // java.text formatters take a java.util.TimeZone, so the Joda zone is
                    // converted. Without this they would print in the device's default zone
                    // instead of the requested offset.
                    format.setTimeZone(zone.toTimeZone());
                    return format.format(dateTime.getMillis()).trim();
                }
                // Fallback when the system setting is unset: the platform's medium-style date for
                // the current locale.
                java.text.DateFormat medium = DateFormat.getMediumDateFormat(context.getApplicationContext());
                medium.setTimeZone(zone.toTimeZone());
                return medium.format(dateTime.getMillis()).trim();
            }

            //Custom format
            DateTimeFormatter dtf = DateTimeFormat.forPattern(formatInfo);
            dtf = dtf.withLocale(LocaleHelper.getLocale(context.getResources()));
            return dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Formats millis rather than the current time, with the given pattern, LocaleHelper's locale
     * and the offset. formatDateWithDay uses it with "EEE" to get the weekday.
     */
    public static String formatDateWithPatternAndOffset(Context context,
                                                        long millis, int offset, String pattern) {
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern(pattern);
            dtf = dtf.withLocale(LocaleHelper.getLocale(context.getResources()));

            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(millis, zone);
            return dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Same choice of format as formatDateTimeWithOffset, but the zone comes from an id string.
     * TimeZone.getTimeZone maps an unknown id to GMT, so a bad id formats in GMT instead of
     * failing.
     */
    public static String formatDateInZone(Context context,
                                          long millis, String timeZone) {
        try {
            DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZone));
            DateTime dateTime = new DateTime(millis, zone);

            String formatInfo = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (formatInfo.isEmpty() ||
                    formatInfo.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                //System format
                String strDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);

                if (!TextUtils.isEmpty(strDateFormat)) {
                    SimpleDateFormat format = new SimpleDateFormat(strDateFormat, LocaleHelper.getLocale(context.getResources()));
                    format.setTimeZone(zone.toTimeZone());
                    return format.format(dateTime.getMillis()).trim();
                }
                java.text.DateFormat medium = DateFormat.getMediumDateFormat(context.getApplicationContext());
                medium.setTimeZone(zone.toTimeZone());
                return medium.format(dateTime.getMillis()).trim();
            }

            //Custom format
            DateTimeFormatter dtf = DateTimeFormat.forPattern(formatInfo);
            dtf = dtf.withLocale(LocaleHelper.getLocale(context.getResources()));
            return dtf.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }
}
