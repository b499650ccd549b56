/*
 * Sits between the ViewPager and an optional outer listener. It binds and prepares the selected
 * page's fragment through the adapter, corrects the position at the extra end pages once scrolling
 * is idle, and then forwards each callback. The address list is shared with the caller, so its
 * size at the time of the callback decides whether wrapping applies.
 */
package radar.accurate.weather.forecast.weather.customview;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import radar.accurate.weather.forecast.adapters.WeatherPagerAdapter;
import radar.accurate.weather.forecast.models.location.Address;

/**
 * The home pager's page listener. A selected page is bound to its address and prepared as the
 * current one. With two or more addresses the pager has an extra page at each end (see
 * WeatherPagerAdapter); when scrolling stops on one of them, it jumps without animation to the
 * real page of the same address, so swiping wraps around. Every callback is then passed on to the
 * listener set with setPageChangeListener.
 */
public class PageChangeWrapper implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private final WeatherPagerAdapter adapter;
    private final ArrayList<Address> addresses;
    private ViewPager.OnPageChangeListener listener;

    public PageChangeWrapper(ViewPager viewPager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Binding and preparing both happen before the outer listener is told, so that listener
        // sees the page already set up.
        adapter.bindFragment(position);
        adapter.prepareCurrentFragment(position);
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = addresses.size();
        // The jump waits for idle so it does not cut into a running swipe. For example, with 3
        // addresses the pages run 0 to 4: idle on 0 jumps to 3, and idle on 4 jumps to 1. The
        // unanimated setCurrentItem fires onPageSelected again, so the real page is bound and
        // prepared too. With one address or none there are no extra pages, so nothing moves.
        if (state == ViewPager.SCROLL_STATE_IDLE && count > 1) {
            // Page 0 shows the last address and page count + 1 the first one.
            if (viewPager.getCurrentItem() == 0) viewPager.setCurrentItem(count, false);
            else if (viewPager.getCurrentItem() == count + 1) viewPager.setCurrentItem(1, false);
        }
        // Forwarded after any jump, so the outer listener gets the idle state once the pager sits
        // on a real page.
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
