package com.jalneren.carparkerlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalneren.carparkerlite.listadapters.Cars;
import com.jalneren.carparkerlite.listadapters.FindCar_Item;

import java.io.IOException;

/**
 * The stored cars and the settings. Car cursors hold, in this order: id, description, meter
 * minutes, time parked, longitude, latitude.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "carparker.db";
    private static final String CAR_COLUMNS = "_id, description, meter_minutes, time_parked, longitude, latitude";
    private static final String METRIC = "metric";
    private static final String NOTIFY = "notify";
    private static final String NOTIFY_TIME = "notify_time";
    private static final String GPS_ACCURACY = "gps_accuracy";

    private final Context myContext;
    private SQLiteDatabase myDataBase;

    /**
     * Only keeps the context, so it can be built before an activity has its base context.
     */
    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.myContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cars (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT,"
                + " meter_minutes INTEGER, time_parked TEXT, longitude REAL, latitude REAL)");
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value INTEGER)");
        // Units are metric until changed; nothing inserts this setting first.
        db.execSQL("INSERT INTO settings (name, value) VALUES (?, ?)", new Object[] {METRIC, 1});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Makes the database and its tables when missing. */
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    public void openDataBase() {
        myDataBase = getWritableDatabase();
    }

    public void insertIntoDataBase(String description, int meterMinutes, String timeParked, Double longitude, Double latitude) {
        ContentValues values = new ContentValues();
        values.put("description", description);
        values.put("meter_minutes", meterMinutes);
        values.put("time_parked", timeParked);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        myDataBase.insert("cars", null, values);
    }

    public Cursor getDataBaseInfo() {
        return myDataBase.rawQuery("SELECT " + CAR_COLUMNS + " FROM cars", null);
    }

    /** Order 0 lists the most recently parked first, 1 the oldest first. */
    public Cursor getDataBaseInfo(int order) {
        String direction = (order == 1) ? " ASC" : " DESC";
        return myDataBase.rawQuery("SELECT " + CAR_COLUMNS + " FROM cars ORDER BY CAST(time_parked AS INTEGER)"
                + direction + ", _id" + direction, null);
    }

    public Cursor getDataBaseInfo(String id) {
        return myDataBase.rawQuery("SELECT " + CAR_COLUMNS + " FROM cars WHERE _id = ?", new String[] {id});
    }

    public void deleteFromDataBase(String id) {
        myDataBase.delete("cars", "_id = ?", new String[] {id});
    }

    public void updateParkedTime(String id, String time) {
        myDataBase.execSQL("UPDATE cars SET time_parked = ? WHERE _id = ?", new Object[] {time, id});
    }

    public void updateMeterTime(String id, int minutes) {
        myDataBase.execSQL("UPDATE cars SET meter_minutes = ? WHERE _id = ?", new Object[] {minutes, id});
    }

    public void resetMeterTime(String id) {
        updateMeterTime(id, 0);
    }

    /**
     * The wall-clock milliseconds of the next meter warning: the earliest parked time + meter
     * minutes - lead time still ahead of now, over the cars with a meter. 0 when none is ahead or
     * the reminder is off.
     */
    public long getNextNotification() {
        long next = 0;
        if (!getNotifyValue()) return next;
        long now = System.currentTimeMillis();
        int intLeadMinutes = getNotifyTime();
        for (FindCar_Item car : new Cars(myContext).objCars) {
            if (car.intMeterMinutes <= 0) continue;
            car.convertToDate();
            long warning = car.dtTimeParked.getTime() + (car.intMeterMinutes - intLeadMinutes) * 60000L;
            if (warning > now && (next == 0 || warning < next)) next = warning;
        }
        return next;
    }

    public Boolean getMetricValue() {
        return getSetting(METRIC, 1) == 1;
    }

    public void updateMetricValue(boolean metric) {
        putSetting(METRIC, metric ? 1 : 0);
    }

    public boolean hasNotifyValue() {
        return hasSetting(NOTIFY);
    }

    /** Stores the reminder as off. */
    public void insertNotifyValue() {
        insertSetting(NOTIFY, 0);
    }

    public boolean getNotifyValue() {
        return getSetting(NOTIFY, 0) == 1;
    }

    public void updateNotifyValue(boolean notify) {
        putSetting(NOTIFY, notify ? 1 : 0);
    }

    public boolean hasNotifyTime() {
        return hasSetting(NOTIFY_TIME);
    }

    /** Stores a lead time of 0 minutes: the warning comes when the meter runs out. */
    public void insertNotifyTime() {
        insertSetting(NOTIFY_TIME, 0);
    }

    public int getNotifyTime() {
        return getSetting(NOTIFY_TIME, 0);
    }

    public void updateNotifyTime(int minutes) {
        putSetting(NOTIFY_TIME, minutes);
    }

    public boolean hasGPSAccuracy() {
        return hasSetting(GPS_ACCURACY);
    }

    /** Stores the accuracy spinner's position 1. */
    public void insertGPSAccuracy() {
        insertSetting(GPS_ACCURACY, 1);
    }

    public int getGPSAccuracy() {
        return getSetting(GPS_ACCURACY, 1);
    }

    public void updateGPSAccuracy(int position) {
        putSetting(GPS_ACCURACY, position);
    }

    private boolean hasSetting(String name) {
        return DatabaseUtils.queryNumEntries(myDataBase, "settings", "name = ?", new String[] {name}) > 0;
    }

    /** A stored setting, or its default while it is not stored. */
    private int getSetting(String name, int defaultValue) {
        Cursor cursor = myDataBase.rawQuery("SELECT value FROM settings WHERE name = ?", new String[] {name});
        int value = cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        cursor.close();
        return value;
    }

    private void insertSetting(String name, int value) {
        myDataBase.execSQL("INSERT OR IGNORE INTO settings (name, value) VALUES (?, ?)", new Object[] {name, value});
    }

    private void putSetting(String name, int value) {
        myDataBase.execSQL("INSERT OR REPLACE INTO settings (name, value) VALUES (?, ?)", new Object[] {name, value});
    }
}
