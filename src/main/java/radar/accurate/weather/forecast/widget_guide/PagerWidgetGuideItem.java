/*
 * Shows one step of the widget guide as a description text and an image. newInstance puts the
 * GuideStep into the fragment arguments, onCreate reads it back, and onViewCreated fills the bound
 * views from it, so the fragment must be built through newInstance for the step to be present.
 * Arguments are kept when the system recreates the fragment, so the page can be restored from
 * them.
 */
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.utility.DebugLog;

import radar.accurate.weather.forecast.R;

public class PagerWidgetGuideItem extends Fragment {

    /**
     * Null until onCreate finds arguments; onViewCreated reads its description and imageRes.
     */
    private GuideStep guideStep;

    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    Unbinder unbinder;

    public static PagerWidgetGuideItem newInstance(GuideStep guideStep)
    {
        Bundle args = new Bundle();
        // This key must match the one read in onCreate(Bundle). GuideStep is stored as a Parcelable.
        args.putParcelable("widgetGuide", guideStep);


        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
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
     * Loads the drawable through Glide, center-cropped, with the same drawable as placeholder and
     * immediate priority. Any exception thrown while building the request is logged, and the image
     * view is left as it was.
     */
    public void loadImage(Context context, int drawableRef, ImageView imageView)
    {
        try {
            Glide
                    .with(context).load(Integer.valueOf(drawableRef))
                    .apply(new RequestOptions().centerCrop().placeholder(drawableRef).priority(Priority.IMMEDIATE))
                    .into(imageView);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments guideStep stays null, and onViewCreated depends on it being set.
        if(getArguments() != null)
            this.guideStep = getArguments().getParcelable("widgetGuide");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.tvStepDescription.setText(guideStep.description);
        loadImage(getContext(), guideStep.imageRes, ivStepOfGuide);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the view fields are null; a view created later is bound again in
        // onCreateView.
        unbinder.unbind();
    }
}
