/*
 * Address is a serializable address with geometry, an id and a formatted text, and can also stand
 * for an ad row in a list.
 */
package radar.accurate.weather.forecast.models.location;

import java.io.Serializable;

public class Address implements Serializable {
    /**
     * Null until setGeometry is called; neither constructor sets it.
     */
    private Geometry geometry;
    private int id;
    /**
     * Private and reached through isAdView() and setAdView(), unlike isCurrentAddress, which
     * callers set directly.
     */
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";
    /**
     * Null after the no-arg constructor until setFormatted_address is called.
     */
    private String formatted_address;

    public Address() {
    }

    /**
     * Sets only the text and the ad flag; geometry stays null and id stays 0.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }


    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }
}
