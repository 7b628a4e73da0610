/*
 * Shows current weather for the stations along a road between a chosen source city and
 * destination. setupView reads the unit settings, wires the refresh gesture and both pickers, sets
 * the list adapter and starts RoadFileLoadTask. That task parses road.txt into a tree of RoadCity
 * and RoadTarget entries, then selects the first pair and calls loadRoadData. loadRoadData starts
 * a RoadLoadTask that fetches every station of the selected destination and swaps them into
 * `stations`, which RoadAdapter renders. The tasks and handlers share sources, selectedSource,
 * selectedDest, stations and roadTask, all changed on the main thread except `sources`, which the
 * file task fills on its worker thread.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.torratro.iranweather.Apps.Base.BaseActivity;
import ir.torratro.iranweather.Apps.Base.BaseFragment;
import ir.torratro.iranweather.R;
import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.ApiResult;
import ir.torratro.iranweather.api.ApiUtils;
import ir.torratro.iranweather.api.StationWeather;
import ir.torratro.iranweather.image.ErrorLog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoadFragment extends BaseFragment {
    private LayoutInflater inflater;
    private BaseActivity activity;

    /**
     * One entry per distinct source name, in the order first seen in the file, filled once by
     * RoadFileLoadTask.
     */
    private Vector<RoadCity> sources = new Vector<>();
    /**
     * Stays null until the road file has loaded; the refresh gesture and both pickers do nothing
     * while it is null.
     */
    private RoadCity selectedSource = null;

    private RoadTarget selectedDest = null;

    /**
     * Rows shown by RoadAdapter; showStations replaces this with a new vector after every load.
     */
    private Vector<StationWeather> stations = new Vector<>();

    /**
     * Read once in setupView, so a unit change made in SettingsFragment applies only after this
     * view is rebuilt.
     */
    private boolean celsius;
    private boolean speedKmh;

    public RoadFragment(){
        title = "وضع هوای راهها";
    }

    /**
     * Parses the value, converts it to Fahrenheit when needed and rounds it to a whole number. For
     * example, "20" in Fahrenheit mode gives 9*20/5+32 = 68, shown as "68". A value such as -0.3
     * would format as "-0" and is shown as "0". Null or unparsable input falls into the catch and
     * yields "-".
     */
    private String formatTemp(String value){
        String r = "-";
        try{
            double v = Double.valueOf(value);
            if(!celsius){
                v = 9.0 * v / 5.0 + 32.0;
            }
            r = String.format("%.0f", v);
            if(r.equals("-0")){
                r="0";
            }
        }catch (Exception error) {
        }
        return r;
    }

    /**
     * A source city with its destinations in file order; the file parser creates each one together
     * with its first destination, so `destinations` is never empty.
     */
    private class RoadCity {
        public String name;
        public Vector<RoadTarget> destinations = new Vector<>();
    }

    /**
     * stationIds holds the file's comma-separated station numbers, split only when the road is
     * fetched.
     */
    private class RoadTarget {
        public String name;
        public String stationIds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_road, container, false);
        this.inflater = inflater;
        activity = (BaseActivity) rootView.getContext();

        setupView();
        return rootView;
    }

    /**
     * Needs selectedSource and selectedDest to be non-null; each call starts a new station fetch
     * without stopping an earlier one, and only the latest one is shown.
     */
    private void loadRoadData(){
        // update values
        ((TextView) rootView.findViewById(R.id.textSource))
                .setText(selectedSource.name);
        ((TextView) rootView.findViewById(R.id.textDest))
                .setText(selectedDest.name);

        // roadTask is assigned before execution so that onPostExecute of any older, still-running
        // task sees it is no longer current and drops its result.
        roadTask = new RoadLoadTask();
        roadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    public void setupView() {
        // set title
        ((TextView) rootView.findViewById(R.id.title)).setText(title);

        // read settings
        SharedPreferences sp = rootView.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Both default to true when never saved; these keys and the "setting" file match those
        // written by SettingsFragment.
        celsius = sp.getBoolean("cel", true);
        speedKmh = sp.getBoolean("kmh", true);

        // implement refresh action
        SwipeRefreshLayout swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        // A refresh is skipped while progressBar1 is visible (a load is running) or before the
        // road file has loaded. The swipe spinner is stopped at once either way, because loads
        // show their own progress bar.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (rootView.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE) {
                    if (selectedSource != null) {
                        loadRoadData();
                    }
                }
                ((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setRefreshing(false);
            }
        });

        // apply "source" filter click
        rootView.findViewById(R.id.source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // choose "source" from list
                if (selectedSource != null) {
                    // The choices carry the RoadCity objects themselves as data, so the dismiss
                    // handler can cast the selection straight back.
                    Vector<MultiChoiceDialog.Choice> choices = new Vector<>();
                    for (int i = 0; i < sources.size(); i++) {
                        choices.add(new MultiChoiceDialog.Choice(sources.get(i).name, sources.get(i)));
                    }
                    // cityDialog is one field shared by both pickers; the dismiss listener reads
                    // the field, so it always inspects the most recently created dialog.
                    cityDialog = new MultiChoiceDialog(rootView.getContext());
                    cityDialog.setup("انتخاب شهر مبدا", choices, false, inflater);
                    cityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Only a confirmed single selection changes anything; a cancelled
                            // dialog or an empty selection leaves the current road and list
                            // untouched.
                            if (!cityDialog.cancelled) {
                                if (cityDialog.selected.size() == 1) {
                                    // update source
                                    selectedSource = (RoadCity) cityDialog.selected.get(0).data;

                                    // update destinations
                                    selectedDest = selectedSource.destinations.get(0);

                                    // load data
                                    loadRoadData();
                                }
                            }
                        }
                    });
                    cityDialog.show();
                }
            }
        });

        // destination
        rootView.findViewById(R.id.dest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // choose "destination" from list
                if (selectedSource != null) {
                    // Only the destinations of the current source are offered, so the chosen
                    // RoadTarget always belongs to selectedSource.
                    Vector<MultiChoiceDialog.Choice> choices = new Vector<>();
                    for (int i = 0; i < selectedSource.destinations.size(); i++) {
                        choices.add(new MultiChoiceDialog.Choice(selectedSource.destinations.get(i).name,
                                selectedSource.destinations.get(i)));
                    }
                    cityDialog = new MultiChoiceDialog(rootView.getContext());
                    cityDialog.setup("انتخاب شهر مقصد", choices, false, inflater);
                    cityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!cityDialog.cancelled) {
                                if (cityDialog.selected.size() == 1) {
                                    // update destination
                                    selectedDest = (RoadTarget) cityDialog.selected.get(0).data;

                                    // load data
                                    loadRoadData();
                                }
                            }
                        }
                    });
                    cityDialog.show();
                }
            }
        });

        // load road data
        new RoadFileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

        // set adapter
        RoadAdapter adapter = new RoadAdapter();
        ((ListView) rootView.findViewById(R.id.listView1)).setAdapter(adapter);
    }

    private MultiChoiceDialog cityDialog;
    /**
     * The most recently started station task; only its result is displayed.
     */
    private RoadLoadTask roadTask;

    private class RoadLoadTask extends AsyncTask {
        ApiResult response;
        Vector<StationWeather> loadedStations = new Vector<>();

        /**
         * Fetches the stations one at a time in file order, for example ids "a,b" produce two
         * requests, a then b. The first server error or parse failure returns "error" and discards
         * the stations already loaded, so a partial road is never shown.
         */
        protected String fetchStations(String... params) {
            try {
                String[] ids = selectedDest.stationIds.split(",");
                for (int i = 0; i < ids.length; i++) {
                    // generate url
                    String url = ApiConfig.STATION_DATA_URL
                            .replace("{StationNumber}", ids[i]);
                    // download data
                    response = ApiUtils.fetch(url);

                    // had error
                    if (response.error != null) {
                        return "error";
                    }

                    // parse items
                    JSONArray array = response.json.getJSONArray("Items");
                    // Only the first entry of each station's "Items" array is used; an empty array
                    // throws and fails the whole load.
                    JSONObject item = array.getJSONObject(0);
                    StationWeather data = new StationWeather();
                    data.fromJson(item);
                    loadedStations.add(data);
                }
            } catch (Exception error) {
                ErrorLog.log("login", error);
                return "error";
            }
            return "ok";
        }

        /**
         * Runs on the main thread. The list is cleared first so that a failed load shows an empty
         * list rather than the previous road's stations.
         */
        protected void showStations(String result) {
            try {
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                stations = new Vector<>();
                if ("ok".equals(result)) {
                    stations = loadedStations;
                } else {
                    if (response != null && response.error != null) {
                        Toast.makeText(activity, response.error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "خطا در دریافت اطلاعات", Toast.LENGTH_LONG).show();
                    }
                }
                // reload adapter
                RoadAdapter adapter = (RoadAdapter) ((ListView) rootView.findViewById(R.id.listView1)).getAdapter();
                // The adapter reads the `stations` field directly, so notifying it is enough to
                // show the swapped vector.
                adapter.notifyDataSetChanged();
            } catch (Exception error) {
                ErrorLog.log("service result", error);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchStations((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (this == roadTask) showStations((String) o);
        }

        @Override
        protected void onPreExecute() {
            // This visibility doubles as the "load running" flag checked by the refresh handler.
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }

    private class RoadFileLoadTask extends AsyncTask {
        /**
         * Captured in onPreExecute on the main thread, so the background read does not touch the
         * view.
         */
        Context context;

        /**
         * Each line must split into exactly three tab-separated fields: source, destination and
         * station ids; other lines are skipped. Sources and destinations are found by name or
         * added. For a repeated source/destination pair the first line's station ids win. For
         * example, "A\tB\t1,2" then "A\tC\t3" give one source A with destinations B and C.
         */
        protected String readRoadFile(String... params) {
            try {
                Vector<String> lines = ErrorLog.readLines(context, "road.txt");
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    String[] parts = line.split("\t");
                    if (parts.length == 3) {
                        // find by name
                        RoadCity source = null;
                        for (int j = 0; j < sources.size(); j++) {
                            if (sources.get(j).name.equals(parts[0])) {
                                source = sources.get(j);
                                break;
                            }
                        }

                        if (source == null) {
                            source = new RoadCity();
                            source.name = parts[0];
                            sources.add(source);
                        }

                        // find or add destination
                        RoadTarget target = null;
                        for (int j = 0; j < source.destinations.size(); j++) {
                            if (source.destinations.get(j).name.equals(parts[1])) {
                                target = source.destinations.get(j);
                                break;
                            }
                        }
                        if (target == null) {
                            target = new RoadTarget();
                            target.name = parts[1];
                            target.stationIds = parts[2];
                            source.destinations.add(target);
                        }
                    }
                }
            } catch (Exception error) {
                ErrorLog.log("login", error);
                return "error";
            }
            return "ok";
        }

        /**
         * Picks the first source and its first destination and starts their station load. If the
         * file produced no sources, get(0) throws and the error is only logged, leaving an empty
         * list with no message.
         */
        protected void applyRoadFile(String result) {
            try {
                // progressBar1 is hidden here and shown again at once by the station task that
                // loadRoadData starts.
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if ("ok".equals(result)) {
                    // set first data
                    selectedSource = sources.get(0);
                    selectedDest = sources.get(0).destinations.get(0);

                    // load data
                    loadRoadData();
                } else {
                    Toast.makeText(activity, "خطا در خواندن اطلاعات", Toast.LENGTH_LONG).show();
                }
            } catch (Exception error) {
                ErrorLog.log("service result", error);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return readRoadFile((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyRoadFile((String) o);
        }

        @Override
        protected void onPreExecute() {
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            context = rootView.getContext();
        }
    }


    // adapter for ListView
    public class RoadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return stations.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Rows are reused: the click listener is attached only when a row is first inflated, and
         * the tag is refreshed on every bind so a reused row reports its current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_road_item, null);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // get station
                        int position = (int) v.getTag();
                        StationWeather station = stations.get(position);
                    }
                });
            }
            try {
                convertView.setTag(position);
                StationWeather station = stations.get(position);

                // set dynamic texts
                if(celsius){
                    ((TextView) convertView.findViewById(R.id.tempSign)).setText("ºC");
                }else{
                    ((TextView) convertView.findViewById(R.id.tempSign)).setText("ºF");
                }
                ((TextView) convertView.findViewById(R.id.title)).setText(station.stationNameFa);
                ((TextView) convertView.findViewById(R.id.date)).setText(station.getWeatherDescription());
                ((TextView) convertView.findViewById(R.id.temp)).setText(formatTemp(station.temperature));
                ((TextView) convertView.findViewById(R.id.humidity)).setText(station.humidity);

                // set icon based on weather
                int iconId = station.getIconResId(0);
                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(iconId);

            } catch (Exception error) {
                // If binding fails part-way, the error is logged and a reused row may keep text
                // from its previous station.
                ErrorLog.log("AdapterMessageList.getView", error);
            }
            return convertView;
        }
    }
}
