/*
 * Swaps the fragment in a container and, when the swap is not kept on the back stack, empties the
 * back stack first.
 */
package radar.accurate.weather.forecast.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentHelper {

    public static void replaceFragment(Fragment fragment, boolean shouldAddToBackStack, String tag, FragmentManager fragmentManager, int fragmentHolder) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(fragmentHolder, fragment, tag);
        if (shouldAddToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        } else {
            // This runs before commit, so earlier entries are popped first and the new fragment is
            // then committed with no back entry.
            clearBackStack(fragmentManager);
        }
        fragmentTransaction.commit();
    }

    public static void clearBackStack(FragmentManager fragmentManager) {
        // Each pop lowers the count the loop compares against. With 4 entries it pops twice and
        // stops with 2 left, and the check below removes the rest.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStackImmediate();
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Pops all remaining entries inclusively. Unlike popBackStackImmediate, this is queued
            // and runs asynchronously.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
