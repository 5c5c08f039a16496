package com.jalneren.carparkerlite;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Records where the car is parked. It waits for a fix inside the accuracy limit, then saves
 * position, description and meter time and schedules the expiry alarm.
 */
@SuppressLint({ "NewApi", "DefaultLocale" })
public class ParkCar extends FragmentActivity implements SensorEventListener {
	// Request code sent with the fine-location permission request.
	public static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION;
	Location currentLocation;
	Double dblLatitude, dblLongitude;
	String strParkadeDescription, strParkedTime;
	DataBaseHelper objDB = new DataBaseHelper(this);
	LocationManager locationManager;
	LocationListener locationListener;
	Button btnMeterTime;
	ProgressBar progressBar;
	// Meter time in minutes, as a duration. 0 means none was chosen, and the picker then starts at
	// 00:00.
	int intMeterTime = 0;
	Integer intGPSAccuracy;
	Boolean blnShown;
	ImageLoader imgLoader;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parkcar);
		
		blnShown = false;

		// Set Up Ads
		setupAds();

		try {

			objDB.createDataBase();
			objDB.openDataBase();
			if (objDB.hasGPSAccuracy()) {
				// load profile data
				intGPSAccuracy = ((objDB.getGPSAccuracy() + 1) * 25);

			} else {
				// Without a stored setting the limit is 50 metres.
				intGPSAccuracy = 50;
			}
			objDB.close();

		} catch (Exception e) {
			// The same 50 metres when the setting cannot be read.
			intGPSAccuracy = 50;
		}
		// Here, thisActivity is the current activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Both branches make the same request; no rationale is shown first.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            }
        }
		imgLoader = new ImageLoader(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// Set page title
		this.getActionBar().setTitle(
				this.getResources().getString(R.string.parkcar_title));
		// Set to be able to go back to home
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		btnMeterTime = (Button) findViewById(R.id.btnMeterTime);
		btnMeterTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayTimePickerDialog();
			}
		});

		Button button = (Button) findViewById(R.id.btnParkCar);
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean enabled = service
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Asks once on opening; blnShown keeps later calls from stacking dialogs.
		if (!enabled) {
			showGPSDisabledAlertToUser();

		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Checked again on click, because GPS may have been turned off since the screen
				// opened.
				LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
				boolean enabled = service
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (!enabled) {
					showGPSDisabledAlertToUser();
				} else {
					parkCar();

				}
			}

		});

		// the below piece of code establishes a listener for GPS and also the
		// location manager

		// requests location updates (both from the network and GPS)
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				//tests whether GPS is enabled, otherwise asks the user to turn it on
				LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
				if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					showGPSDisabledAlertToUser();
				}
				// A worse reading is ignored, so the coordinates below always come from the best
				// fix kept so far.
				if (isBetterLocation(location)) {
					currentLocation = location;
				}
				// load lat and long global variables with the lat and long from the current location
				dblLatitude = currentLocation.getLatitude();
				dblLongitude = currentLocation.getLongitude();

				// find the status views and display the accuracy
				TextView gps_message = (TextView) findViewById(R.id.txtGPSMessage);
				TextView txtAccuracy = (TextView) findViewById(R.id.txtAccuracy);
				TextView lblFiller3 = (TextView) findViewById(R.id.lblFiller3);
				txtAccuracy.setText(getGPSAccuracy());
				Button button = (Button) findViewById(R.id.btnParkCar);
				//check to see whether we have a lat/long and whether the accuracy is less than that set in the preferences
				if (dblLatitude != 0 && dblLongitude != 0
						&& currentLocation.getAccuracy() <= intGPSAccuracy) {
					lblFiller3.setVisibility(View.GONE);
					gps_message.setVisibility(View.GONE);
					
					button.setEnabled(true);
					// Loads the map only when it is hidden, so repeated good fixes do not refetch
					// it.
					showStaticMap();
					button.setText(ParkCar.this.getResources().getString(
							R.string.parkcar_parknow));
					progressBar.setVisibility(View.GONE);
				} else {
					lblFiller3.setVisibility(View.VISIBLE);
					gps_message.setVisibility(View.VISIBLE);
					//the button needs to be disabled once we get a reading that isnt accurate enough
					button.setEnabled(false);
					hideStaticMap();
					button.setText("");
					progressBar.setVisibility(View.VISIBLE);
				}
				
			}

			@Override
			public void onProviderDisabled(String arg0) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				
			}
		};
		try {
			// Network gives a quick rough fix and GPS a finer one; 0 ms and 0 m ask for every
			// update. If the location permission is missing the call throws and is ignored, and
			// onResume registers again.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		} catch (Exception ex) {
		}

	}

	@Override
    public void onStart() {
		super.onStart();
		Tracker t = ((CarParkerLite) getApplication()).getTracker(
				CarParkerLite.TrackerName.APP_TRACKER);
		t.setScreenName("Park Car");
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

	}

	// shows a static map image of the current location on the main view
    public void showStaticMap(){
    	ImageView img = (ImageView) findViewById(R.id.imgParkMap);
    	//Check to see if already displaying, so we don't reload
        if(img.getVisibility() == View.GONE){
        	// Longitude comes before latitude here.
        	String url = Utilities.getLargeStaticMapURL(dblLongitude,dblLatitude);
    		//Display the image
    		img.setVisibility(View.VISIBLE);
    		img.setTag(url);
	        // Clearing the cache keeps a map of an earlier position from being shown.
	        imgLoader.clearCache();
	        imgLoader.DisplayImage(url, this, img);
	
        }
    }
    
    //function to hide the static map image from the mainview
    public void hideStaticMap(){
    	ImageView img = (ImageView) findViewById(R.id.imgParkMap);
		img.setVisibility(View.GONE);
    }
    
    //displays the time picker dialog for selecting a meter expiry time
    public void displayTimePickerDialog(){
    	// Splits stored minutes for the picker: 95 becomes 1 hour 35 minutes. In 24-hour mode the
    	// most is 23:59, which is 1439.
    	int mMinute = intMeterTime % 60;
		int mHour = intMeterTime / 60;
    	Log.v("MeterTime",String.valueOf(intMeterTime));
    	TimePickerDialog mTimeDialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,
                true);
    	
    	mTimeDialog.setTitle("");
		mTimeDialog.show();
    }
    
    //the listener for the time picker dialog to update the time held in the app based on the user selection
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
    new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			 //show an hour of 0 as "00"
	        String hour;
	        // Only a zero hour is padded, so 1 h 5 min shows as "1:05".
	        if(hourOfDay ==0){
	        	hour="00";
	        }else{
	        	hour = String.valueOf(hourOfDay);
	        }
	        //catch the issue of the minutes beign less then 10 because the string will just have a single digit
	        String minutes;
	        if(minute <10){
	        	minutes = "0" + String.valueOf(minute);
	        }else{
	        	minutes = String.valueOf(minute);
	        }
	        //Update our global time variable to be used later when needing to save to the DB
	        intMeterTime = (hourOfDay*60) + minute;
	        btnMeterTime.setText(hour + ":" + minutes);
			
		}
		
    };

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

    	switch (item.getItemId()) {
	        case android.R.id.home:
	            // Home action button returns to the main menu
	        	Intent upIntent = new Intent(this, MainMenuActivity.class);
	        	// Returns to an existing main menu and drops the activities above it rather than
	        	// stacking a new one.
	        	upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(upIntent);
	            break;
    	}
        // Every item is reported as handled, including ones not matched above.
        return true;
    }
	

	/**
	 * Formats a number with the decimal format from the resources
	 */
	private String roundTwoDecimals(double d) {
		// The pattern comes from resources, so digits and separators can vary by locale.
		DecimalFormat twoDForm = new DecimalFormat(
				getResources().getString(R.string.parkcar_decimalformat));
		return twoDForm.format(d);
	}

	/**
	 * Builds the current GPS accuracy text in metric or imperial units
	 */
	private String getGPSAccuracy() {
		Boolean blnMetric = true;
		
		// Open the database and grab the metric setting
		DataBaseHelper myDbHelper = new DataBaseHelper(this);
		try {
			myDbHelper.createDataBase();
			myDbHelper.openDataBase();
			blnMetric = myDbHelper.getMetricValue();
			myDbHelper.close();
		} catch (IOException ioe) {
		}
		
		// Also rewrites the message naming the required accuracy.
		TextView textView = (TextView) findViewById(R.id.txtGPSMessage);
		
		String decUnit, gpsMessage;
		// Needs currentLocation to be set; the location listener calls this only after assigning
		// it.
		Float fGPSAccuracy = currentLocation.getAccuracy();
		
		if (blnMetric) {
			gpsMessage = this.getResources().getString(
					R.string.parkcar_gpsmessage1)
					+ " "
					+ intGPSAccuracy.toString()
					+ " "
					+ this.getResources().getString(
							R.string.parkcar_gpsmessage2);
			textView.setText(gpsMessage);
			
			// Above 1000 m the value is shown in kilometres: 1500 m gives 1.5.
			if (fGPSAccuracy > 1000) {
				
				decUnit = this.getResources().getString(R.string.parkcar_kilometers);
				fGPSAccuracy = fGPSAccuracy / 1000f;
				return this.getResources().getString(
						R.string.parkcar_currentgpsaccuracy)
						+ " "
						+ roundTwoDecimals(fGPSAccuracy) + decUnit;
				
			} else {
					
				decUnit = this.getResources().getString(
						R.string.parkcar_meters);
				return this.getResources().getString(
						R.string.parkcar_currentgpsaccuracy)
						+ " "
						+ roundTwoDecimals(fGPSAccuracy) + decUnit;
			}
		} else {
			
			gpsMessage = this.getResources().getString(
					R.string.parkcar_gpsmessageimperial1)
					+ " "
					+ intGPSAccuracy.toString()
					+ " "
					+ this.getResources().getString(
							R.string.parkcar_gpsmessageimperial2);
			textView.setText(gpsMessage);
			
			// Metres to miles at 1.6 km per mile. Below one mile it switches to yards: 800 m gives
			// 0.5 mi, which is 880 yd.
			Float fMiles = (fGPSAccuracy / 1000)/1.6f;
			if( fMiles < 1){
				
				decUnit = this.getResources().getString(R.string.parkcar_yards);
				fMiles = fMiles *1760;
				return this.getResources().getString(
						R.string.parkcar_currentgpsaccuracy)
						+ " "
						+ roundTwoDecimals(fMiles) + decUnit;
			}else{
				decUnit = this.getResources().getString(R.string.parkcar_miles);
				return this.getResources().getString(
						R.string.parkcar_currentgpsaccuracy)
						+ " "
						+ roundTwoDecimals(fMiles) + decUnit;
				
			}
			
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// turn off updates when not being viewed

		locationManager.removeUpdates(locationListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

	}

	// passes data to SQLite via DB Helper class
	private void parkCar() {
		// DB SQLite Code
		DataBaseHelper myDbHelper = new DataBaseHelper(this);
		// load data from form into local variables
		LoadData();
		Context context = getApplicationContext();

		// save the parked car to the db
		try {
			// The helper must open before the insert; the alarm below reads this saved row.
			myDbHelper.createDataBase();
			myDbHelper.openDataBase();
			// -- start db code
			Date date = new Date();
			// Parked time is stored as epoch milliseconds in text form.
			strParkedTime = String.valueOf(date.getTime());
			// -- end of db code;
			// important that dblLongitude is the first element in the brackets
			// and dblLatitude is second.
			myDbHelper.insertIntoDataBase(
					strParkadeDescription, intMeterTime,
					strParkedTime, dblLongitude, dblLatitude);
			Toast.makeText(context,
					getResources().getString(R.string.parkcar_savedlocation),
					Toast.LENGTH_SHORT).show();

			// Disables parking again so a second tap cannot save a duplicate before the screen
			// closes.
			Button button = (Button) findViewById(R.id.btnParkCar);
			button.setEnabled(false);
			hideStaticMap();
			button.setText("");
			progressBar.setVisibility(View.VISIBLE);
			myDbHelper.close();
			
			//Schedule the meter expiry notification
			
			MeterExpirationAlarm alarm = new MeterExpirationAlarm(this);
			alarm.setAlarm();
			ParkCar.this.finish();
		} catch (IOException ioe) {

		}

	}

	// LoadData will pull the values from the text box (etc) and store ready to
	// be passed to the SQLite Database
	private void LoadData() {

		EditText txtParkadeSection = (EditText) findViewById(R.id.txtParkadeSection);
		strParkadeDescription = (txtParkadeSection.getText()).toString();

		Date date = new Date();
		String strMinutes = String.valueOf(date.getMinutes());
		String strSeconds = String.valueOf(date.getSeconds());

		if ((strMinutes).length() == 1) {
			strMinutes = "0" + strMinutes;

		}

		if ((strSeconds).length() == 1) {
			strSeconds = "0" + strSeconds;
		}

	}

	private void showGPSDisabledAlertToUser() {
		// Shows a message that GPS is disabled and offers to open the
		// Location Settings menu.
		if (!blnShown) {
			blnShown = true;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder
					.setMessage(
							this.getResources().getString(
									R.string.parkcar_askforgps))
					.setCancelable(false)
					.setPositiveButton(
							this.getResources().getString(
									R.string.parkcar_enablegps),
							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									Intent callGPSSettingIntent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// Reset so the dialog can appear again if GPS is still off
									// after returning from settings.
									blnShown = false;
									startActivity(callGPSSettingIntent);
								}
							});
			alertDialogBuilder.setNegativeButton(this.getResources().getString(
					R.string.parkcar_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							blnShown = false;
							dialog.cancel();
							// Parking cannot work without GPS, so declining leaves the screen.
							ParkCar.this.finish();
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
		// Rules for replacing the current fix: a newer fix wins after one minute and an older one
		// loses after one minute. Otherwise a more accurate fix wins, then a newer one that is no
		// less accurate. Last comes a newer one from the same provider that is at most 200 m less
		// accurate.
		if (currentLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentLocation.getTime();
		// One minute is 60000 ms.
		boolean isSignificantlyNewer = timeDelta > 1000 * 60;
		boolean isSignificantlyOlder = timeDelta < -1000 * 60;
		boolean isNewer = timeDelta > 0;

		// If it's been more than one minute since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than one minute older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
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

	private void setupAds() {
		// Create the adView
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest;
		// Test builds list these devices so they receive test ads.
		if (Utilities.isTest().booleanValue()) {
			// Test builds request ads for the test devices
			adRequest = new AdRequest.Builder()
					.addTestDevice("FBEE0EF34F07D56F2DA5A92848978E41").addTestDevice("100FC9B37B5614F5C68CB19D7DE9E722") // Galaxy
							.addTestDevice("11C77E2E218CA7E2DF8BD8BFF2A01B22") // Nexus 7
							.addTestDevice("B13308E8B14B6059E6F5C3017EB7F41A") // Note
							.addTestDevice("541EC6E8658B93C2490FB978EC7F5617") // Nexus 5
							.build();
		} else {
			adRequest = new AdRequest.Builder().build();
		}
		// Start loading the ad in the background.
		adView.setVisibility(View.VISIBLE);
		adView.loadAd(adRequest);
	}

}
