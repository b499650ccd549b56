/*
 * Butter Knife binding for NavigationMenuRadar, with the same auto-start views and click handling
 * as the drawer binding. The constructor fills llAutoStartManager and rlAutoStartManager from the
 * source view and routes debounced clicks to onViewClicked. unbind clears both fields and the
 * listener, then forgets the target.
 */
package radar.accurate.weather.forecast.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import radar.accurate.weather.forecast.R;

public class NavigationMenuRadar_ViewBinding implements Unbinder {
    private NavigationMenuRadar target;

    private View viewAutoStartManager;

    public NavigationMenuRadar_ViewBinding(final NavigationMenuRadar target, View source) {
        this.target = target;

        View view;
        // Throws if the layout lacks ll_auto_start_manager; the description string only feeds that
        // error message.
        view = Utils.findRequiredView(source, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
        target.llAutoStartManager = Utils.castView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
        viewAutoStartManager = view;
        // Repeated taps in quick succession trigger onViewClicked only once.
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
        NavigationMenuRadar target = this.target;
        // A second unbind throws, since the target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llAutoStartManager = null;
        target.rlAutoStartManager = null;

        viewAutoStartManager.setOnClickListener(null);
        viewAutoStartManager = null;
    }
}
