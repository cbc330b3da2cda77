/*
 * Checks shared rules without driving whole screens. It covers the check-in flag worked out from a
 * shipment's drops, file and preference storage in ManageData, the DateTime helpers, failure
 * handling in Connection and Connection_Image, the GalleryAdapter folder listing, and removing
 * picture folders of queues that are gone. shipment and drop build small JSON strings with one
 * queue per drop, and other tests use the test base's server, rawServer and storage folders.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;

import com.jalvanor.utility.DateTime;
import com.jalvanor.utility.GalleryAdapter;
import com.jalvanor.utility.LogQKey;
import com.jalvanor.utility.ManageFolderQKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONTokener;
import org.junit.Test;

public class RulesTest extends AppTestBase {

	/**
	 * Wraps the drop objects in a shipment whose RecvStatus is N and whose shop longitude is
	 * 100.1; the first assertion reads both back from Data.
	 */
	private static String shipment(String... drops) {
		return "{\"Shippment\":{\"RecvStatus\":\"N\",\"CloseJobsRemark\":\"\",\"Shipping\":{\"Latitude\":\"13.1\",\"Longitude\":\"100.1\"},\"Drops\":["
				+ String.join(",", drops) + "]}}";
	}

	private static String drop(String checkInTime, String queueStatus) {
		return "{\"ShipmentDate\":\"\",\"DropId\":\"D\",\"DropNo\":\"1\",\"DeliveryTime\":\"\",\"ShipToNo\":\"\",\"ShipToName\":\"\",\"Address\":\"\","
				+ "\"Latitude\":\"\",\"Longitude\":\"\",\"CheckInTime\":\"" + checkInTime + "\",\"CheckInLocation\":\"\",\"MapBinary\":\"\","
				+ "\"LineString\":\"\",\"RouteDetail\":\"\",\"RouteId\":\"\",\"Queues\":[{\"QStatus\":\"" + queueStatus + "\"}]}";
	}

	@Test
	public void checkinBoxFollowsTheLastDropThatDecides() {
		// By case: one checked-in drop with queue A gives true. Adding a drop without a check-in
		// whose queue is still A gives false. Adding a checked-in drop whose queue is S also gives
		// false. Adding a drop with no check-in whose queue is S gives true. Adding a drop that
		// lacks its fields leaves the result true.
		assertTrue(ManageCheckin.CheckinBox(shipment(drop("08:00", "A"))));
		assertEquals("N", Data.STATUS_RECVSTATUS);
		assertEquals("100.1", Data.SAVE_SHOP_LOCATION_LONG);
		assertFalse(ManageCheckin.CheckinBox(shipment(drop("08:00", "A"), drop("", "A"))));
		assertFalse(ManageCheckin.CheckinBox(shipment(drop("08:00", "A"), drop("08:00", "S"))));
		assertTrue(ManageCheckin.CheckinBox(shipment(drop("08:00", "A"), drop("", "S"))));
		assertTrue(ManageCheckin.CheckinBox(shipment(drop("08:00", "A"), "{\"DropId\":\"broken\"}")));
		// Input that is not JSON gives false instead of throwing.
		assertFalse(ManageCheckin.CheckinBox("not json"));
	}

	@Test
	public void manageDataStoresFilesAndPreferences() throws Exception {
		// Before any save, the first read returns null and a repeat read returns an empty string,
		// so callers must handle both.
		assertNull(ManageData.readFile(app));
		assertEquals("", ManageData.readFile(app));
		// saveData trims surrounding whitespace, as the read-back shows.
		ManageData.saveData(app, "  {\"a\":1}\n");
		assertEquals("{\"a\":1}", ManageData.readFile(app));

		// A missing key reads as an empty string, or as false for booleans.
		assertEquals("", ManageData.retrievePre(app, "never"));
		assertFalse(ManageData.retrievePreBoolean(app, "never"));
		ManageData.savePreBoolean(app, "flag", true);
		assertTrue(ManageData.retrievePreBoolean(app, "flag"));
		// clearALL empties the preferences, so saveservice reads back empty.
		ManageData.clearALL(app);
		assertEquals("", ManageData.retrievePre(app, "saveservice"));

		String folder = storage("").getPath() + "/";
		// createJSON writes Details.json into a folder with the given name; the second call
		// replaces the first one's content.
		ManageData.createJSON("DISPATCH_JSON", folder, "{\"DropId\":\"D1\"}");
		ManageData.createJSON("DISPATCH_JSON", folder, "{\"DropId\":\"D2\"}");
		assertEquals("{\"DropId\":\"D2\"}", ManageData.readJsonFile(folder + "DISPATCH_JSON/Details.json"));
	}

	@Test
	public void dateTimeFormatsAndComparesDays() {
		// All three dates come from one calendar: tomorrow is one day ahead, and yesterday is two
		// days back from tomorrow.
		Calendar day = Calendar.getInstance();
		Date today = day.getTime();
		day.add(Calendar.DAY_OF_MONTH, 1);
		Date tomorrow = day.getTime();
		day.add(Calendar.DAY_OF_MONTH, -2);
		Date yesterday = day.getTime();

		assertTrue(DateTime.compareIsToday(today));
		assertFalse(DateTime.compareIsToday(yesterday));
		// A null date counts as today.
		assertTrue(DateTime.compareIsToday(null));
		assertTrue(DateTime.compareLessToday(yesterday));
		assertFalse(DateTime.compareLessToday(tomorrow));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(tomorrow), DateTime.getDateString(tomorrow));
		assertEquals("", DateTime.getDateString(null));

		// Single-digit hours and minutes are padded to two digits, so 9:5 becomes 09:05.
		assertEquals("09:05", DateTime.showtime2digit("9:5"));
		assertEquals(9, DateTime.convertHourToInt("09:45"));
		assertEquals(5, DateTime.convertMinuteToInt("10:05"));
		// getDate reads the first field as the month, as the Mar in the expected text shows; a
		// dash-separated string gives null.
		assertEquals("Thu/Mar", DateTime.getDate("03/05/2026"));
		assertNull(DateTime.getDate("2026-03-05"));
		// The call time is three slash-separated numbers, a space, then a two-digit hour and
		// minute.
		assertTrue(DateTime.TimeCallService().matches("\\d{1,2}/\\d{1,2}/\\d{4} \\d{2}:\\d{2}"));
	}

	@Test
	public void connectionReportsAFailureWithItsParamAndGoesOffline() throws Exception {
		String url = server.url();
		// The URL is taken before the server stops, so the request fails to connect.
		server.stop();
		String[] failed = new String[1];
		ConnectionListener listener = new ConnectionListener() {
			public void connectionFinish(JSONTokener tokener, String param, String data) {
				failed[0] = "finished: " + data;
			}

			public void connectionFail(String param) {
				failed[0] = param;
			}
		};
		Connection request = new Connection(url + "req=chkin", null, Connection.TYPE_CONNECTION_GET);
		request.listener = listener;
		request.beforeExcute("start");
		waitFor(() -> failed[0] != null);
		// The failure param is the caller's param followed by " Exception : ", and the failure
		// also clears the online flag.
		assertTrue(failed[0].startsWith("start Exception : "));
		assertFalse(Data.STATUS_ONLINE_NET);

		// A reply cut off in its body is a failure too, not a shorter success.
		url = rawServer("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nConnection: close\r\n\r\n{\"RespStatus\":", Collections.synchronizedList(new ArrayList<>()));
		// The online flag is set back to true so that the second failure can be seen to clear it
		// again.
		Data.STATUS_ONLINE_NET = true;
		failed[0] = null;
		request = new Connection(url + "req=chkin", null, Connection.TYPE_CONNECTION_GET);
		request.listener = listener;
		request.beforeExcute("start");
		waitFor(() -> failed[0] != null);
		assertTrue(failed[0], failed[0].startsWith("start Exception : "));
		assertFalse(Data.STATUS_ONLINE_NET);

		String[] imageFailed = new String[1];
		// The image upload uses the same truncating server; its failure param starts with
		// "Executed Exception : " and does not include the caller's param.
		Connection_Image upload = new Connection_Image(url + "req=sumpic", null, Connection.TYPE_CONNECTION_GET);
		upload.listener = new ConnectionListener_Image() {
			public void connectionFinish(JSONTokener tokener, String param, String data) {
				imageFailed[0] = "finished: " + data;
			}

			public void connectionFail(String param) {
				imageFailed[0] = param;
			}
		};
		upload.beforeExcute("start");
		waitFor(() -> imageFailed[0] != null);
		assertTrue(imageFailed[0], imageFailed[0].startsWith("Executed Exception : "));
	}

	@Test
	public void galleryAdapterListsItsFolderWithThePathAddedOnce() throws Exception {
		// The adapter gets the folder path with a trailing slash and returns full paths, with the
		// folder joined to the file name once.
		File folder = storage("DCIM/.OTS_PATH/D1001/Q10011_Job");
		picture(new File(folder, "IMG_20261217_080000_B01.png"), Color.RED);
		String path = folder.getPath() + "/IMG_20261217_080000_B01.png";
		GalleryAdapter gallery = new GalleryAdapter(app, folder.getPath() + "/");
		assertArrayEquals(new Object[] { path }, gallery.getItems());
		assertEquals(path, gallery.getItem(0));
		// A folder with no pictures gives zero items.
		assertEquals(0, new GalleryAdapter(app, storage("DCIM/.OTS_PATH/D9/none_Job").getPath() + "/").getCount());
	}

	@Test
	public void goneQueuesLoseTheirPictureFoldersCurrentAndUnsentOnesKeepThem() {
		LogQKey log = new LogQKey();
		// Each key is logged and gets a _Job folder under D9; Q1 is logged twice, so the log holds
		// a repeated entry.
		for (String qkey : new String[] { "Q1", "Q2", "Q3", "Q4", "Q1" }) {
			log.LogItem(qkey);
			new File(storage("DCIM/.OTS_PATH/D9"), qkey + "_Job").mkdirs();
		}
		// A Q3 signature folder under another drop is also removed below, so removal is not
		// limited to one drop's folder.
		new File(storage("DCIM/.OTS_PATH/D8"), "Q3_Sig").mkdirs();
		ManageData.savePre(app, "closejobsQ2", "pending");
		Bundle drop = new Bundle(), last = new Bundle();
		drop.putInt("NumQueues", 1);
		drop.putString("QKey0", "Q1");
		last.putInt("NumQueues", 1);
		last.putString("QKey0", "Q4");

		// First pass: Q1 is in the current drops, Q4 is in the last bundle and Q2 has a pending
		// close, so only Q3's folders are removed.
		ManageFolderQKey.listDeleteQKey(new ArrayList<Bundle>(Arrays.asList(drop)), last, app);
		String[] left = storage("DCIM/.OTS_PATH/D9").list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("Q1_Job", "Q2_Job", "Q4_Job"), Arrays.asList(left));
		assertEquals(0, storage("DCIM/.OTS_PATH/D8").list().length);

		ManageData.savePre(app, "closejobsQ2", "");
		// Second pass, with Q2's pending close cleared and the last bundle now holding Q1: Q2 and
		// Q4 are removed and only Q1 is left.
		ManageFolderQKey.listDeleteQKey(new ArrayList<Bundle>(Arrays.asList(drop)), drop, app);
		left = storage("DCIM/.OTS_PATH/D9").list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("Q1_Job"), Arrays.asList(left));
	}
}
