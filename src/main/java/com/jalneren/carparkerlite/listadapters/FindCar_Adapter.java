/*
 * Supplies the rows of the parked-car list. Each constructor loads all cars from the database into
 * an array, passing an ordering code to the helper when one is given, and getView builds every row
 * from that array. A row shows the car's label, number, coordinates, parked time and the meter
 * time left, plus a static map image that ImageLoader fetches from a small or full-size map URL,
 * chosen by dualPane. Count and items come from the array filled at construction, not from
 * ArrayAdapter's own list.
 */
package com.jalneren.carparkerlite.listadapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalneren.carparkerlite.DataBaseHelper;
import com.jalneren.carparkerlite.ImageLoader;
import com.jalneren.carparkerlite.R;
import com.jalneren.carparkerlite.Utilities;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class FindCar_Adapter extends ArrayAdapter {

	Context context;
	Activity activity;
	DataBaseHelper objDB;
	private FindCar_Item[] objCars;
	private LayoutInflater mInflater;
	int intIndex, numRows;
	/**
	 * -1 selects the helper's default query; any value of 0 or above is passed to getDataBaseInfo
	 * as the ordering argument.
	 */
	public int intOrderBy;
	private ImageLoader imgLoader; 
	/**
	 * One-based: getView highlights the row whose position equals selectedIndex - 1, so -1 and 0
	 * highlight nothing.
	 */
	public int selectedIndex = -1;
	/**
	 * When true, getView uses the small map URL and applies the selection highlight; it only
	 * affects rows built after it is set.
	 */
	public boolean dualPane = false;
	
	public FindCar_Adapter(Context context, Activity activity) {
		super(context, 0);
		this.context = context;
		this.activity = activity;
		
		imgLoader = new ImageLoader(activity.getApplicationContext()); 
		// Set before LoadData so that the default, unordered query is used.
		this.intOrderBy = -1; 
		LoadData();
		
		mInflater = LayoutInflater.from(context);
	}

	public FindCar_Adapter(Context context, Activity activity, int intOrderBy) {
		super(context, 0);
		this.context = context;
		this.activity = activity;
		this.intOrderBy = intOrderBy;
		
		imgLoader = new ImageLoader(activity.getApplicationContext()); 
		LoadData();
		
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Fills objCars and numRows using column 0 for the number, 1 for the label, 2 for meter
	 * minutes, 3 for parked time, 4 for longitude and 5 for latitude; label and time get a leading
	 * space, which the epoch parse in getView removes with trim.
	 */
	private void LoadData() {
		objDB = new DataBaseHelper(context);
		// Open the database
		try {
			objDB.createDataBase();
		} catch (IOException ioe) {}
		objDB.openDataBase();
		Cursor cursor;
		
		if (intOrderBy > -1) cursor = objDB.getDataBaseInfo(intOrderBy); else cursor = objDB.getDataBaseInfo();
		numRows = cursor.getCount();
		
		objCars = new FindCar_Item[numRows];

		cursor.moveToFirst();
		for (intIndex = 0; intIndex < numRows; intIndex++) {
			objCars[intIndex] = new FindCar_Item(context);
			objCars[intIndex].strParkedNumber = cursor.getString(0);
			objCars[intIndex].strParkedCars = " " + cursor.getString(1);
			objCars[intIndex].strTimeParked = " " + cursor.getString(3);
			objCars[intIndex].intMeterMinutes = cursor.getInt(2);
			objCars[intIndex].dblLongitude = cursor.getDouble(4);
			objCars[intIndex].dblLatitude = cursor.getDouble(5);
			// Stepping only before the last row leaves the cursor on a valid row after the loop.
			if (intIndex < numRows - 1)
				cursor.moveToNext();
		}
		cursor.close();
		objDB.close();
	}

	/**
	 * The superclass was built with an empty list, so the count must come from the array loaded
	 * here.
	 */
	public int getCount() {
		return numRows;
	}

	public Object getItem(int position) {
		return objCars[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A fresh row is inflated on every call instead of reusing convertView, then filled from
	 * objCars[position].
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Date currDate;
		String strTime;
		Date dtParked = new Date();
	    View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.lst_find_car_new, null);
	    
	    // Get the date parked
		try {
			// A stored time containing '/' is split into date fields by Utilities; any other value
			// is read as epoch milliseconds, and any parse failure falls back to the current time.
			if (objCars[position].strTimeParked.contains("/")) {
				int intDay, intMonth, intYear, intHour, intMinute;
				intDay = Utilities.getDate(objCars[position].strTimeParked);
				intMonth = Utilities.getMonth(objCars[position].strTimeParked);
				intYear = Utilities.getYear(objCars[position].strTimeParked);
				intHour = Utilities.getHours(objCars[position].strTimeParked);
				intMinute = Utilities.getMinutes(objCars[position].strTimeParked);
				dtParked = new java.util.Date();
				dtParked.setDate(1);
				dtParked.setMonth(intMonth);
				dtParked.setYear(intYear);
				// The day goes last, on the 1st of the stored month, so today's day cannot roll it over.
				dtParked.setDate(intDay);
				dtParked.setHours(intHour);
				dtParked.setMinutes(intMinute);
			} else {
				dtParked = new java.util.Date();
				dtParked.setTime(Long.valueOf(objCars[position].strTimeParked.trim()));
			}
		} catch (Exception e) {
			// Date is invalid.
			dtParked = new java.util.Date();
		}

    	// Determine time left before parking meter expires
        currDate = new Date();
        Date dtParkingCutOff;
        Calendar calParkingCutOff = Calendar.getInstance();
        calParkingCutOff.setTime(dtParked);
        calParkingCutOff.add(Calendar.MINUTE, objCars[position].intMeterMinutes);
        dtParkingCutOff = calParkingCutOff.getTime();
        // The meter ends at the parked time plus the meter minutes; the remaining whole minutes
        // are truncated and clamped at 0. Example: parked at 10:00 with 90 minutes, and now it is
        // 10:15, so 75 minutes remain: 75 % 60 = 15 minutes and (75 - 15) / 60 = 1 hour, shown as
        // 1:15.
        Long longDiffInMinutes = (dtParkingCutOff.getTime() - currDate.getTime()) / (60*1000);
        if (longDiffInMinutes < 0) longDiffInMinutes = 0L;
        Long longMinutesLeft = longDiffInMinutes % 60;
        Long longHoursLeft = (longDiffInMinutes - longMinutesLeft) / 60;
        String strHoursLeft = "", strMinutesLeft = "", strTimeLeft;
        strHoursLeft = longHoursLeft.toString();
        // Pads the minutes to two digits, so 5 minutes left is shown as 0:05.
        if (longMinutesLeft < 10) strMinutesLeft = "0";
        strMinutesLeft = strMinutesLeft + longMinutesLeft.toString();
        String imgUrl;
        Log.v("Is Dual Pane??", String.valueOf(dualPane));
        if (dualPane) {
        	imgUrl = Utilities.getSmallStaticMapURL(objCars[position].dblLongitude,objCars[position].dblLatitude);
        } else {
        	imgUrl = Utilities.getStaticMapURL(objCars[position].dblLongitude,objCars[position].dblLatitude); // getting URL string for the map image
        }
        ImageView image = (ImageView) vi.findViewById(R.id.imgStaticMap); // declaring ImageView variable to show the image
        image.setTag(imgUrl);
        imgLoader.DisplayImage(imgUrl, activity, image); // displaying the map image in the image view

	    TextView text = (TextView) vi.findViewById(R.id.txtLabel1);
	    text.setText(objCars[position].strParkedCars);
	    
	    text = (TextView) vi.findViewById(R.id.txtID);
	    text.setText(objCars[position].strParkedNumber);

	    text = (TextView) vi.findViewById(R.id.txtLongitude);
	    text.setText(objCars[position].dblLongitude.toString());
	    
	    text = (TextView) vi.findViewById(R.id.txtLatitude);
	    text.setText(objCars[position].dblLatitude.toString());
	   
	    text = (TextView) vi.findViewById(R.id.txtTimeParked);
	    strTime = Utilities.convertEpochToFormattedDate(dtParked);
	    text.setText(strTime);
	    
	    text = (TextView) vi.findViewById(R.id.txtTimeLeft);
	    strTimeLeft = strHoursLeft + ":" + strMinutesLeft;
	    // Appends the text of the lstfindcar_timer string resource after the h:mm value.
	    strTimeLeft = strTimeLeft + " " + context.getResources().getString(R.string.lstfindcar_timer);
	    Log.v("strTimeLeft", strTimeLeft);
	    text.setText(strTimeLeft);
	
	    // Only in dual-pane mode: the selected row and its label, parked-time and time-left views
	    // are painted the same blue, and every other row is set to white.
	    if (dualPane) {
	    	if (position == selectedIndex-1) {
	    		vi.setBackgroundColor(Color.rgb(51, 181, 229));
	    		TextView label1 = (TextView) vi.findViewById(R.id.txtLabel1);
	    		label1.setBackgroundColor(Color.rgb(51, 181, 229));
	    		TextView timeparked = (TextView) vi.findViewById(R.id.txtTimeParked);
	    		timeparked.setBackgroundColor(Color.rgb(51, 181, 229));
	    		TextView timeleft = (TextView) vi.findViewById(R.id.txtTimeLeft);
	    		timeleft.setBackgroundColor(Color.rgb(51, 181, 229));
	    	} else {
	    		vi.setBackgroundColor(Color.WHITE);
	    	}
	    }
	    
        return vi;
	}
}
