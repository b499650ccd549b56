package radar.accurate.weather.forecast.widget_guide;

/**
 * The constructor takes the label before the drawable id. The fields are public and mutable.
 */
public class GuideStepSpec {
    public int position;
    public int iconRes;
    public String label;

    public GuideStepSpec(int mPosition, String mLabel, int mDrawableRes) {
        this.position = mPosition;
        this.iconRes = mDrawableRes;
        this.label = mLabel;
    }
}
