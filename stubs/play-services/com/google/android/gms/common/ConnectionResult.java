// Stand-in for Google Play services (not served here; it needs the Play services app of a device).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
