/*
 * Callback for a view switched on or off, with its new checked state.
 */
package radar.accurate.weather.forecast.weather.listeners;

import android.view.View;

public interface OnViewToggleListener {
    void onViewToggled(View view, boolean isChecked);
}
