/*
 * Holds one station's observation and three-day forecast as read by fromJson, and turns the stored
 * codes into display text and drawable ids. Until fromJson runs, every String field is null, and
 * the lookup methods then fall back to "--" or iconIds[0] through their catch-all blocks. Weather
 * codes are parsed as integers and used directly as indexes into the parallel weatherNames and
 * iconIds tables, which each hold 41 entries for codes 0 to 40. Date labels and the night icon
 * choice read the device clock at call time, not any stored time.
 */
package ir.torratro.iranweather.api;

import java.util.Calendar;

import org.json.JSONObject;

import ir.torratro.iranweather.R;
import ir.torratro.iranweather.image.ErrorLog;

public class StationWeather {
    public String province;

    public String stationNameEn;

    public String stationNameFa;

    public int stationNumber;

    public String icao;

    public double latitude;

    public double longitude;

    public double elevation;

    public String dataTime;

    public String seaLevelPressure;

    public String windSpeed;

    public String windDirection;

    public String temperature;

    public String dewPoint;

    public String humidity;

    /**
     * Parsed as an integer index into weatherNames and iconIds; a non-numeric value, such as the
     * "-" passed as a default in fromJson, cannot be parsed and yields the "--" or iconIds[0]
     * fallback.
     */
    public String weatherCode;

    public String visibility;

    public String receiveTime;

    public String day1WeatherCode;

    public String day1Symbol1;

    public String day1Symbol2;

    public String day1Symbol3;

    public String day1Symbol4;

    public String day1Condition1;

    public String day1Condition2;

    public String day1Condition3;

    public String day1MaxTemp;

    public String day1MinTemp;

    public String day2WeatherCode;

    public String day2Symbol1;

    public String day2Symbol2;

    public String day2Symbol3;

    public String day2Symbol4;

    public String day2Condition1;

    public String day2Condition2;

    public String day2Condition3;

    public String day2MaxTemp;

    public String day2MinTemp;

    public String day3WeatherCode;

    public String day3Symbol1;

    public String day3Symbol2;

    public String day3Symbol3;

    public String day3Symbol4;

    public String day3Condition1;

    public String day3Condition2;

    public String day3Condition3;

    public String day3MaxTemp;

    public String day3MinTemp;

    public String updateTimeShamsi;

    public String updateTimeEn;
    public String feelsLikeTemperature;

    /**
     * 41 drawable ids, one per weather code 0 to 40, kept parallel to weatherNames, so a code's
     * position must match in both tables.
     */
    public static int[] iconIds = {
            R.drawable.icon_0w,
            R.drawable.icon_1w,
            R.drawable.icon_2w,
            R.drawable.icon_3w,
            R.drawable.icon_4w,
            R.drawable.icon_5w,
            R.drawable.icon_6w,
            R.drawable.icon_7w,
            R.drawable.icon_8w,
            R.drawable.icon_9w,

            R.drawable.icon_10w,
            R.drawable.icon_11w,
            R.drawable.icon_12w,
            R.drawable.icon_13w,
            R.drawable.icon_14w,
            R.drawable.icon_15w,
            R.drawable.icon_16w,
            R.drawable.icon_17w,
            R.drawable.icon_18w,
            R.drawable.icon_19w,

            R.drawable.icon_20w,
            R.drawable.icon_21w,
            R.drawable.icon_22w,
            R.drawable.icon_23w,
            R.drawable.icon_24w,
            R.drawable.icon_25w,
            R.drawable.icon_26w,
            R.drawable.icon_27w,
            R.drawable.icon_28w,
            R.drawable.icon_29w,

            R.drawable.icon_30w,
            R.drawable.icon_31w,
            R.drawable.icon_32w,
            R.drawable.icon_33w,
            R.drawable.icon_34w,
            R.drawable.icon_35w,
            R.drawable.icon_36w,
            R.drawable.icon_37w,
            R.drawable.icon_38w,
            R.drawable.icon_39w,

            R.drawable.icon_40w,
    };
    /**
     * Indexed directly by Calendar.DAY_OF_WEEK in getDateLabel; that value runs from 1 to 7, so
     * entry 1 is read for Sunday and entry 7 for Saturday.
     */
    public static String[] weekdayNames = {
            "\u0634\u0646\u0628\u0647",
            "\u06cc\u06a9 \u0634\u0646\u0628\u0647",
            "\u062f\u0648\u0634\u0646\u0628\u0647",
            "\u0633\u0647 \u0634\u0646\u0628\u0647",
            "\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647",
            "\u067e\u0646\u062c \u0634\u0646\u0628\u0647",
            "\u062c\u0645\u0639\u0647",
            "\u0634\u0646\u0628\u0647",
    };

    /**
     * 41 descriptions indexed by weather code 0 to 40; entry 0 is the same "--" placeholder that
     * the lookup methods return on failure, so code 0 and a bad code look alike.
     */
    public static String[] weatherNames = {
            "--",
            "\u0635\u0627\u0641",
            "\u06a9\u0645\u064a \u0627\u0628\u0631\u064a",
            "\u0642\u0633\u0645\u062a\u064a \u0627\u0628\u0631\u064a",
            "\u0646\u064a\u0645\u0647 \u0627\u0628\u0631\u064a",
            "\u0627\u0628\u0631\u064a",
            "\u0628\u062a\u062f\u0631\u064a\u062c \u0627\u0628\u0631\u064a",
            "\u0631\u0634\u062f\u0627\u0628\u0631\u062f\u0631\u0627\u0631\u062a\u0641\u0627\u0639\u0627\u062a",
            "\u06a9\u0627\u0647\u0634 \u0627\u0628\u0631",
            "\u0627\u0641\u0632\u0627\u06cc\u0634 \u0627\u0628\u0631",
            "\u06a9\u0627\u0647\u0634 \u062f\u0645\u0627",
            "\u0627\u0641\u0632\u0627\u064a\u0634 \u062f\u0645\u0627",
            "\u06a9\u0627\u0647\u0634 \u0628\u0627\u062f",
            "\u0627\u0641\u0632\u0627\u064a\u0634 \u0628\u0627\u062f",
            "\u0631\u0639\u062f\u0648\u0628\u0631\u0642",
            "\u0631\u06af\u0628\u0627\u0631\u0648\u0631\u0639\u062f\u0648\u0628\u0631\u0642",
            "\u0631\u0639\u062f\u0648\u0628\u0631\u0642 \u0628\u0627\u0628\u0627\u0631\u0634",
            "\u0648\u0632\u0634 \u0628\u0627\u062f",
            "\u0628\u0627\u062f\u0648\u06af\u0631\u062f\u0648\u062e\u0627\u06a9",
            "\u0648\u0632\u0634 \u0628\u0627\u062f\u0634\u062f\u064a\u062f",
            "\u063a\u0628\u0627\u0631\u0622\u0644\u0648\u062f",
            "\u063a\u0628\u0627\u0631\u0645\u062d\u0644\u064a",
            "\u063a\u0628\u0627\u0631\u0635\u0628\u062d\u06af\u0627\u0647\u064a",
            "\u0645\u0647 \u0622\u0644\u0648\u062f",
            "\u0645\u0647 \u0631\u0642\u064a\u0642",
            "\u0645\u0647 \u0635\u0628\u062d\u06af\u0627\u0647\u064a",
            "\u0645\u0647 \u063a\u0644\u064a\u0638",
            "\u0628\u0627\u0631\u0634 \u067e\u0631\u0627\u06a9\u0646\u062f\u0647",
            "\u0627\u0628\u0631\u06cc \u0628\u0627 \u0627\u062d\u062a\u0645\u0627\u0644 \u0628\u0627\u0631\u0634",
            "\u0628\u0627\u0631\u0634 \u062e\u0641\u064a\u0641 \u0628\u0627\u0631\u0627\u0646",
            "\u0631\u06af\u0628\u0627\u0631 \u0628\u0627\u0631\u0627\u0646",
            "\u0628\u0627\u0631\u0634 \u0628\u0627\u0631\u0627\u0646",
            "\u0628\u0627\u0631\u0634 \u0628\u0627\u0631\u0627\u0646 \u0648 \u0628\u0631\u0641",
            "\u0631\u06af\u0628\u0627\u0631 \u0628\u0631\u0641",
            "\u0628\u0627\u0631\u0634 \u0628\u0631\u0641",
            "\u062a\u06af\u0631\u06af",
            "\u06a9\u0648\u0644\u0627\u06a9 \u0628\u0631\u0641",
            "\u062a\u0648\u0641\u0627\u0646 \u0648 \u06af\u0631\u062f\u0648\u062e\u0627\u06a9",
            "\u062f\u0631\u06cc\u0627 \u0622\u0631\u0627\u0645",
            "\u062f\u0631\u06cc\u0627 \u0645\u0648\u0627\u062c",
            "\u0647\u0648\u0627 \u0622\u0644\u0648\u062f\u0647"
    };

    /**
     * A null or non-numeric code, or one outside 0 to 40, throws inside the try and leaves the
     * "--" default; for example "5" returns entry 5, while "-" or "41" return "--".
     */
    public String getWeatherDescription() {
        String res = "--";
        try {
            res = weatherNames[Integer.valueOf(weatherCode)];
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * 1, 2 and 3 select the day1, day2 and day3 codes; any other index, including 0, throws on
     * purpose so the catch returns "--", so current conditions must come from
     * getWeatherDescription.
     */
    public String getDayDescription(int dayIndex) {
        String res = "--";
        try {
            if (dayIndex == 1) {
                res = weatherNames[Integer.valueOf(day1WeatherCode)];
            } else if (dayIndex == 2) {
                res = weatherNames[Integer.valueOf(day2WeatherCode)];
            } else if (dayIndex == 3) {
                res = weatherNames[Integer.valueOf(day3WeatherCode)];
            } else {
                throw new Exception("");
            }

        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Assigns the fields in the order written; any exception propagates to the caller and leaves
     * the fields assigned before it already overwritten, so a failed call can leave old and new
     * values mixed.
     */
    public void fromJson(JSONObject obj) throws Exception {
        // The first eight reads pass no fallback; from data_time onward, each read passes "-" as a
        // third argument, which the lookup methods cannot parse as a number.
        this.province = ErrorLog.getString(obj, "Province");
        this.stationNameEn = ErrorLog.getString(obj, "StationEn");
        this.stationNameFa = ErrorLog.getString(obj, "StationFa");
        // The cast truncates toward zero, so a value of 40754.9 becomes 40754.
        this.stationNumber = (int) ErrorLog.getDouble(obj, "StationNumber");
        this.icao = ErrorLog.getString(obj, "ICAO");
        // Double.valueOf throws NumberFormatException for non-numeric text and
        // NullPointerException for null, and either one ends fromJson here.
        this.latitude = Double.valueOf(ErrorLog.getString(obj, "lat"));
        this.longitude = Double.valueOf(ErrorLog.getString(obj, "lng"));
        this.elevation = Double.valueOf(ErrorLog.getString(obj, "elevation"));
        this.dataTime = ErrorLog.getString(obj, "data_time", "-");
        this.seaLevelPressure = ErrorLog.getString(obj, "pqnh", "-");
        this.windSpeed = ErrorLog.getString(obj, "ff", "-");
        this.windDirection = ErrorLog.getString(obj, "dd", "-");
        this.temperature = ErrorLog.getString(obj, "t", "-");
        this.dewPoint = ErrorLog.getString(obj, "td", "-");
        this.humidity = ErrorLog.getString(obj, "u", "-");
        this.weatherCode = ErrorLog.getString(obj, "weather", "-");
        this.visibility = ErrorLog.getString(obj, "vv", "-");
        this.receiveTime = ErrorLog.getString(obj, "rx_time", "-");
        this.day1WeatherCode = ErrorLog.getString(obj, "dayph1", "-");
        this.day1Symbol1 = ErrorLog.getString(obj, "ws1_1", "-");
        this.day1Symbol2 = ErrorLog.getString(obj, "ws1_2", "-");
        this.day1Symbol3 = ErrorLog.getString(obj, "ws1_3", "-");
        this.day1Symbol4 = ErrorLog.getString(obj, "ws1_4", "-");
        this.day1Condition1 = ErrorLog.getString(obj, "wcon1_1", "-");
        this.day1Condition2 = ErrorLog.getString(obj, "wcon1_2", "-");
        this.day1Condition3 = ErrorLog.getString(obj, "wcon1_3", "-");
        this.day1MaxTemp = ErrorLog.getString(obj, "maxtemp1", "-");
        this.day1MinTemp = ErrorLog.getString(obj, "mintemp1", "-");
        this.day2WeatherCode = ErrorLog.getString(obj, "dayph2", "-");
        this.day2Symbol1 = ErrorLog.getString(obj, "ws2_1", "-");
        this.day2Symbol2 = ErrorLog.getString(obj, "ws2_2", "-");
        this.day2Symbol3 = ErrorLog.getString(obj, "ws2_3", "-");
        this.day2Symbol4 = ErrorLog.getString(obj, "ws2_4", "-");
        this.day2Condition1 = ErrorLog.getString(obj, "wcon2_1", "-");
        this.day2Condition2 = ErrorLog.getString(obj, "wcon2_2", "-");
        this.day2Condition3 = ErrorLog.getString(obj, "wcon2_3", "-");
        this.day2MaxTemp = ErrorLog.getString(obj, "maxtemp2", "-");
        this.day2MinTemp = ErrorLog.getString(obj, "mintemp2", "-");
        this.day3WeatherCode = ErrorLog.getString(obj, "dayph3", "-");
        this.day3Symbol1 = ErrorLog.getString(obj, "ws3_1", "-");
        this.day3Symbol2 = ErrorLog.getString(obj, "ws3_2", "-");
        this.day3Symbol3 = ErrorLog.getString(obj, "ws3_3", "-");
        this.day3Symbol4 = ErrorLog.getString(obj, "ws3_4", "-");
        this.day3Condition1 = ErrorLog.getString(obj, "wcon3_1", "-");
        this.day3Condition2 = ErrorLog.getString(obj, "wcon3_2", "-");
        this.day3Condition3 = ErrorLog.getString(obj, "wcon3_3", "-");
        this.day3MaxTemp = ErrorLog.getString(obj, "maxtemp3", "-");
        this.day3MinTemp = ErrorLog.getString(obj, "mintemp3", "-");
        this.updateTimeShamsi = ErrorLog.getString(obj, "UpdateTimeShamsi", "-");
        this.updateTimeEn = ErrorLog.getString(obj, "UpdateTimeEn", "-");
        this.feelsLikeTemperature = ErrorLog.getString(obj, "sensation_temperature", "-");
    }

    /**
     * Maps windDirection in degrees to one of eight labels, each covering a 45-degree sector
     * centred on 0, 45, 90 and so on up to 315; for example, 100 falls below 112.5 and gets the
     * third label.
     */
    public String getWindDirectionName() {
        String res = "--";
        try {
            // Parsed before the speed check, so a non-numeric direction gives "--" even when the
            // speed is "0".
            double dir = Double.valueOf(windDirection);
            // An exact string match: "0" yields "-", but "0.0" or " 0" do not, and they fall
            // through to the sector tests; a null windSpeed throws here and gives "--".
            if (windSpeed.equals("0")) {
                res = "-";
            } else if (dir < 22.5) {
                res = "\u0634\u0645\u0627\u0644\u06cc";
            } else if (dir < 67.5) {
                res = "\u0634\u0645\u0627\u0644 \u0634\u0631\u0642\u06cc";
            } else if (dir < 112.5) {
                res = "\u0634\u0631\u0642\u06cc";
            } else if (dir < 157.5) {
                res = "\u062c\u0646\u0648\u0628 \u0634\u0631\u0642\u06cc";
            } else if (dir < 202.5) {
                res = "\u062c\u0646\u0648\u0628\u06cc";
            } else if (dir < 247.5) {
                res = "\u062c\u0646\u0648\u0628 \u063a\u0631\u0628\u06cc";
            } else if (dir < 292.5) {
                res = "\u063a\u0631\u0628\u06cc";
            } else if (dir < 337.5) {
                res = "\u0634\u0645\u0627\u0644 \u063a\u0631\u0628\u06cc";
            } else {
                res = "\u0634\u0645\u0627\u0644\u06cc";
            }
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Builds the weekday name followed by year/month/day from ErrorLog.toJalali for today plus
     * dayIndex days, using the device's current time and default time zone; any exception gives
     * "--".
     */
    public String getDateLabel(int dayIndex) {
        String res = "--";
        try {
            Calendar cal = Calendar.getInstance();
            // Adding to DAY_OF_YEAR rolls over months and years, so dayIndex 3 on the last day of
            // a year lands in the next year.
            cal.add(Calendar.DAY_OF_YEAR, dayIndex);
            ErrorLog.JalaliDate jalaliDate = ErrorLog.toJalali(cal);
            res = weekdayNames[cal.get(Calendar.DAY_OF_WEEK)] + " " +
                    jalaliDate.year + "/" +
                    jalaliDate.month + "/" +
                    jalaliDate.day;
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * dayIndex 0 reads the current observation and 1 to 3 read the forecast days; other indexes,
     * null or non-numeric codes, and codes outside 0 to 40 all throw and return iconIds[0].
     */
    public int getIconResId(int dayIndex) {
        try {
            int code;
            if (dayIndex == 0) {
                code = Integer.valueOf(weatherCode);
            } else if (dayIndex == 1) {
                code = Integer.valueOf(day1WeatherCode);
            } else if (dayIndex == 2) {
                code = Integer.valueOf(day2WeatherCode);
            } else if (dayIndex == 3) {
                code = Integer.valueOf(day3WeatherCode);
            } else {
                throw new Exception("");
            }
            // Code 1 (clear) at night shows the moon icon
            if (code == 1) {
                Calendar cal = Calendar.getInstance();
                // The night window is 21:00 through 05:59 by the device's current hour, and it
                // applies to forecast days as well, because only the present clock is checked.
                if ((cal.get(Calendar.HOUR_OF_DAY) > 20) || (cal.get(Calendar.HOUR_OF_DAY) < 6))
                    return R.drawable.weezle_fullmoon;
            }
            return iconIds[code];
        } catch (Exception ignored) {
            return iconIds[0];
        }
    }

    /**
     * Returns the stored string unchanged: null before fromJson runs, otherwise whatever the
     * sensation_temperature read produced.
     */
    public String getFeelsLikeTemperature() {
        return feelsLikeTemperature;
    }
}
