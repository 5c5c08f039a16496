package com.jalneren.carparkerlite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The Map tab: a static map of the car's spot. Position and id are assigned by FragmentAdapter.
 */
public class mapFragment extends Fragment {

    public Double dblLatitude = 0.0;
    public Double dblLongitude = 0.0;
    public String strID = "0";

    public mapFragment() {
    }

    public mapFragment(Context context, Boolean dualPane) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment the system recreates gets its car back from the state saved below.
        if (savedInstanceState != null) {
            dblLatitude = savedInstanceState.getDouble("latitude");
            dblLongitude = savedInstanceState.getDouble("longitude");
        }
        ImageView imgMap = new ImageView(getActivity());
        String url = Utilities.getLargeStaticMapURL(dblLongitude, dblLatitude);
        imgMap.setTag(url);
        new ImageLoader(getActivity()).DisplayImage(url, getActivity(), imgMap);
        return imgMap;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("latitude", dblLatitude);
        outState.putDouble("longitude", dblLongitude);
    }
}
