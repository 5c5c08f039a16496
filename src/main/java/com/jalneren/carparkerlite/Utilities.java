/*
 * Static helpers shared by the app: build flags, two fragment identifiers, number and date
 * formatting, static map image URLs, stream copying, and parsers for date strings with two
 * slashes. The parsers read day/month/year followed by hours and minutes, for example "05/03/2014
 * 9:07", and turn each part into the number form used by Date.
 */
package com.jalneren.carparkerlite;

import android.content.Context;
import android.util.Log;

import com.jalneren.carparkerlite.listadapters.Cars;
import com.jalneren.carparkerlite.listadapters.FindCar_Item;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {
	
	/**
	 * Gates the verbose logging in the date parsers.
	 */
	public static Boolean isTest()
	{
		return false;
	}
	
	public static int FRAGMENT_PARK_CAR = 1;
	public static int FRAGMENT_FIND_CAR = 2;
	
	/**
	 * Decides whether the about screen shows the purchase button.
	 */
	public static Boolean isAndroidMarket()
	{
		return true;
	}
	
	/**
	 * Rewrites every stored car's parked time as epoch milliseconds and saves it.
	 */
	public static void convertAllDatesToEpoch(Context context) {
	
		Cars objCars;

		// Get all the cars
		objCars = new Cars(context);
		
		for (FindCar_Item car : objCars.objCars) {
			car.convertParkedTime();
		}
	}
	
	public static String roundTwoDecimals(Context context, double d) {
    	DecimalFormat twoDForm = new DecimalFormat(context.getResources().getString(R.string.parkcar_decimalformat));
    	return twoDForm.format(d);
    }
	
	public static String convertEpochToFormattedDate(Date dtDate){
		// Uses the device's default locale for the month name and AM/PM.
		String dateFormatted = new SimpleDateFormat("dd-MMM-yyyy h:mm a").format(dtDate);
		return dateFormatted;
	}
	
	/**
	 * Takes longitude first but writes latitude first for both the centre and the marker. The
	 * three map builders differ only in zoom, size and scale; %7C is the encoded bar that
	 * separates the marker style from its position.
	 */
	public static String getSmallStaticMapURL(double dblLongitude, double dblLatitude){
		
		String strImageURL =
    			"http://maps.googleapis.com/maps/api/staticmap?" + "center=" +
    			String.valueOf(dblLatitude) + "," +
    			String.valueOf(dblLongitude) + "&" +
    			"zoom=15&" +
    			"size=90x90&" +
    			"sensor=false";

    	strImageURL = strImageURL + 
    			"&markers=color:green%7C" + 
    			String.valueOf(dblLatitude) + 
    			"," + 
    			String.valueOf(dblLongitude); 
    
    	return strImageURL;
    	
    }
	
	public static String getStaticMapURL(double dblLongitude, double dblLatitude){
		
		String strImageURL =
    			"http://maps.googleapis.com/maps/api/staticmap?" + "center=" +
    			String.valueOf(dblLatitude) + "," +
    			String.valueOf(dblLongitude) + "&" +
    			"zoom=16&" +
    			"size=150x150&" +
    			"sensor=false";

    	strImageURL = strImageURL + 
    			"&markers=color:green%7C" + 
    			String.valueOf(dblLatitude) + 
    			"," + 
    			String.valueOf(dblLongitude); 
    
    	return strImageURL;
    	
    }
	
	/**
	 * scale=2 asks for double-density pixels for the same 250x150 area.
	 */
	public static String getLargeStaticMapURL(double dblLongitude, double dblLatitude){
	
			String strImageURL =
	    			"http://maps.googleapis.com/maps/api/staticmap?" + "center=" +
	    			String.valueOf(dblLatitude) + "," +
	    			String.valueOf(dblLongitude) + "&" +
	    			"zoom=15&" +
	    			"size=250x150&" +
	    			"sensor=false&" + 
	    			"scale=2";
	
	    	strImageURL = strImageURL + 
	    			"&markers=color:green%7C" + 
	    			String.valueOf(dblLatitude) + 
	    			"," + 
	    			String.valueOf(dblLongitude); 
	    
	    	return strImageURL;
	    	
	    }

	/**
	 * Copies in 1 KB chunks until read returns -1. It leaves both streams open, and a failed read or
	 * write goes to the caller, so a part copy is not taken for the whole.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        final int buffer_size=1024;
        byte[] bytes=new byte[buffer_size];
        for(;;)
        {
          int count=is.read(bytes, 0, buffer_size);
          if(count==-1)
              break;
          os.write(bytes, 0, count);
        }
    }
	
	/**
	 * Hours start five characters after the second slash (the four-digit year plus a space) and
	 * run to the next colon. For "05/03/2014 9:07", this reads " 9", which trims to 9. Only the
	 * parse is guarded: a string without two slashes or a colon makes substring throw.
	 */
	public static int getHours(String dtTime){		
		
		// Get the position of the second slash character
		int intLastSlashPos = dtTime.indexOf("/");
		intLastSlashPos = dtTime.indexOf("/", intLastSlashPos + 1);
		String strHours = dtTime.substring(intLastSlashPos + 5, dtTime.indexOf(":", intLastSlashPos + 5)).trim();
		if (Utilities.isTest()) Log.v("getHours", strHours);
		
		int hours;
		try {
			hours = Integer.parseInt(strHours);
		} catch (Exception e) {
			hours = 1;
		}
	
		return hours;
	}

	public static int getMinutes(String dtTime){
		
		// Get the position of the second slash character
		int intLastSlashPos = dtTime.indexOf("/");
		intLastSlashPos = dtTime.indexOf("/", intLastSlashPos + 1);
		// Minutes are the two characters after that colon, so "9:07" gives 7.
		int intStartPosition = dtTime.indexOf(":", intLastSlashPos + 5) + 1;
		
		String strMinutes = dtTime.substring(intStartPosition, intStartPosition + 2).trim();
		if (Utilities.isTest()) Log.v("getMinutes", strMinutes);
		
		int minutes;
		try {
			minutes = Integer.parseInt(strMinutes);
		} catch (Exception e) {
			minutes = 1;
		}
	
		return minutes;
	}

	public static int getMonth(String dtTime){
		
		// Get the position of the first slash character
		int intFirstSlashPosition = dtTime.indexOf("/");	

		String strMonth = dtTime.substring(intFirstSlashPosition + 1, dtTime.indexOf("/", intFirstSlashPosition + 1));
		if (Utilities.isTest()) Log.v("getDate", strMonth);
		
		int month;
		try {
			// Subtracts 1 because Date months start at 0, so "03" gives 2. Text that is not a
			// number gives 1.
			month = Integer.parseInt(strMonth) - 1;
		} catch (Exception e) {
			month = 1;
		}
	
		return month;
	}

	public static int getDate(String dtTime){						       		

		String strDay = dtTime.substring(0, dtTime.indexOf("/")).trim();
		if (Utilities.isTest()) Log.v("getMonth", strDay);

		int day;
		try {
			day = Integer.parseInt(strDay);
		} catch (Exception e) {
			day = 1;
		}
	
		return day;
	}
	
	public static int getYear(String dtTime){
		
		// Get the position of the second slash character
		int intFirstSlashPosition = dtTime.indexOf("/");
		intFirstSlashPosition = dtTime.indexOf("/", intFirstSlashPosition + 1);
		String strYear = dtTime.substring(intFirstSlashPosition + 1, intFirstSlashPosition + 5);
		if (Utilities.isTest()) Log.v("getYear", strYear);

		int year;
		try {
			// Subtracts 1900 because Date stores years from 1900, so 2014 gives 114.
			year = Integer.parseInt(strYear) - 1900;
		} catch (Exception e) {
			year = 1;
		}
	
		return year;
	}
	
	/**
	 * Name of the shared preferences file.
	 */
	public static String getSettingsFileName() {
		String strSettingsFileName = "CarParkerFreePrefsFile";
		
		return strSettingsFileName;
	}

}
