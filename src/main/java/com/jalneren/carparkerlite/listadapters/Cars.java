/*
 * Reads every row of the database helper's default query into an array of FindCar_Item objects.
 * Each item gets its number, label, parked time, meter minutes and coordinates from fixed column
 * positions, and then the cursor and helper are closed.
 */
package com.jalneren.carparkerlite.listadapters;

import android.content.Context;
import android.database.Cursor;

import com.jalneren.carparkerlite.DataBaseHelper;

import java.io.IOException;

public class Cars {

	public FindCar_Item[] objCars;

	public Cars(Context context) {
		DataBaseHelper dbHelper = new DataBaseHelper(context);
		// Open the database
		try {
			dbHelper.createDataBase();
		} catch (IOException ioe) {
		}
		dbHelper.openDataBase();

		Cursor cursor = dbHelper.getDataBaseInfo();
		int numrows = cursor.getCount();
		objCars = new FindCar_Item[numrows];

		cursor.moveToFirst();
		for (int i = 0; i < numrows; i++) {
			objCars[i] = new FindCar_Item(context);
			objCars[i].strParkedNumber = cursor.getString(0);
			objCars[i].strParkedCars = " " + cursor.getString(1);
			objCars[i].strTimeParked = " " + cursor.getString(3);
			objCars[i].intMeterMinutes = cursor.getInt(2);
			objCars[i].dblLongitude = cursor.getDouble(4);
			objCars[i].dblLatitude = cursor.getDouble(5);
			// Stepping only before the last row keeps the cursor on a valid row when the loop
			// ends.
			if (i < numrows - 1)
				cursor.moveToNext();
		}
		cursor.close();
		dbHelper.close();
	}
}
