/*
 * Checks the main car list under Robolectric. Each test builds MainMenuActivity from scratch over
 * the two cars that setUp saves through the AppFixtures helpers. The phone tests read drawn rows,
 * menu choices and the intent that a tap starts. The tests with the large qualifier check the
 * two-pane form, where a tap fills a detail container beside the list instead of starting another
 * activity.
 */
package com.jalneren.carparkerlite;

import static com.jalneren.carparkerlite.AppFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalneren.carparkerlite.listadapters.FindCar_Adapter;
import com.jalneren.carparkerlite.listadapters.FindCar_Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main list on a phone and on a large screen: start, sort and opening a car. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * One clock reading is shared by both cars, so their parked times stay fixed relative to each
     * other.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // With zero meter minutes, this car's time left shows as 0:00.
        addCar("Level 4", 0, now - 120 * MINUTE);
        // A 90-minute meter parked 25.5 minutes ago leaves 64.5 minutes, shown as 1:04. The extra
        // 30 seconds keep that half a minute from either minute boundary, so the few seconds that
        // pass before the list draws can't change the text.
        addCar("Row C", 90, now - 25 * MINUTE - 30000);
    }

    @Test
    public void startShowsTheParkedCarsWithTheirTimeLeft() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());
        // With no saved sort, Row C is the first row, and labels read back with a leading space.
        assertEquals(" Row C", text(list, 0, R.id.txtLabel1));
        assertEquals("1:04 " + main.getString(R.string.lstfindcar_timer), text(list, 0, R.id.txtTimeLeft));
        assertEquals("0:00 " + main.getString(R.string.lstfindcar_timer), text(list, 1, R.id.txtTimeLeft));
        assertNull(main.findViewById(R.id.item_detail_container));
    }

    @Test
    @Config(qualifiers = "large")
    public void startOnALargeScreenShowsTheListBesideAnEmptyDetailPane() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertTrue(main.mTwoPane);
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // In two-pane mode the adapter is told so, and the detail pane starts with a
        // DefaultFragment.
        assertTrue(((FindCar_Adapter) list.getAdapter()).dualPane);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof DefaultFragment);
    }

    @Test
    public void sortFromTheMenuAndFromTheSavedSetting() {
        // SortBy 1 is committed before the activity is built, so the first list already puts Level
        // 4 first.
        RuntimeEnvironment.getApplication().getSharedPreferences(Utilities.getSettingsFileName(), Context.MODE_PRIVATE)
                .edit().putInt("SortBy", 1).commit();
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(" Level 4", firstCar(list));

        shadowOf(main).clickMenuItem(R.id.menu_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the sort dialog gives back the start order with Row C first, and item 1 below
        // matches the saved setting 1.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(" Row C", firstCar(list));
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(" Level 4", firstCar(list));
    }

    @Test
    public void tapOnAPhoneOpensTheFindCarScreen() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Position 0 is Row C, the second car saved, which the extras carry as id "2", with the
        // coordinates that addCar gave it.
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
        // On a phone the tap starts Map_Pager for a result, with dualScreen false.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Map_Pager.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("id"));
        assertEquals(51.5072, intent.getDoubleExtra("latitude", 0), 0);
        assertEquals(-0.1276, intent.getDoubleExtra("longitude", 0), 0);
        assertFalse(intent.getBooleanExtra("dualScreen", true));
    }

    @Test
    @Config(qualifiers = "large")
    public void tapOnALargeScreenMarksTheRowAndOpensTheDetailPane() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        // Position 1 is Level 4, whose id is "1", and the adapter records 2 as its selectedIndex.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals(2, ((FindCar_Adapter) list.getAdapter()).selectedIndex);
        assertEquals("1", main.frgMap.strID);
        assertSame(main.frgMap, main.getSupportFragmentManager().findFragmentById(R.id.item_detail_container));

        // Opening another screen in the pane clears the row mark back to -1.
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertEquals(-1, ((FindCar_Adapter) list.getAdapter()).selectedIndex);
    }

    /**
     * Reads the first adapter item's label, so the order is checked from the data rather than from
     * drawn rows.
     */
    private static String firstCar(ListView list) {
        return ((FindCar_Item) list.getAdapter().getItem(0)).strParkedCars;
    }

    /**
     * The row is a child index of the list view, so only rows that have been drawn can be read.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
