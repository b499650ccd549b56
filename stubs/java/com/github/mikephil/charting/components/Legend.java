// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): the chart's legend part (not drawn by this stand-in; the app switches it off).
package com.github.mikephil.charting.components;

/**
 * Never drawn here, unlike MPAndroidChart's legend.
 */
public class Legend extends ComponentBase {
}
