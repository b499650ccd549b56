/*
 * Fills a ListView with detailed forecast rows, each showing either one hourly or one daily item
 * depending on mode. getCount and getItem pick the list by mode. getView inflates a row once and
 * caches its views in a DetailViewHolder kept as the view's tag. On every bind it writes
 * temperature, precipitation, wind, pressure, UV, ozone and moon phase. The data is treated as
 * Fahrenheit, inches and millibars and converted according to useFahrenheit and the
 * PRECIPITATION_UNIT and PRESSURE_UNIT preferences. Tapping a row's detail target calls
 * openDetail, which opens a WeatherDetailDialogs dialog. After each bind, checkEmptyFields hides
 * the detail link, and a posted check shows it again when any listed field is empty.
 */
package radar.accurate.weather.forecast.adapters;

import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.SharedPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.fragments.WeatherDetailDialogs;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.Precipitation;
import radar.accurate.weather.forecast.models.Pressure;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.weather.WeatherState;

public class WeatherDetailAdapter extends BaseAdapter {
    private Context context;
    /**
     * Both lists are held as Object. getView and openDetail cast entries to DataHour or DataDay by
     * mode, so each list must hold only that type or a ClassCastException follows.
     */
    private ArrayList<Object> hourlyItems;
    private ArrayList<Object> dailyItems;
    /**
     * Compared with WeatherState.dayFragmentTag and hourFragmentTag. It decides which list
     * getCount and getItem read and which branch of getView fills the row. Any value other than
     * the day tag makes getCount count the hourly list.
     */
    private String mode;
    private int timeZoneOffset = 0;
    /**
     * Used only for day rows, where getDayName builds the date title from it, and passed on to the
     * detail dialog.
     */
    private String timeZone = "";
    private boolean useFahrenheit;
    private boolean use12HourFormat;
    /**
     * Numeric text for the moon phase of hour rows, which carry no phase of their own. getView
     * parses it with Double.parseDouble, so a non-numeric value throws there. Replace it through
     * setMoonPhase before the rows bind.
     */
    private String moonPhase = "0";
    /**
     * Created on the first openDetail call and reused for later taps.
     */
    private WeatherDetailDialogs detailDialogs;

    public WeatherDetailAdapter(Context context, ArrayList<Object> hourlyItems, ArrayList<Object> dailyItems, String timeZone, int timeZoneOffset, String mode, boolean useFahrenheit, boolean use12HourFormat) {
        this.context = context;
        this.hourlyItems = hourlyItems;
        this.dailyItems = dailyItems;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZone = timeZone;
        this.mode = mode;
        this.useFahrenheit = useFahrenheit;
        this.use12HourFormat = use12HourFormat;
    }

    @Override
    public int getCount() {
        if (mode.equals(WeatherState.dayFragmentTag)) {
            return dailyItems.size();
        } else {
            return hourlyItems.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (mode.equals(WeatherState.dayFragmentTag)) {
            return dailyItems.get(position);
        } else {
            return hourlyItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which matches BaseAdapter's default of hasStableIds
        // returning false.
        return position;
    }

    /**
     * Holds the views of one inflated row. getView stores the holder as the row's tag so a
     * recycled row skips the findViewById lookups.
     */
    public class DetailViewHolder {
        TextView timeText;
        TextView dateText;
        TextView humidityText;
        TextView chanceOfRainText;
        TextView precipitationText;
        TextView windSpeedText;
        TextView windChillText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView ozoneText;
        TextView pressureText;
        TextView temperatureText;
        TextView minTemperatureText;
        TextView maxTemperatureText;
        TextView windDirectionText;
        TextView dayText;
        TextView summaryText;
        TextView moonPhaseText;
        TextView uvIndexText;
        ViewGroup container;
        ImageView weatherIcon;
        TextView unitLabel;
        ImageView backgroundImage;
        View blurView;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;

        View clickTarget;

        View detailLayout;
    }

    /**
     * Loads the tapped item for the current mode into either detailItemDay or detailItemHour and
     * leaves the other null. Both are handed to showItemDialog with the time-zone data and the
     * adapter-wide moonPhase. If mode matches neither tag, both are null.
     */
    private void openDetail(int position, View view) {
        if (detailDialogs == null) {
            detailDialogs = new WeatherDetailDialogs();
        }
        DataDay detailItemDay = null;
        DataHour detailItemHour = null;
        if (mode.equals(WeatherState.hourFragmentTag)) {
            detailItemHour = (DataHour) hourlyItems.get(position);
        } else if (mode.equals(WeatherState.dayFragmentTag)) {
            detailItemDay = (DataDay) dailyItems.get(position);
        }
        detailDialogs.showItemDialog(context, detailItemDay, detailItemHour, timeZoneOffset, timeZone, moonPhase);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 0, so getView takes its normal-row branch. ListView requires
        // each returned type to be below getViewTypeCount, and 2 meets that.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailViewHolder holder;

        if (getItemViewType(position) == 1) {
            // view header
            if (convertView == null) {
                holder = new DetailViewHolder();
            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }
            holder.container.setBackgroundDrawable(null);
        } else {
            // On first use the row is inflated and every view is looked up once and kept in the
            // tag. Later calls with a recycled convertView take the else branch and reuse those
            // lookups.
            if (convertView == null) {
                holder = new DetailViewHolder();
                // view normal
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because ListView attaches the returned view itself.
                convertView = inflater.inflate(R.layout.item_list_details_wethear, parent, false);

                holder.timeText = convertView.findViewById(R.id.tvTimeHour);
                holder.dateText = convertView.findViewById(R.id.tvDateHourly);
                holder.humidityText = convertView.findViewById(R.id.tvHumidity);
                holder.chanceOfRainText = convertView.findViewById(R.id.tv_chance_of_rain);
                holder.precipitationText = convertView.findViewById(R.id.tvPrecipitation);

                holder.windSpeedText = convertView.findViewById(R.id.tvWidSpeed);
                holder.windChillText = convertView.findViewById(R.id.tvWillChill);
                holder.dewPointText = convertView.findViewById(R.id.tvDewPoint);
                holder.cloudCoverText = convertView.findViewById(R.id.tvCloudCover);
                holder.ozoneText = convertView.findViewById(R.id.tv_ozone);

                holder.pressureText = convertView.findViewById(R.id.tvPressure);
                holder.weatherIcon = convertView.findViewById(R.id.ivWeather);
                holder.temperatureText = convertView.findViewById(R.id.tvTemperature);
                holder.minTemperatureText = convertView.findViewById(R.id.tvMinTemperature);
                holder.maxTemperatureText = convertView.findViewById(R.id.tvMaxTemperature);
                holder.windDirectionText = convertView.findViewById(R.id.tvWindDrect);
                holder.dayText = convertView.findViewById(R.id.tvDay);
                holder.summaryText = convertView.findViewById(R.id.tv_summary_item);

                holder.unitLabel = convertView.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = convertView.findViewById(R.id.llTemperature);
                holder.minMaxLayout = convertView.findViewById(R.id.llMinMaxTemperature);
                holder.uvIndexText = convertView.findViewById(R.id.tv_uv_index);
                holder.moonPhaseText = convertView.findViewById(R.id.tv_moon_phases);
                holder.backgroundImage = convertView.findViewById(R.id.img_background);
                holder.blurView = convertView.findViewById(R.id.img_blur);

                holder.detailLayout = convertView.findViewById(R.id.ll_detail_weather_item);
                holder.clickTarget = convertView.findViewById(R.id.tv_detail_weather_item);

                convertView.setTag(holder);

            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }

            // These are reset on every bind because rows are recycled. The blur stays hidden, the
            // detail link stays hidden until checkEmptyFields decides, and the date line is shown
            // again.
            holder.blurView.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.VISIBLE);

            // Prints at most three decimals and at least one integer digit: 2.54 prints "2.54",
            // 0.12345 prints "0.123" and 3.0 prints "3".
            DecimalFormat dF = new DecimalFormat("#0.###");

            // The listener is set anew on every bind, so a recycled row captures the current
            // position rather than the one it was first bound with.
            holder.clickTarget.setOnClickListener(v -> {
                openDetail(position, v);
            });

            // Each builder starts with its label and a space, and the mode branch appends the
            // value. The trim calls at the end remove that trailing space if no branch appended
            // anything.
            StringBuilder windDirect = new StringBuilder();
            windDirect.append(context.getString(R.string.details_weather_wind_direct)).append(" ");

            StringBuilder typePrecipitation = new StringBuilder();
            typePrecipitation.append(context.getString(R.string.lbl_rain_probability)).append(" ");

            StringBuilder moonPhaseBuilder = new StringBuilder();
            moonPhaseBuilder.append(context.getString(R.string.lbl_moon_phases)).append(" ");
            // The summary is shown only when the locale's language code begins with "en" or "vi".
            // It is hidden for every other language.
            if (LocaleHelper.getLocale(context.getResources()).getLanguage().startsWith("en") || LocaleHelper.getLocale(context.getResources()).getLanguage().startsWith("vi")) {
                holder.summaryText.setVisibility(View.VISIBLE);
            } else {
                holder.summaryText.setVisibility(View.GONE);
            }
            // This fallback icon stays when mode matches neither tag.
            int icon = R.drawable.ic_cloudy_max;
            // An hour row shows one temperature and hides the day label and the min/max block.
            if (mode.equals(WeatherState.hourFragmentTag)) {
                DataHour hourlyItem = (DataHour) hourlyItems.get(position);
                holder.dayText.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxLayout.setVisibility(View.GONE);

                // Appends the precipitation type in parentheses, then the probability as a whole
                // percent, so "0.5" adds " 50%". Null counts as 0, and unparsable text falls back
                // to " 0%".
                typePrecipitation.append("(").append(WeatherFormatter.getPrecipTypeText(context, hourlyItem.getPrecipType())).append(")");
                try {
                    typePrecipitation.append(" ").append((int) (100 * Float.parseFloat(hourlyItem.getPrecipProbability() == null ? "0" : hourlyItem.getPrecipProbability()))).append("%");
                } catch (NumberFormatException e) {
                    typePrecipitation.append(" 0").append("%");
                }
                holder.summaryText.setText(WeatherFormatter.translateSummary(hourlyItem.getSummary(), context));

                // Temperatures are treated as Fahrenheit. They are rounded as they are for
                // Fahrenheit, or converted with fahrenheitToCelsius and then rounded. The unit
                // label is rewritten on each bind because the row may be recycled.
                if (useFahrenheit) {
                    holder.dewPointText.setText(String.valueOf(Math.round(hourlyItem.getDewPoint())));
                    holder.temperatureText.setText(String.valueOf(Math.round(hourlyItem.getTemperature())));
                    holder.unitLabel.setText("F");
                    holder.windChillText.setText(String.valueOf(Math.round(hourlyItem.getApparentTemperature())));
                } else {
                    holder.dewPointText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(hourlyItem.getDewPoint()))));
                    holder.temperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(hourlyItem.getTemperature()))));
                    holder.unitLabel.setText("C");
                    holder.windChillText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(hourlyItem.getApparentTemperature()))));
                }
                // The unit preference defaults to mm when unset. The intensity is treated as
                // inches: it is converted with inchToMm for mm, or printed as it is with the inch
                // unit otherwise.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(String.valueOf(dF.format(WeatherFormatter.inchToMm(hourlyItem.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
                } else {
                    holder.precipitationText.setText(String.valueOf(dF.format(hourlyItem.getPrecipIntensity())) + " " + context.getString(R.string.unit_in));
                }
                String windSpeedTt = context.getString(R.string.details_weather_wind_speed);
                String windSpeedLbl = BaseWeatherWidget.formatWindSpeed(context, hourlyItem.getWindSpeed());
                holder.windSpeedText.setText(windSpeedTt + " " + windSpeedLbl);
                // Pressure is treated as millibars. mmHg is rounded, and inHg keeps two decimals
                // through String.format in the default locale, so the decimal separator follows
                // that locale. hPa, and any other value including the unset default of mbar,
                // prints the rounded number, so 1013.25 gives 1013 before the unit.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(WeatherFormatter.mbarToMmHg(hourlyItem.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    holder.pressureText.setText(String.format("%.2f", WeatherFormatter.mbarToInHg(hourlyItem.getPressure())) + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(hourlyItem.getPressure())) + " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressureText.setText(String.valueOf(Math.round(hourlyItem.getPressure())) + " " + context.getString(R.string.unit_mbar));
                }

                // The number is the index truncated by the int cast, so 7.8 shows as "7".
                // formatUvIndex receives the unrounded value for the label in parentheses.
                int uvIndexDt = (int) hourlyItem.getUvIndex();
                String uvIndexLbl = WeatherFormatter.formatUvIndex(context, hourlyItem.getUvIndex());
                holder.uvIndexText.setText(uvIndexDt + " (" + uvIndexLbl + ")");
                // Unlike HourlyAdapter, the 12-hour text is left exactly as the formatter returns
                // it.
                if (!use12HourFormat) {

                    holder.timeText.setText(DateFormatHelper.formatDateWithPatternAndOffset(context, hourlyItem.getTime() * 1000L, timeZoneOffset, "HH:mm"));
                } else holder.timeText.setText(DateFormatHelper.formatDateWithPatternAndOffset(context, hourlyItem.getTime() * 1000L, timeZoneOffset, "hh:mm a"));

                // The date line calls formatDate without timeZoneOffset, unlike the time line
                // above.
                holder.dateText.setText(WeatherFormatter.formatDate(context, hourlyItem.getTime() * 1000L));
                // Fractions are shown as rounded percentages, so 0.456 gives "46 %".
                holder.cloudCoverText.setText(Math.round((hourlyItem.getCloudCover() * 100.0)) + " %");
                holder.humidityText.setText(Math.round((hourlyItem.getHumidity() * 100.0)) + " %");
                // The ozone value is concatenated without formatting, ahead of the Dobson unit.
                holder.ozoneText.setText(hourlyItem.getOzone() + " " + context.getString(R.string.unit_dobson));

                icon = WeatherFormatter.getWeatherIcon(hourlyItem.getSummary(), hourlyItem.getIcon(), true);
                windDirect.append(WeatherFormatter.getWindDirection(hourlyItem.getWindBearing(), context));
                // Hour rows take their phase from the adapter-wide moonPhase field.
                moonPhaseBuilder.append(WeatherFormatter.getMoonPhaseName(Double.parseDouble(moonPhase), context));
            }

            if (mode.equals(WeatherState.dayFragmentTag)) {
                // A day row shows the day label and the min/max block and hides the
                // single-temperature block.
                DataDay dailyItem = (DataDay) dailyItems.get(position);
                holder.dayText.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxLayout.setVisibility(View.VISIBLE);

                typePrecipitation.append("(").append(WeatherFormatter.getPrecipTypeText(context, dailyItem.getPrecipType())).append(")");

                try {
                    typePrecipitation.append(" ").append((int) (100 * Float.parseFloat(dailyItem.getPrecipProbability() == null ? "0" : dailyItem.getPrecipProbability()))).append("%");
                } catch (NumberFormatException e) {
                    typePrecipitation.append(" 0").append("%");
                }

                holder.summaryText.setText(WeatherFormatter.translateSummary(dailyItem.getSummary(), context));
                if (useFahrenheit) {
                    // Wind chill here is the day's maximum apparent temperature, converted in the
                    // same way as the other temperatures.
                    holder.windChillText.setText(String.valueOf(Math.round(dailyItem.getApparentTemperatureMax())));
                    holder.dewPointText.setText(String.valueOf(Math.round(dailyItem.getDewPoint())));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(dailyItem.getTemperatureMax())));
                    holder.minTemperatureText.setText(String.valueOf(Math.round(dailyItem.getTemperatureMin())));

                } else {
                    holder.windChillText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(dailyItem.getApparentTemperatureMax()))));
                    holder.dewPointText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(dailyItem.getDewPoint()))));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(dailyItem.getTemperatureMax()))));
                    holder.minTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(dailyItem.getTemperatureMin()))));
                }

                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(String.valueOf(dF.format(WeatherFormatter.inchToMm(dailyItem.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
                } else {
                    holder.precipitationText.setText(String.valueOf(dF.format(dailyItem.getPrecipIntensity())) + " " + context.getString(R.string.unit_in));
                }

                String windSpeedTt = context.getString(R.string.details_weather_wind_speed);
                String windSpeedLbl = BaseWeatherWidget.formatWindSpeed(context, dailyItem.getWindSpeed());
                holder.windSpeedText.setText(windSpeedTt + " " + windSpeedLbl);

                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(WeatherFormatter.mbarToMmHg(dailyItem.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    holder.pressureText.setText(String.format("%.2f", WeatherFormatter.mbarToInHg(dailyItem.getPressure())) + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(dailyItem.getPressure())) + " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressureText.setText(String.valueOf(Math.round(dailyItem.getPressure())) + " " + context.getString(R.string.unit_mbar));
                }


                int uvIndexDt = (int) dailyItem.getUvIndex();
                String uvIndexLbl = WeatherFormatter.formatUvIndex(context, dailyItem.getUvIndex());
                holder.uvIndexText.setText(uvIndexDt + " (" + uvIndexLbl + ")");
                holder.cloudCoverText.setText(Math.round((dailyItem.getCloudCover() * 100.0)) + " %");

                // getDayName works from the time-zone id, while the time line uses the numeric
                // offset. The day label is cleared and the day name goes into the date line
                // instead.
                String dateTitle = WeatherFormatter.getDayName(dailyItem.getTime(), timeZone, context);
                holder.dayText.setText("");
                holder.dateText.setText(dateTitle);
                holder.timeText.setText(DateFormatHelper.formatDateTimeWithOffset(context, dailyItem.getTime() * 1000L, timeZoneOffset));

                holder.humidityText.setText(Math.round((dailyItem.getHumidity() * 100.0)) + " %");
                // hide temperature
                holder.temperatureText.setVisibility(View.GONE);
                holder.ozoneText.setText(dailyItem.getOzone() + " " + context.getString(R.string.unit_dobson));
                icon = WeatherFormatter.getWeatherIcon(dailyItem.getSummary(), dailyItem.getIcon(), true);
                windDirect.append(WeatherFormatter.getWindDirection(dailyItem.getWindBearing(), context));
                // Day rows parse their own moon phase, so null or non-numeric text throws here.
                moonPhaseBuilder.append(WeatherFormatter.getMoonPhaseName(Double.parseDouble(dailyItem.getMoonPhase()), context));
            }
            // Applied after both branches, so it shows the icon from whichever branch ran, or the
            // cloudy fallback.
            holder.weatherIcon.setImageResource(icon);
            holder.windDirectionText.setText(windDirect.toString().trim());
            holder.chanceOfRainText.setText(typePrecipitation.toString().trim());
            holder.moonPhaseText.setText(moonPhaseBuilder.toString().trim());
        }
        // Runs after every field is written, so the posted empty check sees this bind's text.
        checkEmptyFields(holder);
        return convertView;
    }

    /**
     * Only rows bound afterwards use the new phase. Rows already on screen keep the old one until
     * they bind again.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    /**
     * Hides the detail link at once, then posts the empty check to a Handler on the calling
     * thread's looper, so it runs after getView returns. new Handler() needs a thread with a
     * Looper, which the UI thread calling getView has. A null holder returns without doing
     * anything.
     */
    public void checkEmptyFields(DetailViewHolder holder) {
        if (holder == null) {
            return;
        }
        holder.detailLayout.setVisibility(View.GONE);
        new Handler().post(() -> {
            showIfAnyEmpty(holder);
        });
    }

    /**
     * Shows the detail link when WeatherFormatter.isEmpty reports any of the thirteen listed
     * views. Otherwise the link stays hidden as checkEmptyFields left it. The temperature, time
     * and date fields are not checked.
     */
    private static void showIfAnyEmpty(DetailViewHolder holder) {
        if (WeatherFormatter.isEmpty(holder.humidityText) ||
                WeatherFormatter.isEmpty(holder.chanceOfRainText) ||
                WeatherFormatter.isEmpty(holder.precipitationText) ||
                WeatherFormatter.isEmpty(holder.windSpeedText) ||
                WeatherFormatter.isEmpty(holder.windChillText) ||
                WeatherFormatter.isEmpty(holder.dewPointText) ||
                WeatherFormatter.isEmpty(holder.cloudCoverText) ||
                WeatherFormatter.isEmpty(holder.pressureText) ||
                WeatherFormatter.isEmpty(holder.ozoneText) ||
                WeatherFormatter.isEmpty(holder.summaryText) ||
                WeatherFormatter.isEmpty(holder.uvIndexText) ||
                WeatherFormatter.isEmpty(holder.moonPhaseText) ||
                WeatherFormatter.isEmpty(holder.windDirectionText))
            holder.detailLayout.setVisibility(View.VISIBLE);
    }


}
