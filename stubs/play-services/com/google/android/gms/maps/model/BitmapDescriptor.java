// Stand-in for Google Play services (not served here; it needs the Play services app of a device).
// Remembers which drawable (resource id) or default hue a marker icon was made from.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    public int getResourceId() {
        return resourceId;
    }

    public float getHue() {
        return hue;
    }
}
