/*
 * Runs DataBaseHelper and FindCar_Item against the database of each test's fresh Robolectric
 * application, adding cars through AppFixtures with parked times stored as epoch-millisecond
 * strings relative to one captured now. Cars get ids 1, 2 and so on in insertion order, which the
 * tests that load by id depend on. It covers list order, settings defaults and persistence, the
 * next meter warning, meter extension before and after expiry, and rewriting an old text date into
 * epoch milliseconds.
 */
package com.jalneren.carparkerlite;

import static com.jalneren.carparkerlite.AppFixtures.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import com.jalneren.carparkerlite.listadapters.FindCar_Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The stored cars and settings that every job reads, and the stored-car calls built on them. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    /**
     * Taken once per test instance, so every parked time and expected warning in a test is
     * measured from the same moment.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void ordersListMostRecentOrOldestFirst() {
        addCar("an hour ago", 0, now - 60 * MINUTE);
        addCar("two hours ago", 0, now - 120 * MINUTE);
        addCar("just now", 0, now);
        DataBaseHelper db = openDataBase();
        // Order 0 sorts by the parked millis cast to an integer, descending, so the newest car
        // comes first even though it was inserted last.
        assertEquals("just now,an hour ago,two hours ago", descriptions(db.getDataBaseInfo(0)));
        assertEquals("two hours ago,an hour ago,just now", descriptions(db.getDataBaseInfo(1)));
        db.close();
    }

    @Test
    public void settingsHaveDefaultsUntilStored() {
        DataBaseHelper db = openDataBase();
        // Metric reads true because onCreate stores it; the other three settings are absent, so
        // their getters fall back to getSetting's defaults.
        assertTrue(db.getMetricValue());
        assertFalse(db.hasNotifyValue());
        assertFalse(db.getNotifyValue());
        assertFalse(db.hasNotifyTime());
        assertFalse(db.hasGPSAccuracy());

        db.insertNotifyValue();
        db.insertNotifyTime();
        db.insertGPSAccuracy();
        assertTrue(db.hasNotifyValue() && db.hasNotifyTime() && db.hasGPSAccuracy());
        assertFalse(db.getNotifyValue());
        assertEquals(0, db.getNotifyTime());
        assertEquals(1, db.getGPSAccuracy());

        db.updateMetricValue(false);
        db.updateNotifyValue(true);
        db.updateNotifyTime(15);
        db.updateGPSAccuracy(3);
        // Closing and reopening shows that the updates reached the database and were not only held
        // in the helper.
        db.close();
        db = openDataBase();
        assertFalse(db.getMetricValue());
        assertTrue(db.getNotifyValue());
        assertEquals(15, db.getNotifyTime());
        assertEquals(3, db.getGPSAccuracy());
        db.close();
    }

    @Test
    public void nextNotificationIsTheEarliestWarningStillAhead() {
        addCar("runs out in 60", 60, now);
        addCar("runs out in 30", 30, now);
        addCar("ran out", 60, now - 120 * MINUTE);
        addCar("no meter", 0, now);
        DataBaseHelper db = openDataBase();
        // The reminder setting is not stored yet, so it reads as off and the result is 0 even
        // though meters are running.
        assertEquals(0, db.getNextNotification());
        db.updateNotifyValue(true);
        db.updateNotifyTime(10);
        // With a 10-minute lead, the warnings fall at now+50, now+20 and now-70 minutes, and the
        // no-meter car is skipped; now+20 is the earliest still ahead.
        assertEquals(now + 20 * MINUTE, db.getNextNotification());
        db.updateNotifyTime(60);
        // With a 60-minute lead, the warnings fall at now+0, now-30 and now-120 minutes.
        // getNextNotification reads its own later clock, so even now+0 is not ahead, and the
        // result is 0.
        assertEquals(0, db.getNextNotification());
        db.close();
    }

    @Test
    public void addMeterTimeCountsFromNowOnceTheMeterRanOut() {
        addCar("running", 120, now - 100 * MINUTE - 30000);
        addCar("ran out", 60, now - 100 * MINUTE - 30000);
        // Both cars were parked 100.5 minutes ago. Car 1 still has 19.5 of its 120 minutes, so 30
        // is added on top to make 150.
        assertEquals(150, meterAfterAdding30("1"));
        // Car 2's 60 minutes ran out, so it is expected to get 130, the 100 whole minutes already
        // elapsed plus 30, making the meter run 30 minutes from now.
        assertEquals(130, meterAfterAdding30("2"));
    }

    @Test
    public void convertAllDatesToEpochRewritesOldDates() {
        DataBaseHelper db = openDataBase();
        // The parked time is day/month/year hour:minute text, unlike the epoch strings that addCar
        // stores.
        db.insertIntoDataBase("old", 0, "16/12/2025 9:30", 1.0, 2.0);
        db.close();
        Utilities.convertAllDatesToEpoch(RuntimeEnvironment.getApplication());

        FindCar_Item car = new FindCar_Item(RuntimeEnvironment.getApplication());
        car.loadCar("1");
        Calendar parked = Calendar.getInstance();
        parked.setTimeInMillis(Long.parseLong(car.strTimeParked.trim()));
        // The fields are read in the default time zone, so this passes only if the text was
        // converted as local time.
        assertEquals(2025, parked.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, parked.get(Calendar.MONTH));
        assertEquals(16, parked.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, parked.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, parked.get(Calendar.MINUTE));
    }

    private static int meterAfterAdding30(String id) {
        FindCar_Item car = new FindCar_Item(RuntimeEnvironment.getApplication());
        car.loadCar(id);
        car.addMeterTime(30);
        // Reloads after adding so the value checked is the stored one, not the in-memory object's.
        car.loadCar(id);
        return car.intMeterMinutes;
    }

    private static String descriptions(Cursor cursor) {
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) text.append(text.length() > 0 ? "," : "").append(cursor.getString(1));
        cursor.close();
        return text.toString();
    }
}
