/*
 * Plain mutable holder of six public station fields, with no behavior or validation.
 */
package ir.torratro.iranweather.api;

public class Place {
    public int stationNumber;
    public String province;
    public double longitude;
    public double latitude;
    public String icao;
    public String stationName;

}
