/*
 * Builds and shows three weather dialogs from cached views: current conditions, a single forecast
 * day or hour, and a detail panel for current conditions. Each show method inflates its own layout
 * only when its root field is still null and keeps the looked-up child views in fields. On later
 * calls it detaches the cached root from its previous parent, refills it, and attaches it to a new
 * untitled, full-width, centered Dialog. Temperatures are shown as stored when the Fahrenheit
 * preference is set and converted otherwise. Wind speed, pressure and precipitation are converted
 * according to unit strings read from SharedPreference.
 */
package radar.accurate.weather.forecast.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.Precipitation;
import radar.accurate.weather.forecast.models.Pressure;
import radar.accurate.weather.forecast.models.WindSpeed;
import radar.accurate.weather.forecast.models.weather.Currently;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;

/**
 * The view cache lives in the instance, so callers must keep and reuse one instance for layouts to
 * be inflated only once; a new instance inflates everything again. Views are created with the
 * Context of the first call to each show method and are reused with any later Context.
 */
public class WeatherDetailDialogs {
  /**
   * Root of the current-conditions layout. It stays null until the first showCurrentlyDialog call,
   * and that null check is the only thing that decides whether the child fields below get looked
   * up.
   */
  private View currentlyView;
  /**
   * Root of the day/hour item layout; filled lazily by showItemDialog in the same way as
   * currentlyView.
   */
  private View itemView;
  /**
   * Root of the detail layout; filled lazily by showDetailDialog.
   */
  private View detailView;

  // Currently dialog views
  private TextView currentDateText;
  private TextView currentHourText;
  private TextView currentTemperatureText;
  private TextView currentTemperatureUnitText;
  private TextView currentMaxTempText;
  private TextView currentMinTempText;
  /**
   * In showCurrentlyDialog this view first gets the rain text and then the wind-speed text, so
   * once that method finishes it shows the wind speed.
   */
  private TextView currentRainText;
  /**
   * Holds the wind direction from getWindDirection, not a speed.
   */
  private TextView currentWindText;
  private TextView currentSummaryText;
  private ImageView currentSummaryIcon;
  private ImageView currentCloseButton;
  private View currentContainer;

  // Detail dialog views
  private TextView detailHumidityText;
  private TextView detailRainText;
  private TextView detailPrecipitationText;
  private TextView detailApparentTempText;
  private TextView detailSunriseText;
  private TextView detailDewPointText;
  private TextView detailCloudCoverText;
  private TextView detailUvIndexText;
  private TextView detailPressureText;
  private TextView detailSunsetText;
  private TextView detailMoonPhaseText;
  private ImageView detailWeatherIcon;
  private ImageView detailMoonIcon;
  private ImageView detailCloseButton;

  // Item dialog views
  TextView itemSummaryText;
  /**
   * These item fields have package-private access, unlike the private currently and detail fields.
   * They hold null until showItemDialog first inflates itemView.
   */
  TextView itemTimeText;
  TextView itemDateText;
  TextView itemHumidityText;
  TextView itemChanceOfRainText;
  TextView itemPrecipitationText;
  TextView itemWindSpeedText;
  /**
   * Shows apparent temperature: the daily maximum in day mode and the hourly value in hour mode.
   */
  TextView itemWindChillText;
  TextView itemDewPointText;
  TextView itemCloudCoverText;
  TextView itemPressureText;
  ImageView itemWeatherIcon;
  TextView itemTemperatureText;
  TextView itemMinTempText;
  TextView itemMaxTempText;
  TextView itemWindDirectionText;
  /**
   * Made visible in day mode but always set to an empty string there; hidden in hour mode.
   */
  TextView itemDayText;
  /**
   * Only hour mode writes this unit label, so in day mode it keeps whatever an earlier hourly call
   * set, or the layout's default.
   */
  TextView itemTempUnitText;
  /**
   * Holds the single temperature; shown only in hour mode.
   */
  LinearLayout itemTemperatureLayout;
  /**
   * Holds min and max; shown only in day mode.
   */
  LinearLayout itemMinMaxLayout;
  TextView itemOzoneText;
  TextView itemUvIndexText;
  TextView itemMoonPhaseText;
  View itemCloseButton;

  /**
   * Fills and shows the current-conditions dialog. Any exception thrown while filling, including a
   * null dayData or a null summary, is caught at the end of the method, and the dialog is
   * then not shown.
   */
  public void showCurrentlyDialog(final Context context, Currently currently, int timeOffset,
      DataDay dayData) {
    // Assigned only inside the try below, and read only after that assignment.
    int icon;
    // Inflation and the lookups sit outside the try, so a failure here reaches the caller instead
    // of being swallowed by the catch at the end.
    if (currentlyView == null) {
      // Inflate the dialog layout
      currentlyView = LayoutInflater.from(context)
          .inflate(R.layout.dialog_detail_currently, null);
      currentDateText = currentlyView.findViewById(R.id.tvDate);
      currentHourText = currentlyView.findViewById(R.id.tvHour);
      currentTemperatureText = currentlyView.findViewById(R.id.tvTemperature);
      currentTemperatureUnitText = currentlyView.findViewById(R.id.tvTypeTemperature);
      currentMaxTempText = currentlyView.findViewById(R.id.tvMaxTemperature);
      currentMinTempText = currentlyView.findViewById(R.id.tvMinTemperature);
      currentRainText = currentlyView.findViewById(R.id.tv_rain_probability);
      currentWindText = currentlyView.findViewById(R.id.tvWind);
      currentSummaryText = currentlyView.findViewById(R.id.tvSummary);
      currentSummaryIcon = currentlyView.findViewById(R.id.iv_summary);
      currentCloseButton = currentlyView.findViewById(R.id.iv_close_dialog);
      currentContainer = currentlyView.findViewById(R.id.rl_dialog_container);
    }

    try {
      // If the view already has a parent, remove it from the parent
      if (currentlyView.getParent() != null) {
        ((ViewGroup) currentlyView.getParent()).removeAllViews();
      }

      // The icon is picked from the icon string of currently, then possibly replaced by the
      // humidity drawable just below.
      icon = WeatherFormatter.getWeatherIcon(currently.getIcon());

      // Set the appropriate weather icon
      // A summary containing "Humid" replaces the mapped icon with the humidity drawable. The
      // match is case-sensitive.
      if (currently.getSummary().contains("Humid")) {
        icon = R.drawable.humidity;
      }
      currentSummaryIcon.setImageResource(icon);

      // Set date and time
      currentDateText.setText(DateFormatHelper.formatDateWithDay(context, timeOffset));

      // Any stored value other than "true" means 24-hour "HH:mm". A 12-hour setting uses "hh:mm
      // a", so 14:05 becomes 02:05 followed by the locale's PM marker.
      if (!is12HourFormat(context)) {
        currentHourText.setText(
            DateFormatHelper.formatWithOffset(timeOffset, "HH:mm"));
      } else {
        currentHourText.setText(
            DateFormatHelper.formatWithOffset(timeOffset, "hh:mm a"));
      }

      // Set summary
      currentSummaryText.setText(
          WeatherFormatter.translateSummary(currently.getSummary(), context));

      // Set temperatures
      if (isFahrenheit(context)) {
        // Fahrenheit values are only rounded, for example 72.6 shows as "73".
        currentTemperatureText.setText(Math.round(currently.getTemperature()) + "");
        currentMinTempText.setText(Math.round(dayData.getTemperatureMin()) + "");
        currentMaxTempText.setText(Math.round(dayData.getTemperatureMax()) + "");
        currentTemperatureUnitText.setText("F");
      } else {
        // A rounded Celsius value from 1 to 9 gets a leading zero, so 7 shows as "07". Values of
        // 0, 10 and above, and negatives such as -3, go through the else branch unchanged. Both
        // operands of & are evaluated, and each one converts the same temperature.
        if (Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10 &
            Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0) {
          currentTemperatureText.setText("0" + Math.round(
              WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())));
        } else {
          currentTemperatureText.setText(
              Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()))
                  + "");
        }
        // Min and max come from dayData, not currently, so a null dayData throws here in Celsius
        // mode, and on the line above in Fahrenheit mode.
        currentMinTempText.setText(Math.round(WeatherFormatter
            .fahrenheitToCelsius(dayData.getTemperatureMin())) + "");
        currentMaxTempText.setText(Math.round(WeatherFormatter
            .fahrenheitToCelsius(dayData.getTemperatureMax())) + "");
        currentTemperatureUnitText.setText("C");
      }

      // Set rain probability
      StringBuilder rainBuilder = new StringBuilder();
      // Builds "(type) N%", where type comes from getPrecipTypeText. A stored probability of "0.5"
      // gives 50, so the result is "(type) 50%".
      rainBuilder.append("(")
          .append(WeatherFormatter
              .getPrecipTypeText(context, currently.getPrecipType()))
          .append(")");
      // A null probability is parsed as "0". A non-numeric or empty string throws
      // NumberFormatException, which is caught so the number part becomes " 0". Either way the
      // text ends in "%".
      try {
        rainBuilder.append(" ")
            .append((int) (Float.parseFloat(currently.getPrecipProbability() == null
                ? "0"
                : currently.getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        rainBuilder.append(" 0");
      }
      rainBuilder.append("%");
      currentRainText.setText(rainBuilder.toString().trim());

      // Set wind speed
      StringBuilder windBuilder = new StringBuilder();
      // The wind unit preference is read again for each comparison, with Kmh as its default. The
      // order is Kmh, Ms, Knot, Fts.
      if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
        windBuilder.append(String.valueOf(Math.round(WeatherFormatter.toKmh(
            currently.getWindSpeed())))).append(" ").append(
            context.getString(R.string.distance_km));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
        windBuilder.append(String.valueOf(Math.round(WeatherFormatter.toMs(
            currently.getWindSpeed())))).append(" ").append(
            context.getString(R.string.distance_ms));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
        windBuilder.append(String.valueOf(Math.round(WeatherFormatter.toKnots(
            currently.getWindSpeed())))).append(" ").append(
            context.getString(R.string.distance_knot));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
        windBuilder.append(String.valueOf(Math.round(WeatherFormatter.toFts(
            currently.getWindSpeed())))).append(" ").append(
            context.getString(R.string.distance_fts));
      } else {
        // Any stored unit matching none of the four names lands here: the raw wind speed, rounded,
        // labelled with the distance_mi string.
        windBuilder.append(String.valueOf(Math.round(currently.getWindSpeed())))
            .append(" ").append(context.getString(R.string.distance_mi));
      }

      // Set wind direction
      currentWindText.setText(
          WeatherFormatter.getWindDirection(currently.getWindBearing(), context));

      // The wind speed replaces the rain probability text
      currentRainText.setText(windBuilder.toString());

      // Build and show the dialog
      final Dialog dialog = new Dialog(context);
      // Window features must be requested before content is set on the dialog, so this call has to
      // come before setContentView.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(currentlyView);
      dialog.show();

      // The window attributes are changed after show(). The current attributes are copied first so
      // that only width, height and gravity are overridden.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(dialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      // LinearLayout.LayoutParams inherits WRAP_CONTENT from ViewGroup.LayoutParams, so this is
      // the same constant used for window sizing.
      lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      lp.gravity = Gravity.CENTER;

      dialog.getWindow().setAttributes(lp);

      // A View holds one click listener, so each call replaces the previous one. The close button
      // therefore dismisses only the dialog created by the latest call.
      currentCloseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            dialog.dismiss();
          } catch (Exception e) {
            DebugLog.loge(e);
          }
        }
      });
    } catch (Exception e) {
      // Any failure before show() leaves the views partly refilled and displays no dialog. The
      // exception is only printed here, unlike showDetailDialog, which logs through DebugLog.
      e.printStackTrace();
    }
  }

  /**
   * Fills and shows the daily or hourly item dialog. A non-null dayData takes precedence, and
   * hourData is used only when dayData is null. If both are null, only the icon is set,
   * and the reused views keep whatever the previous call wrote. Unlike the other two methods,
   * nothing here is wrapped in a try, so exceptions reach the caller.
   */
  public void showItemDialog(final Context context, DataDay dayData, DataHour hourData,
      int timeOffset, String dateFormat, String moonPhase) {
    // This default is what gets displayed when both dayData and hourData are null.
    int icon = R.drawable.ic_cloudy_max;
    // Same lazy inflation as the other dialogs; it runs outside any try, like everything else in
    // this method.
    if (itemView == null) {
      // Inflate the dialog layout
      itemView = LayoutInflater.from(context)
          .inflate(R.layout.dialog_weather_detail_item, null);
      itemSummaryText = itemView.findViewById(R.id.tv_summary_item);
      itemTimeText = itemView.findViewById(R.id.tvTimeHour);
      itemDateText = itemView.findViewById(R.id.tvDateHourly);
      itemHumidityText = itemView.findViewById(R.id.tvHumidity);
      itemChanceOfRainText = itemView.findViewById(R.id.tv_chance_of_rain);
      itemPrecipitationText = itemView.findViewById(R.id.tvPrecipitation);
      itemWindSpeedText = itemView.findViewById(R.id.tvWidSpeed);
      itemWindChillText = itemView.findViewById(R.id.tvWillChill);
      itemDewPointText = itemView.findViewById(R.id.tvDewPoint);
      itemCloudCoverText = itemView.findViewById(R.id.tvCloudCover);
      itemPressureText = itemView.findViewById(R.id.tvPressure);
      itemWeatherIcon = itemView.findViewById(R.id.ivWeather);
      itemTemperatureText = itemView.findViewById(R.id.tvTemperature);
      itemMinTempText = itemView.findViewById(R.id.tvMinTemperature);
      itemMaxTempText = itemView.findViewById(R.id.tvMaxTemperature);
      itemWindDirectionText = itemView.findViewById(R.id.tvWindDrect);
      itemDayText = itemView.findViewById(R.id.tvDay);
      itemTempUnitText = itemView.findViewById(R.id.tvTypeTemperature);
      itemTemperatureLayout = itemView.findViewById(R.id.llTemperature);
      itemMinMaxLayout = itemView.findViewById(R.id.llMinMaxTemperature);
      itemOzoneText = itemView.findViewById(R.id.tv_ozone);
      itemUvIndexText = itemView.findViewById(R.id.tv_uv_index);
      itemMoonPhaseText = itemView.findViewById(R.id.tv_moon_phases);
      itemCloseButton = itemView.findViewById(R.id.iv_close_dialog);
    }

    // Prints up to five fraction digits, at least one integer digit, and no trailing zeros. For
    // example, 0.1234567 becomes "0.12346" and 2.0 becomes "2".
    DecimalFormat decimalFormat = new DecimalFormat("#0.#####");
    if (dayData != null) {
      // The daily branch shows min and max and hides the single temperature, and the hourly branch
      // does the reverse. Both branches set all three visibilities, and the single temperature's,
      // because the views are shared between the two modes.
      itemDayText.setVisibility(View.VISIBLE);
      itemTemperatureLayout.setVisibility(View.GONE);
      itemMinMaxLayout.setVisibility(View.VISIBLE);

      // Set temperatures and other weather info
      if (isFahrenheit(context)) {
        // Day mode uses getApparentTemperatureMax for the apparent temperature, since a day has no
        // single value.
        itemWindChillText.setText(String.valueOf(
            Math.round(dayData.getApparentTemperatureMax())));
        itemDewPointText.setText(String.valueOf(Math.round(dayData.getDewPoint())));
        itemMaxTempText.setText(String.valueOf(Math.round(dayData.getTemperatureMax())));
        itemMinTempText.setText(String.valueOf(Math.round(dayData.getTemperatureMin())));
      } else {
        itemWindChillText.setText(String.valueOf(Math.round(
            WeatherFormatter.fahrenheitToCelsius(dayData.getApparentTemperatureMax()))));
        itemDewPointText.setText(String.valueOf(Math.round(
            WeatherFormatter.fahrenheitToCelsius(dayData.getDewPoint()))));
        itemMaxTempText.setText(String.valueOf(Math.round(
            WeatherFormatter.fahrenheitToCelsius(dayData.getTemperatureMax()))));
        itemMinTempText.setText(String.valueOf(Math.round(
            WeatherFormatter.fahrenheitToCelsius(dayData.getTemperatureMin()))));
      }

      // Set precipitation
      if (SharedPreference.getString(context, "PRECIPITATION_UNIT",
          Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        itemPrecipitationText.setText(
            String.valueOf(decimalFormat.format(WeatherFormatter.inchToMm(dayData.getPrecipIntensity()))
                + " "
                + context.getString(R.string.unit_mm)));
      } else {
        itemPrecipitationText.setText(decimalFormat.format(dayData.getPrecipIntensity()) + " "
            + context.getString(R.string.unit_in));
      }

      // The pressure unit defaults to mbar. mmHg and inHg are converted. hPa and any unrecognised
      // value both show the raw pressure rounded, and differ only in the unit label.
      if (SharedPreference.getString(context, "PRESSURE_UNIT",
          Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        itemPressureText.setText(
            String.valueOf(Math.round(WeatherFormatter.mbarToMmHg(dayData.getPressure())))
                + " "
                + context.getString(R.string.unit_mmHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT",
          Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        // %.2f keeps two decimals and uses the default locale, so 29.921 prints as "29.92", or
        // with a comma separator in locales that use one.
        itemPressureText.setText(
            String.format("%.2f", WeatherFormatter.mbarToInHg(dayData.getPressure()))
                + " "
                + context.getString(R.string.unit_inHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT",
          Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        itemPressureText.setText(String.valueOf(Math.round(dayData.getPressure()))
            + " "
            + context.getString(R.string.unit_hPa));
      } else {
        itemPressureText.setText(String.valueOf(Math.round(dayData.getPressure()))
            + " "
            + context.getString(R.string.unit_mbar));
      }

      // The same four-way wind unit chain as in showCurrentlyDialog, with the same miles fallback
      // for unknown values.
      if (SharedPreference
          .getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Kmh.toString())) {
        itemWindSpeedText.setText(
            Math.round(WeatherFormatter.toKmh(dayData.getWindSpeed()))
                + " "
                + context.getString(R.string.distance_km));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
        itemWindSpeedText.setText(
            Math.round(WeatherFormatter.toMs(dayData.getWindSpeed()))
                + " "
                + context.getString(R.string.distance_ms));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
        itemWindSpeedText.setText(
            Math.round(WeatherFormatter.toKnots(dayData.getWindSpeed()))
                + " "
                + context.getString(R.string.distance_knot));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
        itemWindSpeedText.setText(
            Math.round(WeatherFormatter.toFts(dayData.getWindSpeed()))
                + " "
                + context.getString(R.string.distance_fts));
      } else {
        itemWindSpeedText.setText(
            Math.round(dayData.getWindSpeed())
                + " "
                + context.getString(R.string.distance_mi));
      }

      // The cast truncates toward zero, so 5.7 displays as 5. formatUvIndex still receives the
      // unrounded 5.7, giving text like "5 (label)".
      int uvValue = (int) dayData.getUvIndex();
      String label = WeatherFormatter.formatUvIndex(context, dayData.getUvIndex());
      itemUvIndexText.setText(uvValue + " (" + label + ")");

      // Cloud cover is a fraction scaled to percent, so 0.456 rounds to 46 and shows as "46 %".
      // The detail dialog writes the same value without the space.
      itemCloudCoverText.setText(
          Math.round(dayData.getCloudCover() * 100) + " " + "%");

      // The day name is formatted from the raw time together with the caller's dateFormat string.
      String date = WeatherFormatter.getDayName(dayData.getTime(), dateFormat, context);

      itemSummaryText.setText(
          WeatherFormatter.translateSummary(dayData.getSummary(), context));
      // Cleared because day mode shows the day name in itemDateText instead.
      itemDayText.setText("");
      itemDateText.setText(date);
      // In day mode the time field shows a date, using the pattern from getDateFormatPattern.
      // Multiplying by 1000L converts seconds to milliseconds and makes the product a long, so
      // large second counts do not overflow int.
      itemTimeText.setText(DateFormatHelper.formatDateWithPatternAndOffset(
          context,
          dayData.getTime() * 1000L,
          timeOffset,
          WeatherFormatter.getDateFormatPattern(context)));
      // Humidity is a fraction scaled to percent: 0.83 shows as "83 %".
      itemHumidityText.setText(Math.round(dayData.getHumidity() * 100) + " %");
      // Hidden together with itemTemperatureLayout so that only the min/max pair is visible in day
      // mode.
      itemTemperatureText.setVisibility(View.GONE);
      itemWindDirectionText.setText(
          WeatherFormatter.getWindDirection(dayData.getWindBearing(), context));
      // The moon phase is stored as a string. A null or non-numeric value throws from parseDouble,
      // and since nothing here is caught, the exception reaches the caller before any dialog is
      // shown.
      itemMoonPhaseText.setText(
          WeatherFormatter.getMoonPhaseName(
              Double.parseDouble(dayData.getMoonPhase()), context));

      // Same "(type) N%" construction as in the other dialogs, with the same " 0" fallback for
      // unparseable probabilities.
      StringBuilder rainBuilder = new StringBuilder();
      rainBuilder.append("(")
          .append(WeatherFormatter
              .getPrecipTypeText(context, dayData.getPrecipType()))
          .append(")");
      try {
        rainBuilder.append(" ")
            .append((int) (Float.parseFloat(dayData.getPrecipProbability() == null
                ? "0"
                : dayData.getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        rainBuilder.append(" 0");
      }
      rainBuilder.append("%");
      itemChanceOfRainText.setText(rainBuilder.toString().trim());
      // Ozone is written as returned, without rounding, followed by the Dobson unit string.
      itemOzoneText.setText(dayData.getOzone() + " " + context.getString(R.string.unit_dobson));

      // As in the other dialogs, a summary containing "Humid" swaps the mapped icon for the
      // humidity drawable. A null summary throws here.
      icon = WeatherFormatter.getWeatherIcon(dayData.getIcon());
      if (dayData.getSummary().contains("Humid")) {
        icon = R.drawable.humidity;
      }
    } else if (hourData != null) {
      // Hour mode shows a single temperature, so the day label and the min/max row are hidden.
      // itemTemperatureText is made visible again because day mode hides it.
      itemDayText.setVisibility(View.GONE);
      itemTemperatureLayout.setVisibility(View.VISIBLE);
      itemMinMaxLayout.setVisibility(View.GONE);
      itemTemperatureText.setVisibility(View.VISIBLE);

      if (isFahrenheit(context)) {
        itemDewPointText.setText(String.valueOf(Math.round(hourData.getDewPoint())));
        itemWindChillText.setText(
            String.valueOf(Math.round(hourData.getApparentTemperature())));
        itemTemperatureText.setText(String.valueOf(Math.round(hourData.getTemperature())));
        // Hour mode is the only place that sets the unit letter next to the single temperature.
        itemTempUnitText.setText("F");
      } else {
        itemDewPointText.setText(String.valueOf(Math.round(
            WeatherFormatter.fahrenheitToCelsius(hourData.getDewPoint()))));
        itemWindChillText.setText(String.valueOf(Math.round(
            WeatherFormatter.fahrenheitToCelsius(hourData.getApparentTemperature()))));
        itemTemperatureText.setText(String.valueOf(Math.round(
            WeatherFormatter.fahrenheitToCelsius(hourData.getTemperature()))));
        itemTempUnitText.setText("C");
      }

      // The same pressure unit chain as in day mode, applied to the hourly pressure.
      if (SharedPreference.getString(context, "PRESSURE_UNIT",
          Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        itemPressureText.setText(
            String.valueOf(Math.round(WeatherFormatter.mbarToMmHg(hourData.getPressure())))
                + " "
                + context.getString(R.string.unit_mmHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT",
          Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        itemPressureText.setText(
            String.format("%.2f", WeatherFormatter.mbarToInHg(hourData.getPressure()))
                + " "
                + context.getString(R.string.unit_inHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT",
          Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        itemPressureText.setText(String.valueOf(Math.round(hourData.getPressure()))
            + " "
            + context.getString(R.string.unit_hPa));
      } else {
        itemPressureText.setText(String.valueOf(Math.round(hourData.getPressure()))
            + " "
            + context.getString(R.string.unit_mbar));
      }

      // The same precipitation formatting as in day mode, using the five-digit DecimalFormat.
      if (SharedPreference.getString(context, "PRECIPITATION_UNIT",
          Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        itemPrecipitationText.setText(
            String.valueOf(decimalFormat.format(WeatherFormatter.inchToMm(hourData.getPrecipIntensity()))
                + " "
                + context.getString(R.string.unit_mm)));
      } else {
        itemPrecipitationText.setText(decimalFormat.format(hourData.getPrecipIntensity()) + " "
            + context.getString(R.string.unit_in));
      }

      if (SharedPreference
          .getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Kmh.toString())) {
        itemWindSpeedText.setText(
            Math.round(WeatherFormatter.toKmh(hourData.getWindSpeed()))
                + " "
                + context.getString(R.string.distance_km));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
        itemWindSpeedText.setText(
            Math.round(WeatherFormatter.toMs(hourData.getWindSpeed()))
                + " "
                + context.getString(R.string.distance_ms));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
        itemWindSpeedText.setText(
            Math.round(WeatherFormatter.toKnots(hourData.getWindSpeed()))
                + " "
                + context.getString(R.string.distance_knot));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
          WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
        itemWindSpeedText.setText(
            Math.round(WeatherFormatter.toFts(hourData.getWindSpeed()))
                + " "
                + context.getString(R.string.distance_fts));
      } else {
        itemWindSpeedText.setText(
            Math.round(hourData.getWindSpeed())
                + " "
                + context.getString(R.string.distance_mi));
      }

      // The same truncated UV number followed by its label, as in day mode.
      int uvValue = (int) hourData.getUvIndex();
      String label = WeatherFormatter.formatUvIndex(context, hourData.getUvIndex());
      itemUvIndexText.setText(uvValue + " (" + label + ")");

      // The time of the hour follows the 12/24-hour preference. The timestamp is converted from
      // seconds to milliseconds before the offset is applied.
      if (!is12HourFormat(context)) {
        itemTimeText.setText(DateFormatHelper.formatDateWithPatternAndOffset(
            context,
            hourData.getTime() * 1000L,
            timeOffset,
            "HH:mm"));
      } else {
        itemTimeText.setText(DateFormatHelper.formatDateWithPatternAndOffset(
            context,
            hourData.getTime() * 1000L,
            timeOffset,
            "hh:mm a"));
      }

      itemSummaryText.setText(
          WeatherFormatter.translateSummary(hourData.getSummary(), context));
      // In hour mode the date field shows a combined date and time from the same timestamp and
      // offset.
      itemDateText.setText(
          DateFormatHelper.formatDateTimeWithOffset(context, hourData.getTime() * 1000L,
              timeOffset));
      itemCloudCoverText.setText(
          String.valueOf(Math.round(hourData.getCloudCover() * 100) + " " + "%"));
      itemHumidityText.setText(String.valueOf(Math.round(hourData.getHumidity() * 100) + " %"));
      itemWindDirectionText.setText(
          WeatherFormatter.getWindDirection(hourData.getWindBearing(), context));
      // Hour mode takes the moon phase from the moonPhase argument rather than from hourData. A
      // null or non-numeric string throws to the caller.
      itemMoonPhaseText.setText(
          WeatherFormatter.getMoonPhaseName(Double.parseDouble(moonPhase), context));

      StringBuilder rainBuilder = new StringBuilder();
      rainBuilder.append("(")
          .append(WeatherFormatter
              .getPrecipTypeText(context, hourData.getPrecipType()))
          .append(")");
      try {
        rainBuilder.append(" ")
            .append((int) (Float.parseFloat(hourData.getPrecipProbability() == null
                ? "0"
                : hourData.getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        rainBuilder.append(" 0");
      }
      rainBuilder.append("%");
      itemChanceOfRainText.setText(rainBuilder.toString().trim());
      itemOzoneText.setText(hourData.getOzone() + " " + context.getString(R.string.unit_dobson));

      icon = WeatherFormatter.getWeatherIcon(hourData.getIcon());
      if (hourData.getSummary().contains("Humid")) {
        icon = R.drawable.humidity;
      }
    }
    // This runs in every case. With both data arguments null, this is the only view that gets
    // updated.
    itemWeatherIcon.setImageResource(icon);

    // The cached root must be detached from the previous dialog's content frame before a new
    // Dialog can take it.
    if (itemView.getParent() != null) {
      ((ViewGroup) itemView.getParent()).removeAllViews();
    }

    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(itemView);
    dialog.show();

    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(dialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    lp.gravity = Gravity.CENTER;

    dialog.getWindow().setAttributes(lp);

    // Replaces the previous listener, so the close button always targets this call's dialog.
    itemCloseButton.setOnClickListener(v -> dismissDialog(dialog, v));
  }

  /**
   * Exceptions from dismiss, for example on a window that is no longer attached, are logged
   * instead of propagated.
   */
  private static void dismissDialog(Dialog dialog, View v) {
    try {
      dialog.dismiss();
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  /**
   * Fills and shows the detail dialog, combining Currently values with the sunrise, sunset and
   * moon phase of the first daily entry in weather. Everything after lazy inflation runs in one
   * try, so any exception, including a null argument or an empty daily list, is logged and no
   * dialog appears.
   */
  public void showDetailDialog(
      final Context context,
      WeatherEntity weather,
      Currently currently,
      int timeOffset) {
    int icon;
    // Inflation and lookups happen only on the first call; they sit outside the try, so failures
    // here reach the caller.
    if (detailView == null) {
      // Inflate the dialog layout
      detailView = LayoutInflater.from(context)
          .inflate(R.layout.dialog_weather_detail, null);
      detailHumidityText = detailView.findViewById(R.id.tvHumidity);
      detailRainText = detailView.findViewById(R.id.tv_chance_of_rain);
      detailPrecipitationText = detailView.findViewById(R.id.tvPrecipitation);
      detailApparentTempText = detailView.findViewById(R.id.tvWillHome);
      detailSunriseText = detailView.findViewById(R.id.tvSunrise);
      detailDewPointText = detailView.findViewById(R.id.tvDewPoint);
      detailCloudCoverText = detailView.findViewById(R.id.tvCloudCover);
      detailUvIndexText = detailView.findViewById(R.id.tv_uv_index);
      detailPressureText = detailView.findViewById(R.id.tvPressure);
      detailSunsetText = detailView.findViewById(R.id.tvSunset);
      detailMoonPhaseText = detailView.findViewById(R.id.tv_moon_phases);
      detailWeatherIcon = detailView.findViewById(R.id.ivWeatherHome);
      detailMoonIcon = detailView.findViewById(R.id.iv_moon_phases);
      detailCloseButton = detailView.findViewById(R.id.iv_close_dialog);
    }

    try {
      // If the view already has a parent, remove it from the parent
      if (detailView.getParent() != null) {
        ((ViewGroup) detailView.getParent()).removeAllViews();
      }

      // The icon follows the same rule as the other dialogs: the mapped icon, or the humidity
      // drawable when the summary contains "Humid".
      icon = WeatherFormatter.getWeatherIcon(currently.getIcon());
      if (currently.getSummary().contains("Humid")) {
        icon = R.drawable.humidity;
      }

      // Cloud cover and humidity are written with no space before "%", so 0.4 shows as "40%".
      detailCloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + "%");
      detailWeatherIcon.setImageResource(icon);
      detailHumidityText.setText(Math.round(currently.getHumidity() * 100) + "%");

      // Dew point and apparent temperature follow the Fahrenheit preference. This dialog writes no
      // unit letter for them.
      if (isFahrenheit(context)) {
        detailDewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
        detailApparentTempText.setText(
            String.valueOf(Math.round(currently.getApparentTemperature())));
      } else {
        detailDewPointText.setText(String.valueOf(Math.round(
            WeatherFormatter.fahrenheitToCelsius(currently.getDewPoint()))));
        detailApparentTempText.setText(String.valueOf(Math.round(
            WeatherFormatter.fahrenheitToCelsius(currently.getApparentTemperature()))));
      }

      // Allows six fraction digits here, one more than the item dialog, so 0.1234567 shows as
      // "0.123457".
      DecimalFormat decimalFormat = new DecimalFormat("#0.######");

      // Set precipitation
      if (SharedPreference.getString(context, "PRECIPITATION_UNIT",
          Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        detailPrecipitationText.setText(String.valueOf(decimalFormat.format(
            WeatherFormatter.inchToMm(currently.getPrecipIntensity()))
            + " "
            + context.getString(R.string.unit_mm)));
      } else {
        detailPrecipitationText.setText(decimalFormat.format(currently.getPrecipIntensity())
            + " "
            + context.getString(R.string.unit_in));
      }

      // The same pressure unit chain as the item dialog: mmHg and inHg are converted, while hPa
      // and unknown values show the raw pressure rounded.
      if (SharedPreference.getString(context, "PRESSURE_UNIT",
          Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        detailPressureText.setText(
            String.valueOf(Math.round(WeatherFormatter.mbarToMmHg(currently.getPressure())))
                + " "
                + context.getString(R.string.unit_mmHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT",
          Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        detailPressureText.setText(
            String.format("%.2f", WeatherFormatter.mbarToInHg(currently.getPressure()))
                + " "
                + context.getString(R.string.unit_inHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT",
          Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        detailPressureText.setText(String.valueOf(Math.round(currently.getPressure()))
            + " "
            + context.getString(R.string.unit_hPa));
      } else {
        detailPressureText.setText(String.valueOf(Math.round(currently.getPressure()))
            + " "
            + context.getString(R.string.unit_mbar));
      }

      int uvValue = (int) currently.getUvIndex();
      String label = WeatherFormatter.formatUvIndex(context, currently.getUvIndex());
      detailUvIndexText.setText(uvValue + " (" + label + ")");

      // Same "(type) N%" construction, with " 0" when the probability cannot be parsed.
      StringBuilder rainBuilder = new StringBuilder();
      rainBuilder.append("(")
          .append(WeatherFormatter.getPrecipTypeText(context, currently.getPrecipType()))
          .append(")");
      try {
        rainBuilder.append(" ")
            .append((int) (Float.parseFloat(currently.getPrecipProbability() == null
                ? "0"
                : currently.getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        rainBuilder.append(" 0");
      }
      rainBuilder.append("%");
      detailRainText.setText(rainBuilder.toString().trim());

      // Sunrise and sunset always come from index 0 of the daily data, whatever day currently
      // describes. An empty list throws IndexOutOfBoundsException, which the outer catch logs.
      if (!is12HourFormat(context)) {
        detailSunriseText.setText(DateFormatHelper.formatDateWithPatternAndOffset(
            context,
            weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
            timeOffset,
            "HH:mm"));
        detailSunsetText.setText(DateFormatHelper.formatDateWithPatternAndOffset(
            context,
            weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
            timeOffset,
            "HH:mm"));
      } else {
        detailSunriseText.setText(DateFormatHelper.formatDateWithPatternAndOffset(
            context,
            weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
            timeOffset,
            "hh:mm a"));
        detailSunsetText.setText(DateFormatHelper.formatDateWithPatternAndOffset(
            context,
            weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
            timeOffset,
            "hh:mm a"));
      }

      // Read once and parsed twice, once for the name and once for the icon. A null or non-numeric
      // value is caught by the outer catch.
      String moonPhase = weather.getDaily().getData().get(0).getMoonPhase();
      detailMoonPhaseText.setText(
          WeatherFormatter.getMoonPhaseName(Double.parseDouble(moonPhase), context));
      detailMoonIcon.setImageResource(
          WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(moonPhase)));

      // Same dialog setup as the other methods: no title, content set before show(), then width,
      // height and gravity adjusted after show().
      final Dialog dialog = new Dialog(context);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(detailView);
      dialog.show();

      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(dialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      lp.gravity = Gravity.CENTER;
      dialog.getWindow().setAttributes(lp);

      // Each call installs a new listener, replacing the old one, so only the newest detail dialog
      // is dismissed by this button.
      detailCloseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            dialog.dismiss();
          } catch (Exception e) {
            DebugLog.loge(e);
          }
        }
      });
    } catch (Exception e) {
      // Failures before show() leave the views partly refilled and display nothing; the exception
      // is only logged.
      DebugLog.loge(e);
    }
  }

  /**
   * Only a stored value of "true", in any letter case, selects the 12-hour "hh:mm a" patterns. A
   * missing value or any other string means 24-hour "HH:mm".
   */
  public boolean is12HourFormat(Context context) {
    return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
  }

  /**
   * Only a stored value of "true", in any letter case, selects Fahrenheit. Otherwise temperatures
   * are passed through WeatherFormatter.fahrenheitToCelsius before display.
   */
  public boolean isFahrenheit(Context context) {
    return Boolean.parseBoolean(
        PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
  }
}
