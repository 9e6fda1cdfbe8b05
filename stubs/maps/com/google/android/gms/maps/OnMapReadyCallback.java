// Stand-in for the Google Maps library, which no registry here serves: only what BookNowActivity calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
