// Stand-in for the Google Maps library, which no registry here serves: only what BookNowActivity calls.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A plain solid panel in place of the map; the camera's target is written on it. */
public class MapFragment extends Fragment {

    private GoogleMap map;
    private OnMapReadyCallback pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(Color.rgb(200, 230, 201));
        panel.setTextColor(Color.BLACK);
        panel.setGravity(Gravity.CENTER);
        map = new GoogleMap(panel);
        if (pending != null) {
            pending.onMapReady(map);
            pending = null;
        }
        return panel;
    }

    /** Like the real map, calls back later on the main thread: once the panel exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                } else {
                    pending = callback;
                }
            }
        });
    }
}
