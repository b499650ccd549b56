/*
 * Butter Knife binding for MainActivity. The constructor looks up the required views in the source
 * view, writes them into the activity's fields and attaches debouncing click listeners that call
 * fakeClick or showDialogAutoStartManager. The clicked views are kept in fields so that unbind can
 * detach their listeners. unbind then clears every reference and may run only once per binding.
 */
package radar.accurate.weather.forecast;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    private View progressLoadingView;
    private View warningAutoStartView;
    private View splashView;

    /**
     * findRequiredView fails with the quoted description if an id is absent from the layout. Both
     * the loading overlay and the splash root route clicks to fakeClick.
     */
    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        // The debouncing listener drops clicks that arrive in quick succession, so the handler
        // runs once per tap.
        view = Utils.findRequiredView(source, R.id.progress_loading, "field 'mProgressLoading' and method 'fakeClick'");
        target.mProgressLoading = Utils.castView(view, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
        progressLoadingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.fakeClick();
            }
        });
        target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager' and method 'showDialogAutoStartManager'");
        target.ivWarningAutoStartManager = Utils.castView(view, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager'", AppCompatImageView.class);
        warningAutoStartView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.showDialogAutoStartManager();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_splash, "method 'fakeClick'");
        splashView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.fakeClick();
            }
        });
    }

    /**
     * A second call throws, because target is nulled on the first call.
     */
    @Override public void unbind() {
        MainActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mProgressLoading = null;
        target.ivDarkBackground = null;
        target.ivWarningAutoStartManager = null;

        // Listeners are detached before the view references are dropped, so the views no longer
        // call into the old activity.
        progressLoadingView.setOnClickListener(null);
        progressLoadingView = null;
        warningAutoStartView.setOnClickListener(null);
        warningAutoStartView = null;
        splashView.setOnClickListener(null);
        splashView = null;
    }
}
