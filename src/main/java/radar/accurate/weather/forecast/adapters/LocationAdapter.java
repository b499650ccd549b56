/*
 * Lists saved addresses in a RecyclerView with two modes. In normal mode, tapping a row reports
 * its position to the listener and each row's delete icon asks to remove that one address. In edit
 * mode, taps toggle rows in a selection list and highlight them, and a confirmed delete removes
 * every selected address from storage. After each delete, the data-change callback is invoked,
 * which must be non-null.
 */
package radar.accurate.weather.forecast.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.weather.listeners.OnItemSelectedListener;

public class LocationAdapter extends RecyclerView.Adapter {

    private Context context;
    private OnItemSelectedListener listener;
    private DataChangeListener callback;
    private ArrayList<Address> addresses;
    /**
     * Selection is keyed by formatted address text, so two addresses with equal text count as one
     * selection.
     */
    private List<Address> selectedAddresses;
    private boolean isEditMode = false;


    public interface DataChangeListener {
        void onDataChanged();
    }

    /**
     * Toggles by text match: removes the stored match if present, otherwise adds this address. The
     * full redraw updates the highlight.
     */
    private void toggleSelection(Address info) {
        Address selected = findSelected(info.getFormatted_address());
        if (selected != null)
            selectedAddresses.remove(selected);
        else
            selectedAddresses.add(info);
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first address whose formatted text equals info, or null when
     * none match.
     */
    private Address findSelected(String info) {
        for (Address address : selectedAddresses)
            if (address.getFormatted_address().equals(info))
                return address;
        return null;
    }

    /**
     * Only storage is changed here; the addresses list is left as is. Refreshing the rows is left
     * to the callback.
     */
    private void deleteSelected() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i).getFormatted_address());
        }
        selectedAddresses.clear();
        callback.onDataChanged();
    }

    /**
     * The same position indexes both the in-memory list and the stored entries, so their orders
     * must match.
     */
    private void deleteAddress(int position) {
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound, because their click listeners captured positions
        // that are now off by one.
        notifyItemRangeChanged(position, addresses.size());
        callback.onDataChanged();
    }

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean isEditMode,
                           OnItemSelectedListener listener, DataChangeListener callback) {
        selectedAddresses = new ArrayList<>();
        this.addresses = new ArrayList<>();
        this.context = context;
        this.addresses = addresses;
        this.isEditMode = isEditMode;
        this.listener = listener;
        this.callback = callback;
    }


    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public LocationViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    /**
     * The background is reset to transparent first, because recycled rows may still carry the
     * selection highlight. In edit mode the delete icon is hidden and selected rows are
     * highlighted.
     */
    public void bindLocation(final LocationViewHolder vh, final int position) {
        vh.llItem.setBackgroundColor(Color.parseColor("#00000000"));
        if (isEditMode) {
            vh.ivDelete.setVisibility(View.GONE);
            if (findSelected(addresses.get(position).getFormatted_address()) != null) {
                vh.llItem.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            vh.ivDelete.setVisibility(View.VISIBLE);
        }

        vh.tvInfo.setText(addresses.get(position).getFormatted_address());
        vh.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(position);
            }
        });
        vh.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit mode is read at tap time, not at bind time. In normal mode the listener
                // must be non-null.
                if (isEditMode)
                    toggleSelection(addresses.get(position));
                else
                    listener.onItemSelected(view, position, false);
            }
        });
    }

    /**
     * Replaces the selection list by reference without redrawing, so highlights change only on the
     * next bind.
     */
    public void setSelectedAddresses(List<Address> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }


    /**
     * Switching modes always empties the selection and redraws every row.
     */
    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public List<Address> getSelectedAddresses() {
        return selectedAddresses;
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView tvInfo;
        private ImageView ivDelete;
        private LinearLayout llItem;

        public LocationViewHolder(View itemView) {
            super(itemView);
            tvInfo = itemView.findViewById(R.id.tvInfoLocation);
            ivDelete = itemView.findViewById(R.id.ivDelete);
            llItem = itemView.findViewById(R.id.ll_my_location);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLocation((LocationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * The delete button checks isEditMode when it is pressed. In edit mode it deletes the whole
     * selection and ignores position.
     */
    public void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isEditMode) {
                    deleteSelected();
                } else {
                    deleteAddress(position);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        builder.show();
    }
}
