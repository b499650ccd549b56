/*
 * Frame layout base that keeps the activity when it is built with a BaseActivity context, and
 * calls that activity's onBaseReady at once. With any other context, getBaseActivity returns null.
 * Subclasses supply initContent.
 */
package radar.accurate.weather.forecast.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout
        implements FrameContract {

    private BaseActivity baseActivity;

    public BaseFrameLayout(Context context) {
        super(context);
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
            baseActivity.onBaseReady();
        }
    }

    protected abstract void initContent();

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }
}
