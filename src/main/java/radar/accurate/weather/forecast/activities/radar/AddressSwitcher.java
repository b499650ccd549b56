/*
 * Presenter that moves through the stored address list and tells the attached RadarView which
 * address is current. Each entry point first reads the list again from ApplicationModules, then
 * moves the shared index: by matching the formatted address, by matching the stored id, or by
 * stepping forward or back with wrap-around. It then calls selectCurrentAddress, which records
 * that address's id in addressId and notifies the view. loadAddresses also shows the navigation
 * arrows only when two or more addresses exist. Most methods do nothing until a view is attached.
 */
package radar.accurate.weather.forecast.activities.radar;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.base.BasePresenter;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.models.location.Address;

public class AddressSwitcher extends BasePresenter<RadarView> {

    /**
     * Position of the current address in addresses, kept across calls; it can go stale when the
     * list shrinks, which selectCurrentAddress corrects.
     */
    private int index = 0;
    private List<Address> addresses = new ArrayList<>();
    /**
     * Updated on every selection, so a later selectByAddressId finds the same entry again.
     */
    private String addressId;
    private Context context;

    AddressSwitcher(Context context, String addressId) {
        this.addressId = addressId;
        this.context = context;
    }

    private void loadAddresses() {
        addresses = ApplicationModules.getAddressList(context);
        if (getView() != null && addresses != null) {
            if (addresses.size() > 1) {
                getView().setNavigationArrowsVisible(true);
            } else {
                getView().setNavigationArrowsVisible(false);
            }
        }
    }

    /**
     * Re-reads the list, then does nothing if it is empty. Pulls an index past the end back to the
     * last entry before reading it. Any exception is swallowed, so the view is simply not notified.
     */
    private void selectCurrentAddress() {
        try {
            addresses = ApplicationModules.getAddressList(context);
            if (addresses.isEmpty()) return;
            if (index >= addresses.size()) {
                index = addresses.size() - 1;
            }
            Address address = addresses.get(index);
            addressId = ApplicationModules.getAddressId(address);
            if (getView() != null) {
                getView().onAddressSelected(address);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void detach() {
        super.detach();
    }

    void selectFormattedAddress(String formattedAddress) {
        loadAddresses();
        if (addresses == null || formattedAddress == null || getView() == null)
            return;

        // If no entry matches, index keeps its previous value and the earlier selection is sent to
        // the view again.
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).getFormatted_address().equals(formattedAddress)) {
                index = i;
                break;
            }
        }
        selectCurrentAddress();
    }

    void selectByAddressId() {
        loadAddresses();
        // With an empty id there is nothing to match, so no selection and no view callback happen.
        if (addressId.isEmpty() || addresses == null) return;
        for (int i = 0; i < addresses.size(); i++) {
            Address address = addresses.get(i);
            if (address != null) {
                try {
                    if (ApplicationModules.getAddressId(address).equals(addressId)) {
                        index = i;
                        selectCurrentAddress();
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    String getFirstFormattedAddress() {
        addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty()) {
            return addresses.get(0).getFormatted_address();
        }
        // An empty string means no address is stored.
        return "";
    }

    void selectNext() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty() || getView() == null)
            return;

        // Wraps forward: with 3 addresses, index 2 becomes 0, and any smaller index goes up by
        // one.
        if (index < addresses.size() - 1) {
            index++;
        } else {
            index = 0;
        }
        selectCurrentAddress();
    }

    void selectPrevious() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty() || getView() == null)
            return;

        // Wraps backward: with 3 addresses, index 0 becomes 2.
        if (index > 0) {
            index--;
        } else {
            index = addresses.size() - 1;
        }
        selectCurrentAddress();
    }
}
