/*
 * Backs a two-tab pager for one car. The constructor builds one map fragment and one compass
 * fragment and gives both the same coordinates, id and dualPane flag. getItem returns these same
 * two instances for positions 0 and 1. The tab count and titles come from the tabs_map string
 * array, with titles upper-cased.
 */
package com.jalneren.carparkerlite.pageadapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalneren.carparkerlite.R;
import com.jalneren.carparkerlite.compassFragment;
import com.jalneren.carparkerlite.mapFragment;

public class FragmentAdapter 
	extends FragmentStatePagerAdapter {

	/**
	 * Static, so each new adapter overwrites the titles shared by every instance.
	 */
	private static String[] CONTENT;

	static final int TAB_MAP = 0;
	static final int TAB_COMPASS = 1;

	mapFragment map;
	compassFragment compass;

	Context context;

	public FragmentAdapter(FragmentManager fm, Context context, Double dblLatitude, Double dblLongitude, String strID, Boolean dualPane) {
		super(fm);
		this.context = context;

		CONTENT = context.getResources().getStringArray(R.array.tabs_map);
		map = new mapFragment(this.context, dualPane);
		map.dblLatitude = dblLatitude;
		map.dblLongitude = dblLongitude;
		map.strID = strID;
		compass = new compassFragment(this.context, dualPane);
		compass.dblLatitude = dblLatitude;
		compass.dblLongitude = dblLongitude;
		compass.strID = strID;
	}

	@Override
	public Fragment getItem(int position) {
		// A position other than the two tab constants gets a new empty Fragment.
		Fragment f = new Fragment();

		switch(position){
		case TAB_MAP: f = map; break;
		case TAB_COMPASS: f = compass; break;
		}

		return f;
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return CONTENT[position].toUpperCase();
	}
}
