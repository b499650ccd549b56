/*
 * Dialog that lets the user pick the temperature unit, clock format, date format and the wind
 * speed, pressure and precipitation units, holding the choices in fields until Done is pressed.
 * loadSettings copies the stored values into those fields and into the toggles and labels. The
 * toggle listeners and the single-choice dialogs then change only the fields and labels.
 * saveSettings writes every field back to storage, refreshes widgets, notifies the WeatherState
 * registries of each setting and closes through the activity's back press. Because onResume
 * reloads the stored values, choices that were not saved are dropped whenever the dialog resumes.
 */
package radar.accurate.weather.forecast.fragments;

import radar.accurate.weather.forecast.helpers.AppUtils;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.helpers.DateFormats;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.Precipitation;
import radar.accurate.weather.forecast.models.Pressure;
import radar.accurate.weather.forecast.models.WindSpeed;
import radar.accurate.weather.forecast.weather.WeatherState;

public class UnitSettingsFragment extends DialogFragment implements View.OnClickListener {
    boolean useFahrenheit = false;//true set system=> °F
    boolean use12HourTime = false;
    /**
     * Either empty, the marker SYSTEM_DATE_FORMAT, or one of DateFormats.PATTERNS; empty and the
     * marker both mean the system format.
     */
    String dateFormat = "";
    /**
     * These three fields hold names of WindSpeed, Pressure and Precipitation constants;
     * loadSettings passes them to valueOf, which throws IllegalArgumentException for any other
     * text.
     */
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";
    private Context context;
    private View rootView;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView dateFormatText;
    private TextView pressureFormatText;
    private TextView precipitationFormatText;
    private TextView distanceFormatText;
    /**
     * Each label list is built on first use and then reused for every later dialog.
     */
    private List<String> windSpeedUnitList;
    private List<String> pressureUnitList;
    private List<String> precipitationUnitList;

    private void onTimeFormatToggled(CompoundButton compoundButton, boolean isChecked) {
        // Only the pending field changes; nothing is stored until Done.
        use12HourTime = isChecked;
    }

    private boolean onPrecipitationUnitSelected(com.afollestad.materialdialogs.MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
        // Position 0 means mm and position 1 means in; any other position leaves the choice
        // unchanged. Returning true accepts the selection.
        if (i == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationFormatText.setText(WeatherFormatter.getPrecipitationUnitLabel(context, Precipitation.mm));
        } else if (i == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationFormatText.setText(WeatherFormatter.getPrecipitationUnitLabel(context, Precipitation.in));
        }
        return true;
    }

    /**
     * The arguments are empty; all state comes from stored preferences in loadSettings.
     */
    public static UnitSettingsFragment newInstance() {
        Bundle bundle = new Bundle();
        UnitSettingsFragment fragment = new UnitSettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Looks up every widget that loadSettings and the handlers write to, so it must run before
     * loadSettings. The four rows and the Done button share onClick, which dispatches by view id.
     */
    private void bindViews() {
        temperatureToggle = rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format);
        dateFormatText = rootView.findViewById(R.id.tv_date_format);
        pressureFormatText = rootView.findViewById(R.id.tv_pressure_format);
        precipitationFormatText = rootView.findViewById(R.id.tv_precipitation_format);
        distanceFormatText = rootView.findViewById(R.id.tv_distance_format);
        TextView precipitationText = rootView.findViewById(R.id.tv_precipitation);
        View rlDistanceFormat = rootView.findViewById(R.id.rl_distance_format);
        View rlPressureFormat = rootView.findViewById(R.id.rl_pressure_format);
        View rlPrecipitationFormat = rootView.findViewById(R.id.rl_precipitation_format);
        View rlDateFormat = rootView.findViewById(R.id.rl_date_format);
        View btnDone = rootView.findViewById(R.id.btn_done);
        rlDateFormat.setOnClickListener(this);
        rlDistanceFormat.setOnClickListener(this);
        rlPressureFormat.setOnClickListener(this);
        rlPrecipitationFormat.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        temperatureToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            onTemperatureToggled(compoundButton, isChecked);
        });
        timeFormatToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            onTimeFormatToggled(compoundButton, isChecked);
        });
        // The precipitation heading reuses the details string with every colon removed.
        precipitationText.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
    }

    /**
     * load setting
     */
    private void loadSettings() {
        // These two flags are stored as text; Boolean.parseBoolean gives true only for "true",
        // ignoring case, so a missing or unexpected value reads as false.
        use12HourTime = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        useFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        // Defaults: empty date format (system), Kmh wind speed, mbar pressure and mm
        // precipitation.
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
        // setChecked fires the toggle listeners, which write the same values back into the fields.
        timeFormatToggle.setChecked(use12HourTime);
        temperatureToggle.setChecked(useFahrenheit);
        // Shows the system label for an empty or marker value, otherwise today's date rendered in
        // the chosen pattern.
        dateFormatText.setText(
                (dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) ? context.getString(R.string.lbl_system)
                        : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        distanceFormatText.setText(WeatherFormatter.getWindSpeedUnitLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureFormatText.setText(WeatherFormatter.getPressureUnitLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationFormatText.setText(WeatherFormatter.getPrecipitationUnitLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    /**
     * save setting
     */
    private void saveSettings() {

        // Compares the pending flags with the stored ones as strings; the ongoing service restarts
        // only when the temperature unit or clock format changed and isOngoingEnabled is true.
        if (!String.valueOf(useFahrenheit).equals(String.valueOf(WeatherFormatter.isFahrenheit(context)))
                || !String.valueOf(use12HourTime).equals(String.valueOf(WeatherFormatter.isTimeFormat12Hour(context)))) {
            if (WeatherFormatter.isOngoingEnabled(context)) {
                // This runs before the new values below are written.
                AlarmScheduler.startOngoingService(getActivity());
            }
        }
        // Every setting is written and its registry notified even when it is unchanged; each write
        // comes before its notification, so anything reading storage on notification sees the new
        // value.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(useFahrenheit), getActivity());
        AppUtils.refreshWidgets(getContext());
        WeatherState.TimeReceiverRegistry.notifyTemperatureChanged();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(use12HourTime), getActivity());
        AppUtils.refreshWidgets(getContext());
        WeatherState.ConfigChangeRegistry.notifyTimeFormatChanged();
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        WeatherState.ConfigChangeRegistry.notifyDateFormatChanged();
        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WeatherState.ScreenStateRegistry.notifyWindSpeedUnitChanged();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        WeatherState.WeatherUpdateRegistry.notifyPressureUnitChanged();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        WeatherState.WeatherLifecycleRegistry.notifyPrecipitationUnitChanged();
        // Leaves through the activity's back handling once everything is saved.
        getActivity().onBackPressed();
    }

    /**
     * get date format system
     */
    private String getSystemDateFormat() {
        java.text.DateFormat mediumDateFormat;
        // Reads the user's date pattern from the system settings; when it is empty or null, the
        // locale's medium date format is used instead.
        String datePattern = android.provider.Settings.System.getString(getContext().getContentResolver(),
                Settings.System.DATE_FORMAT);

        if (TextUtils.isEmpty(datePattern)) {
            mediumDateFormat = DateFormat.getMediumDateFormat(getContext().getApplicationContext());
        } else {
            mediumDateFormat = new SimpleDateFormat(datePattern);
        }
        // Returns today's date in that format, trimmed, as the sample text for the system entry.
        return mediumDateFormat.format(System.currentTimeMillis()).trim();
    }

    /**
     * show select date format
     */
    private void showDateFormatDialog() {
        List<String> listDateFormat = new ArrayList<>();
        // Entry 0 is the system format; entries from 1 onward follow DateFormats.PATTERNS, each
        // shown as today's date with the pattern in brackets.
        listDateFormat.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
            listDateFormat.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.PATTERNS[i]) + " (" + DateFormats.PATTERNS[i] + ")");

        }

        // Positions are shifted by one for the system entry: if dateFormat equals PATTERNS[2],
        // selected becomes 3. An empty or marker value matches no pattern and keeps 0.
        int selected = 0;
        for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
            if (dateFormat.equals(DateFormats.PATTERNS[i])){
                selected = i+1;
            }
        }
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(listDateFormat)
                .itemsCallbackSingleChoice(selected, (materialDialog, view, i, charSequence) -> onDateFormatSelected(materialDialog, view, i, charSequence))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    /**
     * show select wind speed unit
     */
    private void showWindSpeedDialog() {
        if (windSpeedUnitList == null) {
            windSpeedUnitList = WindSpeed.getList(context);
        }
        // Preselects the position of the stored unit in WindSpeed.values() declaration order; an
        // unmatched value keeps 0.
        int selected = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                selected = i;
            }
        }
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedUnitList)
                .itemsCallbackSingleChoice(selected, (materialDialog, view, i, charSequence) -> onWindSpeedUnitSelected(materialDialog, view, i, charSequence))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    /**
     * show select pressure unit
     */
    private void showPressureDialog() {
        if (pressureUnitList == null) {
            pressureUnitList = Pressure.getList(context);
        }
        // Same preselection, against Pressure.values().
        int selected = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString())) {
                selected = i;
            }
        }
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnitList)
                .itemsCallbackSingleChoice(selected, (materialDialog, view, i, charSequence) -> onPressureUnitSelected(materialDialog, view, i, charSequence))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    /**
     * show select Precipitation unit
     */
    private void showPrecipitationDialog() {
        if (precipitationUnitList == null) {
            precipitationUnitList = Precipitation.getList(context);
        }
        // Same preselection, against Precipitation.values().
        int selected = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString())) {
                selected = i;
            }
        }
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnitList)
                .itemsCallbackSingleChoice(selected, (materialDialog, view, i, charSequence) -> onPrecipitationUnitSelected(materialDialog, view, i, charSequence))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private void onTemperatureToggled(CompoundButton compoundButton, boolean isChecked) {
        // Pending only; saveSettings stores it as text.
        useFahrenheit = isChecked;
    }

    /**
     * unit pressure selected
     */
    private boolean onPressureUnitSelected(com.afollestad.materialdialogs.MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
        // Positions map to fixed units: 0 mmHg, 1 inHg, 2 hPa, 3 mbar; other positions change
        // nothing.
        if (i == 0) {
            pressureUnit = Pressure.mmHg.toString();
            pressureFormatText.setText(WeatherFormatter.getPressureUnitLabel(context, Pressure.mmHg));
        } else if (i == 1) {
            pressureUnit = Pressure.inHg.toString();
            pressureFormatText.setText(WeatherFormatter.getPressureUnitLabel(context, Pressure.inHg));
        } else if (i == 2) {
            pressureUnit = Pressure.hPa.toString();
            pressureFormatText.setText(WeatherFormatter.getPressureUnitLabel(context, Pressure.hPa));
        } else if (i == 3) {
            pressureUnit = Pressure.mbar.toString();
            pressureFormatText.setText(WeatherFormatter.getPressureUnitLabel(context, Pressure.mbar));
        }
        return true;
    }

    /**
     * unit distance selected
     */
    private boolean onWindSpeedUnitSelected(com.afollestad.materialdialogs.MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
        // Positions map to fixed units: 0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4 Fts; other positions change
        // nothing.
        if (i == 0) {
            windSpeedUnit = WindSpeed.Mph.toString();
            distanceFormatText.setText(WeatherFormatter.getWindSpeedUnitLabel(context, WindSpeed.Mph));
        } else if (i == 1) {
            windSpeedUnit = WindSpeed.Kmh.toString();
            distanceFormatText.setText(WeatherFormatter.getWindSpeedUnitLabel(context, WindSpeed.Kmh));
        } else if (i == 2) {
            windSpeedUnit = WindSpeed.Ms.toString();
            distanceFormatText.setText(WeatherFormatter.getWindSpeedUnitLabel(context, WindSpeed.Ms));
        } else if (i == 3) {
            windSpeedUnit = WindSpeed.Knot.toString();
            distanceFormatText.setText(WeatherFormatter.getWindSpeedUnitLabel(context, WindSpeed.Knot));
        } else if (i == 4) {
            windSpeedUnit = WindSpeed.Fts.toString();
            distanceFormatText.setText(WeatherFormatter.getWindSpeedUnitLabel(context, WindSpeed.Fts));
        }
        return true;
    }

    /**
     * select date format
     */
    private boolean onDateFormatSelected(com.afollestad.materialdialogs.MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
        // Position 0 stores the SYSTEM_DATE_FORMAT marker; position i stores PATTERNS[i - 1],
        // undoing the one-slot shift from the system entry, so position 3 gives PATTERNS[2].
        if (i == 0) {
            dateFormat = "SYSTEM_DATE_FORMAT";
            dateFormatText.setText(getContext().getString(R.string.lbl_system));
        } else {
            dateFormat = DateFormats.PATTERNS[i - 1];
            dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.dialog_unit_settings, viewGroup, false);
        // The views are bound before loadSettings fills them, and the title bar is removed before
        // the view is returned.
        bindViews();
        loadSettings();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // context is taken before super.onCreate; bindViews and loadSettings later rely on it
        // being set.
        context = getActivity();
        super.onCreate(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

    }

    @Override
    public void onClick(View view) {
        // Each settings row opens its chooser, and Done saves and closes; other ids are ignored.
        switch (view.getId()) {
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.btn_done:
                saveSettings();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the current window attributes, then stretches the dialog to full width, wraps its
        // height and centres it.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(layoutParams);
        // This also runs right after onCreateView's load, so on first show the fields are read
        // from storage twice.
        loadSettings();
    }

}
