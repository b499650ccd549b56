package radar.accurate.weather.forecast.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.c.a.c_2;
import com.c.a.g.e;
import com.c.a.g_2;
import com.utility.DebugLog;

import radar.accurate.weather.forecast.R;

/**
 * One page of the guide. It shows one GuideStep's text and image, read from the fragment
 * arguments.
 */
public class PagerWidgetGuideItem extends Fragment {

    private GuideStep guideStep;

    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    Unbinder unbinder;

    public static PagerWidgetGuideItem newInstance(GuideStep guideStep)
    {
        Bundle args = new Bundle();
        // This key must match the one read in a(Bundle). GuideStep is stored as a Parcelable.
        args.putParcelable("widgetGuide", guideStep);


        PagerWidgetGuideItem mFragment = new PagerWidgetGuideItem();
        mFragment.g(args);
        return mFragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Any exception from the image request is logged and swallowed. A failed load then leaves
     * imageView unchanged instead of crashing the page.
     */
    public void loadImage(Context context, int drawableRef, ImageView imageView)
    {
        try {
            c_2
                    .b(context).a(Integer.valueOf(drawableRef))
                    .a(new e().h().a(drawableRef).a(g_2.IMMEDIATE))
                    .a(imageView);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // Without arguments guideStep stays null, and onViewCreated then fails on
        // guideStep.description. newInstance always supplies the arguments.
        if(i() != null)
            this.guideStep = i().getParcelable("widgetGuide");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.tvStepDescription.setText(guideStep.description);
        loadImage(k(), guideStep.imageRes, ivStepOfGuide);
    }


    @Override
    public void g() {
        super.g();
        unbinder.unbind();
    }
}
