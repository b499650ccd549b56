/*
 * Callback for a view chosen at a list position, with a flag for multiple-choice mode.
 */
package radar.accurate.weather.forecast.weather.listeners;

import android.view.View;

public interface OnItemSelectedListener {
    void onItemSelected(View view, int position, boolean multipleChoice);
}
