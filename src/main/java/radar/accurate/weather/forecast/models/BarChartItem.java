/*
 * BarChartItem holds the numbers for one bar: its progress value and a low and high temperature,
 * plus range fields.
 */
package radar.accurate.weather.forecast.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int max = 0;
    public int min = 0;
    public int tempMin = 0;
    public int tempMax = 0;

    /**
     * Only progress, tempMin and tempMax are set here; progressMax, max and min stay 0 until
     * assigned directly.
     */
    public BarChartItem(int progress, int tempMin, int tempMax) {
        this.progress = progress;
        this.tempMin = tempMin;
        this.tempMax = tempMax;
    }
}
