/*
 * Drives the birthday-weather and monthly-history pages through their pickers, then checks each
 * shown field against the stub server's answer for the same request, fetched directly and read
 * with a small regex. A race section holds one birthday request on a second local server while a
 * later pick completes, and checks that the late answer does not overwrite the panel. Plain tests
 * cover toJalali on known dates and the Forecast and WindInfo parsers.
 */
package ir.torratro.iranweather;

import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TextView;

import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.Forecast;
import ir.torratro.iranweather.api.StationWeather;
import ir.torratro.iranweather.api.WindInfo;
import ir.torratro.iranweather.image.ErrorLog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** Jobs 10 (birthday weather, tile c10) and 11 (history, tile c11), used as a person would. */
public class BirthdayHistoryTest extends AppTest {
    /**
     * Texts the app shows, compared verbatim: the Tehran station's list label, the no-city toast
     * and the history page's no-data toast.
     */
    static final String TEHRAN = "تهران (مهرآباد)";
    static final String NO_CITY = "شهر انتخاب نشده است";
    static final String NO_DATA = "خطا در دریافت اطلاعات یا اطلاعات این ایستگاه برای زمان انتخاب شده وجود ندارد";

    /** Starts the app, closes the first-run city list and opens the given tools tile. */
    private void openTile(int tile) {
        // Unlike the base openTile, this closes the first-run list with back, so no city is chosen
        // and each page starts with its no-city message.
        startApp();
        waitFor("first-run city list", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        named(top(), "منو").performClick();
        idle();
        click(R.id.menuItemTools);
        // Clearing toasts here means later toast checks see only what the opened page shows.
        ShadowToast.reset();
        click(tile);
    }

    private String text(int id) {
        // Reads from the activity rather than top(), so an open picker dialog does not hide the
        // page's fields.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the row showing label in the open list dialog, scrolling the list as a user does. */
    private void pick(String label) {
        ListView list = (ListView) top().findViewById(R.id.listView1);
        assertNotNull("no list open to pick " + label, list);
        // Each pass looks among the rows built so far; if the label is absent, it scrolls to row
        // first and forces a measure and layout so the list builds rows for the new position,
        // giving at most getCount passes before failing.
        for (int first = 0; first < list.getCount(); first++) {
            View v = named(list, label);
            if (v != null) {
                // The match may be a text inside a row; climbing to the list's direct child clicks
                // the row itself.
                while (v.getParent() != list)
                    v = (View) v.getParent();
                assertTrue(v.performClick());
                idle();
                return;
            }
            list.setSelection(first);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        fail("no row " + label + " in the list");
    }

    /** Clicks a picker row of the page, then the choice in the dialog it opens. */
    private void choose(int row, String label) {
        ShadowToast.reset();
        click(row);
        // pick needs the dialog's list, so this waits until it appears.
        waitFor("a list for " + label, () -> top().findViewById(R.id.listView1) != null);
        pick(label);
        // The pick starts a page load; waiting for progressBar1 to hide lets the caller read the
        // finished fields and toast.
        waitFor("the load after " + label,
                () -> activity.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
    }

    private static String toast() {
        // null means no toast has been shown since the last ShadowToast.reset.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    private static String server(String path) throws Exception {
        // Fetches the stub's answer from the same base URL the app uses, so expected values are
        // computed without the app's parser.
        try (InputStream in = new URL(System.getProperty("weather.server") + "/WeatherServer/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String tag(String body, String name) {
        // Takes the first occurrence of a flat tag with no nested markup; a missing tag fails the
        // test with the body in the message.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        assertTrue(name + " in " + body, m.find());
        return m.group(1);
    }

    private static String round(String v, double factor) {
        // Math.round rounds halves up: "34.5" gives 35 and "-6.5" gives -6; a factor of 3.6 turns
        // a speed in m/s into km/h.
        return String.valueOf(Math.round(Double.parseDouble(v) * factor));
    }

    @Test
    public void birthdayDefaultsPickersCityAndServerAnswer() throws Exception {
        openTile(R.id.c10);
        assertEquals("تولد من", text(R.id.title));
        ErrorLog.JalaliDate today = ErrorLog.toJalali(Calendar.getInstance());
        // The birthday pickers start at today's Jalali date, twenty years back.
        assertEquals(String.valueOf(today.year - 20), text(R.id.textYear));
        assertEquals(String.valueOf(today.month), text(R.id.textMonth));
        assertEquals(String.valueOf(today.day), text(R.id.textDay));
        assertEquals("انتخاب نمایید", text(R.id.textCity));
        waitFor("no-city toast", () -> NO_CITY.equals(toast()));
        assertEquals("-", text(R.id.textMaxTempDay1));

        // city through the pick mode of the station list: shown here, not saved as the home city
        choose(R.id.city, TEHRAN);
        assertEquals(TEHRAN, text(R.id.textCity));
        // -1 is the default passed to getInt, so this proves the pick did not write cityCode.
        assertEquals(-1, activity.getSharedPreferences("setting", 0).getInt("cityCode", -1));

        // 1375/3/12 = 1996-06-01, a day the stub's daily.csv has for Mehrabad
        choose(R.id.year, "1375");
        assertEquals("1375", text(R.id.textYear));
        choose(R.id.month, "خرداد");
        assertEquals("3", text(R.id.textMonth));
        // 1375/3/<today's day> has no record: the server's DAL_99 shows as a toast, panel cleared
        if (today.day < 8 || today.day > 15) {
            assertEquals("داده ای یافت نشد", toast());
            assertEquals("-", text(R.id.dayName));
        }
        choose(R.id.day, "12");
        assertEquals("12", text(R.id.textDay));
        waitFor("birthday answer", () -> !"-".equals(text(R.id.textMaxTempDay1)));

        String body = server("GetBirthday/40754/1375/3/12");
        assertEquals("1996-06-01", tag(body, "date"));
        assertEquals(tag(body, "day_name"), text(R.id.dayName));
        assertEquals(StationWeather.weatherNames[Integer.parseInt(tag(body, "ww"))], text(R.id.textweather));
        assertEquals(tag(body, "u"), text(R.id.textHumidity));
        assertEquals(round(tag(body, "t_max"), 1), text(R.id.textMaxTempDay1));
        assertEquals(round(tag(body, "t_min"), 1), text(R.id.textMinTempDay1));
        assertEquals(round(tag(body, "ff"), 3.6), text(R.id.textWind));
        assertEquals("ºC", text(R.id.tempSign2));
        assertEquals("Km/H", text(R.id.speedSign));
        // choose reset toasts before the pick, so null means the successful load raised none.
        assertNull(toast());

        // a day with no record again: the server's message replaces the shown values
        choose(R.id.day, "20");
        assertEquals("داده ای یافت نشد", toast());
        assertEquals("-", text(R.id.textMaxTempDay1));
        assertEquals("-", text(R.id.textWind));

        // two quick picks whose answers arrive in reverse order: the panel keeps the later pick
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        // Port 0 takes any free port, which is read back below to build the redirected URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/WeatherServer/", ex -> {
            asked.countDown();
            try {
                release.await(15, TimeUnit.SECONDS);
                // The held request is answered with the stub's body for the same path, so only its
                // timing differs.
                byte[] answer = server(ex.getRequestURI().toString().substring("/WeatherServer/".length())).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                ex.close();
            }
        });
        slow.start();
        // AsyncTasks run on this pool's real threads, so the held request blocks one thread while
        // the second pick's load completes on another.
        ExecutorService pool = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        String url = ApiConfig.BIRTHDAY_URL;
        try {
            // Swaps the stub's base for the slow server inside the static URL, so only requests
            // started now are held.
            ApiConfig.BIRTHDAY_URL = url.replace(System.getProperty("weather.server"), "http://127.0.0.1:" + slow.getAddress().getPort());
            click(R.id.day);
            // This uses click and pick rather than choose, because waiting for the load here would
            // hang until release.
            pick("12");
            // The first request must be in flight before the URL is restored and the second pick
            // is made.
            assertTrue(asked.await(15, TimeUnit.SECONDS));
            ApiConfig.BIRTHDAY_URL = url;
            choose(R.id.day, "20");
            // The held day-12 answer now arrives after day 20's load has finished.
            release.countDown();
            pool.shutdown();
            // Waits for the pool thread to finish so its post-back is queued before idle runs it.
            assertTrue(pool.awaitTermination(15, TimeUnit.SECONDS));
            idle();
        } finally {
            // The static URL and executor are restored even on failure, so later tests use the
            // stub normally.
            ApiConfig.BIRTHDAY_URL = url;
            ShadowPausedAsyncTask.overrideExecutor(null);
            slow.stop(0);
        }
        assertEquals("20", text(R.id.textDay));
        // The panel still shows day 20's empty state, not the late day-12 values.
        assertEquals("-", text(R.id.textMaxTempDay1));
    }

    @Test
    public void historyPickersStationAndServerAnswer() throws Exception {
        openTile(R.id.c11);
        Calendar now = Calendar.getInstance();
        // The history pickers start at the previous Gregorian year and the current month.
        assertEquals(String.valueOf(now.get(Calendar.YEAR) - 1), text(R.id.textYear));
        assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), text(R.id.textMonth));
        waitFor("no-city toast", () -> NO_CITY.equals(toast()));

        choose(R.id.city, TEHRAN);
        assertEquals(TEHRAN, text(R.id.textCity));
        // last year has no records in the stub: the fields stay empty and a message shows
        assertEquals(NO_DATA, toast());
        assertEquals("-", text(R.id.text1));

        choose(R.id.year, "2017");
        assertEquals("2017", text(R.id.textYear));
        choose(R.id.month, "January");
        assertEquals("1", text(R.id.textMonth));
        waitFor("history answer", () -> !"-".equals(text(R.id.text1)));

        String body = server("GetHistoricalMonth/40754/2017/1");
        // Pairs of expected value and shown text; speeds are scaled by 3.6, and the wind direction
        // goes through this test's own sector table.
        String[][] expect = {
                {round(tag(body, "tm_m"), 1), text(R.id.text1)},
                {round(tag(body, "tmax_max"), 1), text(R.id.text2)},
                {round(tag(body, "tmin_min"), 1), text(R.id.text3)},
                {tag(body, "tmax_max_day"), text(R.id.text4)},
                {tag(body, "tmin_min_day"), text(R.id.text5)},
                {round(tag(body, "ffm_m"), 3.6), text(R.id.text6)},
                {round(tag(body, "ff_max_max"), 3.6), text(R.id.text7)},
                {tag(body, "ff_max_max_day"), text(R.id.text8)},
                {direction(Double.parseDouble(tag(body, "dd_max_max"))), text(R.id.text9)},
                {round(tag(body, "rrr24"), 1), text(R.id.text10)}};
        for (int i = 0; i < expect.length; i++)
            assertEquals("text" + (i + 1), expect[i][0], expect[i][1]);

        // May 1996 has records too; a month with none clears the fields again
        choose(R.id.year, "1996");
        choose(R.id.month, "May");
        // Only the day of the monthly maximum is compared here, which is enough to show the new
        // year and month reached the request path.
        assertEquals(tag(server("GetHistoricalMonth/40754/1996/5"), "tmax_max_day"), text(R.id.text4));
        choose(R.id.month, "July");
        assertEquals("-", text(R.id.text1));
        assertEquals("-", text(R.id.text10));
        assertEquals(NO_DATA, toast());
    }

    private static String direction(double deg) {
        String[] names = {"شمالی", "شمال شرقی", "شرقی", "جنوب شرقی", "جنوبی", "جنوب غربی", "غربی", "شمال غربی", "شمالی"};
        // Eight 45-degree sectors centred on the compass points; adding 22.5 moves each boundary
        // by half a sector, and index 8 repeats north for angles from 337.5. For example, 290
        // gives 312.5 / 45 = 6, west.
        return names[(int) ((deg + 22.5) / 45)];
    }

    private static String jalali(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the time fields, so only the date set next matters; m is 1-based, while
        // Calendar's month is 0-based.
        c.clear();
        c.set(y, m - 1, d);
        ErrorLog.JalaliDate j = ErrorLog.toJalali(c);
        return j.year + "/" + j.month + "/" + j.day;
    }

    @Test
    public void toJalaliOnKnownDates() {
        // The known pairs include first days of Jalali years, the 31st day of the sixth month, and
        // the 29th and 30th days of the twelfth month, which exercise the block and month
        // boundaries in toJalali.
        assertEquals("1405/1/1", jalali(2026, 3, 21));
        assertEquals("1404/1/1", jalali(2025, 3, 21));
        assertEquals("1403/1/1", jalali(2024, 3, 20));
        assertEquals("1403/10/1", jalali(2024, 12, 21));
        assertEquals("1401/12/29", jalali(2023, 3, 20));
        assertEquals("1402/1/1", jalali(2023, 3, 21));
        assertEquals("1375/3/12", jalali(1996, 6, 1));
        assertEquals("1403/6/31", jalali(2024, 9, 21));
        assertEquals("1403/7/1", jalali(2024, 9, 22));
        assertEquals("1403/12/30", jalali(2025, 3, 20));
    }

    @Test
    public void forecastAndWindInfoParsing() {
        Forecast f = new Forecast();
        f.parse("<birthday><day_name>شنبه</day_name><ww>29</ww><t_max>34.5</t_max><u>55</u></birthday>");
        assertNull(f.statusMessage);
        assertEquals("شنبه", f.dayName);
        assertEquals("34.5", f.maxTemp);
        assertEquals("55", f.humidity);
        assertEquals("-", f.minTemp);          // missing tag
        assertEquals("-", f.windSpeed);
        assertEquals(StationWeather.weatherNames[29], f.getWeatherName());
        assertEquals(StationWeather.iconIds[29], f.getIcon());
        // Reparsing resets every field, so nothing from the previous body survives: with ww gone,
        // the name is "--" and the icon is index 0.
        f.parse("<t_min>1.0");                 // unclosed tag
        assertEquals("-", f.minTemp);
        assertEquals("--", f.getWeatherName());
        assertEquals(StationWeather.iconIds[0], f.getIcon());
        // Each status code maps to its message; OK gives null, as a body without a code does.
        String[][] codes = {{"DAL_01", "ایستگاه انتخابی معتبر نمی باشد"},
                {"DAL_02", "تاریخ وارد شده اشتباه می باشد"}, {"DAL_99", "داده ای یافت نشد"}, {"OK", null}};
        for (String[] c : codes) {
            f.parse("<birthday><code>" + c[0] + "</code></birthday>");
            assertEquals(c[0], c[1], f.statusMessage);
        }

        WindInfo w = new WindInfo();
        w.parse("<history><tm_m>5.2</tm_m><tmax_max>12.0</tmax_max><tmax_max_day>9</tmax_max_day>"
                + "<tmin_min_day>3</tmin_min_day><tmin_min>-6.5</tmin_min><ffm_m>2.9</ffm_m><ff_max_max>18.0</ff_max_max>"
                + "<ff_max_max_day>2</ff_max_max_day><dd_max_max>290</dd_max_max><rrr24>20.3</rrr24></history>");
        assertEquals("5.2", w.meanTemp);
        assertEquals("12.0", w.maxTemp);
        assertEquals("9", w.maxTempDay);
        assertEquals("-6.5", w.minTemp);       // not confused with tmin_min_day before it
        assertEquals("3", w.minTempDay);
        assertEquals("2.9", w.meanWindSpeed);
        assertEquals("18.0", w.maxWindGust);
        assertEquals("2", w.maxWindGustDay);
        assertEquals("20.3", w.rain24h);
        assertEquals("غربی", w.getWindDirectionName());
        assertEquals("--", new WindInfo().getWindDirectionName());
        // Unlike Forecast, WindInfo throws on a missing tag, both for a status-only body and for a
        // partial one.
        for (String body : new String[]{"<history><code>DAL_99</code></history>", "<tm_m>1</tm_m>"}) {
            try {
                new WindInfo().parse(body);        // a missing tag throws: the page shows its error
                fail("parsed " + body);
            } catch (RuntimeException expected) {
            }
        }
    }
}
