/*
 * Holds the server address and the URL templates the API helpers fetch. Each template is built
 * once from SERVER when the class loads, so later changes to SERVER do not reach them. The braced
 * parts are placeholders that callers fill with String.replace.
 */
package ir.torratro.iranweather.api;

public class ApiConfig
{
    public enum AnalyticsEvent
    {
        ApplicationOpen,
        PageHome
    }

    // A run or test points the server at another machine with -Dweather.server=http://host:port
    public static String SERVER = System.getProperty("weather.server", "http://mobileapp.weather.example");

    public static String STATION_LIST_URL = SERVER + "/WeatherServer/GetStationList";
    public static String STATION_DATA_URL = SERVER + "/WeatherServer/GetStationData/{StationNumber}";
    public static String FILE_LIST_URL = SERVER + "/WeatherServer/GetFileList/{folder}";
    /**
     * For example, folder "news", name "a%20b" and ext "pdf" give SERVER +
     * "/WeatherServer/GetFile/news/a%20b/pdf".
     */
    public static String FILE_URL = SERVER + "/WeatherServer/GetFile/{folder}/{name}/{ext}";
    public static String WARNING_URL = SERVER + "/WeatherServer/GetWarningData";
    public static String AGRICULTURE_URL = SERVER + "/WeatherServer/GetAgricultureData";
    public static String HISTORICAL_URL = SERVER + "/WeatherServer/GetHistoricalMonth/{StationNumber}/{year}/{month}";
    public static String BIRTHDAY_URL = SERVER + "/WeatherServer/GetBirthday/{StationNumber}/{year}/{month}/{day}";

    public static String SITE_URL = "http://www.weather.example";

    public static String FONT_PATH    = "fonts/Ykan.ttf";
    public static String FONT_PATH_ALT = "fonts/Ykan.ttf";

    public static String ANALYTICS_ID = "UA-00000000-0";

    public static long CACHE_LIMIT_SMALL = 1000000;
    public static long CACHE_LIMIT_LARGE = 5000000;
    public static int CACHE_AGE_SECONDS  = 3600;
}
