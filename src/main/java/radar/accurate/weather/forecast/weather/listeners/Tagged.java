package radar.accurate.weather.forecast.weather.listeners;

/** Marker interface. */
public interface Tagged {
}
