/*
 * ListView adapter for address search results. Rows are recycled, and each row's view holder is
 * kept in the view's tag. Each row shows the formatted address, and tapping a row reports its
 * index to the listener, which must be non-null.
 */
package radar.accurate.weather.forecast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.weather.listeners.OnItemSelectedListener;

public class SearchResultAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Address> addresses;
    private OnItemSelectedListener listener;

    public SearchResultAdapter(Context context, ArrayList<Address> addresses, OnItemSelectedListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the list index, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        SearchViewHolder holder;
        // A fresh row is inflated without a parent and its holder is stored in the tag. Recycled
        // rows reuse that holder instead of looking up the views again.
        if (convertView == null) {
            holder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_search_location, null);
            holder.tvAddress = convertView.findViewById(R.id.tv_info_location_search);
            holder.llItem = convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        Address item = addresses.get(i);
        holder.tvAddress.setText(item.getFormatted_address());
        // The listener is reattached on every call, so a recycled row reports its current index
        // rather than an old one.
        holder.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemSelected(view, i, false);
            }
        });
        return convertView;
    }

    public class SearchViewHolder {
        TextView tvAddress;
        LinearLayout llItem;
    }
}
