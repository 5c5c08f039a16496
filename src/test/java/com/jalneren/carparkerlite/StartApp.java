/*
 * Launches the app's launcher activity once under Robolectric, with one car parked and the local
 * static-map server answering map requests. It then prints the visible texts and image sizes of
 * the resulting screen to standard output. The launcher class comes from the package manager, so
 * whatever activity the manifest names is the one started.
 */
package com.jalneren.carparkerlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import staticmap.StaticMapServer;

/**
 * The start: with one car parked, launches the manifest's launcher activity under Robolectric
 * (the app's host here), the static-map stand-in serving the maps, and prints what the screen
 * shows. Run it with: mvn -B -q test -Dtest=StartApp   (a large screen: add -Dlarge=true)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StaticMapServer.start();
        // The -Dlarge=true property selects the large qualifier, and it must be set before the
        // activity is built.
        if (Boolean.getBoolean("large")) RuntimeEnvironment.setQualifiers("large");
        Context context = RuntimeEnvironment.getApplication();
        DataBaseHelper db = new DataBaseHelper(context);
        db.openDataBase();
        // Saves one car with a 90-minute meter, parked 25 minutes ago. In this call longitude
        // comes before latitude.
        db.insertIntoDataBase("Level 2, row C", 90, String.valueOf(System.currentTimeMillis() - 25 * 60000L), -0.1276, 51.5072);
        db.close();

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Forty rounds of draining the main looper, with a 50 ms sleep between them, give work on
        // other threads, such as answers from the local HTTP server, about two seconds to post
        // back before printing.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first, and an invisible view is skipped together with all its
     * children. Buttons and edit texts are TextViews, so they print under their own class names.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("ImageView: " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight() + " image");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
