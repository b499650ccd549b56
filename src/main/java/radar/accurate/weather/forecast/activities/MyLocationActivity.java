/*
 * Shows the saved locations in a list and lets the user pick one, add one through the search
 * screen, delete selected ones in a selection mode, and switch current-location tracking on or
 * off. The list is read from Preference into addresses, and each reload rebuilds the
 * LocationAdapter, which calls back through onDataChanged and onItemSelected. The addressesChanged
 * flag collects every change made here and is reported as an extra when the screen closes with
 * RESULT_OK. currentAddress remembers the first saved address, and when the first entry differs,
 * or the list becomes empty, the ongoing notification service is restarted.
 */
package radar.accurate.weather.forecast.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.FeatureFlags;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.adapters.LocationAdapter;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AdHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.service.OngoingNotificationService;
import radar.accurate.weather.forecast.weather.WeatherState;
import radar.accurate.weather.forecast.weather.listeners.OnItemSelectedListener;

public class MyLocationActivity extends BaseActivity implements LocationAdapter.DataChangeListener, OnItemSelectedListener {
    private LocationAdapter adapter;
    Toolbar toolbar;
    private LinearLayout bannerLayout;
    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    private RecyclerView recyclerView;
    private ImageView editButton;
    private ImageView deleteButton;
    /**
     * Replaced rather than edited on each reload from Preference; after setupViews it is never
     * null, because a null stored list becomes a new empty list.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * True while the delete button replaces the edit button and the adapter is in edit mode.
     */
    private boolean selectionMode = false;
    private boolean currentLocationChecked = false;
    /**
     * Set by the toggle, by any adapter data change and by a returned search; when true, the
     * result Intent carries "KEY_ADDRESS_LIST_BE_CHANGED".
     */
    private boolean addressesChanged = false;
    /**
     * First saved address as last loaded; onDataChanged compares it with the new first entry by
     * formatted address.
     */
    private Address currentAddress;
    private ImageView darkBackground;

    private void openSearch(View view) {
        // Request code 115 is matched in onActivityResult to reload the list.
        startActivityForResult(new Intent(this, SearchLocationActivity.class), 115);
    }

    /**
     * Each change marks the list as changed, stores the choice, then refreshes the location state
     * before restarting the ongoing notification, so the restarted notification sees the new
     * setting.
     */
    private void onCurrentLocationToggled(CompoundButton buttonView, boolean isChecked) {
        addressesChanged = true;
        if (isChecked) {
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
            currentLocationChecked = true;
        } else {
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getActivityContext());
            currentLocationChecked = false;
        }
        WeatherFormatter.refreshLocationState(getActivityContext());
        if (WeatherFormatter.isOngoingEnabled(getActivityContext())) {
            OngoingNotificationService.startOngoing(getActivityContext(), new Intent());
        }

    }

    /**
     * The delete button also leaves selection mode: with nothing selected it restores the edit
     * button and turns edit mode off, otherwise the adapter shows its delete dialog.
     */
    private void onDeleteClicked(View view) {
        if (this.adapter != null) {
            if (this.adapter.isSelectionEmpty()) {
                selectionMode = false;
                deleteButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);

                adapter.setEditMode(false);
            } else this.adapter.showDeleteDialog(0);

        }

    }

    private void onEditClicked(View view) {
        enterSelectionMode();
    }

    private void onBackClicked(View view) {
        finishWithResult();
    }

    private void loadBanner() {
        if (FeatureFlags.FEATURE_FLAG_2) {
            AdHelper.showBannerInGroup(bannerLayout, WeatherState.bannerAdTop);
        }
    }

    /**
     * The stored list is read several times; null or empty becomes a fresh empty list, so the size
     * checks below cannot fail.
     */
    private void setupViews() {
        if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0)
            addresses = new ArrayList<>();
        else addresses = Preference.getAddressList(this);
        if (addresses.size() > 0) {
            currentAddress = addresses.get(0);
        }

        this.toolbar = findViewById(R.id.toolbar_edit);

        this.bannerLayout = findViewById(R.id.ll_banner_edit);
        this.addLocationLayout = findViewById(R.id.ll_add_location);
        this.currentLocationToggle = findViewById(R.id.tg_current_location);
        this.editButton = findViewById(R.id.iv_edit_location);
        this.deleteButton = findViewById(R.id.iv_delete_location);
        this.recyclerView = findViewById(R.id.rv_my_location);
        this.darkBackground = findViewById(R.id.iv_dark_background);
        // The activity is passed both as DataChangeListener and as OnItemSelectedListener;
        // selectionMode is still false here.
        adapter = new LocationAdapter(this, this.addresses, this.selectionMode, this, this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivityContext(), LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(adapter);
        this.adapter.notifyDataSetChanged();
        this.deleteButton.setVisibility(View.GONE);
        this.toolbar.setNavigationIcon(R.drawable.ic_back);
        // The toggle is set from the stored value before its listener is attached, so this initial
        // setChecked does not mark the list changed or restart the notification.
        this.currentLocationChecked = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        this.currentLocationToggle.setChecked(currentLocationChecked);
        this.currentLocationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onCurrentLocationToggled(buttonView, isChecked));
        this.toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
        this.editButton.setOnClickListener(view -> onEditClicked(view));
        this.deleteButton.setOnClickListener(view -> onDeleteClicked(view));
        this.addLocationLayout.setOnClickListener(view -> openSearch(view));
        // With no saved addresses there is nothing to edit, so the edit button is hidden.
        if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
            this.editButton.setVisibility(View.GONE);
        } else this.editButton.setVisibility(View.VISIBLE);
        this.updateDarkBackground();
    }

    // Leaving is only allowed while at least one location (saved or current) is available.
    private void finishWithResult() {
        // The stored preference is read again instead of the field. Example: no saved addresses
        // and the toggle off shows the toast, and the activity stays open.
        boolean currentLocationChecked = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        if ((Preference.getAddressList(getActivityContext()) != null && Preference.getAddressList(getActivityContext()).size() != 0) || currentLocationChecked) {
            Intent data = new Intent();
            // The result is RESULT_OK with an empty Intent, plus the change marker only when
            // addressesChanged is set.
            setResult(RESULT_OK, data);
            if (addressesChanged)
                data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            finish();
            return;
        }
        Toast.makeText(getActivityContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
    }

    private void enterSelectionMode() {
        // Does nothing when already in selection mode; it creates the adapter only if none exists,
        // otherwise it switches the existing one into edit mode.
        if (!this.selectionMode) {
            this.selectionMode = true;
            this.deleteButton.setVisibility(View.VISIBLE);
            this.editButton.setVisibility(View.GONE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (this.adapter == null) {
                adapter = new LocationAdapter(this, this.addresses, this.selectionMode, this, this);
                this.recyclerView.setAdapter(this.adapter);
            } else this.adapter.setEditMode(selectionMode);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemSelected(View view, int position, boolean multipleChoice) {
        // Only taps on the row view return a choice; position indexes addresses, so it must match
        // the list the adapter was built with.
        if (view.getId() == R.id.ll_my_location) {
            Intent data = new Intent();
            if (addressesChanged)
                data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            data.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void updateDarkBackground() {
        // The flag defaults to false, so the dark background stays hidden until it is enabled.
        if (!SharedPreference.getBoolean(getActivityContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            this.darkBackground.setVisibility(View.GONE);
        } else this.darkBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataChanged() {
        // In selection mode a deletion has changed the stored list, so it is reloaded and the
        // adapter rebuilt; outside it, addresses is kept as it is.
        if (selectionMode) {
            if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0)
                addresses = new ArrayList<>();
            else addresses = Preference.getAddressList(this);
            this.adapter = new LocationAdapter(this, this.addresses, this.selectionMode, this, this);
            this.recyclerView.setAdapter(this.adapter);
        }
        addressesChanged = true;
        // When the list is empty, both buttons are hidden, currentAddress is cleared and, if the
        // ongoing notification is on and current location is off, the service is restarted.
        if (addresses.size() == 0) {
            this.editButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);
            currentAddress = null;
            if (WeatherFormatter.isOngoingEnabled(getActivityContext())) {
                if (!currentLocationToggle.isChecked()) {
                    AlarmScheduler.startOngoingService(MyLocationActivity.this);
                }
            }
            return;
        }
        if (selectionMode) {
            this.deleteButton.setVisibility(View.VISIBLE);
        } else this.editButton.setVisibility(View.VISIBLE);
        // Restart the ongoing notification when the first saved location has changed.
        if (WeatherFormatter.isOngoingEnabled(getActivityContext())) {
            // The restart happens only when location tracking is off. Example: with [A, B] stored
            // and A deleted, the new first entry B differs from A, so the service restarts.
            if (!WeatherFormatter.isLocationTrackingEnabled(getActivityContext())) {
                if (currentAddress != null) {
                    if (!currentAddress.getFormatted_address().equals(addresses.get(0).getFormatted_address())) {
                        AlarmScheduler.startOngoingService(MyLocationActivity.this);
                    }
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen (request 115) is handled; the saved list
        // is reloaded because the search screen stores the new address itself.
        if (resultCode == RESULT_OK && requestCode == 115) {
            addressesChanged = true;
            if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0)
                addresses = new ArrayList<>();
            else addresses = Preference.getAddressList(this);
            // The previous adapter's selection is carried into the rebuilt adapter, so marked rows
            // stay marked after an address is added.
            List<Address> selectedAddressList = new ArrayList<>();
            if (adapter != null) {
                selectedAddressList = adapter.getSelectedAddresses();
            }
            adapter = new LocationAdapter(this, this.addresses, this.selectionMode, this, this);
            adapter.setSelectedAddresses(selectedAddressList);
            this.recyclerView.setAdapter(this.adapter);
            adapter.notifyDataSetChanged();
            if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
                this.editButton.setVisibility(View.GONE);
                this.deleteButton.setVisibility(View.GONE);
            } else {
                if (selectionMode) {
                    this.deleteButton.setVisibility(View.VISIBLE);
                } else this.editButton.setVisibility(View.VISIBLE);
            }
            WeatherFormatter.refreshLocationState(getActivityContext());
            // Starts the notification only if no first address was known before, that is if the
            // list was empty on entry, and tracking is off; the new first address then becomes
            // currentAddress.
            if (WeatherFormatter.isOngoingEnabled(getActivityContext())) {
                if (currentAddress == null)
                    if (!WeatherFormatter.isLocationTrackingEnabled(getActivityContext())) {
                        if (addresses.size() > 0) {
                            currentAddress = addresses.get(0);
                        }
                        OngoingNotificationService.startOngoing(getActivityContext(), new Intent());
                    }
            }


        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithResult, so it is refused while no location is available.
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is requested on every resume, and only when FEATURE_FLAG_2 is set.
        this.loadBanner();
    }

    @Override
    public synchronized void finishOnce() {
        // Goes through finishWithResult, so the same leave rule and result apply.
        finishWithResult();
    }
}
