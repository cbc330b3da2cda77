/*
 * Tests for resending work that was saved while offline. Pending check-ins, check-in cancels and
 * queue closes are stored in preferences as full request URLs, under a prefix joined to a drop id
 * or queue key, and MainAutoResend or ResendAll replay them. pendingWork sets up the shared state:
 * a signed-in user, a saved shipment taken from a dosearch reply, and three pending URLs aimed at
 * the test server. resent checks that the screen hands over to MainOLT and finishes, and that the
 * server ends with the queue closed, D1002 checked in and D1003 not checked in. The middle test
 * uses a raw server that records the requests it receives, so it can count the sends.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ResendTest extends AppTestBase {

	/** A saved shipment with an unsent check-in of D1002, an unsent cancel of D1003 and an unsent close of Q10021. */
	private void pendingWork() throws Exception {
		signIn();
		// D1003 is checked in on the server first, so the pending cancel has a check-in to undo;
		// resent later expects that check-in time to be empty.
		checkedIn("D1003");
		// The dosearch reply is stored as the saved shipment, which gives the resend screens a
		// shipment to list.
		ManageData.saveData(app, post("req=dosearch&User=SV001&do=&fdate=&token=" + token));
		String url = server.url();
		// Each key is its prefix joined to the drop id or queue key, and each value is the
		// complete URL to replay.
		ManageData.savePre(app, "checkin_save" + "D1002", url + "req=chkin&User=SV001&chktime=17/12/2026 09:10&dropId=D1002&lat=13.6&lng=100.6&chkstatus=Y");
		ManageData.savePre(app, "checkin_cancel_save" + "D1003", url + "req=chkin&User=SV001&chktime=17/12/2026 09:20&dropId=D1003&lat=&lng=&chkstatus=N");
		ManageData.savePre(app, "closejobs" + "Q10021", url + "req=closeq&User=SV001&qkey=Q10021&closestatus=S&signtime=17/12/2026 09:30"
				+ "&lat=&lng=&nextresdate=null&DeptCode=&ResCode=&qprd=%7B%22Products%22%3A%5B%5D%7D&token=");
	}

	/**
	 * Builds a fresh row view for the position through the adapter and reads one TextView from it,
	 * so the check sees what the adapter renders rather than what is on screen.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private void resent(Activity screen) {
		waitForStart(screen, MainOLT.class);
		assertTrue(screen.isFinishing());
		// The three server checks are each waited on because the resends can still be finishing
		// after the screen has moved on.
		waitFor(() -> "S".equals(server.queue("Q10021").get("QStatus")));
		waitFor(() -> !server.drop("D1002").get("CheckInTime").toString().isEmpty());
		waitFor(() -> server.drop("D1003").get("CheckInTime").toString().isEmpty());
	}

	@Test
	public void autoResendListsAndResendsOnResume() throws Exception {
		pendingWork();
		MainAutoResend auto = Robolectric.buildActivity(MainAutoResend.class).setup().get();
		ListView list = auto.findViewById(R.id.listView_resend);
		waitFor(() -> list.getAdapter() != null);
		// The saved shipment gives four rows; row 2 shows queue number 3 with its status and
		// check-in labels.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("3 QNo. JOB-0003", rowText(list, 2, R.id.resend_qnumber_textView));
		assertEquals("รอส่งงานค้าง", rowText(list, 2, R.id.resend_status_textView));
		assertEquals("รอ Check in", rowText(list, 2, R.id.resend_checkin_textView));
		resent(auto);
	}

	@Test
	public void autoResendSendsADropsCheckInAndClosesOnce() throws Exception {
		signIn();
		ManageData.saveData(app, post("req=dosearch&User=SV001&do=&fdate=&token=" + token));
		List<String> requests = Collections.synchronizedList(new ArrayList<>());
		String body = "{\"RespStatus\":{\"Result\":\"Y\",\"ErrorMsg\":\"\"}}";
		// The canned reply holds a success result with an exact Content-Length and closes the
		// connection; requests collects what the raw server receives.
		String url = rawServer("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body, requests);
		ManageData.savePre(app, "checkin_save" + "D1002", url + "req=chkin&User=SV001&dropId=D1002&chkstatus=Y");
		ManageData.savePre(app, "closejobs" + "Q10021", url + "req=closeq&User=SV001&qkey=Q10021&closestatus=S&token=");
		MainAutoResend auto = Robolectric.buildActivity(MainAutoResend.class).setup().get();
		waitForStart(auto, MainOLT.class);

		// Requests run one after another, so once a last one is answered, all resends are.
		boolean[] last = new boolean[1];
		// The param "last" only labels this call. The listener sets last[0] on success and ignores
		// failure, so a failed final request leaves last[0] false.
		Connection after = new Connection(url + "req=last", null, Connection.TYPE_CONNECTION_GET);
		after.listener = new ConnectionListener() {
			public void connectionFinish(JSONTokener tokener, String param, String data) {
				last[0] = true;
			}

			public void connectionFail(String param) {
			}
		};
		after.beforeExcute("last");
		waitFor(() -> last[0]);
		// Exactly one chkin request and one closeq request show that neither pending item was sent
		// twice.
		assertEquals(1, requests.stream().filter(r -> r.contains("req=chkin")).count());
		assertEquals(1, requests.stream().filter(r -> r.contains("req=closeq")).count());
	}

	@Test
	public void resendAllListsPendingItemsAndSendsOnTheButton() throws Exception {
		pendingWork();
		// Blanking the D1003 cancel leaves only the check-in and the close pending for ResendAll.
		ManageData.savePre(app, "checkin_cancel_save" + "D1003", "");
		ResendAll all = open(ResendAll.class, new Intent());
		ListView list = all.findViewById(R.id.listView_resend);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("รอส่งงานค้าง", rowText(list, 2, R.id.resend_status_textView));
		assertEquals("Check in", rowText(list, 3, R.id.resend_checkin_textView));
		assertEquals("A", rowText(list, 0, R.id.resend_status_textView));
		// Opening ResendAll only lists the rows: the queue is still A on the server until the
		// button is pressed.
		assertEquals("A", server.queue("Q10021").get("QStatus"));

		all.findViewById(R.id.resend_jobs_button).performClick();
		waitForStart(all, MainOLT.class);
		waitFor(() -> "S".equals(server.queue("Q10021").get("QStatus")));
		waitFor(() -> !server.drop("D1002").get("CheckInTime").toString().isEmpty());
	}
}
