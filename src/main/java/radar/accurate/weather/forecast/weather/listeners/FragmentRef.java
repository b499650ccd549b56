/*
 * A WeakReference typed to the support-library Fragment. get() returns null once the fragment has
 * been garbage collected.
 */
package radar.accurate.weather.forecast.weather.listeners;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/** Holds a fragment without keeping it alive. */
public class FragmentRef extends WeakReference<Fragment> {
    public FragmentRef(Fragment fragment) {
        super(fragment);
    }
}
