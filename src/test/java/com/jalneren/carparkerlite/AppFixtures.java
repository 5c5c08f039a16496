package com.jalneren.carparkerlite;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: stored cars, location fixes and running the main thread. */
final class AppFixtures {

    static final long MINUTE = 60000L;

    static void addCar(String description, int meterMinutes, long parkedMillis) {
        DataBaseHelper db = openDataBase();
        db.insertIntoDataBase(description, meterMinutes, String.valueOf(parkedMillis), -0.1276, 51.5072);
        db.close();
    }

    static DataBaseHelper openDataBase() {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        db.openDataBase();
        return db;
    }

    static void setGps(boolean enabled) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** A GPS fix of the given accuracy in metres. */
    static void giveLocation(double latitude, double longitude, float accuracy) {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the background work has shown its result or 5 s have passed. */
    static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
