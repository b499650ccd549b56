/*
 * RecyclerView adapter that shows one row per RadarType with its title and icon. The row whose
 * type string matches selectedType, ignoring case, gets the active icon, the active background and
 * black text; every other row gets the normal icon and background with white text. Tapping a row
 * only passes its RadarType to the listener. The highlight moves only when the owner calls
 * setSelectedType, which redraws every row.
 */
package radar.accurate.weather.forecast.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.radar.RadarTypeListener;
import radar.accurate.weather.forecast.models.radar.RadarType;

public class RadarTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The reference is kept as given, so changes the owner makes to this list appear after the
     * next notify call.
     */
    private List<RadarType> types;
    private RadarTypeListener listener;
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> types,
                            RadarTypeListener listener, String selectedType) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because createItemHolder is the only place holders are made, and it
        // always returns a RadarTypeViewHolder.
        bindItem((RadarTypeViewHolder) holder, position);
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // Every row is rebound because both the old and the new selected rows change how they
        // look.
        notifyDataSetChanged();
    }

    public void bindItem(RadarTypeViewHolder holder, int position) {
        final RadarType radarType = types.get(position);
        holder.title.setText(radarType.title);

        // A null selectedType matches no row, because equalsIgnoreCase returns false for null.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.icon.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.title.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.icon.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.title.setTextColor(context.getResources().getColor(R.color.white));
        }

        // The click listener is set again on every bind because holders are recycled; the
        // radarType it captures is the item just bound.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    public RadarTypeViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is enough.
        return 0;
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        ViewGroup container;

        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_type_map_radar);
            icon = itemView.findViewById(R.id.iv_type_map_radar);
            container = itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
