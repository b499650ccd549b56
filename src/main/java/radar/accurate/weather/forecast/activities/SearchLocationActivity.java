/*
 * Searches for places as the user types, first in local search data and then through a geocoding
 * request when nothing local matches. Text changes pass through a 400 ms debounce to searchLocal;
 * an empty local result starts searchOnServer, whose response is parsed by Gson, stored under the
 * normalized query by saveSearchedAddresses, and then shown by running the local search again.
 * awaitingSearch and a 10 second timeout decide whether the server result or the local fallback is
 * used. lastSearchedQuery blocks a local search for text already sent to the server. Tapping a
 * result saves it unless an address with the same name is already saved, then closes the screen.
 */
package radar.accurate.weather.forecast.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import radar.accurate.weather.forecast.FeatureFlags;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.adapters.SearchResultAdapter;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.helpers.AdHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.location.ResultSearch;
import radar.accurate.weather.forecast.models.search.SearchAddress;
import radar.accurate.weather.forecast.models.search.SearchAddressEntity;
import radar.accurate.weather.forecast.network.HttpRequester;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.UrlBuilder;
import radar.accurate.weather.forecast.weather.WeatherState;
import radar.accurate.weather.forecast.weather.listeners.OnItemSelectedListener;

public class SearchLocationActivity extends BaseActivity implements OnItemSelectedListener {
    private View container;
    private EditText searchInput;
    private SearchResultAdapter resultAdapter;
    private LinearLayout bannerBottom;
    /**
     * Shared by the local and server paths; each refresh builds a new adapter over this list.
     */
    private ArrayList<Address> results = new ArrayList<>();
    private ListView listView;
    private ImageView closeButton;
    private TextView recentLabel;
    private View progressBar;
    /**
     * Created on first use in scheduleTimeout.
     */
    private Handler timeoutHandler;
    /**
     * Raw input text, untrimmed, updated on every text change; local results are shown only if
     * their key still equals it.
     */
    private String currentQuery = "";
    /**
     * Text of the pending server search; searchLocal skips this exact text, and it is cleared when
     * a server result is shown or the timeout fires.
     */
    private String lastSearchedQuery = "";
    /**
     * Set by the global layout listener from the height difference of the layout.
     */
    private boolean keyboardVisible = false;
    private ImageView darkBackground;

    /**
     * Receives every non-empty text change; the debounced subscription in setupQueryPublisher
     * consumes it.
     */
    private io.reactivex.subjects.PublishSubject<String> queryPublisher;
    /**
     * True from sending a server request until either the saved results are handled or the timeout
     * fires; whichever clears it first wins, so only one of them acts.
     */
    private boolean awaitingSearch = false;
    // Falls back to the local search when the server search takes too long.
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (awaitingSearch) {
                awaitingSearch = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                // Cleared first so the local search runs for the text sent to the server, and
                // the same text can be sent to the server again.
                lastSearchedQuery = "";
                searchLocal(searchInput.getText().toString().trim());
            }
        }
    };


    private void searchLocal(String query) {
        // Skipped while a server search for exactly this text is pending, so the server result is
        // not replaced by a local one.
        if (lastSearchedQuery.equals(query)) return;
        DebugLog.loge("searchLocal");
        // The callback receives the key that was searched and its matches, which showLocalResults
        // checks against the current text.
        ApplicationModules.getInstance().searchLocal(SearchLocationActivity.this, query, (text, matches) -> SearchLocationActivity.this.showLocalResults(query, text, matches));
    }

    /**
     * Runs after the server results are stored; searchResults is not used, and the local search is
     * run again so the stored entries show up.
     */
    private void onLocalSearchDone(String query, Object searchResults) {
        // Only acts if the saved query is still the current one, leading and trailing spaces
        // aside, and still awaited. Clearing the flag keeps the timeout from also running.
        if (query.trim().equals(currentQuery.trim()) && awaitingSearch) {
            awaitingSearch = false;
            // Routes to showSearchResults rather than showLocalResults, so an empty result only
            // shows a toast and starts no further server search.
            ApplicationModules.getInstance().searchLocal(SearchLocationActivity.this, query, (key, matches) -> showSearchResults(key, matches));
        }


    }

    private void showLocalResults(String query, String key, List searchResult) {
        // The match is exact, spaces included, so a result for text the user has since changed is
        // dropped.
        if (currentQuery.equals(key)) {
            try {
                this.results.clear();
                // At most 50 results are shown. Example: 73 matches keep the first 50; exactly 50
                // gives subList(0, 50), which is all of them.
                if (searchResult.size() >= 50) {
                    this.results.addAll(new ArrayList<>(searchResult.subList(0, 50)));
                } else {
                    this.results.addAll(searchResult);
                }
                refreshAdapter();
                // With no local match the server is searched, and the recent label is hidden; with
                // matches the label stays visible, and tapping it forces a server search.
                if (results.isEmpty()) {
                    recentLabel.setVisibility(View.GONE);
                    searchOnServer(query);
                } else {
                    recentLabel.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Results are discarded if the input text changed since the request; leading and trailing
     * spaces do not count. An empty result only shows a toast.
     */
    private void showSearchResults(String query, List searchResult) {
        progressBar.setVisibility(View.GONE);
        recentLabel.setVisibility(View.GONE);
        // Clearing it lets searchLocal run again for the same text.
        lastSearchedQuery = "";
        String newKey = searchInput.getText().toString().trim();
        if (newKey.equals(query.trim())) {
            try {
                this.results.clear();
                this.results.addAll(searchResult);
                refreshAdapter();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            if (results.isEmpty()) {
                UtilsLib.showToast(getActivityContext(), getString(R.string.lbl_no_result_found));
            }
        }
    }

    private void saveSearchedAddresses(String query, ResultSearch result) {
        // Does nothing without a non-empty query and a results list. Each result becomes an entry
        // with its name and coordinates; an entry whose access throws is skipped, and the others
        // are still saved.
        if (query != null && !query.isEmpty() && result != null && result.getResults() != null) {
            SearchAddress searchAddress = new SearchAddress();
            // Stored under the normalized query, not the raw text.
            searchAddress.key = WeatherFormatter.normalizeText(query);
            List<SearchAddressEntity> validAddresses = new ArrayList<>();
            for (int i = 0; i < result.getResults().size(); i++) {
                try {
                    Address address = result.getResults().get(i);
                    SearchAddressEntity validAddress = new SearchAddressEntity();
                    validAddress.address_name = address.getFormatted_address();
                    validAddress.country_name = "";
                    validAddress.latitude = address.getGeometry().getLocation().getLat();
                    validAddress.longitude = address.getGeometry().getLocation().getLng();
                    validAddresses.add(validAddress);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            searchAddress.results = validAddresses;
            // The save runs on an io thread and its callback on the main thread, where
            // onLocalSearchDone touches views.
            ApplicationModules.getInstance().saveAddressSearched(SearchLocationActivity.this, searchAddress)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(results -> onLocalSearchDone(query, results));
        }
    }


    private void searchOnServer(String query) {
        // Without a network only a toast is shown; awaitingSearch and lastSearchedQuery are left
        // unchanged.
        if (UtilsLib.isNetworkConnect(this)) {
            this.lastSearchedQuery = query;
            progressBar.setVisibility(View.VISIBLE);
            this.awaitingSearch = true;
            DebugLog.loge("searchOnServer");
            // The query is passed as the request's log key, which onWeatherSuccess receives back
            // as keyLog and uses as the search key.
            new HttpRequester().sendRequestWithTag(UrlBuilder.buildGeocodeUrl(query), "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, query);
            // Called after the request is sent, so each server search starts a fresh 10 second
            // timeout.
            scheduleTimeout();
        } else Toast.makeText(getActivityContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
    }

    private ResultSearch parseResultSearch(String result) {
        try {
            Gson gson = new Gson();
            // Parses first into a JsonObject and then into ResultSearch; any failure returns null,
            // which onWeatherSuccess ignores.
            return gson.fromJson(gson.fromJson(result, JsonObject.class), new TypeToken<ResultSearch>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private void setupViews() {
        container = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.iv_close);
        this.recentLabel = findViewById(R.id.tv_recent_address_searched);
        searchInput = findViewById(R.id.et_search_location);
        this.listView = findViewById(R.id.lv_search_location);
        this.bannerBottom = findViewById(R.id.ll_banner_bottom);
        this.darkBackground = findViewById(R.id.iv_dark_background);
        this.recentLabel.setVisibility(View.GONE);
        // The publisher must exist before the text watcher below can pass text to it.
        this.setupQueryPublisher();
        this.setupKeyboardListener();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With empty text the close button hides the keyboard if it is shown, or else goes
                // back; with text it clears the field, which the watcher turns into an emptied
                // list.
                if (searchInput.getText().toString().isEmpty()) {
                    if (keyboardVisible) {
                        UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                    } else onBackPressed();
                    return;
                }
                searchInput.setText("");
            }
        });
        this.recentLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                searchOnServer(searchInput.getText().toString().trim());
            }
        });
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text clears the list at once instead of publishing; any other text goes to
                // the debounce.
                currentQuery = searchInput.getText().toString();
                if (searchInput.getText().toString().isEmpty()) {
                    recentLabel.setVisibility(View.GONE);
                    results.clear();
                    refreshAdapter();
                } else queryPublisher.onNext(searchInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves other actions to default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                // The search key skips the local step and sends the trimmed text straight to the
                // server.
                recentLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                searchOnServer(searchInput.getText().toString().trim());
                return true;
            }
        });
        loadBanner();
        this.updateDarkBackground();
    }

    // Typed text is debounced before the local search runs.
    private void setupQueryPublisher() {
        this.queryPublisher = io.reactivex.subjects.PublishSubject.create();
        // Only the last text after a 400 ms pause is searched. Example: typing "par" and then
        // "pari" within 400 ms searches only "pari". Results arrive on the main thread, where the
        // views are updated.
        this.queryPublisher.debounce(400, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    public void onQueryChanged(String query) {
                        if (query != null && !query.isEmpty()) {
                            searchLocal(query);
                        }
                    }

                    @Override
                    public void accept(String s) throws Exception {
                        onQueryChanged(s);
                    }
                });
    }

    // The keyboard counts as shown when the layout is more than 200px shorter than the root view.
    private void setupKeyboardListener() {
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (container.getRootView().getHeight() - container.getHeight() > 200) {
                    keyboardVisible = true;
                    bannerBottom.setVisibility(View.GONE);
                } else {
                    keyboardVisible = false;
                    // The banner returns 250 ms later, and only if the keyboard is still hidden
                    // then, so brief layout changes do not flash it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!keyboardVisible) {
                                bannerBottom.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 250);
                }
            }
        });
    }

    private void closeScreen() {
        finish();
    }


    @Override
    public void onItemSelected(View view, int position, boolean multipleChoice) {
        // Duplicates are matched case-insensitively by formatted address, and saved entries
        // without a name are never matched. For a duplicate the screen closes without setting a
        // result.
        if (view.getId() == R.id.ll_item_search) {
            boolean duplicate = false;
            if (Preference.getAddressList(this) != null) {
                for (int i = 0; i < Preference.getAddressList(this).size(); i++) {
                    Address address = Preference.getAddressList(this).get(i);
                    boolean valid = address.getFormatted_address() != null;
                    if ((results.get(position).getFormatted_address().equalsIgnoreCase(address.getFormatted_address())) & valid) {
                        duplicate = true;
                        break;
                    }
                }
            }
            if (!duplicate) {
                Preference.saveAddress(this, results.get(position));
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                // Carries the chosen Address object back to the caller with the result.
                data.putExtra("KEY_ADD_ADDRESS_SEARCH", results.get(position));
            }
            finish();
        }
    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String resultStr, String keyLog) {
        super.onWeatherSuccess(requestType, resultStr, keyLog);
        DebugLog.logd("searchText: " + keyLog);
        // Only location responses are handled; a response that cannot be parsed is dropped, and
        // the timeout then falls back to the local search.
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch result = parseResultSearch(resultStr);
            if (result != null) {
                saveSearchedAddresses(keyLog, result);
            }
        }

    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getActivityContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            this.darkBackground.setVisibility(View.GONE);
        } else this.darkBackground.setVisibility(View.VISIBLE);
    }

    public void loadBanner() {
        if (FeatureFlags.FEATURE_FLAG_2) {
            AdHelper.showBannerInGroup(this.bannerBottom, WeatherState.bannerAdTop);
        }
    }

    public void refreshAdapter() {
        // A new adapter is built over the same results list on each call, and the list is made
        // visible.
        this.resultAdapter = new SearchResultAdapter(this, this.results, this);
        this.listView.setAdapter(this.resultAdapter);
        this.resultAdapter.notifyDataSetChanged();
        this.listView.setVisibility(View.VISIBLE);
    }

    public void scheduleTimeout() {
        if (this.timeoutHandler == null) {
            this.timeoutHandler = new Handler();
        }
        // Any pending timeout is removed first, so only one is ever queued. Example: server
        // searches at 0 s and 3 s give a single timeout at 13 s.
        this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        this.timeoutHandler.postDelayed(this.timeoutRunnable, 10000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of the saved state, so the base class restores nothing from it.
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        setupViews();
    }

    @Override
    public synchronized void finishOnce() {
        // Closes without setting a result.
        closeScreen();
    }
}
