// Stand-in for Google Play services (not the real library): a marker kept in its map's list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> keptIn;
    private LatLng position;

    /** Made by GoogleMap.addMarker; keptIn is the map's list of markers, which already holds this one. */
    public Marker(MarkerOptions options, List<Marker> keptIn) {
        this.position = options.getPosition();
        this.keptIn = keptIn;
    }

    public void remove() {
        keptIn.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
