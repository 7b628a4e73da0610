/*
 * Hosts the main screen: a drawer menu plus a fragment navigator that starts at the home page. The
 * station list is downloaded on demand by a background task, parsed into Place objects and cached
 * in cities, and later requests reuse the cache and open the city dialog directly. The loading
 * flag is set before the task runs and cleared when its result arrives, which stops a second
 * request from starting another download. A back press closes the drawer or pops the navigator,
 * and the app exits only on a second press within five seconds.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import ir.torratro.iranweather.Apps.Base.BaseActivity;
import ir.torratro.iranweather.Apps.Base.BaseFragment;
import ir.torratro.iranweather.Apps.Base.FragmentNavigator;
import ir.torratro.iranweather.Apps.Base.MyApp;
import ir.torratro.iranweather.R;
import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.ApiResult;
import ir.torratro.iranweather.api.ApiUtils;
import ir.torratro.iranweather.api.Place;
import ir.torratro.iranweather.image.ErrorLog;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMain extends BaseActivity {

    private DrawerLayout drawerLayout;
    private Calendar lastBackPress = Calendar.getInstance();

    private boolean loading = false;

    private class LoadCitiesTask extends AsyncTask {

        private ApiResult response;
        private Vector<Place> parsedCities=new Vector<Place>();
        boolean openAfterLoad;

        /**
         * Runs on a background thread and returns "ok" or "error". Any exception while fetching or
         * parsing, such as a missing or non-numeric lat, aborts the whole list, and a partial
         * parsedCities is then never published.
         */
        protected String fetchCities(String... urls) {
            try {
                response = ApiUtils.fetch(ApiConfig.STATION_LIST_URL);
                if (response.error != null) {
                    return "error";
                }
                JSONArray items=response.json.getJSONArray("Items");

                for(int i=0;i<items.length();i++){
                    JSONObject item=items.getJSONObject(i);
                    Place place=new Place();
                    place.province= ErrorLog.getString(item, "Province");
                    place.stationName= ErrorLog.getString(item, "StationFa");
                    place.icao= ErrorLog.getString(item, "ICAO");
                    // The cast truncates the number, so 40754.0 becomes 40754.
                    place.stationNumber= (int) ErrorLog.getDouble(item, "StationNumber");
                    place.latitude=Double.valueOf(ErrorLog.getString(item, "lat"));
                    place.longitude=Double.valueOf(ErrorLog.getString(item, "lng"));

                    parsedCities.add(place);
                }
                return "ok";
            } catch (Exception e) {
                ErrorLog.log("login",e);
                return "error";
            }
        }

        /**
         * Runs on the UI thread, so it can safely replace the cache and show dialogs or toasts.
         */
        protected void handleResult(String result) {
            try {
                loading = false;
                if ("ok".equals(result)) {
                    // The cache is replaced only on success, so after a failure cities stays empty
                    // and the next request downloads again.
                    cities=parsedCities;
                    showCityDialog(openAfterLoad);
                } else {
                    // response is null when the fetch itself threw, and in that case the generic
                    // message is shown.
                    if(response != null && response.error !=null)
                        Toast.makeText(PMain.this, response.error.getMessage(),Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(PMain.this, "خطا در دریافت اطلاعات",Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                ErrorLog.log("service result", e);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchCities((String[]) objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work starts, so a tap right after
            // starting the task is already ignored.
            loading = true;
        }
    }

    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigator.goToLevel(new FragmentNavigator.Destination(HomePage.class, null), 0);
    }

    private boolean dataLoaded = false;
    private Vector<Place> cities = new Vector<Place>();
    /**
     * Opens the dialog with pickOnly false, so choosing a place saves it as the current city.
     */
    private void showCityDialog(boolean fav) {
        LayoutInflater inflater = this.getLayoutInflater();

        CitySelectDialog d = new CitySelectDialog(this);
        d.setup(cities, fav, this, inflater, false);

        d.show();
    }

    public void closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.END))
            drawerLayout.closeDrawers();
    }

    @Override
    public void onNavigated(BaseFragment fragment, int level) {
        // The drawer stays locked shut until the current fragment reports that it has loaded.
        if (fragment.loaded)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * While a download is running, requests are ignored, so extra taps neither queue work nor open
     * the dialog twice.
     */
    public void loadCities(boolean fav) {
        if (!loading) {
            if (cities.size() > 0)
                showCityDialog(fav);
            else {
                LoadCitiesTask task = new LoadCitiesTask();
                task.openAfterLoad = fav;
                // The single empty string argument is passed through to fetchCities, which does
                // not use it.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            }
        }
    }

    public void backClick(View v) {
        onBackPressed();
    }

    public void defaultButtonClick(View v) {
        closeDrawer();
        if (v.getId() == R.id.menuItemMenu) {
            closeDrawer();
        } else if (v.getId() == R.id.menuItemWeather) {
            closeDrawer();
            // The weather and tools items are handled by whichever fragment is currently shown.
            navigator.getCurrentFragment().defaultButtonClick(v);
        } else if (v.getId() == R.id.menuItemTools) {
            closeDrawer();
            navigator.getCurrentFragment().defaultButtonClick(v);
        } else if (v.getId() == R.id.menuItemCity) {
            closeDrawer();
            loadCities(false);
        } else if (v.getId() == R.id.menuItemSetting) {
            closeDrawer();
            // Settings is pushed on top of the current fragment, so a back press pops back to it.
            navigator.push(new FragmentNavigator.Destination(SettingsFragment.class, null));
        } else if (v.getId() == R.id.menuItemWeb) {
            closeDrawer();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(ApiConfig.SITE_URL));
            startActivity(intent);
        }
    }

    public void favClick(View v) {
        loadCities(true);
    }

    public void menuClick(View v) {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
        } else
            drawerLayout.openDrawer(Gravity.END);
    }


    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
            return;
        } else if (!navigator.pop()) {
            // A second back press within five seconds exits the app.
            if (Calendar.getInstance().getTimeInMillis() - lastBackPress.getTimeInMillis() > 5000) {
                lastBackPress = Calendar.getInstance();
                Toast.makeText(this, "جهت خروج مجددا دکمه بازگشت را کلیک نمایید", Toast.LENGTH_LONG).show();
            } else {
                super.onBackPressed();

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (!MyApp.screenInfo.measure(this)) {
            finish();
        }

        navigator = new FragmentNavigator(this);
        setContentView(R.layout.layout_main);
        super.onCreate(savedInstanceState);

        // Backdating by ten seconds makes the first back press show the hint. Without it, a press
        // within five seconds of launch would exit at once.
        lastBackPress.setTimeInMillis(lastBackPress.getTimeInMillis() - 10000);

        MyApp.eventTracker.trackEvent(ApiConfig.AnalyticsEvent.ApplicationOpen);


        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted with id 0 each time the activity comes to the foreground.
        notificationManager.cancel(0);
    }

}
