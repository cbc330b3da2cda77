/*
 * Robolectric tests of the three map screens. MapScan loads a ship-to picture, MapDrop draws a
 * route once a location fix arrives, and MapAllLine plots the shop, the drops and one line per
 * drop. Each test signs in, opens its screen with intent extras and gets the map from the screen's
 * MapFragment through map(). Drawing finishes after the screen opens, so each test waits for it
 * before checking markers, polylines and the camera target. Both map screens then run
 * mapTypeAndTraffic, which needs the same selector button, dialog layout and traffic button ids on
 * each screen.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class MapsTest extends AppTestBase {

	/**
	 * Finds the MapFragment by its layout id and returns its map. If the id matches no fragment,
	 * the getMap call fails with a NullPointerException and the test fails, so the id must name a
	 * MapFragment in that screen's layout.
	 */
	private static GoogleMap map(Activity screen, int id) {
		return ((MapFragment) screen.getFragmentManager().findFragmentById(id)).getMap();
	}

	/** Picks a map type in the dialog and toggles traffic on, as on both map screens. */
	private static void mapTypeAndTraffic(Activity screen, GoogleMap map) {
		screen.findViewById(R.id.selectmap_bt).performClick();
		// Clicks list position 1 of the map-type dialog, which the assertion below expects to be
		// satellite; the positive button then confirms the choice.
		alert().getListView().performItemClick(null, 1, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

		Button traffic = screen.findViewById(R.id.mapdrop_traffic_button);
		traffic.performClick();
		assertTrue(map.isTrafficEnabled());
		// While traffic is on, the button label is the traffic string and the open string joined
		// by " : ".
		assertEquals(screen.getString(R.string.traffic) + " : " + screen.getString(R.string.open), traffic.getText().toString());
		// A second click turns traffic off again, so the helper ends with traffic off.
		traffic.performClick();
		assertEquals(false, map.isTrafficEnabled());
	}

	@Test
	public void mapScanShowsTheShipToPicture() throws Exception {
		signIn();
		MapScan scan = open(MapScan.class, new Intent().putExtra("ship_tono", "ST002"));
		ImageView photo = scan.findViewById(R.id.iv_photo);
		// The picture arrives after the screen opens, so the test waits for a drawable before
		// reading it; 8 is the width of the picture served for ST002.
		waitFor(() -> photo.getDrawable() != null);
		assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void mapDropDrawsTheRouteFromTheFirstFix() throws Exception {
		signIn();
		// The shop location goes into the shared Data fields before the screen opens; the shop
		// marker's longitude 100.641 is checked against it below.
		Data.SAVE_SHOP_LOCATION_LAT = "13.6670";
		Data.SAVE_SHOP_LOCATION_LONG = "100.6410";
		// Fine-location permission is granted before opening so that the screen can turn on the
		// my-location layer, which is asserted right after.
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = new Intent().putExtra("do_Address", "12 Sukhumvit Rd").putExtra("do_RouteDetail", "null")
				.putExtra("do_Latitude", "13.7200").putExtra("do_Longitude", "100.5800").putExtra("do_dropid", "D1001").putExtra("do_dropno", "1");
		MapDrop drop = open(MapDrop.class, intent);
		GoogleMap map = map(drop, R.id.map_canvas_drop);
		assertTrue(map.isMyLocationEnabled());

		// The network provider has no last fix here; the GPS provider still gets listened to.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.70);
		fix.setLongitude(100.60);
		// The simulated fix goes to the shadow LocationManager's listeners, and the route is
		// expected only after this fix.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> map.getPolylines().size() == 1);
		// The route has five points and ends at the drop latitude 13.72 from the intent, while the
		// camera centres on the fix at 13.70.
		assertEquals(5, map.getPolylines().get(0).getPoints().size());
		assertEquals(13.72, map.getPolylines().get(0).getPoints().get(4).latitude, 1e-9);
		assertEquals(2, map.getMarkers().size());
		// Marker order is drop first, then shop; each is identified by its icon resource.
		Marker dropMarker = map.getMarkers().get(0), shop = map.getMarkers().get(1);
		assertEquals(R.drawable.y1, dropMarker.getIcon().getResourceId());
		assertEquals(R.drawable.logo, shop.getIcon().getResourceId());
		assertEquals(100.641, shop.getPosition().longitude, 1e-9);
		assertEquals(13.70, map.getCameraTarget().latitude, 1e-9);

		mapTypeAndTraffic(drop, map);
	}

	@Test
	public void mapAllLineShowsShopDropsAndOneLinePerDrop() throws Exception {
		signIn();
		MapAllLine all = open(MapAllLine.class, new Intent());
		GoogleMap map = map(all, R.id.map_canvas);
		// Three polylines, one per drop, and four markers: the shop first with the logo icon, then
		// the drops, the fourth at 13.757 with the y3 icon.
		waitFor(() -> map.getPolylines().size() == 3);
		assertEquals(4, map.getMarkers().size());
		assertEquals(R.drawable.logo, map.getMarkers().get(0).getIcon().getResourceId());
		assertEquals(R.drawable.y3, map.getMarkers().get(3).getIcon().getResourceId());
		assertEquals(13.757, map.getMarkers().get(3).getPosition().latitude, 1e-9);
		assertEquals(3, map.getPolylines().get(2).getPoints().size());
		assertEquals(13.71, map.getCameraTarget().latitude, 1e-9);

		mapTypeAndTraffic(all, map);
	}
}
