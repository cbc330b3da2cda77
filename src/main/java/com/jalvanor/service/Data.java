package com.jalvanor.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Values shared between screens while the app runs. Connection sets STATUS_ONLINE_NET on every
 * reply; the shipment readers set STATUS_RECVSTATUS and the shop location; trackLocation keeps
 * SAVE_LOCATION_LAT / LONG at the phone's latest fix.
 */
public class Data {
	public static boolean STATUS_ONLINE_NET = false;
	public static String STATUS_RECVSTATUS = "";
	public static String SAVE_SHOP_LOCATION_LAT = "";
	public static String SAVE_SHOP_LOCATION_LONG = "";
	public static String SAVE_LOCATION_LAT = "";
	public static String SAVE_LOCATION_LONG = "";
	/** Milliseconds between two picture checks of ServiceUploadPicture. */
	public static int COMMAND_INTERVAL_IMAGE = 5 * 60 * 1000;
	public static String msg_language = "";

	private static final LocationListener LOCATION_LISTENER = new LocationListener() {
		@Override
		public void onLocationChanged(Location loc) {
			SAVE_LOCATION_LAT = String.valueOf(loc.getLatitude());
			SAVE_LOCATION_LONG = String.valueOf(loc.getLongitude());
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Asks the network and GPS providers for updates of the phone's position, once the location
	 * permission is granted. The one listener replaces its earlier registration on each call.
	 */
	public static void trackLocation(Context context) {
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			lm.requestLocationUpdates(provider, 5000, 10, LOCATION_LISTENER);
			Location loc = lm.getLastKnownLocation(provider);
			if (loc != null) {
				LOCATION_LISTENER.onLocationChanged(loc);
			}
		}
	}
}
