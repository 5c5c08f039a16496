/*
 * Lets the user record where the car is parked, using location updates from both the network and
 * GPS providers. Each fix is kept only if it beats the current one, and parking is enabled only
 * once that fix has nonzero coordinates and meets an accuracy limit read from the database. When
 * enabled, a static map preview is shown. Parking reads the description and meter time from the
 * screen, stores them with the coordinates and the current time in the database, and sets a meter
 * alarm. It then tells the main menu fragment to refresh and select the newest entry. Location
 * updates stop in onPause and start again in onResume.
 */
package com.jalneren.carparkerlite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;

public class ParkCarFragment extends Fragment implements SensorEventListener {
	
	/**
	 * Lets a host be told when a car has been saved; parkCar runs first, then onParkCarFinished.
	 */
	public interface Callbacks {
		public void onParkCarFinished();
    }
	
	/**
	 * Default handler, and the only one assigned in this class. It finds the main menu fragment
	 * through the static context, which must already hold a FragmentActivity, then refreshes its
	 * list and selects the newest entry.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onParkCarFinished(){
			
			// Get a reference to the MainMenuFragment
			MainMenuFragment fragMainMenuFragment = (MainMenuFragment)
					((FragmentActivity)context).getSupportFragmentManager().findFragmentById(R.id.item_list);
			
			fragMainMenuFragment.Refresh();
			fragMainMenuFragment.selectMostRecent();
			
		}
	};
	private Callbacks mCallbacks = sDummyCallbacks;
	
	public ParkCarFragment() {}
	
	/**
	 * Sets the shared static context; onCreateView overwrites it with the hosting activity.
	 */
	public ParkCarFragment(Context passedContext) {
		ParkCarFragment.context = passedContext;
	}
	
	/**
	 * Static, so it is shared by every instance and by the static callback above.
	 */
	static Context context;
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                // Builds the button label and stores the choice as a count of minutes. For
                // example, 1:30 gives 90 and the label "1:30". Only hour 0 is padded, so 9:05
                // shows as "9:05" while 0:05 shows as "00:05".
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                	
                	String strMeterHours;
                	String strMeterMinutes;
                	
                	// If hours is equal to 0, then set hours to 00
                	strMeterHours = (hourOfDay == 0) ? "00" : String.valueOf(hourOfDay);
                   	
                	// Add minutes
                	strMeterMinutes = (minute < 10) ? "0" : "";
                	strMeterMinutes = strMeterMinutes + String.valueOf(minute);

                	// Change the text on the button
                	intMeterTime = (hourOfDay * 60) + minute;
                	btnMeterTime.setText(strMeterHours + ":" + strMeterMinutes);

                }
           };
	
	DataBaseHelper objDB;
	Button btnMeterTime;
	
	String strParkadeDescription;
	String strParkedTime;
	/**
	 * Meter time in minutes (hours × 60 + minutes); 0 until the user picks a time, and saved as is
	 * by parkCar.
	 */
	int intMeterTime = 0;
	LocationManager lm;
	LocationListener locationListener;
	/**
	 * Largest accepted fix accuracy in metres; a fix must be at or below it to enable parking.
	 */
	Integer intGPSAccuracy;
	Location currentLocation;
	View vwParkCar;
	/**
	 * True while the enable-GPS dialog is open, so repeated checks do not stack dialogs.
	 */
	Boolean blnShown;
	ProgressBar progressBar;
	Double dblLongitude;
	Double dblLatitude;
	ImageLoader imgLoader;

	/**
	 * Request code for the location permission; never assigned here, so it stays 0.
	 */
	public static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		vwParkCar = inflater.inflate(R.layout.parkcar, container, false);
	
		context = this.getActivity();
		
		RelativeLayout relAd = (RelativeLayout)vwParkCar.findViewById(R.id.llAds);
		
		ScrollView scvParkCar = (ScrollView)vwParkCar.findViewById(R.id.svParkCar);
		
		// The scroll view fills the parent, and the ad area is made invisible.
		scvParkCar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		relAd.setVisibility(View.INVISIBLE);
		
		// Get the database
		objDB = new DataBaseHelper(this.getActivity());
				
		// Initiate global variables
		blnShown = false;
		
		try {
			objDB.createDataBase();
			objDB.openDataBase();
			
			// Get previous gps accuracy
			if (objDB.hasGPSAccuracy()) {
				// Converts the stored setting to metres as (value + 1) × 25. For example, a stored
				// 1 gives 50 m and a stored 0 gives 25 m.
				intGPSAccuracy = objDB.getGPSAccuracy() + 1;
				intGPSAccuracy = intGPSAccuracy * 25;
			} else {
				intGPSAccuracy = 50;
			}
			objDB.close();
		} catch (Exception ex)
		{
			// The same 50 m when the setting cannot be read.
			intGPSAccuracy = 50;
		}
		
		// Before Android M, permissions are granted at install, so the runtime request happens
		// only from M on. Both branches make the same request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    if (ContextCompat.checkSelfPermission(this.getActivity(),
		            Manifest.permission.ACCESS_FINE_LOCATION)
		            != PackageManager.PERMISSION_GRANTED) {
		        // Should we show an explanation?
		        if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
		                Manifest.permission.ACCESS_FINE_LOCATION)) {
		        	ActivityCompat.requestPermissions(this.getActivity(),
		        			  new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		        			  MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		        } else {
		            // No explanation needed, we can request the permission.
		        	ActivityCompat.requestPermissions(this.getActivity(),
		        			  new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		        			  MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		        }
		    }
		}
		
		// Initiate image loader
		imgLoader = new ImageLoader(getActivity());
		
		// Initiate progress bar
		progressBar=(ProgressBar)vwParkCar.findViewById(R.id.progressBar1);		
		
		// Initialize the button that shows the Meter Time i.e Hours:Minutes
		btnMeterTime = (Button)vwParkCar.findViewById(R.id.btnMeterTime);
		btnMeterTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				displayTimePickerDialog();
			}
		});
		
		// Initialize the button that parks the car
		Button btnPark = (Button)vwParkCar.findViewById(R.id.btnParkCar);
		
		// Show a message to enable GPS if it is disabled
		if(!((LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showGPSDisabledAlertToUser();
		}
		
		// Button called to allow user to park car
		btnPark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				// Show a message to enable GPS if it is disabled
				if(!((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					showGPSDisabledAlertToUser();
				}
				else
				{
					// Call procedure that parks car
					parkCar();
					
					// Send message back to main activity
					mCallbacks.onParkCarFinished();
				}
			}
		});

		lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE); 

		// Shared by onCreateView, onPause and onResume, so it must be the same object for
		// removeUpdates to stop it.
		locationListener = new LocationListener() {
	        
	        @Override
	        public void onLocationChanged(Location location) {
	        	
	        	try {        	
		        	// If GPS is not on then show the message again
		    		if(!((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
		    			showGPSDisabledAlertToUser();
		    		}
		        	
		        	// If the new fix is not better, the previous fix stays. The labels and button
		        	// below are still recomputed from it.
		        	if (isBetterLocation(location)) {
		        		currentLocation = location;
		        	}
		        	
		            dblLatitude = currentLocation.getLatitude();
		            dblLongitude = currentLocation.getLongitude();

		        	TextView txtGPSMessage = (TextView)vwParkCar.findViewById(R.id.txtGPSMessage);
		        	TextView txtGPSAccuracy = (TextView)vwParkCar.findViewById(R.id.txtAccuracy);
		        	TextView txtFiller = (TextView)vwParkCar.findViewById(R.id.lblFiller3);
		        	
		        	txtGPSAccuracy.setText(getGPSAccuracy());
		        	
		        	Button btnPark = (Button)vwParkCar.findViewById(R.id.btnParkCar);
		        	
		        	// Parking is allowed only with nonzero coordinates and accuracy within the
		        	// limit. For example, a 40 m fix passes a 50 m limit and a 60 m fix does not.
		        	if ((dblLatitude != 0) && (dblLongitude != 0) && (currentLocation.getAccuracy() <= intGPSAccuracy)){
		        		txtFiller.setVisibility(View.GONE);
		        		txtGPSMessage.setVisibility(View.GONE);
		        		btnPark.setEnabled(true);
		        		showStaticMap();
		        		btnPark.setText(getResources().getString(R.string.parkcar_parknow));
		        		progressBar.setVisibility(View.GONE);
		        	}
		        	else
		        	{
		        		txtFiller.setVisibility(View.VISIBLE);
		        		txtGPSMessage.setVisibility(View.VISIBLE);
		        		btnPark.setEnabled(false);
		        		hideStaticMap();
		        		btnPark.setText("");
		        		progressBar.setVisibility(View.VISIBLE);
		        	}
	        	} catch (Exception ex) {	        		
	        	}

	        }

	        @Override
	        public void onProviderDisabled(String provider) {}

	        @Override
	        public void onProviderEnabled(String provider) {}

	        @Override
	        public void onStatusChanged(String provider, int status, Bundle extras) {}
	        
	        
	    };
	    
	    // The network provider gives an early rough fix and GPS a finer one; both feed the same
	    // listener. A failure here, such as a SecurityException while permission is not yet
	    // granted, is ignored and retried in onResume.
	    try {
		    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	    } catch (Exception ex) {}
	    
        return vwParkCar;
    }

	/**
	 * Loads the map only when it is hidden, so repeated fixes do not reload it. The centre is the
	 * position at the moment the map becomes visible.
	 */
	public void showStaticMap() {
		
		String strImageURL;
		
		ImageView imgStaticMap = (ImageView)vwParkCar.findViewById(R.id.imgParkMap);
		
		if (imgStaticMap.getVisibility() == View.GONE){
		
			strImageURL = Utilities.getLargeStaticMapURL(dblLongitude, dblLatitude);
		
			// Assign the image to the imageview
			imgStaticMap.setVisibility(View.VISIBLE);
			imgStaticMap.setTag(strImageURL);
			imgLoader.clearCache();
			imgLoader.DisplayImage(strImageURL, this.getActivity(), imgStaticMap);
		}
		
	}
	
	public void hideStaticMap() {
		ImageView imgStaticMap = (ImageView)vwParkCar.findViewById(R.id.imgParkMap);
		imgStaticMap.setVisibility(View.GONE);
	}

	
	/**
	 * Splits the stored minutes back into hours and minutes for a 24-hour picker. For example, 90
	 * becomes 1 hour 30 minutes, and 0 opens at 00:00.
	 */
	public void displayTimePickerDialog() {
		
		// Create and show a TimePickerDialog preset to the current meter time
		int intMeterHourMinutes = intMeterTime % 60;
		int intMeterHoursTime = (intMeterTime - intMeterHourMinutes) / 60;
		Log.v("MeterTime", String.valueOf(intMeterTime));
		TimePickerDialog timePickerDialog = new TimePickerDialog(context, mTimeSetListener, intMeterHoursTime, intMeterHourMinutes, true);
		timePickerDialog.setTitle("");
	    timePickerDialog.show();
	    
	}

	/**
	 * Formats the current fix accuracy in the user's unit and, as a side effect, rewrites the GPS
	 * message with the limit. The unit setting defaults to metric if the database cannot be read.
	 */
	private String getGPSAccuracy(){
		
		String strAcc = "";
		Float fltAccuracy;
		Boolean blnMetric = true;
		
		// Check to see if user selected metric or imperial
		DataBaseHelper objDB = new DataBaseHelper(context);
		try {
			objDB.createDataBase();
			objDB.openDataBase();
			blnMetric = objDB.getMetricValue();
			objDB.close();
		} catch (IOException e) {}
		
		try{
			
			TextView txtGPSMessage = (TextView)vwParkCar.findViewById(R.id.txtGPSMessage);
			
			fltAccuracy = currentLocation.getAccuracy();
			
			if (blnMetric){
			
				txtGPSMessage.setText(
							getResources().getString(R.string.parkcar_gpsmessage1) + 
							" " + 
							intGPSAccuracy.toString() +
							" " +
							getResources().getString(R.string.parkcar_gpsmessage2));
			
				// Above 1000 m, accuracy is shown in kilometres. For example, 1500 m becomes 1.5
				// before the decimal pattern from resources is applied.
				if (fltAccuracy > 1000)
				{
					strAcc = roundTwoDecimals(fltAccuracy/1000) + getResources().getString(R.string.parkcar_kilometers);
				}
				else
				{
					strAcc =  roundTwoDecimals(fltAccuracy) + getResources().getString(R.string.parkcar_meters);
				}
			}
			else
			{
				// Converts metres to miles as metres / 1000 / 1.6. For example, 80 m gives 0.05
				// mi, which shows as 88 yards. The limit in the message is still the metre value.
				fltAccuracy = (fltAccuracy/1000) / 1.6f;
				
				txtGPSMessage.setText(
						getResources().getString(R.string.parkcar_gpsmessageimperial1) + 
							" " +
							intGPSAccuracy.toString() +
							" " +
							getResources().getString(R.string.parkcar_gpsmessageimperial2));

			
				if (fltAccuracy < 1)
				{
					// Show accuracy in yards
					strAcc =  roundTwoDecimals(fltAccuracy * 1760) + getResources().getString(R.string.parkcar_yards);
				}
				else
				{
					// Show accuracy in miles
					strAcc =  roundTwoDecimals(fltAccuracy) + getResources().getString(R.string.parkcar_miles);
				}
								
			}
			
			
		} catch (Exception ex){}
		
		// Adds the label even if formatting failed, in which case only the label is returned.
		try{
		strAcc = getResources().getString(R.string.parkcar_currentgpsaccuracy) + " " + strAcc;} catch (Exception ex){}
		
		
		return strAcc;		

	}

	/**
	 * The rounding pattern comes from string resources, so it can differ by locale.
	 */
	private String roundTwoDecimals(double d) {
    	DecimalFormat twoDForm = new DecimalFormat(getResources().getString(R.string.parkcar_decimalformat));
    	return twoDForm.format(d);
    }
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Stop listening for GPS updates
		lm.removeUpdates(locationListener);

	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        try {
		    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	    } catch (Exception ex) {}
	}

    /**
     * Reads the form, saves a row stamped with the current time as epoch milliseconds in text, and
     * then disables parking again until a fresh fix qualifies. The alarm is set only after the row
     * is saved and the database closed. An IOException skips the toast, the reset and the alarm.
     */
    private void parkCar() {

	    // Get the database so that we can add the parkade
		DataBaseHelper objDB = new DataBaseHelper(context);
		
		// Load data from the screen
		LoadData();
		
		try
		{
			objDB.createDataBase();
			objDB.openDataBase();
			
			long lngCurrentTime = new Date().getTime();
			strParkedTime = String.valueOf(lngCurrentTime);
			
			// Save to database
			objDB.insertIntoDataBase(strParkadeDescription, intMeterTime, strParkedTime, dblLongitude, dblLatitude);
			Toast.makeText(context, getResources().getString(R.string.parkcar_savedlocation), Toast.LENGTH_SHORT).show();
			
			// Change the state of the button
  			Button btnPark = (Button)vwParkCar.findViewById(R.id.btnParkCar);
			
			btnPark.setEnabled(false);
    		hideStaticMap();
    		btnPark.setText("");
    		
    		progressBar.setVisibility(View.VISIBLE);
			
			objDB.close();
			
			MeterExpirationAlarm alarm = new MeterExpirationAlarm(context);
			alarm.setAlarm();
						
		} catch (IOException e){ }

}
    
/**
 * Copies the description into strParkadeDescription for parkCar to save; the padded minute and
 * second strings are not stored anywhere.
 */
private void LoadData() {
		
		String strMins = "";
		String strSecs = "";
		
		// Get the text for address/description of parking area
		EditText txtParkade = (EditText)vwParkCar.findViewById(R.id.txtParkadeSection);
		strParkadeDescription = txtParkade.getText().toString();
	
		Date dtCurrent = new Date();
		strMins = String.valueOf(dtCurrent.getMinutes());
		strSecs = String.valueOf(dtCurrent.getSeconds());
		
		if (strMins.length() == 1)
			strMins = "0" + strMins;
		
		if (strSecs.length() == 1)
			strSecs = "0" + strSecs;
		
		
	}
    
    /**
     * The dialog cannot be dismissed by back or outside taps, so only its two buttons clear
     * blnShown. Enable opens the system location settings.
     */
    private void showGPSDisabledAlertToUser(){
    	
    	if (!blnShown){
    		blnShown = true;
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	        alertDialogBuilder.setMessage(getResources().getString(R.string.parkcar_askforgps))
	        .setCancelable(false)
	        .setPositiveButton(getResources().getString(R.string.parkcar_enablegps),
	                new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int id){
	        		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        		blnShown = false;
	        		startActivity(intent);
	            }
	        });
	        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.parkcar_cancel),
	                new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int id){
	                blnShown = false;
	                dialog.cancel();
	            }
	        });
	        
	        AlertDialog alert = alertDialogBuilder.create();
	        alert.show();
    	}
    	
    }

    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      */
    private boolean isBetterLocation(Location location) {
        
    	// Returns true when there is no fix yet, so the first reading is always kept.
    	if (currentLocation == null) {
            // A new location is always better than no location
            return true;
        }
    	
    	// Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentLocation.getTime();
        // A gap of over a minute, either way, decides the result by time alone.
        boolean isSignificantlyNewer = timeDelta > (1000 * 60);
        boolean isSignificantlyOlder = timeDelta < (-1000 * 60);
        boolean isNewer = timeDelta > 0;

        // If it's been more than a minute since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
        // If the new location is more than a minute older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
	
    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    
	/**
	 * The sensor callbacks do nothing; no sensor listener is registered in this class.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}
	
}
