/*
 * Parses one day's forecast from tagged text into string fields. It maps the numeric weather code
 * to a name and an icon through StationWeather's arrays, and parse must run before those lookups.
 */
package ir.torratro.iranweather.api;

public class Forecast {
    public String dayName, weatherIndex, humidity, windSpeed, maxTemp, minTemp, statusMessage = null;

    /**
     * Returns the text between the first opening tag and its closing tag, or "-" if either is
     * absent. For example, "<u>45</u>" with "u" starts at 0+3 and gives "45".
     */
    private String extractTag(String html, String tagName) {
        String value = "-";
        int i1 = html.indexOf("<" + tagName + ">");
        if (i1 < 0) return value;
        i1 += tagName.length() + 2;
        int i2 = html.indexOf("</" + tagName + ">", i1);
        if (i2 < i1) return value;
        value = html.substring(i1, i2);
        return value;
    }

    public String getWeatherName(){
        String name = "--";
        try {
            // A non-numeric or out-of-range code, including the "-" placeholder, leaves "--".
            int index = Integer.valueOf(weatherIndex);
            name = StationWeather.weatherNames[index];
        } catch (Exception e) {
        }
        return name;
    }

    public void parse(String html) {
        weatherIndex = extractTag(html, "ww");
        humidity = extractTag(html, "u");
        windSpeed = extractTag(html, "ff");
        maxTemp = extractTag(html, "t_max");
        minTemp = extractTag(html, "t_min");
        statusMessage = extractTag(html, "code");
        dayName = extractTag(html, "day_name");
        // Only the three known codes become messages. Anything else, including an absent tag, sets
        // statusMessage to null, meaning no error.
        if (statusMessage.equals("DAL_01"))
            statusMessage = "ایستگاه انتخابی معتبر نمی باشد";
        else if (statusMessage.equals("DAL_02"))
            statusMessage = "تاریخ وارد شده اشتباه می باشد";
        else if (statusMessage.equals("DAL_99"))
            statusMessage = "داده ای یافت نشد";
        else statusMessage = null;
    }

    public int getIcon() {
        try {
            int index = Integer.valueOf(weatherIndex);
            return StationWeather.iconIds[index];
        } catch (Exception e) {
        }
        return StationWeather.iconIds[0];
    }
}
