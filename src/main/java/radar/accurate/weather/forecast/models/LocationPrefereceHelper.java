/*
 * LocationPrefereceHelper reads and writes a single int position through PreferenceHelper under
 * the key "POSITION".
 */
package radar.accurate.weather.forecast.models;

import android.content.Context;

import radar.accurate.weather.forecast.database.PreferenceHelper;

public class LocationPrefereceHelper {
    /**
     * Keeps no state of its own, so every call reads the currently stored value.
     */
    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }


}
