/*
 * Parses a station summary from tagged text into string fields and turns the wind direction in
 * degrees into a Persian compass name. parse must run before getWindDirectionName, which reads
 * windDegrees.
 */
package ir.torratro.iranweather.api;

public class WindInfo {
    public String maxTempDay, minTempDay;
    private String windDegrees;
    public String maxTemp, minTemp, meanTemp, rain24h, maxWindGust, maxWindGustDay, meanWindSpeed;

    /**
     * Unlike Forecast's version, absent tags are not checked, so every tag that parse reads must
     * be present. The closing ">" in the search keeps "tmin_min" from matching "tmin_min_day".
     */
    private String extractTag(String html, String tagName) {
        int i1 = html.indexOf("<" + tagName + ">");
        int i2 = html.indexOf("</" + tagName + ">", i1);
        return html.substring(i1 + 2 + tagName.length(), i2);
    }

    public String getWindDirectionName(){
        String name = "--";
        try {
            double value = Double.valueOf(windDegrees);
            // Eight 45-degree sectors are centred on the compass points. For example, 100 is below
            // 112.5 and gives east, 350 wraps back to north, and a non-numeric value keeps "--".
            name = value < 22.5 ? "شمالی" :
                    value < 67.5 ? "شمال شرقی" :
                            value < 112.5 ? "شرقی" :
                                    value < 157.5 ? "جنوب شرقی" :
                                            value < 202.5 ? "جنوبی" :
                                                    value < 247.5 ? "جنوب غربی" :
                                                            value < 292.5 ? "غربی" :
                                                                    value < 337.5 ? "شمال غربی" : "شمالی";
        } catch (Exception e) {

        }
        return name;
    }

    public void parse(String html) {
        meanTemp = extractTag(html, "tm_m");
        rain24h = extractTag(html, "rrr24");
        meanWindSpeed = extractTag(html, "ffm_m");
        maxTemp = extractTag(html, "tmax_max");
        minTemp = extractTag(html, "tmin_min");
        minTempDay = extractTag(html, "tmin_min_day");
        maxTempDay = extractTag(html, "tmax_max_day");
        maxWindGust = extractTag(html, "ff_max_max");
        maxWindGustDay = extractTag(html, "ff_max_max_day");

        windDegrees = extractTag(html, "dd_max_max");
    }
}
