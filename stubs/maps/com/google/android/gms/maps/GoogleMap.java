// Stand-in for the Google Maps library, which no registry here serves: only what BookNowActivity calls.
package com.google.android.gms.maps;

import android.widget.TextView;

import java.util.Locale;

public class GoogleMap {

    private final TextView panel;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap(TextView panel) {
        this.panel = panel;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Moves at once and shows where the map is centred. */
    public void animateCamera(CameraUpdate update) {
        panel.setText(String.format(Locale.US, "Map centred on %.6f, %.6f (zoom %.1f)",
                update.target.latitude, update.target.longitude, update.zoom));
    }
}
