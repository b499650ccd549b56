/*
 * Binds one row per DataDay for a daily strip. Each row shows the short weekday name in the
 * location's time zone, a weather icon, and the precipitation probability as a whole percent with
 * a type icon. Tapping the weekday text reports the row position to the optional listener.
 */
package radar.accurate.weather.forecast.adapters;

import com.utility.UtilsLib;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.weather.listeners.OnItemSelectedListener;

public class DailyAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<DataDay> days;
    private String timeZoneId;
    private OnItemSelectedListener listener;

    public DailyAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, OnItemSelectedListener listener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public DailyViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        return new DailyViewHolder(view);
    }

    public void bindHolder(DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // The day time is in seconds and is scaled to milliseconds. The "EEE" pattern formats it
        // as the short weekday name in timeZoneId.
        String dayName = UtilsLib.getDateTimeByTimezone(day.getTime() * 1000L, timeZoneId, "EEE");
        holder.tvDayOfWeek.setText(dayName);

        int resIcon = WeatherFormatter.getWeatherIcon(day.getSummary(), day.getIcon(), true);

        holder.ivSummary.setImageResource(resIcon);
        StringBuilder sb = new StringBuilder();
        float probability = 0;
        try {
            // The probability is a fractional string. "0.37" becomes 37% and "0.999" becomes 99%,
            // because the int cast truncates. A null probability counts as "0", and text that is
            // not a number also yields "0%".
            probability = Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability());
            sb.append((int) (probability * 100.0F));
        } catch (NumberFormatException e) {
            sb.append("0");
        }
        sb.append("%");

        holder.ivRainIcon.setImageResource(WeatherFormatter.getPrecipTypeIcon(day.getPrecipType()));
        holder.tvRainProbability.setText(sb.toString());

        // Only the weekday text is clickable. The position is captured when the row is bound, and
        // a null listener makes the tap a no-op.
        holder.tvDayOfWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemSelected(view, position, false);
            }
        });
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvDayOfWeek;
        public ImageView ivSummary;
        public TextView tvRainProbability;
        public ImageView ivRainIcon;

        public DailyViewHolder(View itemView) {
            super(itemView);
            tvDayOfWeek = itemView.findViewById(R.id.tv_day_of_week);
            ivSummary = itemView.findViewById(R.id.iv_summary);
            tvRainProbability = itemView.findViewById(R.id.tv_hourly_rain_probability);
            ivRainIcon = itemView.findViewById(R.id.iv_hourly_rain_probability);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DailyViewHolder) holder, position);
    }
}
