/*
 * Binds a list of hourly forecasts into RecyclerView rows built from item_hourly, each showing a
 * weather icon, the hour's time and a rain-chance percentage with a precipitation-type icon.
 * onCreateViewHolder passes to inflateHolder and onBindViewHolder casts to HourlyViewHolder and
 * passes to bindHolder. bindHolder also resizes the time label at every bind, because the width
 * depends on the clock format.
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

import com.utility.UtilsLib;

import java.util.ArrayList;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.fragments.WeatherHomeFragment;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.weather.listeners.OnViewToggleListener;
import radar.accurate.weather.forecast.weather.listeners.Tagged;

/**
 * Row for the hourly strip: icon, time and rain chance. use12HourFormat switches both the time format and
 * the label width.
 */
public class HourlyAdapter extends RecyclerView.Adapter {

    private boolean use12HourFormat;
    private boolean useFahrenheit;
    /**
     * The caller's list is kept as given, not copied, and getItemCount and bindHolder read it on
     * each call.
     */
    private ArrayList<DataHour> hours;
    protected Context context;
    /**
     * Passed with every timestamp to DateFormatHelper.formatDateWithPatternAndOffset. The default
     * of zero is always overwritten by the constructor.
     */
    private int timeZoneOffset = 0;
    public int selectedPosition = 0;


    private Tagged itemLongClickListener;
    private OnViewToggleListener itemClickListener;

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean useFahrenheit, boolean use12HourFormat, OnViewToggleListener itemClickListener, Tagged itemLongClickListener) {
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

    public class HourlyViewHolder extends RecyclerView.ViewHolder  {
        public TextView timeText;
        public ImageView summaryIcon;
        private LinearLayout hourLayout;
        public TextView rainText;
        public ImageView rainIcon;

        public HourlyViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.tvHourItem);
            summaryIcon = view.findViewById(R.id.ivIconHourly);
            hourLayout = view.findViewById(R.id.ll_hour);
            rainText = view.findViewById(R.id.tv_hourly_rain_probability);
            rainIcon = view.findViewById(R.id.iv_hourly_rain_probability);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates HourlyViewHolder instances.
        bindHolder((HourlyViewHolder) holder, position);
    }

    public HourlyViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the row's layout params are resolved against it.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false);
        return new HourlyViewHolder(rowView);
    }

    public void bindHolder(HourlyViewHolder holder, int position) {
        DataHour hour = hours.get(position);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();

        int iconResId = WeatherFormatter.getWeatherIcon(hour.getSummary(), hour.getIcon(), true);
        holder.summaryIcon.setImageResource(iconResId);
        if (!use12HourFormat) {
            params.width = UtilsLib.convertDPtoPixel(context, 50);
            // getTime is treated as seconds. Multiplying by the long literal 1000L gives epoch
            // milliseconds in long arithmetic, so the product cannot overflow int.
            holder.timeText.setText(DateFormatHelper.formatDateWithPatternAndOffset(context, hour.getTime() * 1000L, timeZoneOffset,
                    "HH:mm"));
        } else {
            // The 12-hour width follows WeatherHomeFragment.itemWidthDp. The 24-hour layout uses a
            // fixed 50 dp.
            params.width = UtilsLib.convertDPtoPixel(context, WeatherHomeFragment.itemWidthDp);
            // The result is lowercased and stripped of dots, so a marker written as "P.M." ends up
            // as "pm", for example "03:15 pm". replaceAll takes a regex, which is why the dot is
            // escaped.
            holder.timeText.setText(DateFormatHelper.formatDateWithPatternAndOffset(context, hour.getTime() * 1000L, timeZoneOffset,
                    "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        // Setting the params again is what applies the new width. Editing the params object alone
        // requests no new layout, and recycled rows need the width rewritten for the current
        // format.
        holder.timeText.setLayoutParams(params);

        StringBuilder rainBuilder = new StringBuilder();
        try {
            // The probability is a fraction held as text, so "0.5" gives 50. Null is read as "0",
            // and the int cast truncates, so "0.999" gives 99.
            rainBuilder.append((int) (100 * Float.parseFloat(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability())));
        } catch (NumberFormatException e) {
            // Any text that Float.parseFloat rejects is shown as 0%, so one bad value does not
            // stop the row from binding.
            rainBuilder.append("0");
        }
        rainBuilder.append("%");
        holder.rainIcon.setImageResource(WeatherFormatter.getPrecipTypeIcon(hour.getPrecipType()));
        holder.rainText.setText(rainBuilder.toString());
    }
}
