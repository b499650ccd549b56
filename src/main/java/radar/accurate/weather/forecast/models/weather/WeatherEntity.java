/*
 * Holds one forecast reply: location, time zone, current conditions, and the hourly and daily
 * blocks, all read through getters. Only updatedTime and addressFormatted have setters, so these
 * are the only fields that can change after the reply is read.
 */
package radar.accurate.weather.forecast.models.weather;

import java.util.ArrayList;

/**
 * A Dark Sky forecast. latitude, longitude and offset (in hours) are kept as text and parsed by
 * the callers. updatedTime and addressFormatted are set by the app, not by the server.
 */
public class WeatherEntity {
    private String latitude;
    private String longitude;
    private String timezone;
    private String offset;
    private Currently currently;
    private DataBlock<DataHour> hourly;
    private DataBlock<DataDay> daily;
    /**
     * Reads 0 until setUpdatedTime is called; its unit is whatever the caller passes.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public String getTimezone() { return timezone; }
    public String getOffset() { return offset; }
    public Currently getCurrently() { return currently; }
    public DataBlock<DataHour> getHourly() { return hourly; }
    public DataBlock<DataDay> getDaily() { return daily; }
    public long getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(long updatedTime) { this.updatedTime = updatedTime; }
    public String getAddressFormatted() { return addressFormatted; }
    public void setAddressFormatted(String addressFormatted) { this.addressFormatted = addressFormatted; }

    /** The "hourly" and "daily" objects: a list of data points under "data". */
    public static class DataBlock<T> {
        /**
         * Null until filled; getData returns this list itself, so changes made to it show in the
         * block.
         */
        private ArrayList<T> data;

        public ArrayList<T> getData() { return data; }
    }
}
