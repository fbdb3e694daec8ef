// Stand-in for Google Play services (not the real library): makes BitmapDescriptors.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
