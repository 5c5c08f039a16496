/*
 * Lets the user edit the app settings on one screen: metric or imperial units, GPS accuracy, the
 * notify flag with its time (15, 10, 5 or 0), and sort order. onCreate opens the database helper
 * and loads the stored values into the widgets. It attaches listeners that enable the Save button,
 * then disables Save so only a real edit turns it on. Save writes units, notify flag, accuracy
 * index and notify time to the database and the sort index to shared preferences, then closes the
 * screen. refreshGPSAccuracy rebuilds the accuracy spinner whenever the unit changes.
 */
package com.jalneren.carparkerlite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

public class settings extends FragmentActivity {

    /**
     * Handle to the settings preferences file; it is fetched again each time it is used rather
     * than kept from onCreate.
     */
    SharedPreferences settings;
    /**
     * Sort spinner position, read from and written to the "SortBy" preference.
     */
    Integer intSortBy;
    /**
     * GPS accuracy spinner position; the database stores this index, not the displayed text.
     */
    Integer intGPSAccuracy;
    /**
     * True while the metric button is on; refreshGPSAccuracy reads it to choose which string array
     * to show.
     */
    Boolean blnMetric;
    /**
     * Built during field initialisation with the activity as context; opened in onCreate and
     * closed in onDestroy.
     */
    DataBaseHelper objDB = new DataBaseHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        blnMetric = false;

        //Setup title
        getActionBar().setTitle(getResources().getString(R.string.settings_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        //Create if needed, and open the DB for use
        try {
            // The helper is created and opened here before any of the has, get, insert or update
            // calls below.
            objDB.createDataBase();
            objDB.openDataBase();

            //Initialize Radio button (Metric/Imperial)
            final RadioButton rbImperial = (RadioButton)findViewById(R.id.rbImperial);
            final RadioButton rbMetric = (RadioButton)findViewById(R.id.rbMetric);

            //Default GPS accuracy to 1
            intGPSAccuracy = 1;

            //If the value has been set, retrieve it from DB
            if (objDB.hasGPSAccuracy())
                intGPSAccuracy = objDB.getGPSAccuracy();

            // These listeners are attached before the stored unit is applied, so the setChecked
            // calls below run them too. That rebuilds the accuracy list; Save is disabled again
            // once loading ends.
            rbImperial.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Button btn = (Button)findViewById(R.id.btnSave);
                    btn.setEnabled(true);
                    // Checking imperial means not metric, and unchecking it means metric, so each
                    // button's listener alone keeps blnMetric right.
                    blnMetric = !isChecked;
                    refreshGPSAccuracy();

                }
            });
            rbMetric.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Button btn = (Button)findViewById(R.id.btnSave);
                    btn.setEnabled(true);
                    blnMetric = isChecked;
                    refreshGPSAccuracy();
                }
            });

            // setChecked runs a listener only when the state actually changes, so a listener may
            // or may not fire here; the explicit blnMetric assignment covers the case where none
            // ran.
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
        // Runs even when a listener has already built the list. In that case the adapter exists,
        // so the stored index is read back from the spinner and applied again. Otherwise the
        // stored or default index is used directly.
        refreshGPSAccuracy();
        // Sort order comes from shared preferences, not from the database.
        refreshSortBy();

        //Initialize Notification checkbox
        final CheckBox chkNotify = (CheckBox)findViewById(R.id.chkNotify);

        // With no stored notify flag, the box starts unchecked.
        if (objDB.hasNotifyValue())
            chkNotify.setChecked(objDB.getNotifyValue());
        else
            chkNotify.setChecked(false);

        // This listener is attached after the stored flag is applied, so loading never runs it;
        // the group's visibility for the loaded state is set once just below.
        chkNotify.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)findViewById(R.id.btnSave);
                btn.setEnabled(true);

                final RadioGroup radioGroupNotify = (RadioGroup) findViewById(R.id.radioGroupNotify);

                // GONE rather than INVISIBLE, so the time choices take no space while notify is
                // off.
                if (isChecked)
                    radioGroupNotify.setVisibility(View.VISIBLE);
                else
                    radioGroupNotify.setVisibility(View.GONE);

            }
        });

        final RadioGroup radioGroupNotify = (RadioGroup) findViewById(R.id.radioGroupNotify);

        if (chkNotify.isChecked())
            radioGroupNotify.setVisibility(View.VISIBLE);
        else
            radioGroupNotify.setVisibility(View.GONE);


        // Each of the four time buttons only enables Save; the chosen time is read when Save is
        // pressed.
        final RadioButton rdNotify15 = (RadioButton)findViewById(R.id.rdNotify15);
        rdNotify15.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)findViewById(R.id.btnSave);
                btn.setEnabled(true);
            }
        });

        final RadioButton rdNotify10 = (RadioButton)findViewById(R.id.rdNotify10);
        rdNotify10.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)findViewById(R.id.btnSave);
                btn.setEnabled(true);
            }
        });

        final RadioButton rdNotify5 = (RadioButton)findViewById(R.id.rdNotify5);
        rdNotify5.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)findViewById(R.id.btnSave);
                btn.setEnabled(true);
            }
        });

        final RadioButton rdNotify0 = (RadioButton)findViewById(R.id.rdNotify0);
        rdNotify0.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)findViewById(R.id.btnSave);
                btn.setEnabled(true);
            }
        });

        // Times are restored only when notify is on. A stored time other than 15, 10, 5 or 0
        // leaves the buttons as the layout defines them.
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
                // Notify is on but no time row exists: a row is inserted and 0 is selected.
                // rdNotify0's listener fires, but Save is disabled again below.
                objDB.insertNotifyTime();
                rdNotify0.setChecked(true);
            }
        }

        final Button btnSave = (Button)findViewById(R.id.btnSave);
        // Loading the stored values ran the listeners above; the user has changed nothing yet.
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {

                final RadioButton rbMetric = (RadioButton)findViewById(R.id.rbMetric);
                // Save disables itself first, then writes each setting in turn.
                objDB.updateMetricValue(rbMetric.isChecked());
                view.setEnabled(false);

                // The notify and GPS accuracy rows are inserted if missing before their update
                // calls run.
                if (!objDB.hasNotifyValue())
                    objDB.insertNotifyValue();

                final CheckBox chkNotify = (CheckBox)findViewById(R.id.chkNotify);
                objDB.updateNotifyValue(chkNotify.isChecked());

                if (!objDB.hasGPSAccuracy())
                    objDB.insertGPSAccuracy();

                final Spinner spinnerGPSAccuracy = (Spinner)findViewById(R.id.spnGpsAccuracy);
                // The position is stored, not the text, so picking the third entry stores 2
                // whether metric or imperial is shown.
                intGPSAccuracy = spinnerGPSAccuracy.getSelectedItemPosition();

                objDB.updateGPSAccuracy(intGPSAccuracy);


                final RadioButton rdNotify15 = (RadioButton)findViewById(R.id.rdNotify15);
                final RadioButton rdNotify10 = (RadioButton)findViewById(R.id.rdNotify10);
                final RadioButton rdNotify5 = (RadioButton)findViewById(R.id.rdNotify5);
                final RadioButton rdNotify0 = (RadioButton)findViewById(R.id.rdNotify0);

                // Only a checked button writes a time; with none checked, the stored time is left
                // as it was.
                if (rdNotify15.isChecked())
                    objDB.updateNotifyTime(15);
                if (rdNotify10.isChecked())
                    objDB.updateNotifyTime(10);
                if (rdNotify5.isChecked())
                    objDB.updateNotifyTime(5);
                if (rdNotify0.isChecked())
                    objDB.updateNotifyTime(0);

                final Spinner spinnerSortBy = (Spinner)findViewById(R.id.spnSortBy);
                intSortBy = spinnerSortBy.getSelectedItemPosition();

                // Written to the same private preferences file and key that refreshSortBy reads;
                // commit writes synchronously, so the value is on disk before finish.
                settings = getSharedPreferences(Utilities.getSettingsFileName(), MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt( "SortBy",intSortBy);
                editor.commit();

                // Ends this activity and returns to whatever started it.
                finish();

            }
        });


    }
    @Override
    public void onStart() {
        super.onStart();
        // Send a screen view when the Activity is displayed to the user.
        Tracker t = ((CarParkerLite) getApplication()).getTracker(
                CarParkerLite.TrackerName.APP_TRACKER);
        t.setScreenName("Settings");
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate.
        objDB.close();
    }
    /**
     * Fills the sort spinner from the resource array, then selects the saved "SortBy" index, or 0
     * when none was saved.
     */
    private void refreshSortBy(){
        //Initialize Spinner (Sort By)
        final Spinner spinnerSortBy = (Spinner)findViewById(R.id.spnSortBy);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.settings_sortby_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSortBy.setAdapter(adapter);

        settings = getSharedPreferences(Utilities.getSettingsFileName(), MODE_PRIVATE);
        intSortBy = settings.getInt("SortBy", 0);

        spinnerSortBy.setSelection(intSortBy);
    }

    /**
     * Rebuilds the accuracy spinner for the current unit. On the first call there is no adapter,
     * so the index from the database or the default of 1 is used as is. Later calls carry the live
     * choice over: index 2 in the imperial list becomes index 2 in the metric list.
     */
    private void refreshGPSAccuracy() {
        //Initialize Spinner (GPS Accuracy)
        final Spinner spinnerGPSAccuracy = (Spinner)findViewById(R.id.spnGpsAccuracy);
        // Keeps a position picked since load; the metric and imperial lists share indexes.
        if (spinnerGPSAccuracy.getAdapter() != null)
            intGPSAccuracy = spinnerGPSAccuracy.getSelectedItemPosition();

        //Set the text to either Metric or imperial, depending on the radio button
        if (blnMetric) {
            ArrayAdapter<CharSequence> gpsAdapterMetric = ArrayAdapter.createFromResource(
                    this, R.array.settings_gps_accuracy_metric, android.R.layout.simple_spinner_item);
            gpsAdapterMetric.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerGPSAccuracy.setAdapter(gpsAdapterMetric);

        } else {
            ArrayAdapter<CharSequence> gpsAdapterImperial = ArrayAdapter.createFromResource(
                    this, R.array.settings_gps_accuracy_imperial, android.R.layout.simple_spinner_item);
            gpsAdapterImperial.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerGPSAccuracy.setAdapter(gpsAdapterImperial);
        }
        spinnerGPSAccuracy.setSelection(intGPSAccuracy, true);
    }

    //Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled. It starts MainMenuActivity with CLEAR_TOP, which
        // closes any activities above it if it is already running.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainMenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

        }
        // Returns true for every item, so the event counts as handled even when it is not home.
        return true;
    }


}
