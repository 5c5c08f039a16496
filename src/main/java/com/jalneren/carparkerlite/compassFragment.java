/*
 * Shows an arrow pointing toward a stored car position and the distance to it, refreshed as the
 * phone turns. onCreateView reads the unit setting from DataBaseHelper, asks for fine location,
 * offers GPS settings when GPS is off, and subscribes to GPS and network fixes. MyLocationListener
 * keeps the best fix and copies its coordinates into dblMyLatitude and dblMyLongitude. Each
 * orientation-sensor event then recomputes the distance text and rotates the arrow by the azimuth
 * plus the bearing to the car. onPause drops the sensor and location listeners and onResume adds
 * them back.
 */
package com.jalneren.carparkerlite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;

public class compassFragment extends Fragment implements SensorEventListener{
	public compassFragment() {
	}

	View view;
	private SensorManager sensorManager;
	private Sensor sensorOrientation;
	/**
	 * Azimuth in whole degrees from the last two orientation events; the arrow animates from the
	 * older value to the newer one.
	 */
	private float				oldAzimuth		= 0;
	private float				myAzimuth		= 0;
	private TextView lblDistance;
	private TextView txtDistance;
	/**
	 * Car position used as the destination for distance and bearing; 0.0 until it is assigned or
	 * restored from saved state.
	 */
	public Double dblLatitude=0.0;
	public Double dblLongitude=0.0;
	/**
	 * This phone's position taken from the kept fix; both at 0.0 is read by getDistance as no fix
	 * yet.
	 */
	private Double dblMyLatitude=0.0;
	private Double dblMyLongitude=0.0;
	public String strID = "0";
	/**
	 * Keeps this default of metric when the database read throws.
	 */
	private boolean blnMetric = true;
	private boolean blnSendCar = false;
	/**
	 * In landscape this flips the sign of the 90-degree correction in calcDirectionOffset.
	 */
	private boolean dualScreen = false;
	Context context;


	/**
	 * Best fix so far as judged by isBetterLocation; null until the first fix arrives.
	 */
	private Location	currentLocation;
	private LocationManager	locationManager;
	private LocationListener	locationListener;

	/**
	 * The context is replaced in onCreateView, while the dual-screen flag survives recreation
	 * through onSaveInstanceState.
	 */
	public compassFragment(Context context, Boolean dualScreenI) {
		this.context=context;
		dualScreen=dualScreenI;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.locatecar, container, false);
		// A fragment the system recreates has no context from the constructor, and gets its car
		// back from the state saved below.
		context = getActivity();
		// Keys match those written in onSaveInstanceState; restored values override what the
		// constructor set.
		if (savedInstanceState != null) {
			dblLatitude = savedInstanceState.getDouble("latitude");
			dblLongitude = savedInstanceState.getDouble("longitude");
			dualScreen = savedInstanceState.getBoolean("dualScreen");
		}

		// Both branches make the same asynchronous request; this method carries on without waiting
		// for the answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.ACCESS_FINE_LOCATION)) {

					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

				} else {

					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

				}
			}
		}

		// Any exception during setup is swallowed, and the view is returned with whatever was set
		// before the failure.
		try {

			try {

				DataBaseHelper objDB = new DataBaseHelper(context);

				objDB.createDataBase();
				objDB.openDataBase();

				// On IOException blnMetric keeps its default of true.
				blnMetric = objDB.getMetricValue();

				objDB.close();

			} catch (IOException e) {
			}

			//Is location enabled on this phone?
			LocationManager mlocManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
			// The dialog only offers a way to the settings screen; setup continues whether or not
			// GPS is on.
			if (!mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
			{

				showGPSDisabledAlertToUser();

			}

			lblDistance = (TextView)view.findViewById(R.id.lblDistance);
			lblDistance.setText(getResources().getString(R.string.locatecar_distancetocar) + " ");
			txtDistance = (TextView)view.findViewById(R.id.txtDistance);
			// Placeholder until the first sensor event writes a distance.
			txtDistance.setText(" " + getResources().getString(R.string.locatecar_acquiringlocation));

			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			// The first value of this sensor's events is the azimuth read in onSensorChanged.
			sensorOrientation = sensorManager
					.getDefaultSensor(Sensor.TYPE_ORIENTATION);

			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationListener = new MyLocationListener();

			// A minimum time and distance of 0 deliver every fix from both providers;
			// MyLocationListener filters them.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

		} catch (Exception e) {

		}
		return view;
	}

	/**
	 * Decides whether a new fix replaces currentLocation. A fix over a minute newer is taken and
	 * one over a minute older is dropped; otherwise a more accurate fix wins, then a newer fix no
	 * less accurate, then a newer fix at most 200 m less accurate from the same provider. Example:
	 * a network fix 30 s newer at 50 m against a GPS fix at 20 m gives accuracyDelta 30 from a
	 * different provider, so it is rejected.
	 */
	private boolean isBetterLocation(Location location) {
		if (currentLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > 1 * 60 * 1000;
		boolean isSignificantlyOlder = timeDelta < -1 * 60 * 1000;
		boolean isNewer = timeDelta > 0;

		// If it's been more than a minute since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than a minute older, it must be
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

	/**
	 * Two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Request code passed along with the permission request.
	 */
	public static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION;

	/**
	 * The dialog cannot be dismissed without a choice: the user either opens the location settings
	 * or cancels.
	 */
	private void showGPSDisabledAlertToUser(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(getResources().getString(R.string.locatecar_askforgps))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.locatecar_enablegps),
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}
						});
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.locatecar_cancel),
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Only the car position and dual-screen flag are saved; the phone's fix and the unit setting
	 * are rebuilt in onCreateView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("latitude", dblLatitude);
		outState.putDouble("longitude", dblLongitude);
		outState.putBoolean("dualScreen", dualScreen);
	}

	@Override
	public void onResume() {
		super.onResume();
		// SENSOR_DELAY_GAME delivers frequent events, and each one redraws both the distance and
		// the arrow.
		sensorManager.registerListener(this, sensorOrientation,
				SensorManager.SENSOR_DELAY_GAME);

		// Without the permission the request throws; the fix starts on the resume after it is granted.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops sensor and location callbacks while paused; onResume registers both again.
		sensorManager.unregisterListener(this);

		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Every fix refreshes the accuracy label and own coordinates from currentLocation, so a
	 * rejected fix redisplays the kept one; the distance text only changes on the next sensor
	 * event.
	 */
	public class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (isBetterLocation(location))
				currentLocation = location;
			TextView txtAccuracy = (TextView) view.findViewById(R.id.txtAccuracy);
			txtAccuracy.setText(" " + formatDistance(currentLocation.getAccuracy()));


			dblMyLatitude = currentLocation.getLatitude();
			dblMyLongitude = currentLocation.getLongitude();

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		oldAzimuth = myAzimuth;
		// Rounded to whole degrees before use as an animation angle.
		myAzimuth = Math.round(event.values[0]);

		// This local lookup shadows the field of the same name.
		TextView txtDistance = (TextView)view.findViewById(R.id.txtDistance);
		txtDistance.setText(" " + getDistance());
		rotateAnimation();
	}

	/**
	 * Converts a metre value for display: metres below 1000, otherwise kilometres, or for imperial
	 * units yards below one mile, otherwise miles, using 1.6 km per mile and 1760 yards per mile.
	 * Here it formats the fix accuracy.
	 */
	private String formatDistance(float distanceMeters){
		String strDistance = "";

		if (blnMetric==true)
		{
			if (distanceMeters < 1000){
				strDistance = roundTwoDecimals(distanceMeters) + " " + getResources().getString(R.string.parkcar_abv_meters);
			}
			else
			{
				//convert distance to kilometres
				strDistance = roundTwoDecimals(distanceMeters / 1000) + " " + getResources().getString(R.string.parkcar_abv_kilometers);
			}
		}
		else
		{
			//convert distance to miles
			float distanceMiles = (distanceMeters / 1000) / 1.6f;

			if (distanceMiles < 1)
			{
				strDistance = roundTwoDecimals(distanceMiles * 1760) + " " + getResources().getString(R.string.parkcar_abv_yards);
			}
			else
			{
				strDistance = roundTwoDecimals(distanceMiles)  + " " + getResources().getString(R.string.parkcar_abv_miles);
			}
		}

		return strDistance;
	}

	/**
	 * Straight-line distance from the phone's fix to the car via Location.distanceTo, formatted in
	 * the chosen units. Example: 850 m is 0.85 km, under 1, so it is shown as metres; in imperial
	 * it is 0.53125 mi, under 1, so 935 yards.
	 */
	private String getDistance() {
		Location locationA = new Location("1");
		Location locationB = new Location("2");
		locationA.setLongitude(dblMyLongitude);
		locationA.setLatitude(dblMyLatitude);
		locationB.setLongitude(dblLongitude);
		locationB.setLatitude(dblLatitude);

		Float distanceInMeters = locationA.distanceTo(locationB);
		Float distanceInKilometers = distanceInMeters / 1000;

		String strDistance = "";

		if (blnMetric==true)
		{
			if (distanceInKilometers < 1){
				strDistance = roundTwoDecimals(distanceInKilometers * 1000) + " " + getResources().getString(R.string.parkcar_abv_meters);
			}
			else
			{
				strDistance = roundTwoDecimals(distanceInKilometers) + " " + getResources().getString(R.string.parkcar_abv_kilometers);
			}
		}
		else
		{
			Float distanceInMiles = distanceInKilometers / 1.6f;

			if (distanceInMiles < 1)
			{
				strDistance =  roundTwoDecimals(distanceInMiles * 1760) + " " + getResources().getString(R.string.parkcar_abv_yards);
			}
			else
			{
				strDistance = roundTwoDecimals(distanceInMiles) + " " + getResources().getString(R.string.parkcar_abv_miles);
			}
		}

		// Both coordinates at 0 means no fix has been stored yet, so the computed string is
		// replaced by the acquiring message.
		if (dblMyLongitude == 0 && dblMyLatitude == 0)
		{
			return getResources().getString(R.string.locatecar_acquiringlocation);
		}
		else
		{

			return strDistance;
		}
	}

	/**
	 * Formats with the pattern from resources; if building the format or formatting throws, the
	 * result is an empty string.
	 */
	private String roundTwoDecimals(double d) {
		DecimalFormat twoDForm=null;

		try{

			twoDForm = new DecimalFormat(getResources().getString(R.string.locatecar_decimalformat));
		}
		catch (Exception ex)
		{

		}
		String myDecimal = "";
		try
		{
			myDecimal=twoDForm.format(d);
		}
		catch(Exception ex)
		{

		}
		return myDecimal;
	}

	/**
	 * Bearing from the phone to the car in degrees east of true north, corrected for landscape by
	 * minus 90, or plus 90 with dualScreen. Example: a bearing of 45 at ROTATION_90 gives -45, or
	 * 135 with dualScreen.
	 */
	private Float calcDirectionOffset() {

		Location locationA = new Location("1");
		Location locationB = new Location("2");
		locationA.setLatitude(dblMyLatitude);
		locationA.setLongitude(dblMyLongitude);
		locationB.setLatitude(dblLatitude);
		locationB.setLongitude(dblLongitude);


		Float directionOffset = locationA.bearingTo(locationB);

		int rotation = getActivity().getWindowManager().getDefaultDisplay()
				.getRotation();

		if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && !dualScreen) {
			directionOffset = directionOffset - 90;
		}

		if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && dualScreen) {
			directionOffset = directionOffset + 90;
		}


		return directionOffset;
	}

	private void rotateAnimation() {
		ImageView image = (ImageView) view.findViewById(R.id.image1);

		Float directionOffset = calcDirectionOffset();

		// Subtracting the azimuth from 360 turns the image against the phone's heading, and adding
		// the bearing points it at the car. Example: azimuth 90 with offset 45 ends at 315
		// degrees, pivoting on the image centre.
		RotateAnimation ra = new RotateAnimation(360 - oldAzimuth + directionOffset, 360 - myAzimuth + directionOffset,
				image.getWidth() / 2, image.getHeight() / 2);

		// With fillAfter and a 1 ms duration, the arrow jumps to the final angle and stays there.
		ra.setFillAfter(true);

		ra.setDuration(1);

		ra.setInterpolator(new AccelerateDecelerateInterpolator());

		image.setAnimation(ra);

		// onSensorChanged also sets this before it reads the new azimuth.
		oldAzimuth = myAzimuth;
	}

}
