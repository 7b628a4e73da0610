package ir.torratro.iranweather;

import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.StationWeather;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 (home weather), 4 (city select) and 12 (settings), used as a person would. */
public class WeatherTest extends AppTest {
    /** The stub's model clock is pinned here: Tehran sees over 10 km, Rasht 8000 m in rain. */
    static final String AT = "?at=2024-01-02T12:00";
    static final String TEHRAN = "تهران (مهرآباد)", RASHT = "رشت";
    private String dataUrl;

    @Before
    public void pinClock() {
        dataUrl = ApiConfig.STATION_DATA_URL;
        ApiConfig.STATION_DATA_URL = dataUrl + AT;
    }

    @After
    public void unpinClock() {
        ApiConfig.STATION_DATA_URL = dataUrl;
    }

    private static JSONArray items(String path) throws Exception {
        try (InputStream in = new URL(System.getProperty("weather.server") + "/WeatherServer/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Items");
        }
    }

    private static JSONObject station(String name) throws Exception {
        JSONArray all = items("GetStationList");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("StationFa").equals(name))
                return items("GetStationData/" + all.getJSONObject(i).getInt("StationNumber") + AT).getJSONObject(0);
        throw new AssertionError("no station " + name);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("setting", 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitList(String title) {
        waitFor("list " + title, () -> top().findViewById(R.id.listView1) != null
                && title.equals(((TextView) top().findViewById(R.id.text1)).getText().toString()));
    }

    private ListView list() {
        return (ListView) top().findViewById(R.id.listView1);
    }

    /** Lays the list out again from a first position, as scrolling does. */
    private void scroll(ListView list, int first) {
        list.setSelection(first);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The names the open list shows, scrolling through it. */
    private List<String> listed() {
        ListView list = list();
        Set<String> out = new LinkedHashSet<>();
        for (int first = 0; first < Math.max(1, list.getCount()); first++) {
            scroll(list, first);
            for (int i = 0; i < list.getChildCount(); i++)
                out.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return new ArrayList<>(out);
    }

    /** The shown row of the open list with that name, scrolling to it. */
    private View row(String name) {
        ListView list = list();
        for (int first = 0; first < list.getCount(); first++) {
            scroll(list, first);
            for (int i = 0; i < list.getChildCount(); i++)
                if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText()))
                    return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + listed());
    }

    private void pick(String name) {
        assertTrue(row(name).performClick());
        idle();
    }

    private boolean starred(String name) {
        ImageView star = row(name).findViewById(R.id.favIcon);
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.icon_star;
    }

    private void waitWeather(String name) {
        waitFor("weather of " + name, () -> activity.findViewById(R.id.textCity) != null
                && ("وضع هوای " + name).equals(text(R.id.textCity))
                && activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
    }

    private static double temp(JSONObject st, String key, boolean cel) throws Exception {
        double c = Double.parseDouble(st.getString(key));
        return cel ? c : c * 9 / 5 + 32;
    }

    /** The home weather shown matches the server's answer for the station, in the given units. */
    private void checkHome(JSONObject st, boolean cel, boolean kmh) throws Exception {
        assertEquals("وضع هوای " + st.getString("StationFa"), text(R.id.textCity));
        assertEquals(st.getString("UpdateTimeShamsi").replace(" ", "   "), text(R.id.textDate));
        assertEquals(StationWeather.weatherNames[st.getInt("weather")], text(R.id.textweather));
        assertEquals(temp(st, "t", cel), Double.parseDouble(text(R.id.textTemp)), 0.5);
        assertEquals(temp(st, "sensation_temperature", cel), Double.parseDouble(text(R.id.textTempVisible)), 0.5);
        assertEquals(st.getDouble("ff") * (kmh ? 3.6 : 1), Double.parseDouble(text(R.id.textWind)), 0.5);
        assertEquals(st.getString("u"), text(R.id.textHumidity));
        boolean far = st.getInt("vv") > 9998;
        assertEquals(far ? "بیش از 10" : st.getString("vv"), text(R.id.textDistance));
        assertEquals(far ? "کیلومتر" : "متر", text(R.id.textDistanceUnit));
        int[][] days = {{R.id.textweatherDay1, R.id.textMaxTempDay1, R.id.textMinTempDay1},
                {R.id.textweatherDay2, R.id.textMaxTempDay2, R.id.textMinTempDay2},
                {R.id.textweatherDay3, R.id.textMaxTempDay3, R.id.textMinTempDay3}};
        for (int k = 1; k <= 3; k++) {
            assertEquals(StationWeather.weatherNames[st.getInt("dayph" + k)], text(days[k - 1][0]));
            assertEquals(temp(st, "maxtemp" + k, cel), Double.parseDouble(text(days[k - 1][1])), 0.5);
            assertEquals(temp(st, "mintemp" + k, cel), Double.parseDouble(text(days[k - 1][2])), 0.5);
        }
        assertEquals(cel ? "ºC" : "ºF", text(R.id.tempSign1));
        assertEquals(cel ? "درجه سلسیوس" : "درجه فارنهایت", text(R.id.tempText));
        assertEquals(kmh ? "Km/H" : "M/S", text(R.id.speedSign));
    }

    /** A time zone whose local time is now at the given hour. */
    private static TimeZone clockAt(int hour) {
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset));
    }

    /** A finger pull on the home weather, waiting for the reload it starts. */
    private void pull() throws Exception {
        pull((SwipeRefreshLayout) activity.findViewById(R.id.swipe1));
        waitFor("reload", () -> activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe1)).isRefreshing());
    }

    @Test
    public void homeWeatherFirstStartPickRefreshAndServerError() throws Exception {
        startApp();
        waitList("انتخاب شهر");
        pick(TEHRAN);
        waitWeather(TEHRAN);
        checkHome(station(TEHRAN), true, true);

        // pull to refresh loads the station again
        for (int id : new int[]{R.id.textTemp, R.id.textDistance, R.id.textMaxTempDay3})
            ((TextView) activity.findViewById(id)).setText("");
        pull();
        checkHome(station(TEHRAN), true, true);

        // Tehran's clear sky (code 1) shows the moon at night and the sun by day; no data (code 0)
        // keeps its own icon at night
        assertEquals(1, station(TEHRAN).getInt("weather"));
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int hour : new int[]{23, 12}) {
                TimeZone.setDefault(clockAt(hour));
                pull();
                ImageView icon = activity.findViewById(R.id.imageWeather);
                assertEquals(hour == 23 ? R.drawable.weezle_fullmoon : StationWeather.iconIds[1],
                        shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
            TimeZone.setDefault(clockAt(23));
            StationWeather none = new StationWeather();
            none.weatherCode = "0";
            assertEquals(StationWeather.iconIds[0], none.getIconResId(0));
        } finally {
            TimeZone.setDefault(zone);
        }

        // a station the server does not know: its refusal shows as a toast, the screen stays
        prefs().edit().putInt("cityCode", 1).commit();
        ShadowToast.reset();
        pull();
        assertEquals("عدم پذیرش دستور", ShadowToast.getTextOfLatestToast());
        assertEquals("وضع هوای " + TEHRAN, text(R.id.textCity));
    }

    @Test
    public void citySearchPickStarsAndFavourites() throws Exception {
        startApp();
        waitList("انتخاب شهر");
        JSONArray all = items("GetStationList");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < all.length(); i++)
            names.add(all.getJSONObject(i).getString("StationFa"));
        assertEquals(names, listed());

        // the search box filters by part of the name; a term matching nothing leaves the list empty
        EditText search = top().findViewById(R.id.edit1);
        for (String term : new String[]{"ت", "مشه", "xyz", ""}) {
            search.setText(term);
            idle();
            List<String> expected = new ArrayList<>();
            for (String n : names)
                if (n.contains(term)) expected.add(n);
            assertEquals(term, expected, expected.isEmpty() ? List.of() : listed());
            assertEquals(term, expected.size(), list().getCount());
        }

        // stars: two marked, one of them unmarked again, saved by ICAO
        String ahvaz = names.get(5), tabriz = names.get(4);
        for (String n : new String[]{ahvaz, tabriz, TEHRAN, TEHRAN})
            row(n).findViewById(R.id.favIcon).performClick();
        idle();
        assertTrue(starred(ahvaz));
        assertTrue(starred(tabriz));
        assertFalse(starred(TEHRAN));
        assertTrue(prefs().getBoolean("fav-code-" + all.getJSONObject(5).getString("ICAO"), false));
        assertFalse(prefs().getBoolean("fav-code-OIII", true));

        // picking saves the city, marks it and loads its weather (8000 m shown in metres)
        pick(RASHT);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitWeather(RASHT);
        checkHome(station(RASHT), true, true);
        assertEquals(station(RASHT).getInt("StationNumber"), prefs().getInt("cityCode", -1));
        assertEquals(RASHT, prefs().getString("cityName", null));

        // favourites mode lists only the starred ones, without a search box
        named(top(), "شهرهای مورد علاقه").performClick();
        waitList("شهرهای مورد علاقه");
        assertEquals(View.GONE, top().findViewById(R.id.edit1).getVisibility());
        assertEquals(List.of(tabriz, ahvaz, RASHT), listed());
        row(tabriz).findViewById(R.id.favIcon).performClick();
        idle();
        assertFalse(starred(tabriz));
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        named(top(), "شهرهای مورد علاقه").performClick();
        waitList("شهرهای مورد علاقه");
        assertEquals(List.of(ahvaz, RASHT), listed());

        // picking from the favourites reloads home weather with that city
        pick(ahvaz);
        waitWeather(ahvaz);
        checkHome(station(ahvaz), true, true);
    }

    @Test
    public void settingsPairsStayOppositeSavedAndUsedByHome() throws Exception {
        startApp();
        waitList("انتخاب شهر");
        pick(TEHRAN);
        waitWeather(TEHRAN);
        named(top(), "منو").performClick();
        idle();
        click(R.id.menuItemSetting);
        assertEquals("تنظیمات", text(R.id.title));

        // each tap on either box of a pair flips the unit; the other box shows the opposite
        int[][] pairs = {{R.id.checkTemp1, R.id.checkTemp2}, {R.id.checkSpeed1, R.id.checkSpeed2}};
        String[] keys = {"cel", "kmh"};
        for (int p = 0; p < 2; p++) {
            boolean first = true;
            for (int box : new int[]{1, 0, 0, 1, 1}) {
                view(pairs[p][box]).performClick();   // a check box has no click listener: no return to check
                idle();
                first = !first;
                String at = keys[p] + " after tapping box " + (box + 1);
                assertEquals(at, first, ((CheckBox) view(pairs[p][0])).isChecked());
                assertEquals(at, !first, ((CheckBox) view(pairs[p][1])).isChecked());
                assertEquals(at, first, prefs().getBoolean(keys[p], !first));
            }
        }

        // back home the weather is shown in °F and m/s
        activity.onBackPressed();
        waitWeather(TEHRAN);
        checkHome(station(TEHRAN), false, false);
    }
}
