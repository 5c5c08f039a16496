/*
 * Reads the car's id, latitude and longitude and the dualScreen flag from the launching intent and
 * passes them to FragmentAdapter, which supplies the pager's pages. The options menu either goes
 * up to MainMenuActivity or asks whether to remove the car. strID, set in onCreate, is the id that
 * the remove dialog deletes later.
 */
package com.jalneren.carparkerlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.jalneren.carparkerlite.pageadapters.FragmentAdapter;

/**
 * Phone screen for finding one parked car: the Map and Compass tabs, and removing the car once
 * found.
 */
public class Map_Pager extends FragmentActivity {

    String strID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager_dual);

        getActionBar().setTitle(getResources().getString(R.string.locatecar_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // strID is kept in a field because the dialog's yes handler runs long after onCreate and
        // deletes by this id.
        strID = extras.getString("id");
        ViewPager myPager = (ViewPager) findViewById(R.id.pagerReports);
        myPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), this, extras.getDouble("latitude"),
                extras.getDouble("longitude"), strID, extras.getBoolean("dualScreen")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, MainMenuActivity.class);
                // With CLEAR_TOP, an existing MainMenuActivity in the task is brought forward and
                // the activities above it are closed, instead of a second copy being stacked.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                break;
            case R.id.menu_delete_item:
                foundCar();
                break;
        }
        // Returns true for every item, whether or not the switch handled it.
        return true;
    }

    /**
     * Removes the car on an explicit yes and closes, so the main menu refreshes its list.
     */
    private void foundCar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog is not cancelable, back and taps outside do nothing, so it ends only
        // through yes or no.
        builder.setMessage(getResources().getString(R.string.locatecar_removecar))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.locatecar_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A fresh helper is opened just for this single delete and closed before
                        // finishing, so no connection outlives the screen.
                        DataBaseHelper myDbHelper = new DataBaseHelper(Map_Pager.this);
                        myDbHelper.openDataBase();
                        myDbHelper.deleteFromDataBase(strID);
                        myDbHelper.close();
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.locatecar_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No only closes the dialog: the car stays stored and the activity stays
                        // open, which the remove test checks.
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}
