/*
 * Formats each chart point by rounding its float value to the nearest integer and appending a
 * degree sign.
 */
package radar.accurate.weather.forecast.custom;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * Labels the hourly chart's points as whole degrees, e.g. 71.6 gives "72°". The values are already
 * in the unit the user chose.
 */
public class ChartValueFormatter implements IValueFormatter {
    public ChartValueFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex) {
        // Math.round rounds halves upward, so 2.5 gives "3°" and -2.5 gives "-2°".
        return Math.round(value) + "°";
    }
}
