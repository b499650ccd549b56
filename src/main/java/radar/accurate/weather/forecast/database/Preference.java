/*
 * Keeps the user's saved addresses as one Gson JSON array under WEATHER_LIST in a private
 * preferences file. Every change loads the whole list, edits it in memory, writes it back with
 * commit and refreshes the widgets. Removal by name drops the first match only, and saving appends
 * without checking for duplicates.
 */
package radar.accurate.weather.forecast.database;

import radar.accurate.weather.forecast.helpers.AppUtils;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radar.accurate.weather.forecast.models.location.Address;

public class Preference {
    public static final String PREFS_NAME = "com.droidteam.weather.WEATHER_APP";
    public static final String WEATHER_LIST = "WEATHER_LIST";

    public static ArrayList<Address> getAddressList(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences.contains(WEATHER_LIST)) {
            String json = sharedPreferences.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            Address[] addresses = gson.fromJson(json, Address[].class);
            List<Address> addressList = Arrays.asList(addresses);
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list, which
            // would throw on the remove calls in this class.
            return new ArrayList<>(addressList);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Only the first address with an equal formatted address is removed. The list is written back
     * even when nothing matched.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        List<Address> addressList = Preference.getAddressList(context);
        if (addressList != null) {
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getFormatted_address().equals(formattedAddress)) {
                    addressList.remove(i);
                    break;
                }
            }
            saveDataBase(context, addressList);
        }
    }

    public static void removeDataBase(Context context, int pos) {
        List<Address> addressList = Preference.getAddressList(context);
        if (addressList != null) {
            // pos must be a valid index into the stored list, or remove throws
            // IndexOutOfBoundsException before anything is saved.
            addressList.remove(pos);
            saveDataBase(context, addressList);
        }
        AppUtils.refreshWidgets(context);
    }

    public static void saveAddress(Context context, Address address) {
        List<Address> addressList = Preference.getAddressList(context);
        if (addressList == null) {
            addressList = new ArrayList<>();
        }

        // Appended at the end with no duplicate check, so the same address can be stored twice.
        addressList.add(address);
        saveDataBase(context, addressList);
        AppUtils.refreshWidgets(context);
    }

    public static void saveDataBase(Context context, List<Address> lstData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String dataString = new Gson().toJson(lstData);
        editor.putString(WEATHER_LIST, dataString);
        // commit writes synchronously, so the caller waits until the list is stored.
        editor.commit();
        AppUtils.refreshWidgets(context);
    }

}
