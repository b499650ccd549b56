/*
 * Base provider for the app's home-screen weather widgets. It builds shared RemoteViews pieces:
 * empty and transparent-empty layouts, backgrounds, date and time text, list adapters and click
 * PendingIntents. Subclasses assemble these in updateWidget. Taps come back as broadcasts to this
 * same provider class, where onReceive reads the action extra and then switches address, starts a
 * data refresh, advances the hourly or daily list, or opens the calendar, alarm or settings.
 * onUpdate loads the address count and time and temperature format before calling updateWidget for
 * each widget id. onAppWidgetOptionsChanged saves the widget's maximum height per row count in
 * shared preferences, and the height checks read it back.
 */
package radar.accurate.weather.forecast.widgets.base;

import radar.accurate.weather.forecast.helpers.AppUtils;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.SettingActivity;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.helpers.OverlayPermissionHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.helpers.WidgetBackgroundResolver;
import radar.accurate.weather.forecast.models.Event;
import radar.accurate.weather.forecast.models.WindSpeed;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.service.WidgetService;
import radar.accurate.weather.forecast.widgets.WidgetAddressNavigator;
import radar.accurate.weather.forecast.widgets.WidgetPreferences;
import radar.accurate.weather.forecast.widgets.WidgetStore;
import radar.accurate.weather.forecast.widgets.hourly.WidgetDailyService;
import radar.accurate.weather.forecast.widgets.hourly.WidgetHourlyService;

public abstract class BaseWeatherWidget extends AppWidgetProvider {

    /**
     * Created on demand in onReceive and used only for the next and previous address actions.
     */
    protected WidgetAddressNavigator navigator;
    /**
     * Either "C" or "F", set by updateFormatPrefs; it keeps the "C" default until onUpdate has run
     * it.
     */
    protected String temperatureUnit = "C";
    /**
     * Either "12h" or "24h". The empty layouts read it to choose the "hh:mm a" or "HH:mm" clock
     * pattern, so it stays at "12h" until updateFormatPrefs runs.
     */
    protected String timeFormat = "12h";
    /**
     * Number of saved addresses, refreshed at the start of each onUpdate pass before any
     * updateWidget call.
     */
    protected int addressCount = 0;

    /**
     * Layout that updateRefreshState inflates for its partial update, so it must contain both
     * refresh views.
     */
    public abstract int getLayoutId(Context context);
    /**
     * Passed to the navigator so it can update widgets of this concrete provider class.
     */
    public abstract Class getWidgetClass();
    /**
     * Selects which preference key and thresholds the height checks and onAppWidgetOptionsChanged
     * use; values outside 1 to 4 match no branch.
     */
    public abstract int getRowCount();
    /**
     * Called once per widget id from onUpdate inside its own try block, after the format fields
     * and addressCount are set.
     */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Builds a left-to-right two-stop gradient from two color resources.
     */
    private GradientDrawable createGradient(Context context, int startColorRes, int endColorRes) {

        return new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ContextCompat.getColor(context, startColorRes), ContextCompat.getColor(context, endColorRes)});
    }

    /**
     * Maps the provider's icon code to a drawable, but any label containing "Humid"
     * (case-sensitive) overrides it with the humidity icon.
     */
    protected int getWeatherIcon(String iconLabel, String iconCode) {

        int weatherIcon = WeatherFormatter.getWeatherIcon(iconCode);

        if (iconLabel.contains("Humid")) weatherIcon = R.drawable.humidity;

        return weatherIcon;
    }

    /**
     * Points the date text at a calendar broadcast and the time text at an alarm broadcast.
     * onReceive then decides whether each opens its app or the settings screen.
     */
    private void setClickIntents(Context context, RemoteViews remoteViews, int appWidgetId) {

        PendingIntent calendarPendingIntent = createBroadcastIntent(context, appWidgetId, "WIDGET_OPEN_CALENDAR");
        PendingIntent alarmPendingIntent = createBroadcastIntent(context, appWidgetId, "WIDGET_OPEN_ALARM");

        remoteViews.setOnClickPendingIntent(R.id.tv_widget_date, calendarPendingIntent);

        remoteViews.setOnClickPendingIntent(R.id.tv_widget_hour, alarmPendingIntent);
    }

    /**
     * Opens settings for the address stored for this widget. Any failure, including an id with no
     * matching address, is caught and printed, and then no activity starts.
     */
    private void openSettings(Context context, int appWidgetId) {

        try {
            String addressId = WidgetStore.getWidgetAddressId(context, appWidgetId);
            Intent intent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's intent distinct when intents
            // are compared.
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", ApplicationModules.getAddressById(context, addressId).getFormatted_address());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the UTC offset in milliseconds for the address. It starts from the entity's offset
     * in hours, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000. When the relevant zone is in
     * daylight time, the zone's raw offset plus its DST savings replaces that value, for example
     * 3,600,000 + 3,600,000 = 7,200,000. Any parse or lookup exception is logged and yields 0.
     */
    public static int getTimeOffset(Address address, WeatherEntity weatherEntity) {

        try {
            int offset;
            float offsetHours = Float.parseFloat(weatherEntity.getOffset());
            offset = (int) (offsetHours * 60.0F * 60.0F * 1000.0F);

            // The device's current location uses the phone's own default zone rather than the zone
            // id the weather data reports.
            if (address.isCurrentAddress) {

                final TimeZone tz = TimeZone.getDefault();
                final int tzOffset = tz.getRawOffset();

                // While daylight saving is active, prefer the zone's own offset
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {

                    final int daylightOffset = tzOffset + tz.getDSTSavings();

                    if (offset != daylightOffset) {
                        offset = daylightOffset;
                    }
                }
            } else {

                // TimeZone.getTimeZone falls back to GMT for an unknown id, and GMT never observes
                // daylight time, so the parsed offset is kept in that case.
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                final int tzOffset = timeZone.getRawOffset();

                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {

                    final int daylightOffset = tzOffset + timeZone.getDSTSavings();

                    if (offset != daylightOffset) {
                        offset = daylightOffset;
                    }
                }
            }

            return offset;
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return 0;
    }

    /**
     * Builds a broadcast aimed at the runtime subclass, so taps come back to this provider's
     * onReceive. The action extra carries the command that onReceive matches.
     */
    protected PendingIntent createBroadcastIntent(Context context, int appWidgetId, String action) {

        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("radar.accurate.weather.forecastWIDGET_ACTION", action);
        // Extras are ignored when Android matches PendingIntents. Appending the widget id to the
        // action makes each action and widget pair a separate PendingIntent, so
        // FLAG_UPDATE_CURRENT with the shared request code 0 does not overwrite another widget's
        // extras.
        intent.setAction(action + String.valueOf(appWidgetId));

        int requestCode = 0;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /**
     * Formats wind speed with the unit stored in preferences, which defaults to km/h. The value is
     * converted and then rounded. Any stored unit that matches none of the four named units falls
     * to the last branch, which rounds the raw speed unchanged and adds the miles label, so 12.6
     * becomes "13" plus that label.
     */
    public static String formatWindSpeed(Context context, double speed) {

        StringBuilder windSpeed = new StringBuilder();

        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            windSpeed.append(String.valueOf(Math.round(WeatherFormatter.toKmh(speed))));
            windSpeed.append(" ");
            windSpeed.append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            windSpeed.append(String.valueOf(Math.round(WeatherFormatter.toMs(speed))));
            windSpeed.append(" ");
            windSpeed.append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            windSpeed.append(String.valueOf(Math.round(WeatherFormatter.toKnots(speed))));
            windSpeed.append(" ");
            windSpeed.append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            windSpeed.append(String.valueOf(Math.round(WeatherFormatter.toFts(speed))));
            windSpeed.append(" ");
            windSpeed.append(context.getString(R.string.distance_fts));
        } else {
            windSpeed.append(String.valueOf(Math.round(speed)));
            windSpeed.append(" ");
            windSpeed.append(context.getString(R.string.distance_mi));
        }

        // The trim removes the separating space if the unit label string is empty.
        return windSpeed.toString().trim();
    }

    /**
     * Prefixes the current short day name to the date formatted in the given zone. A date of "Jan
     * 5" becomes "Mon, Jan 5", while a date that already starts with "Mon" is left as it is.
     */
    protected String formatDate(Context context, String timezone) {

        final StringBuilder format = new StringBuilder();
        String dayName = UtilsLib.getDateTime(System.currentTimeMillis(), "EEE");
        String date = DateFormatHelper.formatDateInZone(context, System.currentTimeMillis(), timezone);
        // Prefix the day name unless the formatted date already starts with it
        if (!date.startsWith(dayName)) format.append(dayName).append(", ");
        format.append(date);

        return format.toString().trim();
    }

    /**
     * Layout shown when no location is available. It still shows the date and clock in the device
     * zone, and tapping the whole widget opens settings with this widget's id.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
        // An empty icon string asks the resolver for its default background; the dark-background
        // preference can still override it.
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundResource(context, ""));

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        setClickIntents(context, remoteViews, appWidgetId);

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The widget id set as the action above keeps this PendingIntent separate for each widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;
    }

    /**
     * Connects both list views to their RemoteViewsServices, one for the daily list and one for
     * the hourly list.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void setRemoteAdapters(Context context, RemoteViews remoteViews, int appWidgetId) {

        Intent dailyServiceIntent = new Intent(context, WidgetDailyService.class);
        dailyServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Turning the intent into its own URI as data makes each widget's service intent unique.
        // Without it, Android would reuse one factory for every widget, because extras are ignored
        // when intents are compared.
        dailyServiceIntent.setData(Uri.parse(dailyServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_daily_list, dailyServiceIntent);
        remoteViews.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        Intent hourlyServiceIntent = new Intent(context, WidgetHourlyService.class);
        hourlyServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourlyServiceIntent.setData(Uri.parse(hourlyServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_hourly_list, hourlyServiceIntent);
        remoteViews.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    /**
     * Starts from the background chosen for the weather icon. When the dark-background preference
     * is on, the dark drawable is used whatever the icon.
     */
    protected int getBackgroundResource(Context context, String icon) {

        int background = WidgetBackgroundResolver.getWidgetBackground(icon);

        boolean isDarkBackground = SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false);

        if (isDarkBackground) {
            background = R.drawable.dark_widget_bg;
        }

        return background;
    }

    /**
     * Draws a solid dark rounded rectangle whose opacity comes from widgetOpacity, which runs from
     * 0 to 1, and sets it as the background bitmap. An opacity of 0.5 gives alpha round(127.5) =
     * 128. Only a missing-resource exception is caught; other exceptions propagate to the caller.
     */
    protected void setBackgroundAlpha(Context context, RemoteViews remoteViews, int appWidgetId, float widgetOpacity) {

        try {
            int cornerRadius = 50;

            radar.accurate.weather.forecast.custom.RoundedCornerDrawable roundImage = null;
            Bitmap bitmap = null;

            // Both stops use the same color, so the gradient is one flat color that the alpha then
            // fades.
            GradientDrawable primaryGradient = createGradient(context, R.color.dark, R.color.dark);

            int alpha = Math.round(widgetOpacity * 255);

            primaryGradient.setAlpha(alpha);

            bitmap = radar.accurate.weather.forecast.custom.RoundedCornerDrawable.drawableToBitmap(primaryGradient);

            Canvas canvas = new Canvas(bitmap);
            // Rounds the corners with a radius of 50 and draws the result back onto the same
            // bitmap that the widget displays.
            roundImage = new radar.accurate.weather.forecast.custom.RoundedCornerDrawable(bitmap);
            roundImage.setCornerRadius(cornerRadius);
            roundImage.draw(canvas);

            remoteViews.setImageViewBitmap(R.id.iv_background_widget, bitmap);
        } catch (Resources.NotFoundException e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Same as buildEmptyViews, but it uses the transparent layout and the user's opacity
     * background in place of a weather-based image.
     */
    public RemoteViews buildTransparentEmptyViews(Context context, int appWidgetId) {

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_empty);

        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        setClickIntents(context, remoteViews, appWidgetId);

        setBackgroundAlpha(context, remoteViews, appWidgetId, WidgetPreferences.getWidgetOpacity(context));

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;
    }

    /**
     * Wires every tappable view of a populated widget: address next and previous, refresh, list
     * item taps, date and time, the whole widget, which opens settings for this address, and the
     * settings icon, which opens the main screen.
     */
    protected void bindClickIntents(Context context, RemoteViews remoteViews, int appWidgetId, Address address) {

        PendingIntent nextIntent = createBroadcastIntent(context, appWidgetId, "radar.accurate.weather.forecastWIDGET_NEXT");
        PendingIntent previousIntent = createBroadcastIntent(context, appWidgetId, "radar.accurate.weather.forecastWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createBroadcastIntent(context, appWidgetId, "radar.accurate.weather.forecastWIDGET_REFRESH");
        // This broadcast's action extra is "fake", which matches no branch in onReceive, so
        // tapping the spinning refresh view runs no handler.
        PendingIntent refreshAnimationIntent = createBroadcastIntent(context, 11, "fake");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshAnimationIntent);

        PendingIntent hourlyNextIntent = createBroadcastIntent(context, appWidgetId, "radar.accurate.weather.forecast.WIDGET_HOURLY_NEXT");
        PendingIntent dailyNextIntent = createBroadcastIntent(context, appWidgetId, "radar.accurate.weather.forecast.WIDGET_DAILY_NEXT");

        // List items fill in this template, and its action extra routes their taps to the hourly
        // or daily next branch in onReceive.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextIntent);

        setClickIntents(context, remoteViews, appWidgetId);

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        Intent optionIntent = new Intent(context, MainActivity.class);
        optionIntent.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        optionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingOptions = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, optionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_widget_setting, pendingOptions);

        // The settings icon is shown only when the user preference enables it; the click intent is
        // attached either way.
        if (WidgetPreferences.isShowSettingOnWidget(context)) {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }
    }

    /**
     * Asks WidgetService to reload weather for this address. The extra marks the request as a
     * refresh, and the service finds the address through its id. Failures are logged and not
     * rethrown.
     */
    protected void refreshWidgetData(Context context, Address address) {

        try {
            String addressId = ApplicationModules.getAddressId(address);

            DebugLog.loge("");

            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra("radar.accurate.weather.forecastWIDGET_REFRESH", "radar.accurate.weather.forecastWIDGET_REFRESH");
            intent.putExtra("ADDRESS_ID", addressId);

            WidgetService.startWidgetUpdate(context, intent);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Starts a refresh only when all three inputs exist, the store says an update is due for this
     * address, a network connection exists, and the data is at least 30 minutes (1,800,000 ms)
     * old. For example, data updated 40 minutes ago gives 2,400,000 ms, which qualifies. Math.abs
     * also treats a timestamp 30 minutes or more in the future as stale.
     */
    protected void refreshIfStale(Context context, Address address, WeatherEntity weatherEntity) {

        if (context == null || address == null || weatherEntity == null) return;

        String addressId = ApplicationModules.getAddressId(address);

        if (WidgetStore.isUpdateDue(addressId) && UtilsLib.isNetworkConnect(context)) {

            long staleAfterMillis = 30L * 60L * 1000L;

            if (Math.abs(System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= staleAfterMillis) {
                refreshWidgetData(context, address);
            }
        }
    }

    /**
     * Swaps the static refresh icon for its animated version while this widget has a cached
     * address id, which the refresh branch of onReceive sets. A partial update changes only these
     * two visibilities and leaves the rest of the widget as it is.
     */
    protected void updateRefreshState(Context context, int appWidgetId) {

        int layoutId = getLayoutId(context);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

        if (WidgetStore.hasCachedAddressId(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Height threshold checks per row count: 89, 198, 308 and 417. Saved heights default to 1, so
     * this is false until a resize has been recorded, except that models starting with "SM-G950F"
     * pass for one or two rows. Row counts outside 1 to 4 return false.
     */
    protected boolean hasMinimumHeight(Context context) {

        String deviceModel = android.os.Build.MODEL;

        if (getRowCount() == 1) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);

            if (rowHeight >= 89) {
                return true;
            } else if (deviceModel.startsWith("SM-G950F")) {
                return true;
            }
        } else if (getRowCount() == 2) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);

            if (rowHeight >= 198) {
                return true;
            } else if (deviceModel.startsWith("SM-G950F")) {
                return true;
            }
        } else if (getRowCount() == 3) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);

            if (rowHeight >= 308) return true;
        } else if (getRowCount() == 4) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);

            if (rowHeight >= 417) return true;
        }

        return false;
    }

    /**
     * Thresholds 100, 224, 345 and 468 match those onAppWidgetOptionsChanged uses for the
     * large-resolution flag.
     */
    protected boolean hasMediumHeight(Context context) {

        if (getRowCount() == 1) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);

            if (rowHeight >= 100) return true;

        } else if (getRowCount() == 2) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);

            if (rowHeight >= 224) return true;
        } else if (getRowCount() == 3) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);

            if (rowHeight >= 345) return true;
        } else if (getRowCount() == 4) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);

            if (rowHeight >= 468) return true;
        }

        return false;
    }

    /**
     * The highest tier: 125, 252 is not used here; the thresholds are 125, 270, 415 and 560 for
     * one to four rows.
     */
    protected boolean hasLargeHeight(Context context) {

        if (getRowCount() == 1) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);

            if (rowHeight >= 125) return true;

        } else if (getRowCount() == 2) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);

            if (rowHeight >= 270) return true;

        } else if (getRowCount() == 3) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);

            if (rowHeight >= 415) return true;
        } else if (getRowCount() == 4) {

            int rowHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);

            if (rowHeight >= 560) return true;
        }

        return false;
    }

    /**
     * Caches the user's clock and temperature choices in the fields that the view builders read;
     * onUpdate calls it before any widget is drawn.
     */
    protected void updateFormatPrefs(Context context) {

        if (WeatherFormatter.isTimeFormat12Hour(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherFormatter.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle extras) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, extras);

        context = LocaleHelper.wrapContext(context);

        // The platform's maximum-height option for the resized widget.
        int rowHeight = (Integer) extras.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // The key depends only on the row count, not on the widget id, so the latest resize of any
        // widget with that row count sets the value for all of them. Each branch also sets the
        // shared large-resolution flag with the same thresholds as hasMediumHeight.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", rowHeight);
            if (rowHeight >= 100) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", rowHeight);
            if (rowHeight >= 224) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", rowHeight);
            if (rowHeight >= 345) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", rowHeight);
            if (rowHeight >= 468) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        }

        // Redraws all widgets so that layouts depending on height pick up the new value.
        AppUtils.refreshWidgets(context);

        DebugLog.loge("\n---------------\nRow: " + getRowCount() + "\nmaxHeight: " + rowHeight + "\n---------------");
    }

    /**
     * When the last widget of this provider is removed, it asks listeners to check the auto-start
     * manager, but only if the helper says that check is needed.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (OverlayPermissionHelper.shouldCheckAutoStart(context))
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);

    }

    /**
     * Posts the same auto-start check event when the first widget of this provider is added.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (OverlayPermissionHelper.shouldCheckAutoStart(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    /**
     * super handles the standard widget broadcasts first. Custom handling runs only for intents
     * that carry the action extra from createBroadcastIntent; anything else returns after super.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (intent == null || intent.getExtras() == null) return;

        final Bundle extras = intent.getExtras();

        String action = "";
        // Stays -1 when the broadcast carries no widget id.
        int appWidgetId = -1;

        if (extras.containsKey("radar.accurate.weather.forecastWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("radar.accurate.weather.forecastWIDGET_ACTION", ""));
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        if (action.isEmpty()) return;

        DebugLog.loge("[" + appWidgetId + "]: " + action);

        if (navigator == null) navigator = new WidgetAddressNavigator();

        if (action.equals("radar.accurate.weather.forecastWIDGET_NEXT")) {
            navigator.showNextAddress(context, appWidgetId, getWidgetClass());
        }

        if (action.equals("radar.accurate.weather.forecastWIDGET_PREVIOUS")) {
            navigator.showPreviousAddress(context, appWidgetId, getWidgetClass());
        }

        if (action.equals("radar.accurate.weather.forecastWIDGET_REFRESH")) {

            // The refresh branch looks up the address by its stored id and clears its update-due
            // mark. It then caches the id before updateRefreshState, so the partial update shows
            // the animated refresh icon, and starts the service. An address id with no match
            // leaves the views untouched.
            String addressId = WidgetStore.getWidgetAddressId(context, appWidgetId);

            WidgetStore.clearUpdateMark(addressId);

            DebugLog.loge("address_id: " + addressId);

            Address address = ApplicationModules.getAddressByName(context, addressId);

            if (address != null) {

                WidgetStore.cacheAddressId(appWidgetId, ApplicationModules.getAddressId(address));

                refreshWidgetData(context, address);
                updateRefreshState(context, appWidgetId);
            }
        }

        if (action.equals("radar.accurate.weather.forecast.WIDGET_HOURLY_NEXT")) {
            // Records which widget's hourly list should advance, then tells the list to reload so
            // its factory can read that mark.
            WidgetStore.hourlyNextIds.add(String.valueOf(appWidgetId));
            WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
        }

        if (action.equals("radar.accurate.weather.forecast.WIDGET_DAILY_NEXT")) {
            WidgetStore.dailyNextIds.add(String.valueOf(appWidgetId));
            WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
        }

        // A preference decides whether a date tap opens the calendar app or this widget's
        // settings; time taps below follow the same rule with the alarm app.
        if (action.equals("WIDGET_OPEN_CALENDAR")) {
            if (WidgetPreferences.isOpenCalendarOnDateClick(context)) {
                WeatherFormatter.openCalendar(context);
            } else {
                openSettings(context, appWidgetId);
            }
        }

        if (action.equals("WIDGET_OPEN_ALARM")) {
            if (WidgetPreferences.isOpenAlarmOnTimeClick(context)) {
                WeatherFormatter.openAlarm(context);
            } else {
                openSettings(context, appWidgetId);
            }
        }
    }

    /**
     * Does nothing until the app reports itself ready. Otherwise it wraps the context in the
     * chosen locale, loads shared state once, and updates each widget separately so that one
     * failing widget does not stop the others.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if (!WeatherFormatter.isAppReady(context)) return;

        context = LocaleHelper.wrapContext(context);

        List<Address> addresses = ApplicationModules.getAddressList(context);

        addressCount = addresses.size();

        updateFormatPrefs(context);

        for (int appWidgetId : appWidgetIds) {

            DebugLog.logd("appWidgetId: " + appWidgetId);

            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
