/*
 * Runs the main menu screen and picks between a two-pane layout, where the car list sits beside a
 * detail container, and a single-pane one, where each action opens its own activity. The mode is
 * fixed in onCreate by whether the layout has a detail container, and mTwoPane then steers every
 * later branch. In two-pane mode the list fragment's callbacks and the options menu swap fragments
 * into the detail container. In single-pane mode activities are started for result, and
 * onActivityResult refreshes the list when they return. Removing a car relies on frgMap, which
 * only a two-pane selection sets.
 */
package com.jalneren.carparkerlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainMenuActivity extends FragmentActivity implements MainMenuFragment.Callbacks {

    /**
     * Set only in onCreate. False means single-pane, and every two-pane-only field stays unset.
     */
    public boolean mTwoPane;
    /**
     * Records which detail fragment was last shown, using the Utilities fragment constants.
     */
    private int fragId;
    MainMenuFragment mainMenuFragment;
    ParkCarFragment parkCarFragment;
    /**
     * The map fragment most recently opened in the detail pane. foundCar deletes the row whose id
     * is this fragment's strID.
     */
    Map_Pager_Fragment frgMap;
    Map_Pager_Fragment currentFragment;

    /**
     * Shared request code for both the park-car and map activities, so the return of either
     * triggers a list refresh.
     */
    static final int ADD_VEHICLE = 1;

    /**
     * Puts the default fragment back in the detail pane. Called after a deletion so the removed
     * car's map does not stay on screen.
     */
    public void clearFragmentScreen() {
        DefaultFragment frgDefault = new DefaultFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.item_detail_container, frgDefault).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);

        // Only the two-pane layout contains the detail container. When it is absent,
        // mainMenuFragment is never assigned, so other code uses it only behind mTwoPane.
        if (findViewById(R.id.item_detail_container) != null) {
            mTwoPane = true;
            mainMenuFragment = (MainMenuFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.item_list);
            // The flag is set before LoadScreen so that call sees dual-pane mode.
            mainMenuFragment.dualPane = true;
            mainMenuFragment.LoadScreen();

            // Ads
            setupAds();

            // Finally, load the default fragment
            DefaultFragment frgDefault = new DefaultFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, frgDefault).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch breaks to the final return true, so any item, including home and unlisted
        // ids, is reported as handled.
        switch (item.getItemId())
        {
            case android.R.id.home:
                break;
            case R.id.menu_about:
                // List selections are cleared before the about screen replaces the detail pane.
                if(mTwoPane) {
                    mainMenuFragment.clearSelections();
                    aboutFragment frgAbout = new aboutFragment(this);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.item_detail_container, frgAbout).commit();
                }
                else {
                    startActivity(new Intent(this, about.class));
                }
                break;
            case R.id.menu_settings:
                if(mTwoPane) {
                    // Same pattern as about: clear the list selection, then show settings in the
                    // pane or as an activity.
                    mainMenuFragment.clearSelections();
                    settingsFragment frgSettings = new settingsFragment(this);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.item_detail_container, frgSettings).commit();
                }
                else {
                    startActivity(new Intent(this, settings.class));
                }
                break;
            case R.id.menu_delete_item:
                // show() in foundCar does not block, so this refresh runs before the user answers.
                // The Yes handler refreshes again after the row is gone. Only a car opened in the
                // detail pane can be removed here; frgMap stays null until one is.
                if (frgMap != null) foundCar();
                if(mTwoPane) {
                    mainMenuFragment.Refresh();
                }
                break;
            case R.id.menu_sort:
                getSortBy();
                break;
        }

        return true;
    }

    /**
     * Asks the user to confirm removing the car. Yes deletes the frgMap row, closes the database,
     * refreshes the list and clears the pane. No only cancels. setCancelable(false) means back or
     * an outside touch cannot dismiss it, so one of the two buttons must be pressed.
     */
    private void foundCar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.locatecar_removecar))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.locatecar_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DataBaseHelper mDatabaseHelper = new DataBaseHelper(MainMenuActivity.this);
                        mDatabaseHelper.openDataBase();
                        mDatabaseHelper.deleteFromDataBase(frgMap.strID);
                        mDatabaseHelper.close();
                        mainMenuFragment.Refresh();
                        clearFragmentScreen();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.locatecar_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offers two sort orders. The tapped index is passed to Refresh(int): the first item gives 0
     * (most recent) and the second gives 1 (oldest).
     */
    public void getSortBy() {
        CharSequence sortOrders[] = new CharSequence[] {
                getResources().getString(R.string.sort_parked_time_recent),
                getResources().getString(R.string.sort_parked_time_oldest) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.sort_which));
        builder.setItems(sortOrders, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list fragment is looked up through the fragment manager because
                // mainMenuFragment is set only in two-pane mode. The code takes the first fragment
                // the manager holds.
                MainMenuFragment fragment = (MainMenuFragment) getSupportFragmentManager().getFragments().get(0);
                fragment.Refresh(which);
            }
        });
        builder.create().show();
    }

    @Override
    public void onStart() {
        // onStart runs every time the activity becomes visible, so returning from a child activity
        // sends another screen view.
        super.onStart();
        // Get tracker.
        Tracker t = ((CarParkerLite) getApplication()).getTracker(CarParkerLite.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Main Menu");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onParkCar(){
        // Two-pane mode shows the park form in place. Otherwise it is launched for result so the
        // list refreshes when it closes.
        if(mTwoPane) {
            fragId = Utilities.FRAGMENT_PARK_CAR;
            parkCarFragment = new ParkCarFragment(this);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, parkCarFragment).commit();
        }
        else {
            startActivityForResult(new Intent(this, ParkCar.class), ADD_VEHICLE);
        }
    }

    /**
     * Callback method from {@link MainMenuFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String longitude, String latitude, Integer id)
    {
        if (mTwoPane) {
            fragId = Utilities.FRAGMENT_FIND_CAR;
            // The constructor takes latitude before longitude, the reverse of the callback's
            // order. For example, longitude "-0.12" and latitude "51.5" arrive as 51.5, -0.12. A
            // non-numeric string makes parseDouble throw NumberFormatException.
            frgMap = new Map_Pager_Fragment(this, Double.parseDouble(latitude), Double.parseDouble(longitude), id.toString());

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, frgMap).commit();
        } else {
            Intent i = new Intent(this, Map_Pager.class);
            i.putExtra("longitude", Double.parseDouble(longitude));
            i.putExtra("latitude", Double.parseDouble(latitude));
            i.putExtra("id", id.toString());
            // This is the single-pane branch, so the value sent here is always false.
            i.putExtra("dualScreen", mTwoPane);
            startActivityForResult(i, ADD_VEHICLE);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // resultCode and data are not checked, so a cancelled child activity still causes a
        // refresh.
        if (reqCode == ADD_VEHICLE) {
            if(mTwoPane) {
                mainMenuFragment.Refresh();
            }
            else {
                MainMenuFragment fragment = (MainMenuFragment) getSupportFragmentManager().getFragments().get(0);
                fragment.Refresh();
            }
        }
    }

    /**
     * Called only from the two-pane branch of onCreate. It loads a banner into the layout's
     * adView.
     */
    private void setupAds()
    {
        // Initialize the Mobile Ads SDK with an AdMob App ID.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.

        AdView mAdView = (AdView) findViewById(R.id.adView);

        AdRequest.Builder adRequest = new AdRequest.Builder();
        // The listed devices are registered as test devices only when Utilities.isTest() returns
        // true.
        if (Utilities.isTest()) {
            adRequest.addTestDevice("FB2F7315280AEDDECE4574F777C6E49A");
            adRequest.addTestDevice("10E996F5A0D533D31C295B9A8FD16775");
            adRequest.addTestDevice("11AF235FECE2482483860C1801BF251B");
            adRequest.addTestDevice("B1178264B3B0D3B20A821AAF302F72AC");
            adRequest.addTestDevice("547437A184D468D23BFBB6019DA5F205");
            adRequest.addTestDevice("2D14E90F1BD5D1DB7C5D3AC60DA8821B");
        }

        mAdView.loadAd(adRequest.build());
    }

    /**
     * Adds nothing to the fragment's callback contract. It exists so the no-op instance below has
     * a named type.
     */
    public interface Callbacks extends MainMenuFragment.Callbacks {
    }

    /**
     * A do-nothing implementation whose two methods ignore their arguments.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onParkCar() {
        }

        @Override
        public void onItemSelected(String longitude, String latitude, Integer id) {
        }
    };
}
