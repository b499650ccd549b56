/*
 * Butter Knife binding for NavigationDrawerFragment's auto-start row. The constructor looks up two
 * required views in the source view, stores them in the target's fields and attaches a debounced
 * click listener that forwards to onViewClicked. unbind undoes all of this and drops the target.
 */
package radar.accurate.weather.forecast.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import radar.accurate.weather.forecast.R;

public class NavigationDrawerFragment_ViewBinding implements Unbinder {
    private NavigationDrawerFragment target;

    private View viewAutoStartManager;

    public NavigationDrawerFragment_ViewBinding(final NavigationDrawerFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent; the description text is only used in that
        // error message.
        view = Utils.findRequiredView(source, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
        target.llAutoStartManager = Utils.castView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
        viewAutoStartManager = view;
        // The debouncing listener ignores a click that follows the previous one too closely, so
        // rapid taps run onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
        target.rlAutoStartManager = Utils.findRequiredViewAsType(source, R.id.rl_auto_start_manager, "field 'rlAutoStartManager'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        NavigationDrawerFragment target = this.target;
        // unbind may run only once per binding; a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llAutoStartManager = null;
        target.rlAutoStartManager = null;

        viewAutoStartManager.setOnClickListener(null);
        viewAutoStartManager = null;
    }
}
