/*
 * Lets the user choose between Celsius and Fahrenheit and between the two speed units. The choices
 * are kept as the booleans "cel" and "kmh" in the "setting" preferences that RoadFragment reads.
 * Each setting is shown as a pair of check boxes that should always be opposite. setupView loads
 * the stored values, checks the boxes and then attaches the listeners. Each listener updates its
 * field and calls saveSettings, which writes both values and re-syncs all four boxes.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ir.torratro.iranweather.Apps.Base.BaseFragment;
import ir.torratro.iranweather.R;

public class SettingsFragment extends BaseFragment {
    private LayoutInflater inflater;

    private boolean celsius;
    private boolean kmh;

    public SettingsFragment(){
        this.title = "تنظیمات";
    }

    /**
     * commit writes synchronously before the boxes are re-synced. setChecked on a box already in
     * the requested state fires no listener, which is what ends the chain of nested callbacks
     * these updates can trigger.
     */
    private void saveSettings() {
        // save setting
        SharedPreferences sp = rootView.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("cel", celsius);
        edit.putBoolean("kmh", kmh);
        edit.commit();

        // update checkboxes
        ((CheckBox) rootView.findViewById(R.id.checkTemp1)).setChecked(celsius);
        ((CheckBox) rootView.findViewById(R.id.checkTemp2)).setChecked(!celsius);
        ((CheckBox) rootView.findViewById(R.id.checkSpeed1)).setChecked(kmh);
        ((CheckBox) rootView.findViewById(R.id.checkSpeed2)).setChecked(!kmh);
    }

    public void setupView() {
        // set title
        ((TextView) rootView.findViewById(R.id.title)).setText(title);

        // load settings
        SharedPreferences sp = rootView.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Both default to true when nothing has been saved, the same defaults RoadFragment uses.
        celsius = sp.getBoolean("cel", true);
        kmh = sp.getBoolean("kmh", true);

        // set state
        ((CheckBox) rootView.findViewById(R.id.checkTemp1)).setChecked(celsius);
        ((CheckBox) rootView.findViewById(R.id.checkTemp2)).setChecked(!celsius);
        ((CheckBox) rootView.findViewById(R.id.checkSpeed1)).setChecked(kmh);
        ((CheckBox) rootView.findViewById(R.id.checkSpeed2)).setChecked(!kmh);

        // apply settings handler
        ((CheckBox) rootView.findViewById(R.id.checkTemp1))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The first temperature box holds the Celsius flag directly, so unchecking
                        // it switches to Fahrenheit.
                        celsius = b;
                        saveSettings();
                    }
                });
        ((CheckBox) rootView.findViewById(R.id.checkTemp2))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        celsius = !b;
                        ((CheckBox) rootView.findViewById(R.id.checkTemp1)).setChecked(!celsius);
                        saveSettings();
                    }
                });
        ((CheckBox) rootView.findViewById(R.id.checkSpeed1))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        kmh = b;
                        saveSettings();
                    }
                });
        ((CheckBox) rootView.findViewById(R.id.checkSpeed2))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The second speed box is the inverse of the first, so checking it clears
                        // the kmh flag.
                        kmh = !b;
                        saveSettings();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_setting, container, false);
        this.inflater = inflater;

        setupView();
        return rootView;
    }
}
