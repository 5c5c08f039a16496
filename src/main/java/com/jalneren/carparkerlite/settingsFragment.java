/*
 * Provides the same settings form as a fragment shown inside MainMenuActivity. onCreateView
 * inflates the settings layout, builds and opens a database helper, loads the stored values, wires
 * listeners that enable Save, and then disables Save. Save writes units, notify flag, GPS accuracy
 * index and notify time to the database and the sort index to shared preferences. It then asks the
 * host activity to clear the fragment. The helper lives from onCreateView to onDestroyView, and
 * context is reset to the host activity each time the view is made.
 */
package com.jalneren.carparkerlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.IOException;

public class settingsFragment extends Fragment {

    /**
     * Preferences handle; it is fetched again through context each time it is used.
     */
    SharedPreferences settings;
    /**
     * Sort spinner position, kept in the "SortBy" preference.
     */
    Integer intSortBy;
    /**
     * Accuracy spinner position; saved to the database as an index.
     */
    Integer intGPSAccuracy;
    /**
     * Metric flag that selects the string array in refreshGPSAccuracy.
     */
    Boolean blnMetric;
    /**
     * A new helper is made in each onCreateView and closed in onDestroyView.
     */
    DataBaseHelper objDB;
    /**
     * Used for adapters and preference reads; it is overwritten with the host activity in
     * onCreateView.
     */
    Context context;
    /**
     * Root of the inflated layout; every widget lookup goes through it, so the refresh methods
     * must not run before onCreateView assigns it.
     */
    View vwSettings;

    /**
     * No-argument constructor for system re-creation; context then comes only from onCreateView.
     */
    public settingsFragment() {
    }

    /**
     * The context is replaced with the host activity when the view is made.
     */
    public settingsFragment(Context contextCP) {

        context = contextCP;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        vwSettings = inflater.inflate(R.layout.settings, container, false);

        // Built with the host activity, since a fragment the system recreates has no context.
        objDB = new DataBaseHelper(getActivity());
        blnMetric = false;

        //Create if needed, and open the DB for use
        try {
            // This is set first inside the try, so it holds even if createDataBase throws;
            // refreshSortBy and the save handler depend on it.
            context = getActivity();
            objDB.createDataBase();
            objDB.openDataBase();

            //Initialize Radio button (Metric/Imperial)
            final RadioButton rbImperial = (RadioButton)vwSettings.findViewById(R.id.rbImperial);
            final RadioButton rbMetric = (RadioButton)vwSettings.findViewById(R.id.rbMetric);

            //Default GPS accuracy to 1
            intGPSAccuracy = 1;

            //If the value has been set, retrieve it from DB
            if (objDB.hasGPSAccuracy())
                intGPSAccuracy = objDB.getGPSAccuracy();

            // Attached before the stored unit is applied, so the setChecked calls below run these
            // listeners, rebuilding the list; Save is disabled again once loading ends.
            rbImperial.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Button btn = (Button)vwSettings.findViewById(R.id.btnSave);
                    btn.setEnabled(true);
                    // Imperial on means metric off; each listener updates the flag before it
                    // rebuilds the list.
                    blnMetric = !isChecked;
                    refreshGPSAccuracy();

                }
            });
            rbMetric.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Button btn = (Button)vwSettings.findViewById(R.id.btnSave);
                    btn.setEnabled(true);
                    blnMetric = isChecked;
                    refreshGPSAccuracy();
                }
            });

            // A listener runs only if setChecked changes the state, so blnMetric is also assigned
            // directly.
            if (objDB.getMetricValue()) {
                rbImperial.setChecked(false);
                rbMetric.setChecked(true);
                blnMetric = true;
            } else {
                rbImperial.setChecked(true);
                rbMetric.setChecked(false);
                blnMetric = false;
            }

        } catch (IOException ioe) {
            intGPSAccuracy = 1;
        }
        // When a listener has already built the list, this reads the stored index back from the
        // spinner and applies it again; otherwise it applies the stored or default index.
        refreshGPSAccuracy();
        refreshSortBy();

        //Initialize Notification checkbox
        final CheckBox chkNotify = (CheckBox)vwSettings.findViewById(R.id.chkNotify);

        // A missing notify flag loads as unchecked.
        if (objDB.hasNotifyValue())
            chkNotify.setChecked(objDB.getNotifyValue());
        else
            chkNotify.setChecked(false);

        // This is attached after loading, so only user clicks reach it; visibility for the loaded
        // state is set below.
        chkNotify.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)vwSettings.findViewById(R.id.btnSave);
                btn.setEnabled(true);

                final RadioGroup radioGroupNotify = (RadioGroup) vwSettings.findViewById(R.id.radioGroupNotify);

                // GONE removes the time choices from the layout entirely while notify is off.
                if (isChecked)
                    radioGroupNotify.setVisibility(View.VISIBLE);
                else
                    radioGroupNotify.setVisibility(View.GONE);

            }
        });

        final RadioGroup radioGroupNotify = (RadioGroup) vwSettings.findViewById(R.id.radioGroupNotify);

        if (chkNotify.isChecked())
            radioGroupNotify.setVisibility(View.VISIBLE);
        else
            radioGroupNotify.setVisibility(View.GONE);


        // Time buttons only mark the form as changed; their values are read on save.
        final RadioButton rdNotify15 = (RadioButton)vwSettings.findViewById(R.id.rdNotify15);
        rdNotify15.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)vwSettings.findViewById(R.id.btnSave);
                btn.setEnabled(true);
            }
        });

        final RadioButton rdNotify10 = (RadioButton)vwSettings.findViewById(R.id.rdNotify10);
        rdNotify10.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)vwSettings.findViewById(R.id.btnSave);
                btn.setEnabled(true);
            }
        });

        final RadioButton rdNotify5 = (RadioButton)vwSettings.findViewById(R.id.rdNotify5);
        rdNotify5.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)vwSettings.findViewById(R.id.btnSave);
                btn.setEnabled(true);
            }
        });

        final RadioButton rdNotify0 = (RadioButton)vwSettings.findViewById(R.id.rdNotify0);
        rdNotify0.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)vwSettings.findViewById(R.id.btnSave);
                btn.setEnabled(true);
            }
        });

        // Times are restored only when notify is on. Any stored time outside 15, 10, 5 and 0
        // selects no button.
        if (chkNotify.isChecked()) {
            if (objDB.hasNotifyTime()) {
                if (objDB.getNotifyTime() == 15)
                    rdNotify15.setChecked(true);
                if (objDB.getNotifyTime() == 10)
                    rdNotify10.setChecked(true);
                if (objDB.getNotifyTime() == 5)
                    rdNotify5.setChecked(true);
                if (objDB.getNotifyTime() == 0)
                    rdNotify0.setChecked(true);
            } else {
                // Notify is on with no time row, so a row is inserted and 0 is shown. Its listener
                // enables Save, but Save is disabled again below.
                objDB.insertNotifyTime();
                rdNotify0.setChecked(true);
            }
        }

        final Button btnSave = (Button)vwSettings.findViewById(R.id.btnSave);
        // Loading the stored values ran the listeners above; the user has changed nothing yet.
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {

                final RadioButton rbMetric = (RadioButton)vwSettings.findViewById(R.id.rbMetric);
                // Save disables itself immediately, then writes each value.
                objDB.updateMetricValue(rbMetric.isChecked());
                view.setEnabled(false);

                // Missing notify and accuracy rows are inserted before they are updated.
                if (!objDB.hasNotifyValue())
                    objDB.insertNotifyValue();

                final CheckBox chkNotify = (CheckBox)vwSettings.findViewById(R.id.chkNotify);
                objDB.updateNotifyValue(chkNotify.isChecked());

                if (!objDB.hasGPSAccuracy())
                    objDB.insertGPSAccuracy();

                final Spinner spinnerGPSAccuracy = (Spinner)vwSettings.findViewById(R.id.spnGpsAccuracy);
                // The stored position works for both lists: the second entry is saved as 1 in
                // either unit.
                intGPSAccuracy = spinnerGPSAccuracy.getSelectedItemPosition();

                objDB.updateGPSAccuracy(intGPSAccuracy);


                final RadioButton rdNotify15 = (RadioButton)vwSettings.findViewById(R.id.rdNotify15);
                final RadioButton rdNotify10 = (RadioButton)vwSettings.findViewById(R.id.rdNotify10);
                final RadioButton rdNotify5 = (RadioButton)vwSettings.findViewById(R.id.rdNotify5);
                final RadioButton rdNotify0 = (RadioButton)vwSettings.findViewById(R.id.rdNotify0);

                // Only a checked button writes a time; with none checked, the previous time is
                // kept.
                if (rdNotify15.isChecked())
                    objDB.updateNotifyTime(15);
                if (rdNotify10.isChecked())
                    objDB.updateNotifyTime(10);
                if (rdNotify5.isChecked())
                    objDB.updateNotifyTime(5);
                if (rdNotify0.isChecked())
                    objDB.updateNotifyTime(0);

                final Spinner spinnerSortBy = (Spinner)vwSettings.findViewById(R.id.spnSortBy);
                intSortBy = spinnerSortBy.getSelectedItemPosition();

                // This uses the same preferences file and key that refreshSortBy reads. After the
                // commit, the host is cast to MainMenuActivity, so this fragment can only be
                // hosted there.
                settings = context.getSharedPreferences(Utilities.getSettingsFileName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt( "SortBy",intSortBy);
                editor.commit();

                ((MainMenuActivity)getActivity()).clearFragmentScreen();
            }
        });

        // The returned view already has every listener attached and Save disabled.
        return vwSettings;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper made by this view's onCreateView; a later onCreateView builds a fresh
        // one.
        objDB.close();
    }

    /**
     * Loads the sort choices through context and selects the saved "SortBy" index, or 0 when none
     * was saved.
     */
    private void refreshSortBy(){
        //Initialize Spinner (Sort By)
        final Spinner spinnerSortBy = (Spinner)vwSettings.findViewById(R.id.spnSortBy);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context, R.array.settings_sortby_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSortBy.setAdapter(adapter);

        settings = context.getSharedPreferences(Utilities.getSettingsFileName(), Context.MODE_PRIVATE);
        intSortBy = settings.getInt("SortBy", 0);

        spinnerSortBy.setSelection(intSortBy);
    }

    /**
     * Swaps the accuracy list between metric and imperial. The first call finds no adapter and
     * applies the loaded index. Later calls keep the current position, so index 3 stays index 3
     * across units.
     */
    private void refreshGPSAccuracy() {
        //Initialize Spinner (GPS Accuracy)
        final Spinner spinnerGPSAccuracy = (Spinner)vwSettings.findViewById(R.id.spnGpsAccuracy);
        // Keeps a position picked since load; the metric and imperial lists share indexes.
        if (spinnerGPSAccuracy.getAdapter() != null)
            intGPSAccuracy = spinnerGPSAccuracy.getSelectedItemPosition();

        //Set the text to either Metric or imperial, depending on the radio button
        if (blnMetric) {
            ArrayAdapter<CharSequence> gpsAdapterMetric = ArrayAdapter.createFromResource(
                    context, R.array.settings_gps_accuracy_metric, android.R.layout.simple_spinner_item);
            gpsAdapterMetric.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerGPSAccuracy.setAdapter(gpsAdapterMetric);

        } else {
            ArrayAdapter<CharSequence> gpsAdapterImperial = ArrayAdapter.createFromResource(
                    context, R.array.settings_gps_accuracy_imperial, android.R.layout.simple_spinner_item);
            gpsAdapterImperial.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerGPSAccuracy.setAdapter(gpsAdapterImperial);
        }
        spinnerGPSAccuracy.setSelection(intGPSAccuracy, true);
    }


}
