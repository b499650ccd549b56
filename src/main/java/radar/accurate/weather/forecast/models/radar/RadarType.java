/*
 * Plain holder for one radar overlay entry. All four fields are public, and the constructor copies
 * its arguments in order without checks.
 */
package radar.accurate.weather.forecast.models.radar;

/**
 * A radar overlay: its title, the overlay key the radar page takes, and the menu icons.
 */
public class RadarType {
    public String title;
    public String type;
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
