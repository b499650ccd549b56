/*
 * Draws a one-row transparent weather widget. It picks a layout by screen height, resolves the
 * address stored for this widget id, and fills the views from that address's cached weather or
 * with "--" placeholders. The lazily created navigator supplies both the address and the weather.
 * When no weather is cached, an update is due and the device is online, a refresh starts and the
 * refresh icon is swapped for its animation. Click intents are bound last, and updateAppWidget
 * pushes either these views or an empty layout when no address resolves.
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

public class WidgetTransparentProvider_4x1
  extends BaseWeatherWidget
{
  /**
   * Height checks run from largest to smallest and the first that holds picks the layout; a screen
   * that meets none gets the plain 4x1 layout.
   */
  @Override
  public int getLayoutId(Context context)
  {
    if (hasLargeHeight(context)) {
      return R.layout.view_widget_transparent_4x1_note8;
    }
    if (hasMediumHeight(context)) {
      return R.layout.view_widget_transparent_4x1_s8;
    }
    if (hasMinimumHeight(context)) {
      return R.layout.view_widget_transparent_4x1_hl;
    }
    return R.layout.view_widget_transparent_4x1;
  }
  
  @Override
  public Class getWidgetClass()
  {
    return WidgetTransparentProvider_4x1.class;
  }
  
  @Override
  public int getRowCount()
  {
    // Fixed at one row; the 4x2 and 4x3 providers return 2 and 3.
    return 1;
  }
  
  @Override
  public void updateWidget(Context context, AppWidgetManager manager, int appWidgetId)
  {
    // The navigator field can be unset on the first update, so it is created here before any
    // lookup uses it.
    if (this.navigator == null) {
      this.navigator = new WidgetAddressNavigator();
    }
    // The stored position for this widget id selects which saved address the navigator resolves; a
    // null address means there is nothing to show.
    int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
    Address address = this.navigator.resolveAddress(context, position, appWidgetId);
    RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
    // A device-zone date is set first as a fallback; both branches below overwrite it, with the
    // entity's zone or again with the device zone.
    views.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
    // The opacity preference is read without the widget id, so the same value is passed for every
    // widget.
    setBackgroundAlpha(context, views, appWidgetId, WidgetPreferences.getWidgetOpacity(context));
    RemoteViews result;
    // With no address the views prepared above are not pushed; a separate empty layout goes out
    // instead.
    if (address == null) {
      result = buildTransparentEmptyViews(context, appWidgetId);
    }
    else {
      String addressId = ApplicationModules.getAddressId(address);
      WeatherEntity entity = this.navigator.fetchWeather(context, address);
      // Non-zero while fresh data is being fetched, to show the refresh animation
      int refreshing = 0;
      views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
      if (entity != null)
      {
        // This offset drives the clock through formatWithOffset, while the placeholder branch
        // formats the device's current time with no offset.
        int offset = getTimeOffset(address, entity);
        views.setTextViewText(R.id.tv_widget_date, formatDate(context, entity.getTimezone()));
        views.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(entity.getCurrently().getSummary(), context));
        views.setImageViewResource(R.id.iv_summary, getWeatherIcon(entity.getCurrently().getSummary(), entity.getCurrently().getIcon()));
        // Only "C" converts. Each reading is rounded only after toCelsius, so 70.6 shows 21.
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
        // Anything other than "12h" takes the 24-hour branch. In 12h mode 14:05 shows as 02:05
        // with the day-half marker in tv_time_type; in 24h mode that view is set to empty.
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
        // Called only when cached weather exists; the no-entity branch decides on a refresh with
        // isUpdateDue instead.
        refreshIfStale(context, address, entity);
      }
      else
      {
        // A refresh starts only when an update is due for this address id and the device is
        // online; otherwise placeholders show with no animation.
        if (WidgetStore.isUpdateDue(addressId))
        {
          if (UtilsLib.isNetworkConnect(context))
          {
            refreshWidgetData(context, address);
            refreshing = 1;
          }
        }
        // There is no entity timezone or offset here, so the date and clock come from the device
        // zone and current time.
        views.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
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
      updateRefreshState(context, appWidgetId);
      // The icon swap happens only on the refresh path; otherwise the layout's own icon visibility
      // is kept.
      if (refreshing != 0)
      {
        views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
      }
      // Click intents are bound once the address is known; the empty-address path never reaches
      // this.
      bindClickIntents(context, views, appWidgetId, address);
      result = views;
    }
    manager.updateAppWidget(appWidgetId, result);
  }
}
