/*
 * Tests MainOLT, the shipment list. It covers loading and saving the three drops, starting offline
 * from saved data, and the search dialog. It also covers check-in and its cancel, a check-in saved
 * while the server is down, the buttons that open other screens, and the clearing of saved
 * requests the server already has. load() signs in, opens the screen and waits until the list has
 * an adapter; rows are then built straight from that adapter.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mchannel.MChannelServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class MainOLTTest extends AppTestBase {

	private MainOLT main;

	private MainOLT load() throws Exception {
		signIn();
		main = open(MainOLT.class, new Intent());
		// The adapter is null until the list is filled, so no row can be read before this.
		waitFor(() -> list().getAdapter() != null);
		return main;
	}

	private ListView list() {
		return main.findViewById(R.id.listView_olt);
	}

	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The queue number shown first in a row's queue list. */
	private static TextView queueNumber(View row, int queue) {
		// Each queue entry is a group whose first child holds the number; queues are indexed from
		// 0.
		return (TextView) ((ViewGroup) ((ViewGroup) row.findViewById(R.id.home_linear_list_qno)).getChildAt(queue)).getChildAt(0);
	}

	@Test
	public void loadsTheShipmentSavesItAndStartsThePictureUpload() throws Exception {
		load();
		// Three drops; a row shows its drop number and name and one entry per queue.
		assertEquals(3, list().getAdapter().getCount());
		View first = row(0);
		assertEquals("1. Somchai Mart", text(first, R.id.home_list_textView_placename));
		assertEquals(app.getString(R.string.receive), text(first, R.id.home_RecvStatus_TextView));
		assertEquals("JOB-0001", queueNumber(first, 0).getText().toString());
		assertEquals("JOB-0002", queueNumber(first, 1).getText().toString());
		assertEquals("3. Rama 9 Home", text(row(2), R.id.home_list_textView_placename));

		// The shipment is written to a file, and every drop,queue pair goes into
		// SAVE_QKEY_OFFLINE, each ended by a slash.
		assertTrue(ManageData.readFile(app).contains("\"DropId\":\"D1003\""));
		assertEquals("D1001,Q10011/D1001,Q10012/D1002,Q10021/D1003,Q10031/", ManageData.retrievePre(app, "SAVE_QKEY_OFFLINE"));
		// Loading also starts ServiceUploadPicture.
		assertEquals(ServiceUploadPicture.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void offlineStartLoadsTheSavedShipmentOrCloses() throws Exception {
		load();
		// Offline after one online load: the alert names when the data was saved, and after
		// accepting it the list is built from that data.
		setOnline(false);
		main = open(MainOLT.class, new Intent());
		assertTrue(alertText().contains(app.getString(R.string.recent) + " 17/12/2026 08:00"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("2. Bangna Hardware", text(row(1), R.id.home_list_textView_placename));

		// With LastTimeData empty there is nothing to load; accepting the alert finishes the
		// screen.
		ManageData.savePre(app, "LastTimeData", "");
		main = open(MainOLT.class, new Intent());
		assertEquals("ไม่สามารถใช้งานได้ เนื่องจากไม่มีข้อมูลที่บันทึกไว้", alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void searchFilterNarrowsTheListByTextAndDate() throws Exception {
		load();
		TextView search = main.findViewById(R.id.home_search_button);
		search.performClick();
		((EditText) alert().findViewById(R.id.input_license)).setText("Hardware");
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list().getAdapter().getCount() == 1);
		assertEquals("1. Bangna Hardware", text(row(0), R.id.home_list_textView_placename));
		assertEquals(app.getColor(R.color.red), search.getCurrentTextColor());

		search.performClick();
		((EditText) alert().findViewById(R.id.input_license)).setText("");
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list().getAdapter().getCount() == 3);
		assertEquals(Color.WHITE, search.getCurrentTextColor());

		search.performClick();
		((DatePicker) alert().findViewById(R.id.dp_delivery)).updateDate(2020, 0, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list().getAdapter().getCount() == 0);
	}

	@Test
	public void checksInAndCancelsADrop() throws Exception {
		// The granted permission and a simulated GPS fix let check-in send coordinates, saved as
		// latitude,longitude.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		load();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.6682);
		fix.setLongitude(100.6346);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		CheckBox box = row(1).findViewById(R.id.home_checkin_checkBox);
		assertFalse(box.isChecked());
		// Clicking asks for confirmation naming the drop; after it the server has a check-in time
		// and location, and the row stays checked.
		box.performClick();
		assertTrue(alertText().contains("Bangna Hardware"));
		press(AlertDialog.BUTTON_POSITIVE);
		waitForStart(main, MainAutoResend.class);
		assertFalse(server.drop("D1002").get("CheckInTime").toString().isEmpty());
		assertEquals("13.6682,100.6346", server.drop("D1002").get("CheckInLocation"));
		assertTrue(((CheckBox) row(1).findViewById(R.id.home_checkin_checkBox)).isChecked());
		// The check-in is also recorded on the phone under online_checkin plus the drop id.
		assertTrue(ManageData.retrievePreBoolean(app, "online_checkin" + "D1002"));

		box = row(1).findViewById(R.id.home_checkin_checkBox);
		// A click on a checked box offers to cancel; after it the server's time is empty and the
		// box is unchecked.
		box.performClick();
		assertTrue(alertText().startsWith(app.getString(R.string.cancel_attend)));
		assertTrue(alertText().contains("รหัส Bangna Hardware"));
		press(AlertDialog.BUTTON_POSITIVE);
		waitForStart(main, MainAutoResend.class);
		assertEquals("", server.drop("D1002").get("CheckInTime"));
		assertFalse(((CheckBox) row(1).findViewById(R.id.home_checkin_checkBox)).isChecked());
	}

	@Test
	public void checkInWhileTheServerIsDownIsSavedShownAndResent() throws Exception {
		load();
		// The port is read from the URL, so the server can be restarted on the same port that the
		// saved URL names.
		int port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/.*", "$1"));
		// With the server stopped, check-in is saved under checkin_save plus the drop id, and the
		// row shows the pending icon and a ticked box.
		server.stop();
		((CheckBox) row(0).findViewById(R.id.home_checkin_checkBox)).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitForAlert("บันทึกการเข้างานเพื่อรอส่ง");
		assertTrue(ManageData.retrievePre(app, "checkin_save" + "D1001").contains("dropId=D1001&"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.home_checkin_imageView).getVisibility());
		assertTrue(((CheckBox) row(0).findViewById(R.id.home_checkin_checkBox)).isChecked());
		press(AlertDialog.BUTTON_POSITIVE);

		// A search after it fails as a search, not as the check-in again.
		main.findViewById(R.id.home_search_button).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitForAlert(app.getString(R.string.check_internet));

		// Restarted on the same port; MainAutoResend then sends the saved check-in.
		server = MChannelServer.start(port);
		signIn();
		Robolectric.buildActivity(MainAutoResend.class).setup();
		waitFor(() -> !server.drop("D1001").get("CheckInTime").toString().isEmpty());
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		load();
		View row = row(0);
		// Tapping queue index 1 opens close-job with that index and the whole drop as JSON.
		queueNumber(row, 1).performClick();
		Intent close = waitForStart(main, CloseJobs_TF_W.class);
		assertEquals(1, close.getIntExtra("Queues_ID", -1));
		assertEquals("D1001", close.getStringExtra("Drop_ID_Closejob"));
		assertEquals("Q10012", new JSONObject(close.getStringExtra("Drops_Details")).getJSONArray("Queues").getJSONObject(1).getString("QKey"));

		row.findViewById(R.id.main_signature_button).performClick();
		// The signature screen gets the drop id and a file name for the signature picture.
		Intent sign = waitForStart(main, CloseSign.class);
		assertEquals("D1001", sign.getStringExtra("drop_id"));
		assertTrue(sign.getStringExtra("name_image_signature").startsWith("HP_Signature_"));

		row.findViewById(R.id.main_mapimage_button).performClick();
		assertEquals("ST001", waitForStart(main, MapScan.class).getStringExtra("ship_tono"));
		row.findViewById(R.id.main_map_button).performClick();
		Intent map = waitForStart(main, MapDrop.class);
		assertEquals("13.7200", map.getStringExtra("do_Latitude"));
		assertEquals("1", map.getStringExtra("do_dropno"));

		main.findViewById(R.id.home_allmaps_button).performClick();
		waitForStart(main, MapAllLine.class);
		main.findViewById(R.id.home_gps_button).performClick();
		assertEquals("", waitForStart(main, CheckGPS.class).getStringExtra("mid"));
		main.findViewById(R.id.home_refresh_button).performClick();
		waitForStart(main, MainAutoResend.class);

		// RoboMenu lets onCreateOptionsMenu run without a real menu.
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		// Back asks before leaving; accepting finishes the screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.leave), alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void reloadDropsSavedRequestsTheServerAlreadyHas() throws Exception {
		signIn();
		// The server is given D1001 checked in and Q10011 closed, then requests are saved for all
		// three drops.
		checkedIn("D1001");
		post("req=closeq&qkey=Q10011&closestatus=S&token=" + token);
		ManageData.savePre(app, "checkin_save" + "D1001", server.url() + "req=chkin&dropId=D1001&chkstatus=Y");
		ManageData.savePre(app, "checkin_save" + "D1002", server.url() + "req=chkin&dropId=D1002&chkstatus=N");
		ManageData.savePre(app, "checkin_save" + "D1003", server.url() + "req=chkin&dropId=D1003&chkstatus=Y");
		ManageData.savePre(app, "checkin_cancel_save" + "D1003", server.url() + "req=chkin&dropId=D1003&chkstatus=N");
		ManageData.savePre(app, "closejobs" + "Q10011", server.url() + "req=closeq&qkey=Q10011&token=");
		ManageData.savePre(app, "closejobs" + "Q10021", server.url() + "req=closeq&qkey=Q10021&token=");
		main = open(MainOLT.class, new Intent());
		waitFor(() -> list().getAdapter() != null);

		// A saved request is dropped when the server already shows its result: D1001 is checked
		// in, D1002 is not, D1003's cancel matches, and Q10011 is closed. D1003's check-in and
		// Q10021's close stay pending, and D1003's row shows the pending icon.
		assertEquals("", ManageData.retrievePre(app, "checkin_save" + "D1001"));
		assertEquals("", ManageData.retrievePre(app, "checkin_save" + "D1002"));
		assertFalse(ManageData.retrievePre(app, "checkin_save" + "D1003").isEmpty());
		assertEquals("", ManageData.retrievePre(app, "checkin_cancel_save" + "D1003"));
		assertEquals("", ManageData.retrievePre(app, "closejobs" + "Q10011"));
		assertFalse(ManageData.retrievePre(app, "closejobs" + "Q10021").isEmpty());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.home_checkin_imageView).getVisibility());
	}
}
