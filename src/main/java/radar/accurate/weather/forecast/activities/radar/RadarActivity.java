/*
 * Shows a web radar map centred on a chosen address, with an overlay layer picked from a drop-down
 * menu. onCreate reads the stored radar type and the intent extras, then creates an
 * AddressSwitcher and asks it to select the address. Each address arrives through
 * onAddressSelected. The first one loads the whole page, and later ones move the map by running
 * script in the page. Page callbacks show progress, arm a 90 second timeout and, after the first
 * finished load, apply the layer unit and recentre twice. Unit-change callbacks re-apply units to
 * the active layer, and every exit path goes through finishWithAddress.
 */
package radar.accurate.weather.forecast.activities.radar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import radar.accurate.weather.forecast.FeatureFlags;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.MyLocationActivity;
import radar.accurate.weather.forecast.activities.radar.menu.RadarTypeDropMenu;
import radar.accurate.weather.forecast.base.BaseActivity;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.fragments.NavigationMenuRadar;
import radar.accurate.weather.forecast.helpers.AdHelper;
import radar.accurate.weather.forecast.helpers.AppUtils;
import radar.accurate.weather.forecast.helpers.DateFormats;
import radar.accurate.weather.forecast.network.UrlBuilder;
import radar.accurate.weather.forecast.radar.layers.OverlayLayers;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.radar.RadarType;
import radar.accurate.weather.forecast.weather.WeatherState;

/**
 * Shows the radar map in a WebView for the selected address. Leaving it always finishes with
 * RESULT_OK through finishWithAddress, so the caller receives the chosen address.
 */
public class RadarActivity extends BaseActivity implements RadarView {
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;
    @BindView(R.id.drawer_layout_radar)
    DrawerLayout drawerLayoutRadar;
    @BindView(R.id.iv_previous_radar)
    ImageView ivPreviousRadar;
    @BindView(R.id.iv_next_radar)
    ImageView ivNextRadar;

    /**
     * dropMenuOpen mirrors whether the overlay menu is showing. radarLoaded is set on the first
     * finished page load and decides between a full page load and a script recentre. hideRate
     * comes from the intent and is passed to the navigation fragment. addressListChanged is set
     * when the location screen reports a changed list, and it is forwarded in the result.
     */
    private boolean dropMenuOpen = false, radarLoaded = false, hideRate = false, addressListChanged = false;
    /**
     * Last centre sent to the map. It stays 0,0 until the first address is selected, and reload
     * recentres on these values.
     */
    private double latitude = 0, longitude = 0;
    /**
     * The default layer is replaced in onCreate by the stored preference. addressId starts as the
     * ADDRESS_ID extra and later holds the selected formatted address.
     */
    private String radarType = OverlayLayers.defaultLayer, addressId;
    private Context context;
    /**
     * Created lazily and shared by the load timeout and the delayed layer steps, so that onDestroy
     * can clear them all at once.
     */
    private Handler handler;
    private AddressSwitcher presenter;

    /**
     * A missing bundle or key leaves the defaults, a null addressId and hideRate false. This must
     * run before the presenter is built, because the presenter receives addressId.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("ADDRESS_ID"))
                addressId = getIntent().getStringExtra("ADDRESS_ID");
            if (bundle.containsKey("HIDE_RATE")) {
                hideRate = bundle.getBoolean("HIDE_RATE");
            }
        }
    }

    @OnClick(R.id.btn_menu_radar)
    void onMenuClicked() {
        drawerLayoutRadar.openDrawer(GravityCompat.START);
    }

    @OnClick(R.id.fab_weather_forecast)
    void onShowWeatherForecast() {
        // While offline, a toast is shown and the activity stays open.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        finishWithAddress();
    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Reload only recentres through script on the current coordinates; it does not reload the
        // page. The flag is forced false so that the next toggle opens the menu.
        loadLocation(latitude, longitude);
        dropMenuOpen = false;
        hideDropMenu();
    }

    @OnClick(R.id.tv_address_radar)
    void onOpenMyLocation() {
        // Request code 110 is the one onActivityResult handles.
        startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
    }

    @OnClick(R.id.iv_previous_radar)
    void onPreviousAddress() {
        // Moving between addresses is left to the presenter, and the result comes back through
        // onAddressSelected.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        presenter.selectPrevious();
    }

    @OnClick(R.id.iv_next_radar)
    void onNextAddress() {
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        presenter.selectNext();
    }

    /**
     * Network is checked only when opening, so an open menu can always be closed offline.
     */
    private void toggleDropMenu() {
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            // A fresh menu view is added on each open. hideDropMenu removes all children, so menus
            // do not pile up.
            frDropMenuRadar.addView(new RadarTypeDropMenu(getActivityContext(), this));
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void startLoadTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing before posting keeps at most one pending timeout, and each page start restarts
        // the 90 s window (90 * 1000 = 90000 ms).
        handler.removeCallbacks(loadTimeoutRunnable);
        handler.postDelayed(loadTimeoutRunnable, 90 * 1000);
    }

    /**
     * Fires when a page load runs past the window: it stops loading and hides the progress
     * overlay.
     */
    Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        // Binding must follow setContentView so that the views exist. The injected fields are used
        // from here on.
        ButterKnife.bind(this);
        context = this;
        // Read before the presenter selects an address, so the first page load uses the stored
        // layer.
        radarType = PreferenceHelper.getRadarType(context);
        readIntentExtras();
        presenter = new AddressSwitcher(context, addressId);
        // The view is attached before selectByAddressId, so the selection can reach
        // onAddressSelected.
        presenter.attachView(this);
        presenter.selectByAddressId();
        loadAds();

        tvTypeRadar.setText(OverlayLayers.getLayerTitle(context, radarType));

        // The menu fragment gets hideRate, and this activity becomes its listener for onNavigate.
        NavigationMenuRadar fragment = NavigationMenuRadar.newInstance(hideRate);
        AppUtils.addFragment(getSupportFragmentManager(), "TAG_NAVIGATION_MENU", fragment, R.id.fr_navigation_menu_radar);
        fragment.setNavigationListener(RadarActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Failures are swallowed so that super.onDestroy always runs. Pending timeout and layer
        // steps are dropped before the web view is destroyed.
        try {
            presenter.detach();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            webViewRadar.stopLoading();
            webViewRadar.destroy();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        // The stored preference decides, not the radarType field. Units are re-applied only when
        // the stored type is pressure.
        if (PreferenceHelper.getRadarType(context).equals(OverlayLayers.OverlayType.PRESSURE.toString())) {
            OverlayLayers.changeLayerUnit(context, webViewRadar, OverlayLayers.OverlayType.PRESSURE.toString());
        }
    }

    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        if (PreferenceHelper.getRadarType(context).equals(OverlayLayers.OverlayType.RAIN_SNOW.toString())) {
            OverlayLayers.changeLayerUnit(context, webViewRadar, OverlayLayers.OverlayType.RAIN_SNOW.toString());
        }
    }

    /**
     * @param load_latitude  the latitude to be loaded
     * @param load_longitude the longitude to be loaded
     */
    public void loadLocation(double load_latitude, double load_longitude) {
        try {
            latitude = load_latitude;
            longitude = load_longitude;
            // A javascript: URL runs in the loaded page. For example, lat 51.5 and lng -0.12 give
            // W.maps.setView([51.5,-0.12]). The current layer is then applied again, and any
            // exception is printed rather than thrown.
            webViewRadar.loadUrl("javascript:" + "W.maps.setView([" + load_latitude + "," + load_longitude + "])");
            OverlayLayers.changeLayer(context, webViewRadar, radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNavigate(DateFormats.NavigationTarget target) {
        // The drawer closes for every target, null included.
        if (drawerLayoutRadar.isDrawerOpen(GravityCompat.START)) {
            drawerLayoutRadar.closeDrawer(GravityCompat.START);
        }
        if (target == null)
            return;
        // HOME returns the presenter's first formatted address instead of the current one.
        // WEATHER_FORECAST returns the current one. Any other target does nothing beyond closing
        // the drawer.
        if (target == DateFormats.NavigationTarget.HOME) {
            addressId = presenter.getFirstFormattedAddress();
            finishWithAddress();
        } else if (target == DateFormats.NavigationTarget.MANAGER_LOCATION) {
            startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
        } else if (target == DateFormats.NavigationTarget.WEATHER_FORECAST) {
            finishWithAddress();
        }
    }

    @Override
    public void onAddressSelected(Address address) {
        // addressId holds the formatted address string, and it is what finishWithAddress returns as
        // ADDRESS_NAME.
        addressId = address.getFormatted_address();
        tvAddressRadar.setText(address.getFormatted_address());
        tvTypeRadar.setText(OverlayLayers.getLayerTitle(context, PreferenceHelper.getRadarType(context)));
        latitude = address.getGeometry().getLocation().getLat();
        longitude = address.getGeometry().getLocation().getLng();
        // Until the first page finishes, a selection loads the whole page with the coordinates in
        // its query. After that, the map is moved by script without reloading.
        if (!radarLoaded) {
            loadRadarWebPage();
        } else {
            loadLocation(latitude, longitude);
        }
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // The parameter shadows the field, hence this.radarType. The menu is closed and the layer
        // is switched in the loaded page.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        this.radarType = radarType.type;
        OverlayLayers.changeLayer(context, webViewRadar, radarType.type);
    }

    @Override
    public void setNavigationArrowsVisible(boolean navigationArrowsVisible) {
        // Both arrows always share the same visibility.
        if (navigationArrowsVisible) {
            ivNextRadar.setVisibility(View.VISIBLE);
            ivPreviousRadar.setVisibility(View.VISIBLE);
        } else {
            ivNextRadar.setVisibility(View.GONE);
            ivPreviousRadar.setVisibility(View.GONE);
        }
    }

    public void finishWithAddress() {
        Intent intent = new Intent();
        // ADDRESS_NAME is null if no extra was given and no address was selected.
        intent.putExtra("ADDRESS_NAME", addressId);
        if (addressListChanged) {
            // The value repeats the key, so a caller only needs to test for its presence.
            intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK from request 110 is handled. A changed list re-selects the current
            // formatted address and refreshes widgets. A returned formatted address is selected
            // afterwards, so it wins when both extras are present.
            switch (requestCode) {
                case 110:
                    if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                        addressListChanged = true;
                        presenter.selectFormattedAddress(addressId);
                        AppUtils.refreshWidgets(this);
                    }
                    if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                        presenter.selectFormattedAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. The else branch finishes through finishWithAddress, so the
        // caller still gets a result.
        if (drawerLayoutRadar.isDrawerOpen(GravityCompat.START)) {
            drawerLayoutRadar.closeDrawer(GravityCompat.START);
            return;
        }
        // Fragment back-stack entries are popped first, and the activity only finishes once the
        // stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            finishWithAddress();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarWebPage() {
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        // The query carries the current coordinates and the overlay key for radarType. The string
        // is passed through UrlBuilder.resolve before loading.
        String url = "http://maps.example/en/radar-mobile?lat=" + latitude
                + "&lng=" + longitude
                + "&overlay=" + OverlayLayers.getLayerKey(radarType);
        webViewRadar.loadUrl(UrlBuilder.resolve(url));
        // 0 is a fully transparent ARGB colour, so the view has no background of its own while the
        // page draws.
        webViewRadar.setBackgroundColor(0);
        webViewRadar.getSettings().setGeolocationEnabled(true);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            // Resuming the WebView is attempted, and a failure is only printed.
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsTimeout() {
                // On a script timeout, the map is hidden and the network toast is shown.
                if (webViewRadar != null) {
                    webViewRadar.setVisibility(View.GONE);
                    UtilsLib.showToast(getActivityContext(), R.string.network_not_found);
                }
                return super.onJsTimeout();
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Progress 45 is shown as "45%"; %% yields a literal percent sign.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception e) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DebugLog.loge("\n" + url);
                try {
                    // The handler is normally created by onPageStarted. It is created here too, so
                    // removing the timeout and posting the later steps never touch a null handler.
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.removeCallbacks(loadTimeoutRunnable);
                } catch (Exception ignored) {
                }
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
                // Only the first finished load starts the layer steps: applyTemperatureLayer after
                // 2500 ms, and another recentre 1500 ms after that, about 4 s in all.
                if (!radarLoaded) {
                    radarLoaded = true;
                    handler.postDelayed(this::applyTemperatureLayer, 2500);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The map stays hidden behind the progress overlay until the load finishes, and
                // the timeout is armed for this load.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                startLoadTimeout();
                DebugLog.loge("\n" + url);
            }

            private void applyTemperatureLayer() {
                // These steps are skipped when rlProgress is null. Otherwise the map is recentred
                // now and once more through reloadLocation.
                if (rlProgress != null) {
                    // Applies the temperature unit only when the current type is temperature.
                    if (radarType.equalsIgnoreCase(OverlayLayers.OverlayType.TEMPERATURE.toString()))
                        OverlayLayers.changeLayerUnit(context, webViewRadar, OverlayLayers.OverlayType.TEMPERATURE.toString());
                    loadLocation(latitude, longitude);
                    handler.postDelayed(this::reloadLocation, 1500);
                }
            }

            private void reloadLocation() {
                loadLocation(latitude, longitude);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Resource and HTTP errors are only logged; the progress overlay and visibility
                // are left as they are.
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation cancels the load
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    public void loadAds() {
        // Ads load only when the flag is on and the device is online. The banner is kept in the
        // shared WeatherState field, shown on load, hidden on failure, and placed in llAdsRadar at
        // once.
        if (FeatureFlags.FEATURE_FLAG_2 && UtilsLib.isNetworkConnect(context)) {
            WeatherState.bannerAdFooter = AdHelper.createBannerAd(getActivityContext(), new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherState.bannerAdFooter != null) {
                        WeatherState.bannerAdFooter.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (WeatherState.bannerAdFooter != null) {
                        WeatherState.bannerAdFooter.setVisibility(View.GONE);
                    }
                }
            });
            AdHelper.showBannerInGroup(llAdsRadar, WeatherState.bannerAdFooter);
        }
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Same pattern as pressure: the stored type must be temperature.
        if (PreferenceHelper.getRadarType(context).equals(OverlayLayers.OverlayType.TEMPERATURE.toString())) {
            OverlayLayers.changeLayerUnit(context, webViewRadar, OverlayLayers.OverlayType.TEMPERATURE.toString());
        }
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        // Wind, clouds and waves all react to the wind speed unit, and the stored type is passed
        // through as the layer.
        if (PreferenceHelper.getRadarType(context).equals(OverlayLayers.OverlayType.WIND.toString())
                || PreferenceHelper.getRadarType(context).equals(OverlayLayers.OverlayType.CLOUDS.toString())
                || PreferenceHelper.getRadarType(context).equals(OverlayLayers.OverlayType.WAVES.toString())) {
            OverlayLayers.changeLayerUnit(context, webViewRadar, PreferenceHelper.getRadarType(context));
        }
    }
}
