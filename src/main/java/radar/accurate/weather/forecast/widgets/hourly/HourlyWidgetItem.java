/*
 * A plain holder with no behaviour. HourlyViewsFactory fills it in loadData and reads it back in
 * getViewAt.
 */
package radar.accurate.weather.forecast.widgets.hourly;

/**
 * One cell of a widget's daily or hourly list: the forecast icon name, the time in milliseconds and the
 * temperatures in °F.
 */
public class HourlyWidgetItem {
    public String icon;
    public long time;
    public double minTemp;
    public double maxTemp;
}
