/*
 * Base class of the current, hourly and daily data points: subclasses add their own fields and
 * inherit these read-only getters. Being Serializable lets subclasses that hold only primitives
 * and strings be serialized as well. Until they are filled, numeric fields read 0 and text fields
 * read null.
 */
package radar.accurate.weather.forecast.models.weather;

import java.io.Serializable;

/**
 * The fields that Dark Sky's currently, hourly and daily data points share. Units are °F, mph,
 * inches and mbar; time is in seconds.
 */
public class DataPoint implements Serializable {
    private long time;
    private String summary;
    private String icon;
    private String precipType;
    /**
     * Unlike the other measures, precipProbability is text, so callers parse it and must handle
     * null.
     */
    private String precipProbability;
    private double precipIntensity;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;

    public long getTime() { return time; }
    public String getSummary() { return summary; }
    public String getIcon() { return icon; }
    public String getPrecipType() { return precipType; }
    public String getPrecipProbability() { return precipProbability; }
    public double getPrecipIntensity() { return precipIntensity; }
    public double getDewPoint() { return dewPoint; }
    public double getHumidity() { return humidity; }
    public double getPressure() { return pressure; }
    public double getWindSpeed() { return windSpeed; }
    public double getWindBearing() { return windBearing; }
    public double getCloudCover() { return cloudCover; }
    public double getUvIndex() { return uvIndex; }
}
