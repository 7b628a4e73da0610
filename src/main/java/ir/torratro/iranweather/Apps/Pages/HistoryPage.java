/*
 * Shows one month's historical weather summary for a chosen station, year and month, converted to
 * the user's temperature and wind units. The constructor sets the defaults (last year, the current
 * month and the saved city), and setupViews reads unit preferences, wires the year, month and city
 * pickers, and starts the first load. Each picker ends in refreshHeader, which writes the header
 * and starts a WeatherLoadTask; its result lands in the weather field and is drawn by showWeather.
 * The station list is fetched once by StationLoadTask, cached in stations and reused by later city
 * picks, with progressBar1 doubling as a busy flag.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ir.torratro.iranweather.Apps.Base.BaseActivity;
import ir.torratro.iranweather.Apps.Base.BaseFragment;
import ir.torratro.iranweather.Apps.Base.MyApp;
import ir.torratro.iranweather.R;
import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.ApiResult;
import ir.torratro.iranweather.api.ApiUtils;
import ir.torratro.iranweather.api.Place;
import ir.torratro.iranweather.api.WindInfo;
import ir.torratro.iranweather.image.ErrorLog;
import ir.torratro.iranweather.image.NetworkUtils;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryPage extends BaseFragment {
    private BaseActivity activity;
    /**
     * Station cache for the city picker; it stays empty until a StationLoadTask succeeds and is
     * then replaced as a whole.
     */
    private Vector<Place> stations = new Vector<Place>();
    private boolean celsius;
    private boolean kmh;
    /**
     * Station number sent to the history service; -1 means no city has been chosen and stops the
     * weather request before any network call.
     */
    private int cityCode;
    private String cityName;
    private int year;
    private int month;


    public HistoryPage() {
        title = "داده های تاریخچه ای";

        //مقدار پیشفرض سال قبل و ماه فعلی باشه ؟
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added to get 1..12; the year defaults to the one
        // before the current year.
        year = c.get(Calendar.YEAR) - 1;
        month = c.get(Calendar.MONTH) + 1;

        //شهر کاربر
        SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The code and name come from the same "setting" preferences, so a saved city restores
        // both header text and request target.
        cityCode = prefs.getInt("cityCode", -1);
        cityName = prefs.getString("cityName", "انتخاب نمایید");

    }


    /**
     * Kept from onCreateView for the dialogs, which need it to build their rows.
     */
    private LayoutInflater inflater;

    /**
     * Converts a Celsius string to the display unit and rounds it to a whole number. For example
     * "20" with Fahrenheit chosen gives 20*9/5+32 = 68, so "68".
     */
    private String toDisplayTemperature(String value) {
        String result = null;
        try {
            double d = Double.valueOf(value);

            if (!celsius) {  //کاربر فارنهایت ترجیح میدهد
                d = d * 9.0 / 5.0 + 32;
            }

            // Rounding small negatives such as -0.3 prints "-0", which the next check turns into
            // "0".
            result = String.format("%.0f", d);
            if (result.equals("-0"))
                result = "0";
        } catch (Exception e) {
            result = "-";
        }
        return result;
    }

    /**
     * Same rounding and "-0" handling as the temperature, with no unit conversion; used for
     * rainfall.
     */
    private String formatRounded(String value) {
        String result = null;
        try {
            double d = Double.valueOf(value);
            result = String.format("%.0f", d);
            if (result.equals("-0"))
                result = "0";
        } catch (Exception e) {
            result = "-";
        }
        return result;
    }

    /**
     * The value is taken as metres per second and multiplied by 3.6 when km/h is chosen, so "5"
     * becomes 18.
     */
    private String toDisplayWindSpeed(String value) {
        String result = null;
        try {
            double d = Double.valueOf(value);

            // Only the exact text "0" gets the word label; "0.0" still parses and is formatted as
            // "0". The parse above runs first, so non-numeric text still falls to "-".
            if (value.equals("0"))
                result = "ارام";
            else {
                if (kmh)
                    d = d * 3.6;
                result = String.format("%.0f", d);
                if (result.equals("-0"))
                    result = "0";
            }
        } catch (Exception e) {
            result = "-";
        }
        return result;
    }


    /**
     * Shared by the month and year pickers; each dismiss listener reads this field, so it must
     * hold the dialog that is being closed.
     */
    private MultiChoiceDialog optionDialog;

    /**
     * The picked station's number and Persian name become the city code and name.
     */
    private void showStationDialog() {
        final CitySelectDialog dialog = new CitySelectDialog(rootView.getContext());
        // The page's context is passed on as PMain, so the host activity must be of that type.
        dialog.setup(stations, false, (PMain) rootView.getContext(), inflater, true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // A null selection means the dialog closed without a pick, and the current city
                // and request stay as they were.
                if (dialog.selectedCity != null) {
                    cityCode = dialog.selectedCity.stationNumber;
                    cityName = dialog.selectedCity.stationName;
                    refreshHeader();
                }
            }
        });
        dialog.show();
    }

    /**
     * Every change of year, month or station comes through here, so updating the header also
     * starts a new weather request. Overlapping requests are not cancelled, but only the latest
     * one is shown.
     */
    private void refreshHeader() {
        TextView t;
        t = (TextView) rootView.findViewById(R.id.textYear);
        t.setText(String.valueOf(year));

        t = (TextView) rootView.findViewById(R.id.textMonth);
        t.setText(String.valueOf(month));

        t = (TextView) rootView.findViewById(R.id.textCity);
        t.setText(cityName);

        // The new task replaces weatherTask before it starts, which is what marks earlier tasks as
        // stale for onPostExecute.
        weatherTask = new WeatherLoadTask();
        weatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Downloads the full station list in the background and, on success, caches it and opens the
     * picker.
     */
    private class StationLoadTask extends AsyncTask {
        private Vector<Place> places = new Vector<Place>();
        private ApiResult result;

        protected String loadStations(String... urls) {
            try {
                result = ApiUtils.fetch(ApiConfig.STATION_LIST_URL);
                if (result.error != null)
                    return "error";

                // This local array shadows the places field, which is why the loop adds to
                // this.places.
                JSONArray places = result.json.getJSONArray("Items");
                for (int i = 0; i < places.length(); i++) {
                    JSONObject place = places.getJSONObject(i);
                    Place p = new Place();
                    p.province = ErrorLog.getString(place, "Province");
                    p.stationName = ErrorLog.getString(place, "StationFa");
                    p.icao = ErrorLog.getString(place, "ICAO");
                    // The station number arrives as a JSON number and is truncated to int for the
                    // request URL.
                    p.stationNumber = (int) ErrorLog.getDouble(place, "StationNumber");
                    // Coordinates arrive as text; a bad value throws and the whole load reports
                    // "error", so a partly parsed list is never cached.
                    p.latitude = Double.valueOf(ErrorLog.getString(place, "lat"));
                    p.longitude = Double.valueOf(ErrorLog.getString(place, "lng"));
                    this.places.add(p);
                }
                return "ok";

            } catch (Exception e) {
                ErrorLog.log("login", e);
                return "error";
            }
        }

        /**
         * Runs on the UI thread; the progress bar is hidden first so the city button, which is
         * blocked while it is visible, works again.
         */
        protected void handleStations(String result) {
            try {
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if ("ok".equals(result)) {
                    HistoryPage.this.stations = places;
                    showStationDialog();

                } else if (this.result != null && this.result.error != null)
                    Toast.makeText(rootView.getContext(), this.result.error.getMessage(), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(rootView.getContext(), "اطلاعات این ایستگاه برای زمان انتخاب شده وجود ندارد", Toast.LENGTH_LONG).show();


            } catch (Exception e) {
                ErrorLog.log("service result", e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadStations((String[]) params);
        }

        @Override
        protected void onPostExecute(Object params) {
            handleStations((String) params);
        }

        @Override
        protected void onPreExecute() {
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }

    private WindInfo weather = null;
    private WeatherLoadTask weatherTask;
    private StationLoadTask stationTask;

    /**
     * Fetches one month of history for the current cityCode, year and month; those fields are read
     * when the task runs, not when it is created.
     */
    private class WeatherLoadTask extends AsyncTask {
        WindInfo info = new WindInfo();
        ApiResult result;

        protected String loadWeather(String... urls) {
            try {
                if (cityCode == -1)
                    return "no_city";

                // The three placeholders in HISTORICAL_URL are replaced as plain text, for example
                // station 40754, year 2016 and month 3.
                String url = ApiConfig.HISTORICAL_URL
                        .replace("{StationNumber}", String.valueOf(cityCode))

                        .replace("{year}", String.valueOf(year))
                        .replace("{month}", String.valueOf(month));

                // Network errors are reported in the returned result rather than thrown, so they
                // are checked here.
                NetworkUtils.HttpResult response = NetworkUtils.requestAuthorized(url, null, null);

                // the result field keeps a failed request's error for the toast
                if (response.error != null) {
                    result = new ApiResult(response);
                    return "error";
                }

                // Any parse exception falls to the catch below and is reported as "error".
                info.parse(response.body);

                return "ok";
            } catch (Exception e) {
                ErrorLog.log("login", e);
                return "error";
            }
        }

        /**
         * Applies a finished load: success stores info, every other outcome clears weather so the
         * fields show dashes, and a toast says why.
         */
        protected void showWeatherResult(String result) {
            try {
                // a station load still running keeps the progress bar, and with it the city guard
                if (stationTask == null || stationTask.getStatus() == Status.FINISHED)
                    rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                weather = null;
                if ("ok".equals(result)) {
                    weather = info;
                } else if ("no_city".equals(result)) {
                    Toast.makeText(activity, "شهر انتخاب نشده است", Toast.LENGTH_LONG).show();
                } else if (this.result != null && this.result.error != null)
                    Toast.makeText(activity, this.result.error.getMessage(), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, "خطا در دریافت اطلاعات یا اطلاعات این ایستگاه برای زمان انتخاب شده وجود ندارد", Toast.LENGTH_LONG).show();

                showWeather();
            } catch (Exception e) {
                ErrorLog.log("service result", e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object params) {
            // Results from tasks superseded by a newer refreshHeader call are dropped entirely,
            // including their progress-bar and toast handling.
            if (this == weatherTask) showWeatherResult((String) params);
        }

        @Override
        protected void onPreExecute() {
            // Showing the bar also makes the city button ignore clicks until a result is handled.
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the ten value fields from weather, or fills all of them with "-" when there is no
     * data. Temperatures and wind speeds go through the unit converters, rain is only rounded, and
     * the day fields are shown as received.
     */
    private void showWeather() {
        if (weather == null) {
            ((TextView) rootView.findViewById(R.id.text1)).setText("-");
            ((TextView) rootView.findViewById(R.id.text2)).setText("-");
            ((TextView) rootView.findViewById(R.id.text3)).setText("-");
            ((TextView) rootView.findViewById(R.id.text4)).setText("-");
            ((TextView) rootView.findViewById(R.id.text5)).setText("-");

            ((TextView) rootView.findViewById(R.id.text6)).setText("-");
            ((TextView) rootView.findViewById(R.id.text7)).setText("-");
            ((TextView) rootView.findViewById(R.id.text8)).setText("-");
            ((TextView) rootView.findViewById(R.id.text9)).setText("-");
            ((TextView) rootView.findViewById(R.id.text10)).setText("-");
        } else {
            //main weather -----------------------------
            String temp = weather.meanTemp;
            temp = toDisplayTemperature(temp);
            ((TextView) rootView.findViewById(R.id.text1)).setText(temp);

            temp = weather.maxTemp;
            temp = toDisplayTemperature(temp);
            ((TextView) rootView.findViewById(R.id.text2)).setText(temp);

            temp = weather.minTemp;
            temp = toDisplayTemperature(temp);
            ((TextView) rootView.findViewById(R.id.text3)).setText(temp);


            temp = weather.maxTempDay;
            ((TextView) rootView.findViewById(R.id.text4)).setText(temp);

            temp = weather.minTempDay;
            ((TextView) rootView.findViewById(R.id.text5)).setText(temp);

            //wind ------------------------------------
            temp = weather.meanWindSpeed;
            temp = toDisplayWindSpeed(temp);
            ((TextView) rootView.findViewById(R.id.text6)).setText(temp);

            temp = weather.maxWindGust;
            temp = toDisplayWindSpeed(temp);
            ((TextView) rootView.findViewById(R.id.text7)).setText(temp);

            temp = weather.maxWindGustDay;
            ((TextView) rootView.findViewById(R.id.text8)).setText(temp);

            // The direction text comes from WindInfo itself rather than a local converter.
            temp = weather.getWindDirectionName();
            ((TextView) rootView.findViewById(R.id.text9)).setText(temp);

            //precipitation ---------------------------
            temp = weather.rain24h;
            temp = formatRounded(temp);
            ((TextView) rootView.findViewById(R.id.text10)).setText(temp);
        }
    }

    public void setupViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);

        //تنظیمات کاربر
        SharedPreferences prefs = rootView.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Both unit flags default to true, that is Celsius and km/h, when the user has never saved
        // a preference.
        this.celsius = prefs.getBoolean("cel", true);
        // These flags are read here, before refreshHeader, so the first result is already
        // converted with them.
        this.kmh = prefs.getBoolean("kmh", true);

        //نمایش واحد دما
        if (celsius) {
            ((TextView) rootView.findViewById(R.id.tempSign1)).setText("\u00baC");
            ((TextView) rootView.findViewById(R.id.tempSign2)).setText("\u00baC");
            ((TextView) rootView.findViewById(R.id.tempSign3)).setText("\u00baC");
        } else {
            ((TextView) rootView.findViewById(R.id.tempSign1)).setText("\u00baF");
            ((TextView) rootView.findViewById(R.id.tempSign2)).setText("\u00baF");
            ((TextView) rootView.findViewById(R.id.tempSign3)).setText("\u00baF");
        }


        //نمایش واحد سرعت
        if (kmh) {
            ((TextView) rootView.findViewById(R.id.tempSign6)).setText("Km/H");
            ((TextView) rootView.findViewById(R.id.tempSign7)).setText("Km/H");
        } else {
            ((TextView) rootView.findViewById(R.id.tempSign6)).setText("M/S");
            ((TextView) rootView.findViewById(R.id.tempSign7)).setText("M/S");
        }


        // Offers months 1..12; the Integer stored as each choice's data becomes the month sent in
        // the request.
        rootView.findViewById(R.id.month).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Vector<MultiChoiceDialog.Choice> list = new Vector<MultiChoiceDialog.Choice>();

                list.add(new MultiChoiceDialog.Choice("January" , 1));
                list.add(new MultiChoiceDialog.Choice("February" , 2));
                list.add(new MultiChoiceDialog.Choice("March" , 3));
                list.add(new MultiChoiceDialog.Choice("April" , 4));
                list.add(new MultiChoiceDialog.Choice("May" , 5));
                list.add(new MultiChoiceDialog.Choice("June" , 6));
                list.add(new MultiChoiceDialog.Choice("July" , 7));
                list.add(new MultiChoiceDialog.Choice("August" , 8));
                list.add(new MultiChoiceDialog.Choice("September" , 9));
                list.add(new MultiChoiceDialog.Choice("October" , 10));
                list.add(new MultiChoiceDialog.Choice("November" , 11));
                list.add(new MultiChoiceDialog.Choice("December" , 12));

                optionDialog = new MultiChoiceDialog(rootView.getContext());
                optionDialog.setup("انتخاب ماه", list, false, inflater);
                optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (optionDialog.cancelled)
                            return;
                        // Any count other than exactly one selected item is ignored, leaving the
                        // month and data unchanged.
                        if (optionDialog.selected.size() == 1) {
                            month = (Integer) optionDialog.selected.get(0).data;
                            refreshHeader();
                        }
                    }
                });
                optionDialog.show();
            }
        });


        // Offers years from 2017 down to 1951, newest first.
        rootView.findViewById(R.id.year).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Vector<MultiChoiceDialog.Choice> list = new Vector<MultiChoiceDialog.Choice>();
                for (int i = 2017; i >= 1951; i--) {
                    list.add(new MultiChoiceDialog.Choice(String.valueOf(i), i));
                }

                optionDialog = new MultiChoiceDialog(rootView.getContext());
                optionDialog.setup("انتخاب سال", list, false, inflater);
                optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (optionDialog.cancelled)
                            return;
                        if (optionDialog.selected.size() == 1) {
                            year = (Integer) optionDialog.selected.get(0).data;
                            refreshHeader();
                        }
                    }
                });
                optionDialog.show();
            }
        });

        // Reuses the cached station list when present and fetches it otherwise, so the server is
        // asked only until one load succeeds.
        rootView.findViewById(R.id.city).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //در حین بارگذاری ایستگاه ها جلوگیری از کلیک
                if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE)
                    return;

                //اگر لایحه شهرها از قبل پر شده باشد همان را نمایش بده
                if (stations.size() > 0) {
                    showStationDialog();
                } else {  //در غیر این صورت فرایند بار گیری سرور را اجرا کن
                    stationTask = new StationLoadTask();
                    stationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                }
            }
        });

        // Draws the header and starts the first request with the default year, month and saved
        // city.
        refreshHeader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before setupViews, since every lookup and dialog there goes through
        // it.
        rootView = inflater.inflate(R.layout.layout_history, container, false);
        this.inflater = inflater;
        // The context is taken as the host BaseActivity and used for the weather toasts.
        this.activity = (BaseActivity) rootView.getContext();

        setupViews();

        return rootView;
    }
}
