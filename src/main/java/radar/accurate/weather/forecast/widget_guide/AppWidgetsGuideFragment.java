/*
 * Shows a four-page swipeable guide to the app's home-screen widgets, with a dot indicator and one
 * next button whose label and icon change on the last page. onViewCreated builds the step list,
 * hands that same list to a GuidePagerAdapter and links the indicator to the pager. Page changes,
 * whether from swiping or from the button, go through updateNavButtons. On the last page the
 * button runs the activity's back handling instead of advancing. ButterKnife sets the view fields
 * in onCreateView and clears them in onDestroyView, so they are usable only between those calls.
 */
package radar.accurate.weather.forecast.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.weather.indicator.CirclePageIndicatorLockScreen;

public class AppWidgetsGuideFragment extends Fragment {
    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;

    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;
    /**
     * Holds the binding made in onCreateView; onDestroyView releases it, which sets the bound view
     * fields back to null.
     */
    Unbinder unbinder;
    private GuidePagerAdapter adapter;
    private Context context;

    /**
     * Shared by reference with the adapter, so its size is both the page count and the bound used
     * to detect the last page.
     */
    private List<GuideStep> guideSteps = new ArrayList<>();

    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();

        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clearing first keeps the list at four entries when the view is recreated and onViewCreated
     * runs again on the same fragment instance; without it the adapter would see eight pages.
     */
    private void loadSteps() {

        guideSteps.clear();
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));

    }

    /**
     * Chooses the button face from the page index: with four steps, position 3 equals size minus
     * one and gets the confirm text with a check icon, while positions 0 to 2 get the next text
     * with a right arrow.
     */
    private void updateNavButtons(int position) {

        if (position == guideSteps.size() - 1) {
            this.tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            this.tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        loadSteps();
        // The page fragments are managed by the activity's fragment manager, not by this
        // fragment's child manager.
        adapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(adapter);
        circlePager.setViewPager(pagerWidgetGuide);

        // The page listener is attached afterwards and does not report the starting page, so the
        // button is set for page 0 here.
        updateNavButtons(0);

        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fires for swipes and for setCurrentItem calls from onNextGuide, keeping the
                // button face matched to the visible page.
                updateNavButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.ll_next_page})
    void onNextGuide() {
        // On the last page, for example index 3 of four steps, the guide closes through the
        // activity's back handling; otherwise it moves one page forward.
        if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
            getActivity().onBackPressed();
        } else
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
    }

    /**
     * The empty handler makes the container clickable, so taps on it are consumed rather than
     * passed to views beneath it.
     */
    @OnClick({R.id.rl_container})
    
    void fakeClick() {
    }
}
