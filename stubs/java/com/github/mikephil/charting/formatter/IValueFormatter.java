// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): turns an entry's value into the label drawn above it
// (MPAndroidChart 3.0's signature without the ViewPortHandler argument, which nothing here needs).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex);
}
