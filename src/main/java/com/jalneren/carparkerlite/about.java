/*
 * About screen: shows the app's version name, a license link and a linked email label. It also
 * shows a purchase button that opens the app store entry and falls back to the web page. onStart
 * reports a screen view to the application's analytics tracker, and the Up button returns to the
 * main menu.
 */
package com.jalneren.carparkerlite;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class about extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		getActionBar().setTitle(getResources().getString(R.string.about_title));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		String strVersion = "";
		
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package cannot be found, the version label stays empty.
			strVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		TextView lblVersion = (TextView)findViewById(R.id.lblVersionName);
		lblVersion.setText(strVersion);
		
		TextView lblLink = (TextView)findViewById(R.id.lblLink);
		String strText = "<a href=\"http://www.gnu.org/copyleft/gpl.html\";>" + getResources().getString(R.string.about_lblLink) + "</a>";

		lblLink.setText(Html.fromHtml(strText));
		// Without LinkMovementMethod, the HTML link would show but not respond to taps.
		lblLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Add an email link
		TextView txtEmail = (TextView)findViewById(R.id.lblEmail);
		// Turns any email address, web address or phone number in the label into a link.
		Linkify.addLinks(txtEmail, Linkify.ALL);
		
		// Purchase button
		Button btnPurchase = (Button)findViewById(R.id.btnPurchase);

		// If it's a market build then show link to market, or don't show it
		if (!Utilities.isAndroidMarket()) {
			btnPurchase.setVisibility(View.GONE);
		}

		btnPurchase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){

				// If no app handles the market scheme, startActivity throws and the same entry
				// opens as a web page.
				try {
					Uri uri = Uri.parse("market://details?id=com.jalneren.carparker");
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					
					startActivity(goToMarket);
				} catch (Exception ex) {
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.jalneren.carparker");
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					
					startActivity(goToMarket);
				}
			}
		});
		
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  
	  // Get google tracker
	  Tracker t = ((CarParkerLite) this.getApplication()).getTracker(
			  CarParkerLite.TrackerName.APP_TRACKER);

	  // Set screen name.
	  t.setScreenName("About");

	  // Send a screen view.
	  t.send(new HitBuilders.ScreenViewBuilder().build());
	  
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button returns to the main menu
        int id = item.getItemId();

        switch (id) {
        case android.R.id.home:
                Intent intent = new Intent(this, MainMenuActivity.class);
                // CLEAR_TOP reuses the existing main menu and closes the screens above it instead
                // of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
        	break;
        }
    	// Returns true for every item, including ones not handled above.
    	return true;
    }

}
