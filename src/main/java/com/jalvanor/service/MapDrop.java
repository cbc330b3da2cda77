/*
 * Shows a route on a Google map from the device's current position to a drop point, with the drop
 * and shop marked. onCreate reads the drop number, address and detail from the intent, fills the
 * two text fields, obtains the map and applies the saved map type. onResume starts location
 * updates. The listener's first fix posts a "dir" request to the stored service URL. Its reply
 * reaches connectionFinish, and readJson then clears the map and draws the route line, the drop
 * marker and the shop marker. The progress dialog opened in startPOST is shared state: readJson,
 * Drawline and connectionFail close it. loadMaperror, set by a parse or connection failure, stops
 * the route request from being sent.
 */
package com.jalvanor.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONTokener;

public class MapDrop extends Activity implements ConnectionListener {

	private GoogleMap mMap;
	private ProgressDialog dialog;
	private Button bt_selectmap, bt_trafic;
	/**
	 * do_dropno also picks the drop marker icon, whose drawable name is "y" followed by this
	 * value.
	 */
	private String do_dropno, do_Address, do_RouteDetail;
	/**
	 * map_id is the preselected row in the map-type dialog; setMainMap keeps it in step with the
	 * saved type.
	 */
	private int MapZoomLevel = 15, map_id = 0;
	Marker mMarker;
	double lat, lng;
	/**
	 * These four strings are the values stored under the "map" preference. setMainMap maps them to
	 * GoogleMap map types.
	 */
	public static final String STR_NORMAL = "NORMAL"; // 1
	public static final String STR_SATELLITE = "SATELLITE"; // 2
	public static final String STR_TERRAIN = "TERRAIN"; // 3
	public static final String STR_HYBRID = "HYBRID"; // 4
	private String map_main = STR_NORMAL;
	CharSequence[] map_radio;
	LocationManager lm;
	private String lang = "";
	/**
	 * onoff_traffic mirrors the traffic layer state. loadMaperror is set by a parse or connection
	 * failure. firstStart_route limits the route request to one per activity instance.
	 */
	boolean onoff_traffic, loadMaperror, firstStart_route;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_drop);

		lang = Locale.getDefault().getLanguage();

		map_radio = new CharSequence[] { getResources().getString(R.string.normal), getResources().getString(R.string.satellite),
				getResources().getString(R.string.terrain), getResources().getString(R.string.hybrid) };

		EditText address = (EditText) findViewById(R.id.mapdrop_address_editText);
		EditText detail = (EditText) findViewById(R.id.mapdrop_detail_editText);

		try {
			do_dropno = getIntent().getStringExtra("do_dropno");
			do_Address = getIntent().getStringExtra("do_Address");
			do_RouteDetail = getIntent().getStringExtra("do_RouteDetail");
			// An extra that arrives as the literal text "null" is shown as an empty field. A
			// missing extra throws here, and the catch below then skips setUpMapIfNeeded, so mMap
			// stays null.
			if (do_Address.equalsIgnoreCase("null"))
				do_Address = "";
			if (do_RouteDetail.equalsIgnoreCase("null"))
				do_RouteDetail = "";
			address.setText(do_Address);
			detail.setText(do_RouteDetail);
			setUpMapIfNeeded();
		} catch (Exception e) {
			Log.d("debug", "Exception MapDrop onCreate " + e);
		}

		// This runs after setUpMapIfNeeded so the saved map type can be applied. Without a map it
		// returns early.
		setMainMap();

		bt_selectmap = (Button) findViewById(R.id.selectmap_bt);
		if (bt_selectmap != null) {
			bt_selectmap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogMap(MapDrop.this);
				}
			});
		}

		bt_trafic = (Button) findViewById(R.id.mapdrop_traffic_button);
		if (bt_trafic != null) {
			bt_trafic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap flips the traffic layer and the button caption, for example from
					// "Traffic : open" to "Traffic : close" with the localized strings.
					if (!onoff_traffic) {
						bt_trafic.setText(getResources().getString(R.string.traffic) + " : " + getResources().getString(R.string.open));
						mMap.setTrafficEnabled(true);
						onoff_traffic = true;
					} else {
						bt_trafic.setText(getResources().getString(R.string.traffic) + " : " + getResources().getString(R.string.close));
						mMap.setTrafficEnabled(false);
						onoff_traffic = false;
					}
				}
			});
		}
	}

	/**
	 * Builds the "dir" request. start is the current fix, for example 13.75 and 100.5 giving
	 * "13.75,100.5". end is the do_Latitude and do_Longitude extras joined by a comma.
	 */
	private void startConnection(double startLat, double startLng) {

		String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
		String end_lat = getIntent().getStringExtra("do_Latitude");
		String end_long = getIntent().getStringExtra("do_Longitude");
		String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("req", "dir"));
		nameValuePairs.add(new BasicNameValuePair("token", token_id));
		nameValuePairs.add(new BasicNameValuePair("start", startLat + "," + startLng));
		nameValuePairs.add(new BasicNameValuePair("end", end_lat + "," + end_long));
		nameValuePairs.add(new BasicNameValuePair("lang", lang));
		startPOST(URL, nameValuePairs, "dir");
	}

	/**
	 * The dialog opened here stays up until readJson, Drawline's catch or connectionFail cancels
	 * it. param is handed to beforeExcute, and connectionFinish acts only when it sees "dir".
	 */
	private void startPOST(String URL, List<NameValuePair> nameValuePairs, String param) {
		try {
			// Connection dialog
			dialog = drawProgressDialogs(MapDrop.this);
			Connection operate = new Connection(URL, nameValuePairs, Connection.TYPE_CONNECTION_POST);
			operate.listener = MapDrop.this;
			operate.beforeExcute(param);

		} catch (Exception e) {
			Log.d("DEBUG", "e =====" + e);
			e.printStackTrace();
		}
	}

	private void startGET(String URL) {
		try {
			Connection operate = new Connection(URL, null, Connection.TYPE_CONNECTION_GET);
			operate.listener = MapDrop.this;
			operate.beforeExcute("start");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the map first removes the green current-location markers. Then the route, the drop
	 * marker and the shop marker are drawn, in that order. An exception here is shown.
	 */
	private void readJson(String data) {
		try {
			dialog.cancel();
			mMap.clear();
			// listLine draws the route before the markers are added, so the markers sit above the
			// line.
			listLine(data);
			String _lat = getIntent().getStringExtra("do_Latitude");
			String _long = getIntent().getStringExtra("do_Longitude");
			DropPoint(_lat, _long, do_dropno);
			// The shop position comes from the Data fields as strings and goes through
			// StringToDouble like the drop position.
			DropPointHomepro(Data.SAVE_SHOP_LOCATION_LAT, Data.SAVE_SHOP_LOCATION_LONG);

		} catch (Exception e) {
			buildAlertWarning("Exception  " + e);
		}
	}

	/**
	 * Exceptions are swallowed, so this can return null or a dialog that was never shown. Callers
	 * cancel it inside try blocks.
	 */
	public ProgressDialog drawProgressDialogs(Context context) {
		ProgressDialog dialog = null;
		try {
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.waiting_map) + "..."); // Setting Message
			dialog.show(); // Display Progress Dialog

		} catch (Exception e) {

		}
		return dialog;
	}

	private void listLine(String line) {
		try {
			String[] array_data;
			// Both '|' and '/' separate points. For example, "13.7,100.5|13.8,100.6" gives two
			// entries, each in "lat,lng" form.
			line = line.replace("|", "/");
			array_data = line.split("/");

			for (int i = 0; i < array_data.length; i++) {
			}

			Drawline(array_data);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each entry is split on commas: index 0 is the latitude and index 1 the longitude. An entry
	 * without a comma throws, and then no line is drawn at all. A non-numeric part becomes 0.0
	 * through StringToDouble, which also sets loadMaperror, but that point is still added.
	 */
	private void Drawline(String[] array_line) {
		try {
			PolylineOptions rectLine = new PolylineOptions();
			for (int i = 0; i < array_line.length; i++) {
				String[] arraydouble = array_line[i].split(",");

				rectLine.add(new LatLng(StringToDouble(arraydouble[0]), StringToDouble(arraydouble[1])));
			}

			rectLine.width(5);
			rectLine.color(Color.BLUE);
			rectLine.geodesic(true);
			mMap.addPolyline(rectLine);
		} catch (Exception e) {
			// A failed route also hides the progress dialog and sets loadMaperror, which keeps the
			// listener from sending another request.
			try {
				dialog.cancel();
			} catch (Exception es) {

			}
			loadMaperror = true;
		}
	}

	private void DropPointHomepro(String _lat, String _long) {

		mMap.addMarker(new MarkerOptions().position(new LatLng(StringToDouble(_lat), StringToDouble(_long)))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.logo)).title("").snippet("content"));

	}

	private void DropPoint(String _lat, String _long, String do_dropid) {

		// getDrawableID looks the icon up by name. For example, drop number "3" looks for drawable
		// "y3".
		mMap.addMarker(new MarkerOptions().position(new LatLng(StringToDouble(_lat), StringToDouble(_long)))
				.icon(BitmapDescriptorFactory.fromResource(getDrawableID(getApplicationContext(), "y" + do_dropid))).title("").snippet("content"));

	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {

			// Try to obtain the map from the MapFragment.
			MapFragment mMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_canvas_drop));
			mMap = mMapFragment.getMap();

			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
			}
		}
	}

	/**
	 * The input is trimmed before parsing, so " 13.5 " gives 13.5. Bad or null input returns 0.0,
	 * closes the progress dialog and sets loadMaperror.
	 */
	private double StringToDouble(String getstr) {
		double getdouble = 0.0;
		try {
			getdouble = Double.valueOf(getstr.toString().trim());
		} catch (Exception e) {

			try {
				dialog.cancel();
			} catch (Exception es) {

			}
			loadMaperror = true;
		}
		return getdouble;
	}

	LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location loc) {

			LatLng coordinate = new LatLng(loc.getLatitude(), loc.getLongitude());

			lat = loc.getLatitude();
			lng = loc.getLongitude();

			mMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)));
			mMarker.remove();

			// The camera follows every fix at MapZoomLevel, which is 15 unless changed.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, MapZoomLevel));

			// Request the route only once, on the first location fix
			if (!loadMaperror && !firstStart_route) {
				startConnection(lat, lng);
				firstStart_route = true;
			}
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
	 * Both providers feed the same listener, at most every 5000 ms and after 10 m of movement. A
	 * cached fix draws a green marker at once.
	 */
	private void currentLocationMap() {
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isNetwork) {
			if (ActivityCompat.checkSelfPermission(MapDrop.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(MapDrop.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// With neither location permission granted, this return also skips the GPS branch,
				// so no updates start.
				return;
			}
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, listener);
			Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// getLastKnownLocation returns null when the provider has no fix yet; then no marker
			// is drawn until the listener gets one.
			if (loc != null) {
				lat = loc.getLatitude();
				lng = loc.getLongitude();

				mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
						.title("Current isNetwork").snippet("content"));
			}
		}
		if (isGPS) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener);
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null) {
				lat = loc.getLatitude();
				lng = loc.getLongitude();

				mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
						.title("Current isGPS").snippet("content"));
			}
		}

	}

	/**
	 * Looks up a string resource named aString plus "_" plus Data.msg_language. For example,
	 * "title" with language "en" looks for "title_en". If no such resource exists, the constructed
	 * name itself is returned.
	 */
	public static String getStringID(Context ct, String aString) {
		String getString = aString + "_" + Data.msg_language;
		Context context = ct;
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(getString, "string", packageName);

		if (resId != 0)
			getString = context.getString(resId);
		return getString;
	}

	public static int getDrawableID(Context ct, String aString) {
		String getString = aString;
		Context context = ct;
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when no drawable has this name, and that 0 is passed on to the
		// caller.
		int drawableResourceId = context.getResources().getIdentifier(getString, "drawable", packageName);

		return drawableResourceId;
	}

	private void buildAlertWarning(String ErrorMsg) {

		// The alert cannot be cancelled with the back key. Its OK button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(ErrorMsg).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {

					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	protected void onResume() {
		super.onResume();
		try {
			// Updates are registered on each resume and removed in onPause, so they run only while
			// the activity is in the foreground. This call also sets lm, which onPause uses.
			currentLocationMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ActivityCompat.checkSelfPermission(MapDrop.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(MapDrop.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			lm.removeUpdates(listener);
	}

	// ====================================================================================================================================================================================
	// Overide interface

	@Override
	public void connectionFinish(JSONTokener token, String param, String data) {

		// Only the "dir" reply is handled. The JSONTokener argument is not used.
		if (param == "dir") {
			readJson(data);
		}
	}

	@Override
	public void connectionFail(String param) {

		try {
			dialog.cancel();
		} catch (Exception e) {

		}
		// Setting loadMaperror means a later location fix does not retry the route request. The
		// alert shows the param text.
		loadMaperror = true;
		buildAlertWarning(param + "");
	}

	// ============================================ Set Map ======================================================

	public void dialogMap(Context con) {

		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		// The dialog opens on the current map_id. Each tap saves the choice to the "map"
		// preference at once, before OK is pressed.
		builder.setTitle(getResources().getString(R.string.setting_map)).setCancelable(false).setSingleChoiceItems(map_radio, map_id, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Toast.makeText(getApplicationContext(), "The selected image is " + map_radio[id], Toast.LENGTH_LONG).show();

				switch (id) {
				case 0:
					ManageData.savePre(getApplicationContext(), "map", STR_NORMAL);
					break;
				case 1:
					ManageData.savePre(getApplicationContext(), "map", STR_SATELLITE);
					break;
				case 2:
					ManageData.savePre(getApplicationContext(), "map", STR_TERRAIN);
					break;
				case 3:
					ManageData.savePre(getApplicationContext(), "map", STR_HYBRID);
					break;

				default:
					break;
				}

			}
		}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// OK reapplies the saved preference. The dialog cannot be cancelled, so OK is the
				// only way to close it.
				setMainMap();
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public void setMainMap() {

		map_main = ManageData.retrievePre(getApplicationContext(), "map");
		// Without a map (getMap gave null) there is nothing to set.
		if (mMap == null) {
			return;
		}

		// An unknown stored value leaves both the map type and map_id unchanged.
		switch (map_main) {
		case STR_NORMAL:
			map_id = 0;
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case STR_SATELLITE:
			map_id = 1;
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case STR_TERRAIN:
			map_id = 2;
			mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		case STR_HYBRID:
			map_id = 3;
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;

		default:
			break;
		}
	}

}
