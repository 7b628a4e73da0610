/*
 * Shows current conditions and a three-day forecast for the city saved in preferences. createView
 * inflates the layout and calls setup, which reads the unit preferences, writes the matching unit
 * labels, wires pull-to-refresh and starts a WeatherLoader. Each loader reads the saved cityCode
 * on the UI thread and fetches and parses station data on a pool thread. Back on the UI thread it
 * hides the progress indicators and then asks PMain to pick a city, binds the data through
 * bindWeather and the format helpers, or shows a toast. The progress bar's visibility doubles as
 * the flag that a load is running.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ir.torratro.iranweather.R;
import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.ApiResult;
import ir.torratro.iranweather.api.ApiUtils;
import ir.torratro.iranweather.api.StationWeather;
import ir.torratro.iranweather.image.ErrorLog;

import org.json.JSONObject;

public class HomeWeatherPage {
    public String title;
    public View view = null;
    private LayoutInflater inflater;
    /**
     * Both flags are written only in setup, but formatTemp and formatWind read them on every bind,
     * so a changed preference takes effect only after setup runs again.
     */
    private boolean celsius, kmh;

    public HomeWeatherPage(String title){
        this.title=title;
    }

    /**
     * Turns a Celsius string into a whole-number string, converting to Fahrenheit when celsius is
     * false: 20 gives 68. A value of -0.3 formats as -0, which is rewritten to 0. Null or
     * non-numeric input throws inside the try and leaves the dash placeholder.
     */
    private String formatTemp(String value){
        String text = "-";
        try {
            double temp=Double.valueOf(value);
            if (!celsius)
                temp =
                        ((temp * 9) / 5 + 32);
            text = String.format("%.0f", temp);
            if (text.equals("-0"))
                text = "0";
        } catch(Exception e){}
        return text;
    }

    /**
     * Only the exact string 0 is shown as the calm word; 0.0 parses but fails that check and
     * formats as 0. Other values are rounded after being multiplied by 3.6 when kmh is set, so 5
     * becomes 18. Null or non-numeric input leaves the dash, because parsing runs before the
     * comparison.
     */
    private String formatWind(String value){
        String text = "-";
        try {
            double wind=Double.valueOf(value);
            if (value.equals("0"))
                text="ارام";
            else {
                if (kmh)
                    wind *= 3.6;

                text = String.format("%.0f", wind);
                if (text.equals("-0"))
                    text = "0";

            }
        } catch(Exception e){}
        return text;
    }

    /**
     * Requires view to be inflated and weather to be parsed. The index passed to getIconResId,
     * getDateLabel and getDayDescription is 0 for the current panel and 1 to 3 for the forecast
     * days. Single spaces in the update time are widened to three.
     */
    private void bindWeather(StationWeather weather){
        ((ImageView)view.findViewById(R.id.imageWeather)).setImageResource(weather.getIconResId(0));
        ((TextView)view.findViewById(R.id.textCity)).setText("وضع هوای " + weather.stationNameFa);
        ((TextView)view.findViewById(R.id.textDate)).setText(weather.updateTimeShamsi.replace(" ", "   "));
        ((TextView)view.findViewById(R.id.textweather)).setText(weather.getWeatherDescription());

        ((TextView)view.findViewById(R.id.textTemp)).setText(formatTemp(weather.temperature));
        ((TextView)view.findViewById(R.id.textWind)).setText(formatWind(weather.windSpeed));
        ((TextView)view.findViewById(R.id.textWindDirection)).setText(weather.getWindDirectionName());
        ((TextView)view.findViewById(R.id.textHumidity)).setText(weather.humidity);
        ((TextView)view.findViewById(R.id.textDistance)).setText(weather.visibility);
        ((TextView)view.findViewById(R.id.textDistanceUnit)).setText("متر");
        ((TextView)view.findViewById(R.id.textTempVisible)).setText(formatTemp(weather.getFeelsLikeTemperature()));

        ((ImageView)view.findViewById(R.id.imageWeatherDay1)).setImageResource(weather.getIconResId(1));
        ((TextView)view.findViewById(R.id.textDay1)).setText(weather.getDateLabel(1));

        ((TextView)view.findViewById(R.id.textweatherDay1)).setText(weather.getDayDescription(1));
        ((TextView)view.findViewById(R.id.textMaxTempDay1)).setText(formatTemp(weather.day1MaxTemp));
        ((TextView)view.findViewById(R.id.textMinTempDay1)).setText(formatTemp(weather.day1MinTemp));

        ((ImageView)view.findViewById(R.id.imageWeatherDay2)).setImageResource(weather.getIconResId(2));
        ((TextView)view.findViewById(R.id.textDay2)).setText(weather.getDateLabel(2));

        ((TextView)view.findViewById(R.id.textweatherDay2)).setText(weather.getDayDescription(2));
        ((TextView)view.findViewById(R.id.textMaxTempDay2)).setText(formatTemp(weather.day2MaxTemp));
        ((TextView)view.findViewById(R.id.textMinTempDay2)).setText(formatTemp(weather.day2MinTemp));

        ((ImageView)view.findViewById(R.id.imageWeatherDay3)).setImageResource(weather.getIconResId(3));
        ((TextView)view.findViewById(R.id.textDay3)).setText(weather.getDateLabel(3));

        ((TextView)view.findViewById(R.id.textweatherDay3)).setText(weather.getDayDescription(3));
        ((TextView)view.findViewById(R.id.textMaxTempDay3)).setText(formatTemp(weather.day3MaxTemp));
        ((TextView)view.findViewById(R.id.textMinTempDay3)).setText(formatTemp(weather.day3MinTemp));

        // This runs after the plain visibility and metre unit were written, so it can overwrite
        // both: a whole-number visibility of 9999 or more gets a fixed label and a different unit,
        // while 9998 stays as written. A non-integer string such as 10000.5 makes Long.valueOf
        // throw, which keeps the metre display.
        try {
            if (Long.valueOf(weather.visibility) > 9998) {
                ((TextView)view.findViewById(R.id.textDistance)).setText("بیش از 10");
                ((TextView)view.findViewById(R.id.textDistanceUnit)).setText("کیلومتر");
            }
        } catch (Exception e){}
    }

    /**
     * An AsyncTask can run only once, so every load creates a new instance. Its fields are filled
     * across threads in order: context and cityCode in onPreExecute, response and weather in
     * doInBackground, and all are read back in onPostExecute.
     */
    private class WeatherLoader extends AsyncTask<String, String, String> {
        private StationWeather weather;
        private Context context;
        private ApiResult response;
        private int cityCode;
        /**
         * Returns select_city when no city was saved (the -1 default) and error when the fetch
         * reports an error or anything throws. It returns ok after parsing the first element of
         * the Items array; an empty or missing Items array throws a JSONException and also ends as
         * error.
         */
        protected String fetchWeather(String... args) {
            String ret = "ok";
            try {
                if (cityCode < 0) {
                    ret = "select_city";
                }
                else {
                    response = ApiUtils.fetch(ApiConfig.STATION_DATA_URL.replace("{StationNumber}",String.valueOf(cityCode)));
                    if (response.error != null)
                        ret = "error";
                    else {
                        JSONObject item = response.json.getJSONArray("Items").getJSONObject(0);
                        weather=new StationWeather();
                        weather.fromJson(item);
                        ret="ok";
                    }
                }
            } catch (Exception e) {
                ErrorLog.log("login", e);
                ret = "error";
            }
            return ret;
        }

        /**
         * Runs on the UI thread. Both progress indicators are cleared first, so every outcome,
         * failures included, ends the loading state that the refresh listener checks. An exception
         * caught in fetchWeather while response carries no error falls through to the generic
         * message.
         */
        protected void showResult(String result) {
            try {
                ((SwipeRefreshLayout)view.findViewById(R.id.swipe1)).setRefreshing(false);
                view.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if ("select_city".equals(result)) {
                    ((PMain) context).loadCities(false);
                } else if ("ok".equals(result)) {
                    bindWeather(weather);
                } else if (response!=null && response.error!=null){
                    Toast.makeText(context,response.error.getMessage(),Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(context, "خطا در دریافت اطلاعات", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ErrorLog.log("service result", e);
            }
        }

        @Override
        protected String doInBackground(String... args) {
            return fetchWeather(args);
        }
        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }
        /**
         * Runs on the UI thread before the background work. Showing the progress bar here is what
         * makes later pull-to-refresh gestures skip. cityCode is read here, so the background step
         * works from that saved value.
         */
        @Override
        protected void onPreExecute() {
            view.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            context = view.getContext();
            cityCode = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("cityCode", -1);
        }
    }

    /**
     * setup needs the view field already set, and it starts the first load at once.
     */
    public View createView(LayoutInflater inflater,ViewGroup container) {
        view = inflater.inflate(R.layout.layout_home_main, container, false);
        this.inflater=inflater;
        setup();
        return view;
    }

    public void setup() {
        {
            // Both unit flags default to true, so with no saved settings the page shows ºC and
            // Km/H.
            SharedPreferences set = view.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
            celsius=set.getBoolean("cel", true);
            kmh = set.getBoolean("kmh", true);
        }

        if (celsius) {
            ((TextView)view.findViewById(R.id.tempText)).setText("درجه سلسیوس");
            ((TextView)view.findViewById(R.id.tempSign1)).setText("ºC");
            ((TextView)view.findViewById(R.id.tempSign2)).setText("ºC");
            ((TextView)view.findViewById(R.id.tempSign3)).setText("ºC");
            ((TextView)view.findViewById(R.id.tempSign4)).setText("ºC");
            ((TextView)view.findViewById(R.id.tempSign5)).setText("ºC");
            ((TextView)view.findViewById(R.id.tempSign6)).setText("ºC");
            ((TextView)view.findViewById(R.id.tempSign7)).setText("ºC");
        } else {
            ((TextView)view.findViewById(R.id.tempText)).setText("درجه فارنهایت");
            ((TextView)view.findViewById(R.id.tempSign1)).setText("ºF");
            ((TextView)view.findViewById(R.id.tempSign2)).setText("ºF");
            ((TextView)view.findViewById(R.id.tempSign3)).setText("ºF");
            ((TextView)view.findViewById(R.id.tempSign4)).setText("ºF");
            ((TextView)view.findViewById(R.id.tempSign5)).setText("ºF");
            ((TextView)view.findViewById(R.id.tempSign6)).setText("ºF");
            ((TextView)view.findViewById(R.id.tempSign7)).setText("ºF");
        }

        if (kmh) {
            ((TextView)view.findViewById(R.id.speedSign)).setText("Km/H");
        } else {
            ((TextView)view.findViewById(R.id.speedSign)).setText("M/S");
        }

        // ignore pull-to-refresh while a load is already in progress
        ((SwipeRefreshLayout)view.findViewById(R.id.swipe1)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress bar stays visible from onPreExecute until showResult, so a pull
                // during a load only stops the spinner instead of starting a second loader.
                if (view.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE) {
                    new WeatherLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
                else {
                    ((SwipeRefreshLayout)view.findViewById(R.id.swipe1)).setRefreshing(false);
                }
            }
        });

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        new WeatherLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Unlike the refresh listener, this starts a load without checking the progress bar. view must
     * already exist from createView.
     */
    public void reload() {
        new WeatherLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

}
