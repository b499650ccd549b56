/*
 * Frame layout that shows the radar types in a two-column grid. On construction it inflates its
 * layout and loads the types from RadarTypeProvider. It reads the selected type from
 * PreferenceHelper, falling back to the first type and saving it. It then builds the adapter. It
 * is also the adapter's listener: a tap stores the choice, moves the highlight and forwards the
 * type to the host. The types must be loaded before initContent, because the adapter receives
 * selectedType when it is created.
 */
package radar.accurate.weather.forecast.activities.radar.menu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.radar.RadarTypeListener;
import radar.accurate.weather.forecast.activities.radar.adapter.RadarTypeAdapter;
import radar.accurate.weather.forecast.base.BaseFrameLayout;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.radar.layers.RadarTypeProvider;
import radar.accurate.weather.forecast.models.radar.RadarType;

public class RadarTypeDropMenu extends BaseFrameLayout implements RadarTypeListener {

    private RadarTypeListener host;
    private Context context;

    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;

    private View menuView;

    private List<RadarType> types = new ArrayList<>();
    /**
     * Stays empty until loadRadarTypes fills it from preferences or from the first type.
     */
    private String selectedType = "";

    public RadarTypeDropMenu(Context context, RadarTypeListener host) {
        super(context);
        this.host = host;
        this.context = context;
        setupViews();
    }

    private void loadRadarTypes() {
        types.clear();
        types.addAll(RadarTypeProvider.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // When no type has been stored, the first type from the provider becomes the selection and
        // is saved at once.
        if (selectedType.isEmpty()) {
            selectedType = types.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    public void setupViews() {
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(menuView);
        loadRadarTypes();
        initContent();
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // Without a network connection only a toast appears; the selection, the preference and the
        // host all stay unchanged.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        selectedType = type.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        host.onRadarTypeSelected(type);
    }

    @Override
    protected void initContent() {
        adapter = new RadarTypeAdapter(context, types, this, selectedType);
        recyclerView = menuView.findViewById(R.id.rv_drop_menu);
        // The grid uses two columns, so the types fill the rows left to right.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }
}
