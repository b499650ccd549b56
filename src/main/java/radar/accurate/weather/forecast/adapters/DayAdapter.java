/*
 * Binds one row per DataDay for a day list. Each row shows the day name, a weather icon, and
 * minimum and maximum temperatures rounded to whole degrees. The temperatures are shown either as
 * stored or converted from Fahrenheit to Celsius, depending on the flag given at construction.
 * When a click listener is supplied, the day name is underlined and tapping it reports the row
 * position.
 */
package radar.accurate.weather.forecast.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.weather.listeners.OnItemSelectedListener;
import radar.accurate.weather.forecast.weather.listeners.OnViewToggleListener;

public class DayAdapter extends RecyclerView.Adapter {

    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZoneId;
    private OnViewToggleListener detailListener;
    private OnItemSelectedListener clickListener;
    private boolean useFahrenheit;

    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, boolean useFahrenheit, OnViewToggleListener detailListener, OnItemSelectedListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.useFahrenheit = useFahrenheit;
        this.detailListener = detailListener;
        this.clickListener = clickListener;
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView tvDay;
        public ImageView ivIcon;
        public TextView tvMinTemp;
        public TextView tvMaxTemp;
        public RelativeLayout rlDay;

        public DayViewHolder(View itemView) {
            super(itemView);
            tvDay = itemView.findViewById(R.id.tvDayItem);
            tvMinTemp = itemView.findViewById(R.id.tvMinTemperature);
            tvMaxTemp = itemView.findViewById(R.id.tvMaxTemperature);
            ivIcon = itemView.findViewById(R.id.ivIconDay);
            rlDay = itemView.findViewById(R.id.rl_day);

        }
    }

    private void notifyClick(int position, View view) {
        if (clickListener != null)
            clickListener.onItemSelected(view, position, false);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DayViewHolder) holder, position);
    }

    public DayViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(view);
    }

    /**
     * Temperatures in DataDay are treated as Fahrenheit; the Celsius branch converts them with
     * WeatherFormatter.fahrenheitToCelsius.
     */
    public void bindHolder(DayViewHolder holder, final int position) {
        DataDay dayModel = days.get(position);
        String day = WeatherFormatter.getDayName(dayModel.getTime(), timeZoneId, context);
        // The underline only marks the day name as tappable when a listener exists. Both API paths
        // build the same HTML and differ only in which Html.fromHtml overload they call.
        if (clickListener != null) {
            String htmlStr;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                htmlStr = "<u>" + day + "</u>";
                holder.tvDay.setText(Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_LEGACY));
            } else {
                htmlStr = "<u>" + day + "</u>";
                holder.tvDay.setText(Html.fromHtml(htmlStr));
            }
        } else
            holder.tvDay.setText(day);

        int resIcon = WeatherFormatter.getWeatherIcon(dayModel.getSummary(), dayModel.getIcon(), true);
        holder.ivIcon.setImageResource(resIcon);

        // The rounded values are computed once for the padding checks, and the text re-rounds the
        // same inputs. Values 0 to 9 get a leading zero: 7.4 shows as "07", 12 as "12" and −3 as
        // "-3".
        long maxTemperature = Math.round(dayModel.getTemperatureMax());
        long minTemperature = Math.round(dayModel.getTemperatureMin());
        long maxTemperatureC = Math.round(WeatherFormatter.fahrenheitToCelsius(dayModel.getTemperatureMax()));
        long minTemperatureC = Math.round(WeatherFormatter.fahrenheitToCelsius(dayModel.getTemperatureMin()));

            if (useFahrenheit) {
                if (minTemperature < 10 && minTemperature>=0) {
                    holder.tvMinTemp.setText("0" + Math.round(dayModel.getTemperatureMin()));
                } else {
                    holder.tvMinTemp.setText("" + Math.round(dayModel.getTemperatureMin()));
                }
                if (maxTemperature < 10&& maxTemperature>=0) {
                    holder.tvMaxTemp.setText("0" + Math.round(dayModel.getTemperatureMax()));
                } else {
                    holder.tvMaxTemp.setText("" + Math.round(dayModel.getTemperatureMax()));
                }

            } else {
                // Otherwise both values go through WeatherFormatter.fahrenheitToCelsius first, then
                // the same rounding and padding.
                if (maxTemperatureC < 10 && maxTemperatureC>=0) {
                    holder.tvMaxTemp.setText("0" + Math.round(WeatherFormatter.fahrenheitToCelsius(dayModel.getTemperatureMax())));
                } else {
                    holder.tvMaxTemp.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(dayModel.getTemperatureMax())));
                }
                if (minTemperatureC < 10&& minTemperatureC>=0) {
                    holder.tvMinTemp.setText("0" + Math.round(WeatherFormatter.fahrenheitToCelsius(dayModel.getTemperatureMin())));
                } else {
                    holder.tvMinTemp.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(dayModel.getTemperatureMin())));
                }
            }

        // Without a listener, a recycled row's old click listener is not replaced here.
        if (clickListener != null) {
            holder.tvDay.setOnClickListener(view -> notifyClick(position, view));
        }
    }
}
