/*
 * Looks up the weather recorded for one Jalali date at one station and shows it in a single panel.
 * The fragment holds the year, month, day and station code, and each picker dialog changes one of
 * them and calls reloadWeather, which updates the labels and starts a WeatherLoader on the thread
 * pool. The station list is fetched by StationLoader only when the city row is tapped while the
 * cached list is empty, and that loader then opens the city picker; choosing a station triggers
 * another reload. Both loaders share one progress bar, which also blocks the city row while it is
 * visible, and the "setting" preferences decide the temperature and wind units used when
 * formatting.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ir.torratro.iranweather.Apps.Base.BaseActivity;
import ir.torratro.iranweather.Apps.Base.BaseFragment;
import ir.torratro.iranweather.Apps.Base.MyApp;
import ir.torratro.iranweather.R;
import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.ApiResult;
import ir.torratro.iranweather.api.ApiUtils;
import ir.torratro.iranweather.api.Forecast;
import ir.torratro.iranweather.api.Place;
import ir.torratro.iranweather.image.ErrorLog;
import ir.torratro.iranweather.image.NetworkUtils;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class BirthdayWeatherFragment extends BaseFragment {


    /**
     * Cached station list for the city picker; it stays empty until a StationLoader succeeds, and
     * is then replaced as a whole.
     */
    private Vector<Place> stations = new Vector<Place>();
    /**
     * Weather on display; null makes updateWeatherViews clear the panel to dashes.
     */
    private Forecast weather = null;
    /**
     * Date fields hold Jalali values; a cityCode of -1 means no station is chosen, and
     * fetchWeather then returns "no_city" without any request.
     */
    private int year, month, day, cityCode;
    private String cityName;
    /**
     * Holds the picker opened most recently; each dismiss listener reads its selection through
     * this field.
     */
    private MultiChoiceDialog dialog;
    private LayoutInflater inflater;
    private BaseActivity activity;
    /**
     * Unit flags read in bindViews and used by formatTemperature and formatWindSpeed, so they must
     * be set before any weather is shown.
     */
    private boolean celsius, kmh;
    /**
     * The loader started last; WeatherLoader.onPostExecute compares itself with this to drop stale
     * results.
     */
    private WeatherLoader weatherLoader;
    /**
     * Kept so showWeatherResult can tell whether a station load is still running before hiding the
     * shared progress bar.
     */
    private StationLoader stationLoader;

    /**
     * Starts at today's month and day twenty Jalali years back, with the station restored from
     * preferences. It uses the application context because no view exists yet; with no saved
     * station, cityCode is -1 and the city label shows a placeholder.
     */
    public BirthdayWeatherFragment() {
        title = "تولد من";
        ErrorLog.JalaliDate today = ErrorLog.toJalali(Calendar.getInstance());
        year = today.year - 20;
        month = today.month;
        day = today.day;
        SharedPreferences settings = MyApp.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        cityCode = settings.getInt("cityCode", -1);
        cityName = settings.getString("cityName", "انتخاب نمایید");
    }

    /**
     * Parses the value, converts it from Celsius to Fahrenheit when celsius is false, and rounds
     * to a whole number; for example "25.4" in Fahrenheit gives 25.4*9/5+32 = 77.72, shown as
     * "78". A null or unparseable value gives "-".
     */
    private String formatTemperature(String str) {
        String text = "-";
        try {
            double temp = Double.valueOf(str);
            if (!celsius) temp = temp * 9 / 5 + 32;
            text = String.format("%.0f", temp);
            // Negative values that round to zero print as "-0", for example "-0.3" in Celsius, and
            // are normalised here.
            if (text.equals("-0")) text = "0";
        } catch (Exception err) {
        }
        return text;
    }

    /**
     * Treats the value as metres per second, multiplying by 3.6 for km/h, so "5" becomes "18".
     * Only the exact string "0" is shown as the calm word; "0.0" takes the numeric path and prints
     * "0". The parse runs first, so a null or unparseable value gives "-".
     */
    private String formatWindSpeed(String str) {
        String text = "-";
        try {
            double temp = Double.valueOf(str);
            if (str.equals("0")) text = "ارام";
            else {
                if (kmh) temp = temp * 3.6;
                text = String.format("%.0f", temp);
                if (text.equals("-0")) text = "0";
            }
        } catch (Exception err) {
        }
        return text;
    }

    /**
     * Requires the hosting context to be a PMain, since the cast would fail otherwise. The chosen
     * station updates only this fragment's fields; nothing here writes it back to preferences.
     */
    private void showCityPicker() {
        final CitySelectDialog citySelect = new CitySelectDialog(rootView.getContext());
        citySelect.setup(stations, false, ((PMain) rootView.getContext()), inflater, true);
        citySelect.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing without a choice leaves the previous station in place and starts no
                // reload.
                if (citySelect.selectedCity != null) {
                    cityCode = citySelect.selectedCity.stationNumber;
                    // The Persian station name (StationFa) is what is shown as the city name.
                    cityName = citySelect.selectedCity.stationName;
                    reloadWeather();
                }
            }
        });
        citySelect.show();
    }

    /**
     * Refreshes the date and city labels first so they match the request, then starts the fetch on
     * the thread pool so it runs alongside a station load instead of queuing behind it. Only the
     * latest fetch is shown, so an earlier one that finishes later cannot overwrite it.
     */
    private void reloadWeather() {
        ((TextView) rootView.findViewById(R.id.textYear)).setText(String.valueOf(year));
        ((TextView) rootView.findViewById(R.id.textMonth)).setText(String.valueOf(month));
        ((TextView) rootView.findViewById(R.id.textDay)).setText(String.valueOf(day));
        ((TextView) rootView.findViewById(R.id.textCity)).setText(cityName);
        // The string argument is ignored; fetchWeather builds its request from the fragment's
        // fields when it runs in the background.
        weatherLoader = new WeatherLoader();
        weatherLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Humidity and the day name are shown as received, while the temperatures and the wind go
     * through the formatters and so follow the current unit flags.
     */
    private void updateWeatherViews() {
        if (weather == null) {//clear panel
            ((TextView) rootView.findViewById(R.id.dayName)).setText("-");
            ((TextView) rootView.findViewById(R.id.textweather)).setText("-");
            ((TextView) rootView.findViewById(R.id.textWind)).setText("-");
            ((TextView) rootView.findViewById(R.id.textHumidity)).setText("-");
            ((TextView) rootView.findViewById(R.id.textMaxTempDay1)).setText("-");
            ((TextView) rootView.findViewById(R.id.textMinTempDay1)).setText("-");
            ((ImageView) rootView.findViewById(R.id.imageWeather)).setImageResource(R.drawable.icon_0w);
        } else {
            ((TextView) rootView.findViewById(R.id.dayName)).setText(weather.dayName);
            ((TextView) rootView.findViewById(R.id.textweather)).setText(weather.getWeatherName());
            ((TextView) rootView.findViewById(R.id.textWind)).setText(formatWindSpeed(weather.windSpeed));
            ((TextView) rootView.findViewById(R.id.textHumidity)).setText(weather.humidity);
            ((TextView) rootView.findViewById(R.id.textMaxTempDay1)).setText(formatTemperature(weather.maxTemp));
            ((TextView) rootView.findViewById(R.id.textMinTempDay1)).setText(formatTemperature(weather.minTemp));
            ((ImageView) rootView.findViewById(R.id.imageWeather)).setImageResource(weather.getIcon());
        }
    }

    /**
     * Needs rootView already inflated. The unit flags are re-read on each call, the four rows get
     * their pickers, and the closing reloadWeather starts the first fetch once the views are
     * ready.
     */
    public void bindViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        SharedPreferences settings = rootView.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        celsius = settings.getBoolean("cel", true);
        kmh = settings.getBoolean("kmh", true);
        // The unit labels are chosen from the same flags that drive the formatters, so each shown
        // number matches its sign.
        if (celsius) {
            ((TextView) rootView.findViewById(R.id.tempSign2)).setText("ºC");
            ((TextView) rootView.findViewById(R.id.tempSign3)).setText("ºC");
        } else {
            ((TextView) rootView.findViewById(R.id.tempSign2)).setText("ºF");
            ((TextView) rootView.findViewById(R.id.tempSign3)).setText("ºF");
        }
        if (kmh) ((TextView) rootView.findViewById(R.id.speedSign)).setText("Km/H");
        else ((TextView) rootView.findViewById(R.id.speedSign)).setText("M/S");
        rootView.findViewById(R.id.day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vector<MultiChoiceDialog.Choice> choices = new Vector<MultiChoiceDialog.Choice>();
                // the first six Jalali months have 31 days, the rest 30
                int max = 31;
                // Month 7 or later offers the days 1 to 30, and months 1 to 6 offer 1 to 31.
                if (month > 6) max = 30;
                // Each choice carries its day number as an Integer, which the dismiss listener
                // casts back.
                for (int i = 0; i < max; i++)
                    choices.add(new MultiChoiceDialog.Choice(String.valueOf(i + 1), (i + 1)));
                dialog = new MultiChoiceDialog(rootView.getContext());
                dialog.setup("انتخاب روز", choices, false, inflater);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Only a confirmed single selection changes the day; a cancel or an empty
                        // selection leaves the current date and skips the reload.
                        if (!dialog.cancelled && dialog.selected.size() == 1) {
                            day = (Integer) dialog.selected.get(0).data;
                            reloadWeather();
                        }
                    }
                });
                dialog.show();
            }
        });
        // Choices carry the month numbers 1 to 12 in calendar order, and the month label shows
        // that number rather than the name.
        rootView.findViewById(R.id.month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vector<MultiChoiceDialog.Choice> choices = new Vector<MultiChoiceDialog.Choice>();
                choices.add(new MultiChoiceDialog.Choice("فروردین", 1));
                choices.add(new MultiChoiceDialog.Choice("اردیبهشت", 2));
                choices.add(new MultiChoiceDialog.Choice("خرداد", 3));
                choices.add(new MultiChoiceDialog.Choice("تیر", 4));
                choices.add(new MultiChoiceDialog.Choice("مرداد", 5));
                choices.add(new MultiChoiceDialog.Choice("شهریور", 6));
                choices.add(new MultiChoiceDialog.Choice("مهر", 7));
                choices.add(new MultiChoiceDialog.Choice("آبان", 8));
                choices.add(new MultiChoiceDialog.Choice("آذر", 9));
                choices.add(new MultiChoiceDialog.Choice("دی", 10));
                choices.add(new MultiChoiceDialog.Choice("بهمن", 11));
                choices.add(new MultiChoiceDialog.Choice("اسفند", 12));
                dialog = new MultiChoiceDialog(rootView.getContext());
                dialog.setup("انتخاب ماه", choices, false, inflater);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!dialog.cancelled && dialog.selected.size() == 1) {
                            month = (Integer) dialog.selected.get(0).data;
                            // months 7..12 have at most 30 days, as the day picker offers
                            if (month > 6 && day > 30) day = 30;
                            reloadWeather();
                        }
                    }
                });
                dialog.show();
            }
        });
        rootView.findViewById(R.id.year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vector<MultiChoiceDialog.Choice> choices = new Vector<MultiChoiceDialog.Choice>();
                int currentYear = ErrorLog.toJalali(Calendar.getInstance()).year;
                // Years run newest first from the current Jalali year down to 1330 inclusive,
                // giving currentYear − 1329 entries.
                for (int i = currentYear; i >= 1330; --i)
                    choices.add(new MultiChoiceDialog.Choice(String.valueOf(i), i));
                dialog = new MultiChoiceDialog(rootView.getContext());
                dialog.setup("انتخاب سال", choices, false, inflater);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!dialog.cancelled && dialog.selected.size() == 1) {
                            year = (Integer) dialog.selected.get(0).data;
                            reloadWeather();
                        }
                    }
                });
                dialog.show();
            }
        });
        rootView.findViewById(R.id.city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the bar is visible, whether for a station load or a weather load, taps on
                // the city row do nothing, which keeps a second station load from starting.
                if (rootView.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE) {
                    // A cached list opens the picker at once; otherwise the station loader opens
                    // it after a successful fetch.
                    if (stations.size() > 0) {
                        showCityPicker();
                    } else {
                        stationLoader = new StationLoader();
                        stationLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }
                }
            }
        });
        reloadWeather();
    }

    /**
     * Stores the inflater for the dialogs and casts the host to BaseActivity, so the fragment only
     * works inside one; rootView must be set before bindViews runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_birthday, container, false);
        this.inflater = inflater;
        activity = (BaseActivity) rootView.getContext();
        bindViews();
        return rootView;
    }


    /**
     * Fills its own list in the background and hands it to the fragment only on success, so a
     * failed or half-parsed load never replaces the cache.
     */
    private class StationLoader extends AsyncTask<String, Integer, String> {
        private Vector<Place> stations = new Vector<Place>();
        private ApiResult response;

        @Override
        protected String doInBackground(String... params) {
            return fetchStations(params);
        }

        @Override
        protected void onPreExecute() {
            // Showing the bar before the background work also engages the city-row guard.
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(String result) {
            showStationsResult(result);
        }

        /**
         * Requests the station list and turns each "Items" entry into a Place. Coordinates arrive
         * as strings and are parsed, so a missing key or a bad number throws, ends in "error" and
         * discards the partial list.
         */
        protected String fetchStations(String... feed) {
            String result = "";
            try {
                response = ApiUtils.fetch(ApiConfig.STATION_LIST_URL);
                if (response.error != null) {
                    result = "error";
                } else {
                    JSONArray plist = response.json.getJSONArray("Items");
                    for (int i = 0; i < plist.length(); ++i) {
                        JSONObject item = plist.getJSONObject(i);
                        Place p = new Place();
                        p.province = ErrorLog.getString(item, "Province");
                        p.stationName = ErrorLog.getString(item, "StationFa");
                        p.icao = ErrorLog.getString(item, "ICAO");
                        // The station number is read as a double and truncated to int.
                        p.stationNumber = (int) ErrorLog.getDouble(item, "StationNumber");
                        p.latitude = Double.valueOf(ErrorLog.getString(item, "lat"));
                        p.longitude = Double.valueOf(ErrorLog.getString(item, "lng"));
                        stations.add(p);
                    }
                    result = "ok";
                }
            } catch (Exception err) {
                ErrorLog.log("login", err);
                result = "error";
            }
            return result;
        }


        /**
         * Runs on the UI thread; on success it publishes the list and opens the picker, otherwise
         * it shows the API error message if there is one, else a fixed message. Exceptions are
         * logged rather than thrown.
         */
        protected void showStationsResult(String result) {
            try {
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if ("ok".equals(result)) {
                    BirthdayWeatherFragment.this.stations = stations;
                    BirthdayWeatherFragment.this.showCityPicker();
                } else {
                    if (response != null && response.error != null)
                        Toast.makeText(rootView.getContext(), response.error.getMessage(), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(rootView.getContext(), "اطلاعات این ایستگاه برای زمان انتخاب شده وجود ندارد", Toast.LENGTH_LONG).show();
                }
            } catch (Exception err) {
                ErrorLog.log("service result", err);
            }
        }
    }

    /**
     * Each instance parses into its own Forecast, so a slower earlier request cannot write into
     * the forecast of a later one.
     */
    private class WeatherLoader extends AsyncTask<String, Integer, String> {

        Forecast weather = new Forecast();
        ApiResult response;

        @Override
        protected String doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPreExecute() {
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            // Results from any loader that is no longer the latest are dropped without touching
            // the views.
            if (this == weatherLoader) showWeatherResult(result);
        }

        /**
         * Returns "no_city", "error" or "ok". A transport error is wrapped in an ApiResult so its
         * message can be shown, while a parse failure leaves response null and leads to the
         * generic message.
         */
        protected String fetchWeather(String... feed) {
            String result = "";
            try {
                if (cityCode == -1) return "no_city";
                // Each placeholder receives the plain decimal form of its field, without zero
                // padding, so month 3 becomes "3"; the date fields are read at this point, not
                // when the loader was created.
                NetworkUtils.HttpResult res = NetworkUtils.requestAuthorized(ApiConfig.BIRTHDAY_URL.replace("{StationNumber}", String.valueOf(cityCode)).replace("{year}", String.valueOf(year)).replace("{month}", String.valueOf(month)).replace("{day}", String.valueOf(day)), null, null);
                if (res.error != null) {
                    response = new ApiResult(res);
                    return "error";
                }
                weather.parse(res.body);
                result = "ok";
            } catch (Exception err) {
                ErrorLog.log("login", err);
                result = "error";
            }
            return result;
        }

        protected void showWeatherResult(String result) {
            try {
                // a station load still running keeps the progress bar, and with it the city guard
                if (stationLoader == null || stationLoader.getStatus() == Status.FINISHED)
                    rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                // Clearing first means any outcome other than a clean success leaves the panel
                // empty instead of showing the previous result.
                BirthdayWeatherFragment.this.weather = null;
                if ("ok".equals(result)) {
                    // A parsed response carrying a status message is treated as having no data:
                    // the message is shown and the panel stays cleared.
                    if (weather.statusMessage == null)
                        BirthdayWeatherFragment.this.weather = weather;
                    else
                        Toast.makeText(activity, weather.statusMessage, Toast.LENGTH_LONG).show();
                } else {
                    if ("no_city".equals(result)) {
                        Toast.makeText(activity, "شهر انتخاب نشده است", Toast.LENGTH_LONG).show();
                    } else {
                        // A failed request shows its error; anything else the generic message.
                        if (response != null && response.error != null)
                            Toast.makeText(activity, response.error.getMessage(), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(activity, "خطا در دریافت اطلاعات یا اطلاعات این ایستگاه برای زمان انتخاب شده وجود ندارد", Toast.LENGTH_LONG).show();
                    }
                }
                // Runs for every outcome so the panel always matches the fragment's weather field.
                updateWeatherViews();
            } catch (Exception err) {
                // A failure while updating the views is logged and not thrown.
                ErrorLog.log("service result", err);
            }
        }
    }
}
