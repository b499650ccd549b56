/*
 * Plain public-field holder that pairs a search key with its result list, with no checks.
 */
package radar.accurate.weather.forecast.models.search;

import java.util.List;

/**
 * The results of one search, under the search key.
 */
public class SearchAddress {
    public String key;
    public List<SearchAddressEntity> results;
}
