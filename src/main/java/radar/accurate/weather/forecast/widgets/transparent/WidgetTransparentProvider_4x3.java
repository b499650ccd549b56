/*
 * Draws a three-row transparent weather widget with the same current readings as the two-row one:
 * temperatures, clock, humidity, UV index, moon phase, precipitation chance and wind. Whenever an
 * address resolves, it also calls setRemoteAdapters and notifyWidgetDataChanged for this widget
 * id. The lazily created navigator resolves the address stored for this widget id and supplies its
 * cached weather. With no cached weather, "--" placeholders show and, when due and online, a
 * refresh starts with the refresh icon swapped for its animation. updateAppWidget then pushes
 * these views, or an empty layout when no address resolves.
 */
package radar.accurate.weather.forecast.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.UtilsLib;

import java.util.TimeZone;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.widgets.WidgetAddressNavigator;
import radar.accurate.weather.forecast.widgets.WidgetPreferences;
import radar.accurate.weather.forecast.widgets.WidgetStore;
import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;

public class WidgetTransparentProvider_4x3
  extends BaseWeatherWidget
{
  /**
   * Height checks run from largest to smallest and the first that holds picks the layout; a screen
   * that meets none gets the plain 4x3 layout.
   */
  @Override
  public int getLayoutId(Context context)
  {
    if (hasLargeHeight(context)) {
      return R.layout.view_widget_transparent_4x3_note8;
    }
    if (hasMediumHeight(context)) {
      return R.layout.view_widget_transparent_4x3_s8;
    }
    if (hasMinimumHeight(context)) {
      return R.layout.view_widget_transparent_4x3_hl;
    }
    return R.layout.view_widget_transparent_4x3;
  }
  
  @Override
  public Class getWidgetClass()
  {
    return WidgetTransparentProvider_4x3.class;
  }
  
  @Override
  public int getRowCount()
  {
    return 3;
  }
  
  @Override
  public void updateWidget(Context context, AppWidgetManager manager, int appWidgetId)
  {
    // The navigator field can be unset on the first update, so it is created before the address
    // lookup.
    if (this.navigator == null) {
      this.navigator = new WidgetAddressNavigator();
    }
    // The stored position for this widget id picks the saved address; null means nothing to show.
    int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
    Address address = this.navigator.resolveAddress(context, position, appWidgetId);
    RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
    // A device-zone fallback date; later it is overwritten by the entity's zone or by a fixed
    // "EEEE, MMMM dd" pattern.
    views.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
    // The opacity preference is read without the widget id, so every widget gets the same value.
    setBackgroundAlpha(context, views, appWidgetId, WidgetPreferences.getWidgetOpacity(context));
    RemoteViews result;
    // With no address the views prepared above are not pushed, and the adapter calls below are
    // skipped too.
    if (address == null) {
      result = buildTransparentEmptyViews(context, appWidgetId);
    }
    else {
      String addressId = ApplicationModules.getAddressId(address);
      WeatherEntity entity = this.navigator.fetchWeather(context, address);
      views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
      // Non-zero while fresh data is being fetched, to show the refresh animation
      int refreshing;
      if (entity != null)
      {
        // This offset feeds formatWithOffset for the clock; the placeholder branch uses the
        // device's time unshifted.
        int offset = getTimeOffset(address, entity);
        views.setTextViewText(R.id.tv_widget_date, formatDate(context, entity.getTimezone()));
        views.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(entity.getCurrently().getSummary(), context));
        // Humidity is taken as a fraction and scaled to a percent, so 0.64 becomes 64 and shows
        // "64%".
        views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(entity.getCurrently().getHumidity() * 100.0D)) + "%");
        views.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, entity.getCurrently().getUvIndex()));
        views.setImageViewResource(R.id.iv_summary, getWeatherIcon(entity.getCurrently().getSummary(), entity.getCurrently().getIcon()));
        // The moon phase is a string from the first daily entry, parsed to a double before the
        // icon is chosen, so it must hold a number.
        views.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase())));
        // Only "C" converts. The reading is rounded only after toCelsius, so 70.6 shows 21.
        if (this.temperatureUnit.equals("C"))
        {
          views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(entity.getCurrently().getTemperature()))));
          views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(entity.getDaily().getData().get(0).getTemperatureMax()))));
          views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(entity.getDaily().getData().get(0).getTemperatureMin()))));
        }
        else
        {
          // Any unit other than "C" shows the raw reading rounded to a whole number, so 70.6 shows
          // 71.
          views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(entity.getCurrently().getTemperature()))));
          views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(entity.getDaily().getData().get(0).getTemperatureMax()))));
          views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(entity.getDaily().getData().get(0).getTemperatureMin()))));
        }
        // In 12h mode 14:05 shows as 02:05 with the day-half marker in tv_time_type; any other
        // setting shows HH:mm and empties the marker view.
        if (this.timeFormat.equals("12h"))
        {
          views.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(offset, "hh:mm"));
          views.setTextViewText(R.id.tv_time_type, DateFormatHelper.formatWithOffset(offset, "a"));
        }
        else
        {
          views.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatWithOffset(offset, "HH:mm"));
          views.setTextViewText(R.id.tv_time_type, "");
        }
        // Builds "(type) N%", where N is the probability times 100 cut toward zero, so "0.5" gives
        // "(<type>) 50%".
        StringBuilder precipText = new StringBuilder();
        precipText.append("(");
        precipText.append(WeatherFormatter.getPrecipTypeText(context, entity.getCurrently().getPrecipType()));
        precipText.append(")");
        try
        {
          precipText.append(" ");
          String probability;
          // Float.parseFloat throws on null, so a missing probability is read as "0" and shows 0%.
          if (entity.getCurrently().getPrecipProbability() == null) {
            probability = "0";
          } else {
            probability = entity.getCurrently().getPrecipProbability();
          }
          precipText.append((int)(Float.parseFloat(probability) * 100.0F));
        }
        catch (NumberFormatException e)
        {
          // On a non-numeric probability the space from the try is already in place, so the text
          // ends "(<type>)  0%" with two spaces.
          precipText.append(" 0");
        }
        precipText.append("%");
        views.setTextViewText(R.id.tv_rain_probability, precipText.toString());
        views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, entity.getCurrently().getWindSpeed()));
        // Called only when cached weather exists; the no-entity branch decides on a refresh with
        // isUpdateDue.
        refreshIfStale(context, address, entity);
        refreshing = 0;
      }
      else
      {
        refreshing = 0;
        // A refresh starts only when an update is due for this address id and the device is
        // online.
        if (WidgetStore.isUpdateDue(addressId))
        {
          if (UtilsLib.isNetworkConnect(context))
          {
            refreshWidgetData(context, address);
            refreshing = 1;
          }
        }
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        // Each text view that the entity branch fills gets "--"; the moon-phase image is not set
        // on this path.
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        // No offset exists here, so the clock uses the device's current time in the same 12h or
        // 24h format.
        if (this.timeFormat.equals("12h"))
        {
          views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
          views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        else
        {
          views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
          views.setTextViewText(R.id.tv_time_type, "");
        }
      }
      // These two calls run in both branches, after the text views are set and before the refresh
      // state and click intents.
      setRemoteAdapters(context, views, appWidgetId);
      WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
      updateRefreshState(context, appWidgetId);
      // The icon swap happens only on the refresh path; otherwise the layout's own visibility is
      // kept.
      if (refreshing != 0)
      {
        views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
      }
      // Click intents are bound last, once the address is known; the empty-address path never gets
      // here.
      bindClickIntents(context, views, appWidgetId, address);
      result = views;
    }
    manager.updateAppWidget(appWidgetId, result);
  }
}
