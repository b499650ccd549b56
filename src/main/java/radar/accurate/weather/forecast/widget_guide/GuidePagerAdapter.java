package radar.accurate.weather.forecast.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * This is the same list object the caller passed, not a copy, so the page count follows later
     * changes to it.
     */
    List<GuideStep> steps;

    /**
     * Create a GuidePagerAdapter.
     *
     * @param fm The fragment manager that will interact with this view
     * @param guideSteps   steps shown in the pager
     */
    public GuidePagerAdapter(FragmentManager fm, List<GuideStep> guideSteps) {
        super(fm);
        this.steps = guideSteps;
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public Fragment getItem(int position) {

        // Builds a fresh page on every call; a position outside 0..size-1 makes get throw.
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

}
