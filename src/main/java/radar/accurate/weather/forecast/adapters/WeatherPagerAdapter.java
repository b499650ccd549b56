/*
 * Pages WeatherHomeFragment instances for saved addresses. With more than one address, an extra
 * page sits at each end so the pager can wrap. Page positions are mapped to address indexes, and
 * pages are cached in a SparseArray whose keys are filled in the constructor. The remaining
 * methods look fragments up by page position to set their address, show ads or scroll them, and do
 * nothing for pages not yet created.
 */
package radar.accurate.weather.forecast.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.utility.DebugLog;

import java.util.ArrayList;

import radar.accurate.weather.forecast.fragments.WeatherHomeFragment;
import radar.accurate.weather.forecast.models.location.Address;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Keyed by page position. It holds null until getItem creates a page, and is sized only at
     * construction, from the address count at that time.
     */
    SparseArray<android.support.v4.app.Fragment> fragments = new SparseArray<>();
    private boolean isFirstPage = true;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        if (this.addresses == null)
            this.addresses = new ArrayList<>();
        resetFragments();
    }

    /**
     * Every page key is put with null so that fragments.size() equals the page count.
     * setFragmentsVisible loops over that size and prepareNextFragment checks bounds against it.
     * With 3 addresses there are 5 keys.
     */
    private void resetFragments(){
        fragments.clear();
        int count = addresses.size();
        int pageCount = (count > 1) ? (count + 2) : count;
        for (int i = 0; i < pageCount; i++) {
            fragments.put(i, null);
        }
    }

    // With more than one address, page 0 repeats the last address and page count + 1 the first one,
    // so the pager can wrap around.
    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        int realPosition = getRealPosition(position);
        if (fragments.get(position) == null) {
            fragments.put(position, WeatherHomeFragment.newInstance(addresses.get(realPosition), position != 1));
        }
        // When isAdded() is true, a new fragment is returned and the cached one stays in the map.
        if (fragments.get(position).isAdded()) {
            return WeatherHomeFragment.newInstance(addresses.get(realPosition), position != 1);
        } else {
            return fragments.get(position);
        }
    }

    /**
     * Passes the flag unchanged to setRateHidden on every created page, wrap pages included.
     */
    public void setFragmentsVisible(boolean visible) {
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                WeatherHomeFragment fragment = (WeatherHomeFragment) fragments.get(i);
                if (fragment != null)
                    fragment.setRateHidden(visible);
            }
        }
    }

    @Override
    public int getCount() {
        int count = addresses.size();
        return (count > 1) ? (count + 2) : count;
    }

    /**
     * With 3 addresses, page 0 maps to 2, page 4 to 0, and pages 1 to 3 to 0 to 2. With one
     * address, page 0 maps to 0.
     */
    public int getRealPosition(int position) {
        int count = addresses.size();
        if (position == 0)
            return count - 1;
        else if (position == count + 1)
            return 0;
        else return position - 1;
    }

    public int getAddressCount() {
        if (addresses == null)
            return 0;
        return addresses.size();
    }

    public void refreshPage(int position) {
        int count = addresses.size();
        boolean isPage = true;
        // The two wrap pages are never refreshed. With one address page 0 is the only real page.
        if (count > 1 && (position == 0 || position == count + 1))
            isPage = false;
        if (fragments.get(position) != null && isPage) {
            ((WeatherHomeFragment) fragments.get(position)).showAdLayout();
        }
    }

    /**
     * Updates only real pages that already exist. The fragment is told whether its address is the
     * first one, and then shows its ad layout.
     */
    public void updateFragment(int position) {
        int count = addresses.size();
        boolean isPage = true;
        int realPosition;
        if (position == 0) {
            realPosition = count - 1;
            // Page 0 is a wrap page only with two or more addresses.
            isPage = count == 1;
        } else if (position == count + 1) {
            realPosition = 0;
            isPage = false;
        } else {
            realPosition = position - 1;
        }

        if (fragments.get(position) != null && isPage) {
            WeatherHomeFragment fragment = ((WeatherHomeFragment) fragments.get(position));
            fragment.setAddress(addresses.get(realPosition), (realPosition == 0));
            fragment.showAdLayout();
        }
    }

    /**
     * Unlike updateFragment, this method also rebinds the wrap pages to their mirrored address.
     */
    public void bindFragment(int position) {
        DebugLog.loge("position: " + position);
        int count = addresses.size();
        int realPosition;
        if (position == 0) {
            realPosition = count - 1;
        } else if (position == count + 1) {
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }
        if (fragments.get(position) != null)
            ((WeatherHomeFragment) fragments.get(position)).setAddress(addresses.get(realPosition), (realPosition == 0));
    }

    /**
     * The bound check keeps nextPosition within the key range set in the constructor. Any failure
     * in the fragment call is printed and ignored.
     */
    public void prepareNextFragment(int currentPosition) {
        int nextPosition = currentPosition + 1;
        try {
            if (nextPosition < fragments.size() && fragments.get(nextPosition) != null) {
                ((WeatherHomeFragment) fragments.get(nextPosition)).scrollToTopAndAds();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing happens when the page has not been created yet. Any failure is printed and ignored.
     */
    public void prepareCurrentFragment(int currentPosition) {
        try {
            if (fragments.get(currentPosition) != null)
                ((WeatherHomeFragment) fragments.get(currentPosition)).showAdLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
