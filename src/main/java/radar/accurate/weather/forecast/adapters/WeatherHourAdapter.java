/*
 * Binds a list of hourly forecasts into RecyclerView rows built from item_hour_view, each showing
 * a weather icon, a rounded temperature, the hour's time and a rain-chance percentage with a
 * precipitation-type icon. onCreateViewHolder passes to inflateHolder and onBindViewHolder casts
 * to HourViewHolder and passes to bindHolder. Unlike HourlyAdapter, it prints the temperature and
 * does not resize the time label.
 */
package radar.accurate.weather.forecast.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.weather.listeners.OnViewToggleListener;
import radar.accurate.weather.forecast.weather.listeners.Tagged;

public class WeatherHourAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list is kept as given, not copied, and getItemCount and bindHolder read it on
     * each call.
     */
    private ArrayList<DataHour> hours;
    private boolean use12HourFormat;
    private boolean useFahrenheit;
    protected Context context;
    private int timeZoneOffset = 0;


    private Tagged itemLongClickListener;
    private OnViewToggleListener itemClickListener;

    public WeatherHourAdapter(Context context, ArrayList<DataHour> hours,
                              int timeZoneOffset,
                              boolean useFahrenheit,
                              boolean use12HourFormat,
                              OnViewToggleListener itemClickListener,
                              Tagged itemLongClickListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourFormat = use12HourFormat;
        this.useFahrenheit = useFahrenheit;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;

    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same layout and holder class.
        return inflateHolder(parent, viewType);
    }

    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView temperatureText;
        public ImageView summaryIcon;
        public TextView rainText;
        public ImageView rainIcon;
        private LinearLayout hourLayout;

        public HourViewHolder(View view) {
            super(view);

            timeText = view.findViewById(R.id.tvHourItem);
            temperatureText = view.findViewById(R.id.tvTemperature);
            summaryIcon = view.findViewById(R.id.iv_hourly_summary);
            rainText = view.findViewById(R.id.tv_hourly_rain_probability);

            rainIcon = view.findViewById(R.id.iv_hourly_rain_probability);

            hourLayout = view.findViewById(R.id.ll_hour);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates HourViewHolder instances.
        bindHolder((HourViewHolder) holder, position);
    }

    public HourViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(rowView);
    }

    public void bindHolder(HourViewHolder holder, int position) {
        DataHour hour = hours.get(position);
        int iconResId = WeatherFormatter.getWeatherIcon(hour.getSummary(), hour.getIcon(), true);
        holder.summaryIcon.setImageResource(iconResId);
        // The temperature is treated as Fahrenheit: it is rounded as it is, so 71.6 shows "72", or
        // converted with fahrenheitToCelsius and then rounded.
        if (useFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(hour.getTemperature()))));
        }
        // formatMillisWithOffset takes no Context, and the 12-hour text is used exactly as
        // returned, with no lowercasing or removal of dots.
        if (!use12HourFormat) {

            // getTime is treated as seconds. The long literal 1000L keeps the product in long
            // arithmetic, so it cannot overflow int.
            holder.timeText.setText(DateFormatHelper.formatMillisWithOffset(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            holder.timeText.setText(DateFormatHelper.formatMillisWithOffset(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }
        StringBuilder rainBuilder = new StringBuilder();
        try {
            // The probability is a fraction held as text, so "0.5" gives 50. Null counts as "0",
            // and the int cast truncates, so "0.999" gives 99.
            rainBuilder.append((int) (100 * Float.parseFloat(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability())));
        } catch (NumberFormatException e) {
            // Text that Float.parseFloat rejects is shown as 0% instead of failing the bind.
            rainBuilder.append("0");
        }
        rainBuilder.append("%");
        // The icon comes from the precipitation type alone, not from the probability.
        holder.rainIcon.setImageResource(WeatherFormatter.getPrecipTypeIcon(hour.getPrecipType()));
        holder.rainText.setText(rainBuilder.toString());
    }
}
