package com.jalneren.carparkerlite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalneren.carparkerlite.listadapters.FindCar_Adapter;
import com.jalneren.carparkerlite.listadapters.FindCar_Item;

/**
 * The list of parked cars with a control to park. Taps and the park control go to the hosting
 * activity through its Callbacks.
 */
public class MainMenuFragment extends ListFragment {

    /** What the host does for the list; MainMenuActivity.Callbacks is the same contract. */
    public interface Callbacks {
        void onParkCar();
        void onItemSelected(String longitude, String latitude, Integer id);
    }

    private Callbacks mCallbacks;
    public boolean dualPane = false;
    private int intOrderBy = 0;
    private FindCar_Adapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_list, container, false);
        view.findViewById(R.id.btnPark).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallbacks.onParkCar();
            }
        });
        return view;
    }

    /**
     * On a phone the list loads each time it is shown again, so a sort order saved in settings
     * shows on return. On a large screen the activity calls LoadScreen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!dualPane) LoadScreen();
    }

    /** Fills the list in the saved sort order. */
    public void LoadScreen() {
        Refresh(getActivity().getSharedPreferences(Utilities.getSettingsFileName(), Context.MODE_PRIVATE)
                .getInt("SortBy", 0));
    }

    public void Refresh() {
        Refresh(intOrderBy);
    }

    /** Reloads the list: order 0 most recent first, 1 oldest first. */
    public void Refresh(int order) {
        intOrderBy = order;
        adapter = new FindCar_Adapter(getActivity(), getActivity(), order);
        adapter.dualPane = dualPane;
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        select(position);
    }

    public void clearSelections() {
        adapter.selectedIndex = -1;
        adapter.notifyDataSetChanged();
    }

    /** Marks the newest car's row and opens it as a tap would. */
    public void selectMostRecent() {
        select((intOrderBy == 1) ? adapter.getCount() - 1 : 0);
    }

    /** Marks the row in dual pane and hands the car's position and id (as its row shows them) on. */
    private void select(int position) {
        if (dualPane) {
            adapter.selectedIndex = position + 1;
            adapter.notifyDataSetChanged();
        }
        FindCar_Item car = (FindCar_Item) adapter.getItem(position);
        mCallbacks.onItemSelected(car.dblLongitude.toString(), car.dblLatitude.toString(), Integer.valueOf(car.strParkedNumber));
    }
}
