package ir.torratro.iranweather.api;

/**
 * Plain data holder; nothing here checks or derives any field.
 */
public class Place {
    public int index;
    public String name;
    public double longitude;
    public double latitude;
    public String type;
    public String code;

}
