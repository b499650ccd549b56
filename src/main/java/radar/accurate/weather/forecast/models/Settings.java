/*
 * Settings is a serializable set of display and notification flags.
 */
package radar.accurate.weather.forecast.models;

import java.io.Serializable;

public class Settings implements Serializable {
    /**
     * Defaults are 24-hour time, Celsius, kilometres, and lock screen and both notifications off.
     */
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;

}
