/*
 * Fills an about screen: it inflates the about layout, shows the installed version name, turns the
 * licence label into a tappable HTML link and the email label into links, and wires the purchase
 * button to open a store listing, falling back to a web address when the store-scheme intent
 * throws.
 */
package com.jalneren.carparkerlite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class aboutFragment extends Fragment {
	
	View vwAbout;
	Context context;
	
	public aboutFragment() {
	}
	
	/**
	 * The stored context is replaced by getActivity in onCreateView before it is used.
	 */
	public aboutFragment(Context context) {
		this.context=context;
	}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			vwAbout = inflater.inflate(R.layout.about, container, false);

			PackageInfo pInfo;
			// Stays empty if the package lookup throws, so the version label then shows empty
			// text.
			String version = "";
			
			TextView about_lblVersionName= (TextView) vwAbout.findViewById(R.id.lblVersionName);
			TextView about_lblLink= (TextView) vwAbout.findViewById(R.id.lblLink);
			TextView about_lblEmail= (TextView) vwAbout.findViewById(R.id.lblEmail);
			Button about_btnPurchase = (Button) vwAbout.findViewById(R.id.btnPurchase);
	        
	        try {
	        	
	        	context = getActivity();
	            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	            version = pInfo.versionName;
	            
	        } catch (PackageManager.NameNotFoundException e) {
	        } 
	        
	        about_lblVersionName.setText(version);
	        
	        about_lblLink.setText((Html.fromHtml("<a href=\"http://www.gnu.org/copyleft/gpl.html\";>" + getResources().getString(R.string.about_lblLink) + "</a>")));
	        // Without LinkMovementMethod the anchor built by Html.fromHtml is shown but does not
	        // respond to taps.
	        about_lblLink.setMovementMethod(LinkMovementMethod.getInstance());
	        
	        // Linkify.ALL turns email addresses and other recognised patterns in the label's text
	        // into links.
	        Linkify.addLinks(about_lblEmail, Linkify.ALL);
	        
	        
	        about_btnPurchase.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The store-scheme intent is tried first; if startActivity throws, for example
					// when no app handles the scheme, the catch opens the same listing over https
					// instead.
					try {

						Uri uri = Uri.parse("market://details?id=com.jalneren.carparker");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

					}

					catch (Exception e) {

						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.jalneren.carparker");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

					}
					
				}
			});

			return vwAbout;
			}
}
