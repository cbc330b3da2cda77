/*
 * Drives CloseJobs_TF_W against the test server for queue Q10011 of drop D1001, reached as the
 * driver gets there. The path is: sign in, check the drop in on the server, open MainOLT and tap
 * the queue. Each test sets spinners, check boxes and files, presses send, save or resend, then
 * reads the queue on the server and the local settings. The status spinner positions show up on
 * the server as 1 to S, 2 to TS, 3 to F and 5 to W. Position 3 reveals the cause section, and
 * position 5 needs a later date.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mchannel.MChannelServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CloseJobsTest extends AppTestBase {

	/**
	 * Each test assigns the activity it opened here, and the helpers below act on it.
	 */
	private CloseJobs_TF_W close;

	/** Checks drop D1001 in on the server, loads MainOLT and taps the drop's first queue (Q10011). */
	private Intent queueIntent() throws Exception {
		signIn();
		checkedIn("D1001");
		// The intent is the one MainOLT started, so it carries the same extras as a real tap.
		return waitForStart(tapQueue(0, 0), CloseJobs_TF_W.class);
	}

	private void openQueue() throws Exception {
		close = open(CloseJobs_TF_W.class, queueIntent());
	}

	private void choose(int id, int position) {
		((Spinner) close.findViewById(id)).setSelection(position);
		idle();
	}

	private void shopFrontPhoto() throws Exception {
		// Writes the picture into the queue's _Job folder under drop D1001, where the send check
		// looks for the shop-front photo.
		picture(storage("DCIM/.OTS_PATH/D1001/Q10011_Job/IMG_20261217_080000_B01.png"), Color.GRAY);
	}

	private void click(int id) {
		close.findViewById(id).performClick();
		idle();
	}

	private void pickDate(int daysFromToday) {
		// The date panel must be visible after the tap. The picker is then set to today plus
		// daysFromToday and confirmed.
		click(R.id.closejobs_renextdate);
		assertEquals(View.VISIBLE, close.findViewById(R.id.closejobs_datetime).getVisibility());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		((DatePicker) close.findViewById(R.id.closejobs_datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(R.id.closejobs_datetime_select);
	}

	@Test
	public void closesSuccessWithTheRequiredPhoto() throws Exception {
		openQueue();
		shopFrontPhoto();
		choose(R.id.spn_close_item, 1);
		click(R.id.capture_success_checkBox);
		click(R.id.do_senddata_button);

		// waitForAlert returns only once the success message shows, so the server state read next
		// is after the reply.
		waitForAlert(app.getString(R.string.data_success));
		Map<String, Object> queue = server.queue("Q10011");
		assertEquals("S", queue.get("QStatus"));
		assertEquals("Y", queue.get("SignatureStatus"));
		press(AlertDialog.BUTTON_POSITIVE);
		waitForStart(close, MainOLT.class);
	}

	@Test
	public void refusesCloseWithoutStatusPhotoCauseOrLaterDate() throws Exception {
		openQueue();
		// Sending with no close status chosen fails first, before any photo check.
		click(R.id.do_senddata_button);
		assertEquals(app.getString(R.string.id_msg_check_close_job), alertText());

		choose(R.id.spn_close_item, 1);
		// Deleting the _Job folder lets status 1 reach the missing-photo message. File.delete
		// removes a folder only when it is empty.
		storage("DCIM/.OTS_PATH/D1001/Q10011_Job").delete();
		click(R.id.do_senddata_button);
		assertEquals("กรุณาระบุภาพถ่าย Shop front", alertText());

		choose(R.id.spn_close_item, 3);
		// Status 3 shows the cause section, and sending without a cause gives a separate message.
		assertEquals(View.VISIBLE, close.findViewById(R.id.closejobs_DepRest).getVisibility());
		click(R.id.do_senddata_button);
		assertEquals("โปรดระบุหน่วยงานต้นเหตุ", alertText());

		choose(R.id.spn_close_item, 5);
		click(R.id.do_senddata_button);
		assertEquals("กรุณาใส่วันที่ถัดไป", alertText());
		// A date of today is refused because the expected date must be later than the current
		// date. The queue stays A on the server through all these refusals.
		pickDate(0);
		assertEquals("วันที่คาดว่าแล้วเสร็จ ต้องมากกว่าวันที่ปัจจุบัน", alertText());
		assertEquals("A", server.queue("Q10011").get("QStatus"));
	}

	@Test
	public void closesFailedWithCauseAndReason() throws Exception {
		openQueue();
		choose(R.id.spn_close_item, 3);
		// Cause and reason are both set to their second entry, and the server records the reason's
		// name.
		choose(R.id.spinner1, 1);
		choose(R.id.spinner2, 1);
		click(R.id.capture_notsuccess_checkBox);
		click(R.id.do_senddata_button);

		waitForAlert(app.getString(R.string.data_success));
		Map<String, Object> queue = server.queue("Q10011");
		assertEquals("F", queue.get("QStatus"));
		assertEquals("Refused goods", queue.get("ReasonName"));
		assertEquals("N", queue.get("SignatureStatus"));
	}

	@Test
	public void closesWaitingWithALaterDate() throws Exception {
		openQueue();
		shopFrontPhoto();
		choose(R.id.spn_close_item, 5);
		pickDate(1);
		click(R.id.do_senddata_button);

		waitForAlert(app.getString(R.string.data_success));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals("W", server.queue("Q10011").get("QStatus"));
		// Calendar.MONTH is zero-based, hence the +1. The fields are joined without zero padding,
		// so day 5 of the third month reads 5/3/ followed by the year.
		assertEquals(day.get(Calendar.DAY_OF_MONTH) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.YEAR),
				server.queue("Q10011").get("NextResDate"));
	}

	@Test
	public void closeSavedOfflineIsResentLater() throws Exception {
		Intent intent = queueIntent();
		// The port is kept so that a new server can start at the address the app still has saved.
		int port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/.*", "$1"));
		close = open(CloseJobs_TF_W.class, intent);
		shopFrontPhoto();
		choose(R.id.spn_close_item, 5);
		pickDate(2);
		click(R.id.capture_success_checkBox);
		// With the server stopped the send fails, which brings up the connection message and shows
		// the save button.
		server.stop();
		click(R.id.do_senddata_button);
		waitForAlert(app.getString(R.string.check_internet));
		assertEquals(View.VISIBLE, close.findViewById(R.id.do_savedata_button).getVisibility());

		click(R.id.do_savedata_button);
		assertEquals(app.getString(R.string.record_infor), alertText());
		// Saving offline stores the whole close request under "closejobs" plus the queue key, here
		// with closestatus=W.
		assertTrue(ManageData.retrievePre(app, "closejobs" + "Q10011").contains("closestatus=W"));
		press(AlertDialog.BUTTON_POSITIVE);
		waitForStart(close, MainOLT.class);

		// The new server starts empty, so signIn registers and logs in again. The stored request
		// is then resent, and its setting is cleared once the server accepts it.
		server = MChannelServer.start(port);
		signIn();
		close = open(CloseJobs_TF_W.class, intent);
		click(R.id.do_resend_button);
		waitForAlert(app.getString(R.string.data_success));
		assertEquals("W", server.queue("Q10011").get("QStatus"));
		assertEquals("Y", server.queue("Q10011").get("SignatureStatus"));
		assertEquals("", ManageData.retrievePre(app, "closejobs" + "Q10011"));
	}

	@Test
	public void resendWithASavedCheckInKeepsTheCloseTheServerRefuses() throws Exception {
		Intent intent = queueIntent();
		String url = server.url();
		// A pending check-in for the drop is stored, so resend has it as well as the close.
		ManageData.savePre(app, "checkin_save" + "D1001", url + "req=chkin&User=SV001&chktime=17/12/2026 09:10&dropId=D1001&lat=&lng=&chkstatus=Y");
		String refused = url + "req=closeq&User=SV001&qkey=Q99999&closestatus=S&signtime=17/12/2026 09:30&signstatus=1"
				+ "&lat=&lng=&nextresdate=null&DeptCode=&ResCode=&qprd=%7B%22Products%22%3A%5B%5D%7D&token=";
		// The stored close names Q99999, which the server does not know. Its error shows, and the
		// setting is left exactly as it was.
		ManageData.savePre(app, "closejobs" + "Q10011", refused);
		close = open(CloseJobs_TF_W.class, intent);
		click(R.id.do_resend_button);

		waitForAlert("Unknown job Q99999");
		assertEquals(refused, ManageData.retrievePre(app, "closejobs" + "Q10011"));
	}

	@Test
	public void productReturnsAreCheckedClearedAndSent() throws Exception {
		openQueue();
		shopFrontPhoto();
		ViewGroup products = close.findViewById(R.id.linearlayout_product_close);
		// This setting holds the first product's return quantity and is empty when nothing is
		// recorded.
		String key = "returnqty_Q10011_P001_1";

		// Quantity 11 with cause position 0 is refused with the enter-number toast, and nothing is
		// stored.
		returnQty(products, "11", 0);
		assertEquals("**" + app.getString(R.string.enter_num) + "**", ShadowToast.getTextOfLatestToast());
		assertEquals("", ManageData.retrievePre(app, key));

		returnQty(products, "3", 1);
		assertEquals("3", ManageData.retrievePre(app, key));
		// Entering 0 clears the stored quantity rather than saving 0.
		returnQty(products, "0", 0);
		assertEquals("", ManageData.retrievePre(app, key));

		returnQty(products, "2", 2);
		choose(R.id.spn_close_item, 2);
		click(R.id.do_senddata_button);
		waitForAlert(app.getString(R.string.data_success));
		Map<?, ?> product = (Map<?, ?>) ((List<?>) server.queue("Q10011").get("Products")).get(0);
		assertEquals("2", product.get("ReturnQty"));
		// Cause position 2 is sent as return code R2, with the quantity as text.
		assertEquals("R2", product.get("ReturnCode"));
		assertEquals("TS", server.queue("Q10011").get("QStatus"));
	}

	/** Taps the return button of the first product and enters a quantity and a cause. */
	private void returnQty(ViewGroup products, String qty, int cause) {
		((ViewGroup) products.getChildAt(0)).getChildAt(4).performClick();
		// The return dialog is the newest message dialog. Its count field and cause spinner are
		// filled before OK is pressed.
		AlertDialog dialog = alert();
		((EditText) dialog.findViewById(R.id.count_editText)).setText(qty);
		((Spinner) dialog.findViewById(R.id.comment_spinner)).setSelection(cause);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void formInputIsKeptAcrossPauseAndResume() throws Exception {
		Intent intent = queueIntent();
		ActivityController<CloseJobs_TF_W> controller = Robolectric.buildActivity(CloseJobs_TF_W.class, intent).setup();
		close = controller.get();
		idle();
		choose(R.id.spn_close_item, 3);
		choose(R.id.spinner1, 2);
		click(R.id.capture_notsuccess_checkBox);
		// Pausing writes the form state as JSON under the queue key itself.
		controller.pause();

		JSONObject saved = new JSONObject(ManageData.retrievePre(app, "Q10011"));
		assertEquals("true", saved.getString("notsuccess"));
		assertEquals("2", saved.getString("cause"));
		// reason is saved as a code for the chosen cause, here 21, not as a spinner position.
		assertEquals("21", saved.getString("reason"));

		// Resume reads the JSON back. The cause spinner and the not-success box are restored, and
		// the success box stays clear.
		controller.resume();
		idle();
		assertEquals(2, ((Spinner) close.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertTrue(((android.widget.CheckBox) close.findViewById(R.id.capture_notsuccess_checkBox)).isChecked());
		assertFalse(((android.widget.CheckBox) close.findViewById(R.id.capture_success_checkBox)).isChecked());
	}
}
