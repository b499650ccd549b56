/*
 * The view contract RadarActivity fulfils: it combines radar type, base view and navigation menu
 * callbacks with address display and arrow visibility.
 */
package radar.accurate.weather.forecast.activities.radar;

import radar.accurate.weather.forecast.base.BaseView;
import radar.accurate.weather.forecast.fragments.NavigationMenuRadar;
import radar.accurate.weather.forecast.models.location.Address;

public interface RadarView extends RadarTypeListener, BaseView, NavigationMenuRadar.NavigationListener {
    void onAddressSelected(Address address);

    void setNavigationArrowsVisible(boolean visible);
}
