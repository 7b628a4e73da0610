package ir.torratro.iranweather.api;

public class ApiConfig
{
    public enum AnalyticsEvent
    {
        ApplicationOpen,
        PageHome
    }

    public static String STATION_LIST_URL = "http://mobileapp.weather.example/WeatherServer/GetStationList";
    public static String STATION_DATA_URL = "http://mobileapp.weather.example/WeatherServer/GetStationData/{StationNumber}";
    public static String FILE_LIST_URL = "http://mobileapp.weather.example/WeatherServer/GetFileList/{folder}";
    public static String FILE_URL = "http://mobileapp.weather.example/WeatherServer/GetFile/{folder}/{name}/{ext}";
    public static String WARNING_URL = "http://mobileapp.weather.example/WeatherServer/GetWarningData";
    public static String AGRICULTURE_URL = "http://mobileapp.weather.example/WeatherServer/GetAgricultureData";
    public static String HISTORICAL_URL = "http://mobileapp.weather.example/WeatherServer/GetHistoricalMonth/{StationNumber}/{year}/{month}";
    public static String BIRTHDAY_URL = "http://mobileapp.weather.example/WeatherServer/GetBirthday/{StationNumber}/{year}/{month}/{day}";

    public static String SITE_URL = "http://www.weather.example";

    public static String FONT_PATH    = "fonts/Ykan.ttf";
    public static String FONT_PATH_ALT = "fonts/Ykan.ttf";

    public static String ANALYTICS_ID = "UA-00000000-0";

    public static long CACHE_LIMIT_SMALL = 1000000;
    public static long CACHE_LIMIT_LARGE = 5000000;
    public static int CACHE_AGE_SECONDS  = 3600;
}
