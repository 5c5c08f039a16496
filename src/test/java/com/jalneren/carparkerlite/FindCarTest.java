/*
 * Drives the main list, Map_Pager and ImageLoader under Robolectric, with StaticMapServer
 * answering map requests and recording them. Fine location is granted, an orientation sensor
 * exists, GPS is on, and the only car is "Row C" with a 60-minute meter. The helpers open that car
 * by clicking the list's first row and building Map_Pager from the intent it started. They read
 * the distance after a GPS fix 0.001° north of the car plus one orientation event, and answer the
 * remove dialog with a chosen button.
 */
package com.jalneren.carparkerlite;

import static com.jalneren.carparkerlite.AppFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalneren.carparkerlite.listadapters.Cars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import staticmap.StaticMapServer;

/** Finding a car: the Map and Compass tabs, removing it once found, and the map images. */
@RunWith(RobolectricTestRunner.class)
public class FindCarTest {

    /**
     * Kept so distanceShown can send an orientation event to whatever listeners the open screen
     * registered.
     */
    private SensorManager sensorManager;

    @Before
    public void setUp() throws Exception {
        StaticMapServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Without an added sensor, getDefaultSensor(TYPE_ORIENTATION) in distanceShown would have
        // nothing to build its event from.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        setGps(true);
        // The only car, so row 0 of the list is always this car, with id 1.
        addCar("Row C", 60, System.currentTimeMillis());
    }

    @Test
    public void findCarShowsTheMapAndTheDistanceInMetresAndYards() throws Exception {
        final Map_Pager pager = openFromTheList();
        ViewPager viewPager = pager.findViewById(R.id.pagerReports);
        assertEquals("MAP", viewPager.getAdapter().getPageTitle(0));
        assertEquals("COMPASS", viewPager.getAdapter().getPageTitle(1));
        // instantiateItem returns page 0's fragment; its view is the ImageView that mapFragment
        // builds and tags with the large map URL.
        final ImageView map = (ImageView) ((mapFragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).getView();
        assertEquals(Utilities.getLargeStaticMapURL(-0.1276, 51.5072), map.getTag());
        // The download runs on ImageLoader's thread pool, so the main thread is run repeatedly
        // until the posted result has set a drawable.
        idleUntil(() -> map.getDrawable() != null);
        assertEquals(500, map.getDrawable().getIntrinsicWidth());

        // 0.001 degrees of latitude north of the car: 111.26 metres, 122.38 yards at 1.6 km a mile.
        assertEquals("111.26 m", distanceShown(pager));
        DataBaseHelper db = openDataBase();
        // Turning metric off is read by the next pager opened, so the same 111.26 m is shown as
        // yards.
        db.updateMetricValue(false);
        db.close();
        assertEquals("122.38 yd", distanceShown(openFromTheList()));
    }

    @Test
    public void findCarKeepsItsCarThroughARotation() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
        ActivityController<Map_Pager> controller = Robolectric.buildActivity(Map_Pager.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        // recreate rebuilds the activity from saved state; the distance and the map tag must still
        // refer to the same car afterwards.
        controller.recreate();
        assertEquals("111.26 m", distanceShown(controller.get()));
        ViewPager viewPager = controller.get().findViewById(R.id.pagerReports);
        assertEquals(Utilities.getLargeStaticMapURL(-0.1276, 51.5072),
                ((mapFragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).getView().getTag());
    }

    @Test
    public void removeAskedOnAPhoneDeletesOnlyOnYes() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Map_Pager pager = openFromTheList(main);
        answerRemove(pager, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, new Cars(pager).objCars.length);
        // After no, the single car remains and the pager is not finishing.
        assertFalse(pager.isFinishing());

        answerRemove(pager, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new Cars(pager).objCars.length);
        assertTrue(pager.isFinishing());
        // Robolectric delivers an activity result only when told, so it is handed over here; the
        // list then shows no rows.
        shadowOf(main).receiveResult(pager.getIntent(), Activity.RESULT_OK, null);
        assertEquals(0, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void removeInTheDetailPaneRefreshesTheList() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_delete_item);
        // Delete with no car open in the pane shows no dialog.
        assertNull("no car is open to remove yet", ShadowAlertDialog.getLatestAlertDialog());
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
        // Runs the work posted by the click, so the car is open in the detail pane before removal.
        idle();
        answerRemove(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
        // After removal the pane is back to DefaultFragment rather than showing the deleted car.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof DefaultFragment);
    }

    @Test
    public void imageLoaderShowsDownloadedMapsAndLeavesFailuresAlone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader loader = new ImageLoader(activity);
        final ImageView map = show(loader, activity, Utilities.getSmallStaticMapURL(1.0, 2.0));
        idleUntil(() -> map.getDrawable() != null);
        // The small map is expected to decode 90 pixels wide, against 500 for the large one.
        assertEquals(90, map.getDrawable().getIntrinsicWidth());
        assertTrue(StaticMapServer.requests.contains(Utilities.getSmallStaticMapURL(1.0, 2.0)));
        // A second call for a URL already loaded is served from memoryCache synchronously, so the
        // drawable is there on return without idling.
        assertNotNull("a shown map comes from memory at once",
                show(loader, activity, Utilities.getSmallStaticMapURL(1.0, 2.0)).getDrawable());

        final String missing = "http://maps.googleapis.com/maps/api/nothing";
        ImageView failed = show(loader, activity, missing);
        // A failed download or an undecodable file makes getBitmap return null, so nothing is
        // posted to the UI thread. The sleep and idle give any posted result time to arrive before
        // the view is checked empty.
        idleUntil(() -> StaticMapServer.requests.contains(missing));
        Thread.sleep(200);
        idle();
        assertNull(failed.getDrawable());

        loader.clearCache();
        // After clearCache the memory entry is gone, so this call starts a new download instead of
        // showing a drawable at once.
        assertNull(show(loader, activity, Utilities.getSmallStaticMapURL(1.0, 2.0)).getDrawable());
        // The maps directory under the cache dir is where getBitmap wrote its files, named by the
        // URL's hash.
        assertEquals(0, activity.getCacheDir().toPath().resolve("maps").toFile().list().length);
    }

    private static ImageView show(ImageLoader loader, Activity activity, String url) {
        ImageView view = new ImageView(activity);
        // The tag must be set before DisplayImage, because a downloaded bitmap is applied only
        // while the tag still equals the URL.
        view.setTag(url);
        loader.DisplayImage(url, activity, view);
        return view;
    }

    private static Map_Pager openFromTheList() {
        return openFromTheList(Robolectric.buildActivity(MainMenuActivity.class).setup().get());
    }

    private static Map_Pager openFromTheList(MainMenuActivity main) {
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Map_Pager.class, intent).setup().get();
    }

    private String distanceShown(Map_Pager pager) {
        // 0.001° of latitude north of the car, reported with 5 m accuracy.
        giveLocation(51.5082, -0.1276, 5);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] {0, 0, 0}).build());
        return ((TextView) pager.findViewById(R.id.txtDistance)).getText().toString().trim();
    }

    private static void answerRemove(Activity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.menu_delete_item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The button's click handler runs, then idle lets the work it posted finish before the
        // caller checks the result.
        dialog.getButton(button).performClick();
        idle();
    }
}
