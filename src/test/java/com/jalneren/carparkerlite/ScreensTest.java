/*
 * Drives the parking screen, the meter reminder, settings and about under Robolectric. Each runs
 * either as its own activity on a phone or inside MainMenuActivity's detail pane with the large
 * qualifier. Settings are written through DataBaseHelper before the screen under test is built.
 * Results are read back from the database, the SortBy preference, the alarm and notification
 * shadows and the latest toast. Every test starts with fine location granted and the local
 * static-map server running.
 */
package com.jalneren.carparkerlite;

import static com.jalneren.carparkerlite.AppFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalneren.carparkerlite.listadapters.Cars;
import com.jalneren.carparkerlite.listadapters.FindCar_Adapter;
import com.jalneren.carparkerlite.listadapters.FindCar_Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import staticmap.StaticMapServer;

/** Parking, the meter reminder, settings and about, as a user reaches them from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // start creates the server only on its first call but sets the proxy properties on every
        // call, so map requests in each test reach the same local server.
        StaticMapServer.start();
    }

    @Test
    public void parkOnPhoneSavesTheCarSchedulesTheReminderAndRefreshesTheList() {
        DataBaseHelper db = openDataBase();
        // Reminders are on with a 15-minute lead, so the alarm should ring 75 minutes into the
        // 90-minute meter set below.
        db.updateNotifyValue(true);
        db.updateNotifyTime(15);
        db.close();
        setGps(true);
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        main.findViewById(R.id.btnPark).performClick();
        // On a phone, Park starts ParkCar for a result. The same intent is handed back to main
        // later to deliver that result.
        Intent parkIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ParkCar park = Robolectric.buildActivity(ParkCar.class, parkIntent).setup().get();
        Button btnPark = park.findViewById(R.id.btnParkCar);
        // Parking stays disabled until a location fix is accurate enough.
        assertFalse(btnPark.isEnabled());

        // A fix with 200 m accuracy is refused and one with 10 m is accepted, after which the map
        // image from the local server is shown.
        giveLocation(51.5072, -0.1276, 200);
        assertFalse(btnPark.isEnabled());
        giveLocation(51.5072, -0.1276, 10);
        assertTrue(btnPark.isEnabled());
        assertEquals(View.VISIBLE, park.findViewById(R.id.imgParkMap).getVisibility());

        park.findViewById(R.id.btnMeterTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 1 hour 30 minutes in the picker becomes a 90-minute meter and the button text 1:30.
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1:30", ((Button) park.findViewById(R.id.btnMeterTime)).getText().toString());
        ((EditText) park.findViewById(R.id.txtParkadeSection)).setText("Joe's lot");
        // The label holds an apostrophe, and the saved item must give it back unchanged after the
        // usual leading space.
        btnPark.performClick();

        assertEquals(app.getString(R.string.parkcar_savedlocation), ShadowToast.getTextOfLatestToast());
        assertTrue(park.isFinishing());
        FindCar_Item car = new Cars(app).objCars[0];
        assertEquals(" Joe's lot", car.strParkedCars);
        assertEquals(Integer.valueOf(90), car.intMeterMinutes);
        // strTimeParked is the parked time in milliseconds, stored as text that may carry spaces,
        // hence the trim before parsing.
        long parked = Long.parseLong(car.strTimeParked.trim());
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // The 90 meter minutes less the 15-minute lead give parked + 75 minutes.
        assertEquals(parked + 75 * MINUTE, shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs());

        // Delivering RESULT_OK to the main screen reloads the list, which now holds the one saved
        // car.
        shadowOf(main).receiveResult(parkIntent, Activity.RESULT_OK, null);
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void parkInTheDetailPaneRefreshesTheListAndOpensTheNewCar() {
        setGps(true);
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        main.findViewById(R.id.btnPark).performClick();
        // In two-pane mode Park opens the parking form in the detail pane, so its views are found
        // through main.
        idle();
        giveLocation(51.5072, -0.1276, 10);
        ((EditText) main.findViewById(R.id.txtParkadeSection)).setText("Row C");
        main.findViewById(R.id.btnParkCar).performClick();
        idle();

        assertEquals(app.getString(R.string.parkcar_savedlocation), ShadowToast.getTextOfLatestToast());
        FindCar_Adapter adapter = (FindCar_Adapter) ((ListView) main.findViewById(android.R.id.list)).getAdapter();
        assertEquals(1, adapter.getCount());
        // The new car is marked in the adapter, and its map fragment replaces the form in the
        // pane.
        assertEquals(1, adapter.selectedIndex);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof Map_Pager_Fragment);
    }

    @Test
    public void parkKeepsTheFiftyMetreLimitWhenTheSettingCannotBeRead() {
        setGps(true);
        // While a folder stands where the database goes, it cannot be opened.
        File database = app.getDatabasePath("carparker.db");
        // A directory at the database path makes opening it fail while create runs. Removing the
        // directory before start lets the rest of the lifecycle go on. Both mkdirs and delete must
        // succeed, or the failure case isn't reached.
        assertTrue(database.mkdirs());
        ActivityController<ParkCar> park = Robolectric.buildActivity(ParkCar.class).create();
        assertTrue(database.delete());
        park.start().resume();
        // A 40 m fix is within the 50 m default, so parking is enabled even though no setting was
        // read.
        giveLocation(51.5072, -0.1276, 40);
        assertTrue(park.get().findViewById(R.id.btnParkCar).isEnabled());
    }

    @Test
    public void parkWithGpsOffAsksToTurnItOn() {
        setGps(false);
        ParkCar park = Robolectric.buildActivity(ParkCar.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.parkcar_askforgps), shadowOf(dialog).getMessage().toString());
        // The positive button of the ask-for-GPS dialog opens the system's location source
        // settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(park).getNextStartedActivity().getAction());
    }

    @Test
    public void meterReminderRingsAtTheLeadTimeWithItsWarning() {
        DataBaseHelper db = openDataBase();
        db.updateNotifyValue(true);
        db.updateNotifyTime(10);
        db.close();
        long parked = System.currentTimeMillis();
        // A 30-minute meter with a 10-minute lead puts the alarm at parked + 20 minutes.
        addCar("Row C", 30, parked);

        new MeterExpirationAlarm(app).setAlarm();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(parked + 20 * MINUTE, alarm.getTriggerAtMs());
        // Rings the alarm by broadcasting the intent saved in its PendingIntent, as the alarm
        // manager would when it fires.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.meterservice_expire10), notification.tickerText.toString());
    }

    @Test
    public void reminderWordsFollowTheLeadTime() {
        // Lead times are paired by index with the words expected for them, so a lead of 0 gives
        // the expired text.
        int[] leadMinutes = {0, 15, 5};
        int[] words = {R.string.meterservice_expired, R.string.meterservice_expire15, R.string.meterservice_expire5};
        DataBaseHelper db = openDataBase();
        db.updateNotifyValue(true);
        for (int i = 0; i < leadMinutes.length; i++) {
            db.updateNotifyTime(leadMinutes[i]);
            // The receiver is called directly with an empty intent. Its words change with the lead
            // time written just before each call, and each result is read as notification id 1.
            new MeterExpireNotification().onReceive(app, new Intent());
            Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
            assertEquals(app.getString(words[i]), notification.tickerText.toString());
        }
        db.close();
    }

    @Test
    public void settingsSaveKeepsEachChoice() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        settings screen = Robolectric.buildActivity(settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((RadioButton) screen.findViewById(R.id.rbImperial)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.chkNotify)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.rdNotify5)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.spnGpsAccuracy)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.spnSortBy)).setSelection(1);
        // The form is set to imperial, reminders with a 5-minute lead, accuracy position 3 and
        // sort position 1.
        screen.findViewById(R.id.btnSave).performClick();

        assertTrue(screen.isFinishing());
        // Four choices land in the database, while the sort order goes to the SortBy preference,
        // so both stores are checked.
        DataBaseHelper db = openDataBase();
        assertFalse(db.getMetricValue());
        assertTrue(db.getNotifyValue());
        assertEquals(5, db.getNotifyTime());
        assertEquals(3, db.getGPSAccuracy());
        db.close();
        assertEquals(1, app.getSharedPreferences(Utilities.getSettingsFileName(), Context.MODE_PRIVATE).getInt("SortBy", 0));
    }

    @Test
    @Config(qualifiers = "large")
    public void settingsInTheDetailPaneSaveAndClose() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        idle();
        ((CheckBox) main.findViewById(R.id.chkNotify)).setChecked(true);
        main.findViewById(R.id.btnSave).performClick();
        idle();

        DataBaseHelper db = openDataBase();
        assertTrue(db.getNotifyValue());
        db.close();
        // Saving in the pane finishes no activity; instead, the pane goes back to a
        // DefaultFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof DefaultFragment);
    }

    @Test
    @Config(qualifiers = "large")
    public void settingsInTheDetailPaneSurviveARotation() {
        ActivityController<MainMenuActivity> main = Robolectric.buildActivity(MainMenuActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        idle();
        // After the activity is recreated, as on a rotation, the pane shows a DefaultFragment
        // rather than the settings form.
        main.recreate();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof DefaultFragment);
    }

    @Test
    public void aboutShowsTheVersionAndLeadsToTheFullVersion() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        about screen = Robolectric.buildActivity(about.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("1.0", ((TextView) screen.findViewById(R.id.lblVersionName)).getText().toString());
        assertEquals(app.getString(R.string.about_lblLink), ((TextView) screen.findViewById(R.id.lblLink)).getText().toString());
        screen.findViewById(R.id.btnPurchase).performClick();
        // The purchase button opens a market link to the full version's package.
        assertEquals("market://details?id=com.jalneren.carparker", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "large")
    public void aboutInTheDetailPane() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        idle();
        // In two-pane mode the about views load in the pane, so they are found through main.
        assertEquals("1.0", ((TextView) main.findViewById(R.id.lblVersionName)).getText().toString());
    }
}
