/*
 * Lets the user choose the opacity of the app's home-screen widgets with a seek bar and a live
 * preview image. The bar's progress is read as a percentage. onCreateView loads the saved opacity
 * into the bar and the preview, the seek listener updates only the preview while dragging, and
 * onApply writes the value to WidgetPreferences and refreshes the widgets. A separate dark
 * background image is shown or hidden from a stored boolean.
 */
package radar.accurate.weather.forecast.widget_guide;

import radar.accurate.weather.forecast.helpers.AppUtils;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.utility.SharedPreference;
import com.utility.UtilsLib;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.widgets.WidgetPreferences;

/**
 * Change opacity of element in screen
 */

public class ChangeOpacityFragment extends Fragment {

    @BindView(R.id.iv_background)
    ImageView ivBackground;
    @BindView(R.id.iv_background_preview)
    ImageView ivBackgroundPreview;
    @BindView(R.id.seek_bar_opacity)
    AppCompatSeekBar seekBarOpacity;
    /**
     * Holds the binding from onCreateView; onDestroyView releases it and the view fields become
     * null.
     */
    Unbinder unbinder;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    /**
     * Assigned in onCreate(Bundle) and read in onCreateView and the handlers, so those rely on onCreate(Bundle)
     * having run first.
     */
    private Context context;


    public static ChangeOpacityFragment newInstance() {
        Bundle args = new Bundle();

        ChangeOpacityFragment fragment = new ChangeOpacityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_widget_opacity, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The stored opacity is a fraction, so 0.6 becomes progress 60; the cast truncates, so
        // 0.555 becomes 55.
        seekBarOpacity.setProgress((int) (WidgetPreferences.getWidgetOpacity(context) * 100));
        // The preview alpha is set directly because the seek listener is not attached until
        // onViewCreated, so setting the progress above does not update it.
        ivBackgroundPreview.setAlpha(WidgetPreferences.getWidgetOpacity(context));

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

        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Dragging only changes the preview: progress 40 gives alpha 0.4, and nothing is saved
            // until the apply button is pressed.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // set background color alpha
                ivBackgroundPreview.setAlpha(seekBarOpacity.getProgress() / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs once per view creation, after the views are bound, to sync the dark layer with the
        // stored flag.
        refreshDarkBackground();

    }


    /**
     * Hides the dark layer unless the KEY_DARK_BACKGROUND_ENABLE flag is true, treating a missing
     * value as false. It uses a bound view, so it must run between onCreateView and onDestroyView.
     */
    public void refreshDarkBackground() {
        if (!SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false))
            ivDarkBackground.setVisibility(View.GONE);
        else
            ivDarkBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.btn_apply)
    void onApply() {

        // Uses the same percentage-to-fraction conversion as the preview, so the applied widgets
        // match what was shown.
        WidgetPreferences.setWidgetOpacity(context,
                seekBarOpacity.getProgress() / 100.0f);
        // The refresh follows the write so that redrawn widgets pick up the new opacity.
        AppUtils.refreshWidgets(context);
        UtilsLib.showToast(context, context.getString(R.string.msg_set_opacity_successfully));


    }

    /**
     * The empty handler makes the container clickable, so taps on it are consumed rather than
     * passed to views beneath it.
     */
    @OnClick({R.id.rl_container})
    
    void fakeClick() {
    }
}
