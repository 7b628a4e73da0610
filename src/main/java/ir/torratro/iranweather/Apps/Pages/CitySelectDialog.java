/*
 * Shows the list of places as a searchable dialog, which can be limited to starred ones. setup
 * must run before show: it stores the list and owner, opens the shared "setting" preferences,
 * builds the layout and fills filteredCities, which the adapter reads by row index. Typing in the
 * search box refilters and redraws the list, and tapping a star flips that place's favourite flag.
 * Tapping a row either just records it in selectedCity or saves it as the current city and reloads
 * the home page's weather.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.torratro.iranweather.Apps.Base.BaseFragment;
import ir.torratro.iranweather.R;
import ir.torratro.iranweather.api.Place;
import ir.torratro.iranweather.image.ErrorLog;

import java.util.Vector;

public class CitySelectDialog extends Dialog {

    /**
     * The full list passed to setup; filter only reads it, and the rows show filteredCities
     * instead.
     */
    private Vector<Place> cities = new Vector<Place>();
    private boolean favoritesOnly;
    private CityAdapter adapter;
    private PMain owner;
    private LayoutInflater inflater;
    /**
     * Set only in pickOnly mode, and stays null if the dialog is closed without a tap.
     */
    public Place selectedCity = null;
    /**
     * Row indexes in the adapter and in the click tags refer to this list, so it must be rebuilt
     * before notifyDataSetChanged.
     */
    private Vector<Place> filteredCities = new Vector<Place>();
    SharedPreferences prefs;
    boolean pickOnly;

    private class CityAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return filteredCities.size();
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
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            final View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.layout_list_select_item, null);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed first, and the tapped place is then handled from
                        // filteredCities.
                        dismiss();
                        int i = (int) view.getTag();

                        if (pickOnly) {
                            selectedCity = filteredCities.get(i);
                        } else {
                            SharedPreferences.Editor prefsEditor = prefs.edit();

                            // The station number, Persian station name and ICAO code are saved
                            // as the city code, city name and favourite key.
                            prefsEditor.putInt("cityCode", filteredCities.get(i).stationNumber);
                            prefsEditor.putString("cityName", filteredCities.get(i).stationName);
                            prefsEditor.putBoolean("fav-code-" + filteredCities.get(i).icao, true);
                            prefsEditor.commit();

                            BaseFragment fragment = owner.navigator.getCurrentFragment();

                            // The class comparison is exact, so the reload and the switch to pager
                            // page 1 happen only when a HomePage is on top.
                            if (fragment.getClass() == HomePage.class) {
                                ((HomePage) fragment).weatherPage.reload();
                                ((HomePage) fragment).pager.setCurrentItem(1);
                            }

                        }
                    }
                });

                view.findViewById(R.id.favIcon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        try {
                            int i = (int) button.getTag();
                            // Favourites are keyed by ICAO code, so places sharing a code share
                            // one star.
                            boolean fav = prefs.getBoolean("fav-code-" + filteredCities.get(i).icao, false);

                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("fav-code-" + filteredCities.get(i).icao, !fav);
                            prefsEditor.commit();

                            // Redraws the rows so getView picks the filled or empty star from the
                            // new preference value.
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {

                        }

                    }
                });


            } else
                view = convertView;

            try {
                // Both tags are refreshed on every bind, including for recycled views, which keeps
                // the click handlers pointing at row i.
                view.setTag(i);
                view.findViewById(R.id.favIcon).setTag(i);

                TextView nameView = (TextView) view.findViewById(R.id.text);
                nameView.setText(filteredCities.get(i).stationName);

                boolean fav = prefs.getBoolean("fav-code-" + filteredCities.get(i).icao, false);
                if (fav)
                    ((ImageView) view.findViewById(R.id.favIcon)).setImageResource(R.drawable.icon_star);
                else
                    ((ImageView) view.findViewById(R.id.favIcon)).setImageResource(R.drawable.icon_star_empty);
            } catch (Exception e) {
                ErrorLog.log("AdapterMessageList.getView", e);
            }

            return view;
        }
    }

    /**
     * Rebuilds filteredCities from scratch, so results never pile up across keystrokes.
     */
    private void filter(String term) {
        filteredCities.clear();
        for (int i = 0; i < cities.size(); i++) {
            // An empty term matches everything, and matching is a case-sensitive substring test on
            // the station name.
            if (term.isEmpty() || cities.get(i).stationName.contains(term)) {
                // Favourites-only mode adds the starred check on top of the name match. The search
                // box is hidden in that mode, so only the initial empty filter runs, and it lists
                // every starred place.
                if (favoritesOnly) {
                    if (prefs.getBoolean("fav-code-" + cities.get(i).icao, false))
                        filteredCities.add(cities.get(i));
                } else {
                    filteredCities.add(cities.get(i));
                }
            }
        }
    }

    public void setup(Vector<Place> cities, boolean favoritesOnly, PMain owner, LayoutInflater inflater, boolean pickOnly) {
        this.cities = cities;
        this.favoritesOnly = favoritesOnly;
        this.owner = owner;
        this.inflater = inflater;
        this.pickOnly = pickOnly;
        // Favourites, the chosen city code and the chosen name are all read from and written to
        // these preferences.
        prefs = owner.getSharedPreferences("setting", Context.MODE_PRIVATE);

        setTitle("");
        // Window features have to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_list_select);
        setCancelable(true);

        // Favourites mode hides the search box and uses a different title text.
        if (favoritesOnly) {
            ((TextView) findViewById(R.id.text1)).setText("شهرهای مورد علاقه");
            findViewById(R.id.edit1).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.text1)).setText("انتخاب شهر");
            findViewById(R.id.edit1).setVisibility(View.VISIBLE);
        }


        ((EditText) findViewById(R.id.edit1)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Fills the list with every place, or with every starred place, before the adapter first
        // asks for a count.
        filter("");

        // The text watcher uses this field, and it fires only on later edits, after the adapter
        // exists.
        adapter = new CityAdapter();
        ((ListView) findViewById(R.id.listView1)).setAdapter(adapter);

    }

    public CitySelectDialog(Context context) {
        super(context);
    }

}
