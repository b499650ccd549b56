// Stand-in for the maker's com.bisoft.lib library: start-up hook; counts app launches for RateHelper.
package com.bisoft.lib;

import android.content.Context;

import com.utility.SharedPreference;

public class LibInitializer {
    static final String KEY_LAUNCH_COUNT = "com.bisoft.lib.LAUNCH_COUNT";

    public static void init(Context context) {
        SharedPreference.setInt(context, KEY_LAUNCH_COUNT, SharedPreference.getInt(context, KEY_LAUNCH_COUNT, 0) + 1);
    }
}
