/*
 * Feeds a RecyclerView of daily bars. Each row shows the day's minimum and maximum temperatures
 * and sizes its bar image by the day's maximum. The bars are scaled against a fixed 165 dp span.
 * Row data comes from the BarChartItem list passed in, which the adapter uses without copying.
 */
package radar.accurate.weather.forecast.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.models.BarChartItem;

public class BarChartAdapter extends RecyclerView.Adapter {

    private List<BarChartItem> items;
    private Context context;

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The bar height scales with how far tempMax sits below the overall max. For example, if 165
     * dp is 330 px, progressMax is 30, max is 35 and tempMax is 30, then 330 / 30 = 11 and 11 ×
     * (30 − 5) = 275 px. Int division runs before the multiplication. A zero progressMax throws
     * ArithmeticException, which is logged, and the height is left unchanged.
     */
    private void setBarHeight(View view, BarChartItem model) {
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = UtilsLib.convertDPtoPixel(context, 165) / model.progressMax * (model.progressMax - (model.max - model.tempMax));
            view.setLayoutParams(layoutParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public BarViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false);
        return new BarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BarViewHolder) holder, position);
    }

    /**
     * Each temperature is built as a space, the number and, on Lollipop or later, a degree mark.
     * trim then removes the leading space, so 21 shows as "21ᵒ".
     */
    public void bindHolder(BarViewHolder holder, int position) {
        StringBuilder builderMin = new StringBuilder();
        StringBuilder builderMax = new StringBuilder();

        builderMin.append(" ");
        builderMin.append(items.get(position).tempMin);
        builderMax.append(" ");
        builderMax.append(items.get(position).tempMax);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builderMin.append("ᵒ");
            builderMax.append("ᵒ");
        }

        holder.tvTempMin.setText(builderMin.toString().trim());
        holder.tvTempMax.setText(builderMax.toString().trim());

        setBarHeight(holder.ivChart, items.get(position));
    }

    public class BarViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTempMax;
        public TextView tvTempMin;
        public ImageView ivChart;

        public BarViewHolder(View itemView) {
            super(itemView);
            tvTempMax = itemView.findViewById(R.id.tv_temp_max);
            tvTempMin = itemView.findViewById(R.id.tv_temp_min);
            ivChart = itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
