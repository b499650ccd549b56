/*
 * Empty marker interface that bounds the view type a BasePresenter holds.
 */
package radar.accurate.weather.forecast.base;

public interface BaseView {
}
