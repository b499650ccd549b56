/*
 * Empty interface extending BaseContract, implemented by BaseFrameLayout.
 */
package radar.accurate.weather.forecast.base;

public interface FrameContract extends BaseContract {

}
