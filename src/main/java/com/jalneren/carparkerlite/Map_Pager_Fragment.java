/*
 * Shows a swipeable set of pages inside a ViewPager, supplied by a FragmentAdapter that is built
 * from the latitude, longitude and record id passed to the constructor. The options menu adds a
 * delete entry. Choosing it opens a confirmation dialog, and a "yes" answer deletes the database
 * record matching strID. The view must be inflated before Refresh runs, because Refresh looks up
 * the pager inside it.
 */
package com.jalneren.carparkerlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jalneren.carparkerlite.pageadapters.FragmentAdapter;

public class Map_Pager_Fragment extends Fragment {
   

    FragmentAdapter adapter;
    ViewPager myPager;
    SharedPreferences settings;
    View view;
    Integer intProfileId = -1;
    private Double dblLatitude = 0.0;
    private Double dblLongitude = 0.0;
    /**
     * Stays "0" when the no-argument constructor is used; the same id goes to the adapter and to
     * the delete call.
     */
    public String strID = "0";
    /**
     * Never changed here, so the adapter is always built with true.
     */
    private Boolean dualScreen = true;
    Context context;
    
   

    /**
     * Leaves latitude and longitude at 0.0 and the id at "0". It does not call setHasOptionsMenu,
     * so fragments made this way do not get the menu.
     */
    public Map_Pager_Fragment(){
        
    }
    
    public Map_Pager_Fragment(Context context,Double lat,Double lng, String id) {
        this.context = context;
        this.dblLatitude = lat;
        this.dblLongitude = lng;
        this.strID = id;
        // The framework only calls onCreateOptionsMenu for fragments that set this flag.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        view = inflater.inflate(R.layout.view_pager_dual, container, false);
        // Replaces any context given to the constructor with the hosting activity, which the
        // dialog and the adapter then use.
        context = this.getActivity();
        Refresh();
        return view;
        
    }
    
   /**
    * If building the adapter or finding the pager throws, the host is cast to MainMenuActivity and
    * its fragment screen is cleared.
    */
   private void Refresh(){
       try{
        adapter = new FragmentAdapter(getFragmentManager(),context,dblLatitude,dblLongitude,strID,dualScreen);
        myPager = (ViewPager) view.findViewById(R.id.pagerReports);
        myPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so they are not recreated
        // while swiping.
        myPager.setOffscreenPageLimit(3);
       }catch(Exception e){
           ((MainMenuActivity)getActivity()).clearFragmentScreen();
       }
    }
   @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    
        inflater.inflate(R.menu.menu_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
   
   @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            
            case R.id.menu_delete_item:
            	foundCar();
                return true;
            
            default:
                // Unhandled items also return true, so every selection is reported as consumed.
                return true;
        }
    }
   private void foundCar(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The dialog is not cancelable, so it can only be closed with one of its two buttons.
		builder.setMessage(this.getResources().getString(R.string.locatecar_removecar))
		       .setCancelable(false)
		       .setPositiveButton(this.getResources().getString(R.string.locatecar_yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Opens the database, deletes the row for strID and closes it again, all on
		        	   // the UI thread.
		        	   DataBaseHelper myDbHelper = new DataBaseHelper(context);
		        	   myDbHelper.openDataBase();
		        	   myDbHelper.deleteFromDataBase(strID);
		        	   myDbHelper.close();
		           }
		       });
		
		builder.setNegativeButton(this.getResources().getString(R.string.locatecar_no), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           
	           }
	       });
		AlertDialog alert = builder.create();
		alert.show();
	}
   
 
    

    
}
