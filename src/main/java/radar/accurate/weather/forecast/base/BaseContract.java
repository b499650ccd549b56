/*
 * Empty marker interface extending BaseView; BaseActivity and FrameContract build on it.
 */
package radar.accurate.weather.forecast.base;

public interface BaseContract extends BaseView {
}
