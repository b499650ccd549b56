// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): the chart's description part (no text is set by the app, so nothing is drawn).
package com.github.mikephil.charting.components;

/**
 * Holds no text and is never drawn, unlike MPAndroidChart's default description label.
 */
public class Description extends ComponentBase {
}
