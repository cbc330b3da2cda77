// Stand-in for Google Play services (not served here; it needs the Play services app of a device).
package com.google.android.gms.maps;

public class UiSettings {
    private boolean myLocationButtonEnabled, mapToolbarEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
