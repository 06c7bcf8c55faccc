/*
 * Builds the discovery tab's view: a list whose rows come from the station service through
 * RadioStationAdapter, with the hosting activity as the adapter's context.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Discovery tab: lists every station; the adapter reports a tapped one to the activity.
 */
public class DiscoveryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot makes inflate return the inflated ListView itself rather
        // than the container, which the cast and the return need.
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_discovery, container, false);
        listView.setAdapter(new RadioStationAdapter(getActivity(), R.layout.radio_station,
                RadioStationService.getService().getRadioStations()));
        return listView;
    }
}
