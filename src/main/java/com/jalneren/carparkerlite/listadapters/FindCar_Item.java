/*
 * Holds one parked car's stored fields and reads or rewrites them in the database. loadCar fills
 * the item by id, and convertToDate parses strTimeParked into dtTimeParked. That time may be a
 * text date with '/', a text date with ',' or ':', or epoch milliseconds. convertParkedTime stores
 * the time back as epoch milliseconds, updateParkedTime stamps the current time, and addMeterTime
 * extends the meter; each of these opens and closes its own helper.
 */
package com.jalneren.carparkerlite.listadapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import com.jalneren.carparkerlite.DataBaseHelper;
import com.jalneren.carparkerlite.Utilities;

import java.io.IOException;
import java.util.Date;

public class FindCar_Item {
	
	Context context;
	public String strCarId,strParkedNumber,strParkedCars,strTimeParked;
	public Integer intMeterMinutes;
	public Double dblLongitude,dblLatitude;
    public ImageView imgStaticMap;
    public Date dtTimeParked;

	/**
	 * Defaults are empty strings, zero, zero coordinates and the current time, plus an ImageView
	 * created from the context.
	 */
	public FindCar_Item(Context context) {
		this.strCarId = "";
		this.strParkedNumber = "";
		this.strParkedCars = "";
		this.strTimeParked = "";
		this.intMeterMinutes = 0;
		this.dblLongitude = 0D;
		this.dblLatitude = 0D;
		this.dtTimeParked = new Date();
    	this.imgStaticMap = new ImageView(context);  
    	this.context = context;
	}
	
	public void loadCar(String strCar_Id) {
		DataBaseHelper objDB = new DataBaseHelper(context);
		try {
			objDB.createDataBase();
		} catch (IOException ioe) {		
		}	
		
		// Open the database
		objDB.openDataBase();
		
		// Reads the first matching row with the same column positions as the list loader; strCarId
		// is set to the argument whatever the query returns.
		Cursor cursor = objDB.getDataBaseInfo(strCar_Id);
		if (cursor.getCount() > 0) cursor.moveToFirst();
		this.strCarId = strCar_Id;
		try {
			this.strParkedNumber = cursor.getString(0);
		} catch (Exception e) {}
		this.strParkedCars = " " +  cursor.getString(1);
		this.strTimeParked = " " + cursor.getString(3);
		this.intMeterMinutes = cursor.getInt(2);
		this.dblLongitude = cursor.getDouble(4);
		this.dblLatitude = cursor.getDouble(5);
		
		cursor.close();
		objDB.close();
	}
	
	public void convertParkedTime() {
		convertToDate();
		// The time is stored back as epoch milliseconds, which contains no '/', ',' or ':', so
		// later calls to convertToDate take the numeric branch.
		strTimeParked = String.valueOf(dtTimeParked.getTime());

		DataBaseHelper objDB = new DataBaseHelper(context);
		try {
			objDB.createDataBase();
		} catch (IOException ioe) {		
		}	
		
		// Open the database
		objDB.openDataBase();
		// The row is keyed by strParkedNumber here, while the other updates use strCarId.
		objDB.updateParkedTime(strParkedNumber, strTimeParked);
		objDB.close();
	}
	
	public void updateParkedTime(Boolean blnResetMeter) {
		java.util.Date dtDate;
		dtDate = new Date();
		strTimeParked = String.valueOf(dtDate.getTime());

		DataBaseHelper objDB = new DataBaseHelper(context);
		try {
			objDB.createDataBase();
		} catch (IOException ioe) {		
		}	
		
		// Open the database
		objDB.openDataBase();
		
		objDB.updateParkedTime(strCarId, strTimeParked);
		
		// The helper resets the meter only when asked; intMeterMinutes in memory keeps its value.
		if (blnResetMeter) objDB.resetMeterTime(strCarId);
		
		objDB.close();
	}
	
	public void addMeterTime(int intMinutes) {
		convertToDate(); // Get the parked date
        Date date = new Date();
        Long longDiffInMinutes = (date.getTime() - dtTimeParked.getTime()) / (60*1000);
        // If more minutes have passed than were paid for, the new meter counts from now: elapsed
        // minutes plus the added ones. Otherwise the added minutes extend the current meter.
        // Example: parked 60 minutes ago with 30 paid, adding 20 gives 80, which ends 20 minutes
        // from now; parked 10 minutes ago with 30 paid, adding 20 gives 50.
        if (longDiffInMinutes > intMeterMinutes) intMeterMinutes = (int)((date.getTime() - dtTimeParked.getTime()) / (60*1000)) + intMinutes; else intMeterMinutes = intMeterMinutes + intMinutes;
		DataBaseHelper objDB = new DataBaseHelper(context);
		try {
			objDB.createDataBase();
		} catch (IOException ioe) {		
		}	
		
		// Open the database
		objDB.openDataBase();
		
		objDB.updateMeterTime(strCarId, intMeterMinutes);
		
		objDB.close();
	}

	public void convertToDate() {
		if (strTimeParked.contains("/")) {
			int intDay, intMonth, intYear, intHour, intMinute;
			intDay = Utilities.getDate(strTimeParked);
			intMonth = Utilities.getMonth(strTimeParked);
			intYear = Utilities.getYear(strTimeParked);
			intHour = Utilities.getHours(strTimeParked);
			intMinute = Utilities.getMinutes(strTimeParked);
			dtTimeParked = new java.util.Date();
			dtTimeParked.setDate(1);
			dtTimeParked.setMonth(intMonth);
			dtTimeParked.setYear(intYear);
			// The day goes last, on the 1st of the stored month, so today's day cannot roll it over.
			dtTimeParked.setDate(intDay);
			dtTimeParked.setHours(intHour);
			dtTimeParked.setMinutes(intMinute);
		} else if ((strTimeParked.contains(",")) || (strTimeParked.contains(":"))) { // Its not in epoch format
			try {
				dtTimeParked = new java.util.Date(strTimeParked);
			} catch (Exception e) {
				// Date is invalid
				dtTimeParked = new java.util.Date();
			}
		} else {
			// Any other value is read as epoch milliseconds; trim removes the leading space added
			// on load, and a non-numeric value throws out of this method.
			dtTimeParked = new java.util.Date();
			dtTimeParked.setTime(Long.valueOf(strTimeParked.trim()));
		}		
	}
}
