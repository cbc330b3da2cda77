/*
 * Drives the Details screen for the shipment's first drop: it checks the shown labels and product
 * rows, then that the map buttons pass the drop's data on. It also checks that the close-job
 * button refuses before check-in and, once the drop is checked in, opens CloseJobs_TF_W with the
 * drop and queue.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class DetailsTest extends AppTestBase {

	/**
	 * Reads the text a TextView shows; the cast fails if the id names another kind of view.
	 */
	private static String text(Details details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheDropAndOpensCloseJobOnlyAfterCheckIn() throws Exception {
		signIn();
		tapQueue(0, 0);
		// The same intent serves both openings; Queues_ID 0 is the first queue, and the close-job
		// intent must carry it back unchanged.
		Intent intent = new Intent().putExtra("ship_tono", "ST001").putExtra("Queues_ID", 0);
		Details details = open(Details.class, intent);
		assertEquals("Somchai Mart", text(details, R.id.detail_name_textView));
		assertEquals("ใบงาน JOB-0001", text(details, R.id.detail_time_textView));
		assertEquals("Back door", text(details, R.id.detail_remark_textView));
		LinearLayout products = details.findViewById(R.id.linearlayout_product);
		// There are four children, and the child at index 2 is labelled as item 2, so the item
		// numbers are not the child indexes.
		assertEquals(4, products.getChildCount());
		assertEquals("2. Instant noodles", ((TextView) ((ViewGroup) products.getChildAt(2)).getChildAt(0)).getText().toString());

		details.findViewById(R.id.detail_exit_button).performClick();
		assertEquals("ยืนยันเข้างานก่อน จึงจะสามารถปิดงานได้", alertText());

		details.findViewById(R.id.detail_mapimage_button).performClick();
		assertEquals("ST001", waitForStart(details, MapScan.class).getStringExtra("ship_tono"));
		details.findViewById(R.id.detail_map_button).performClick();
		assertEquals("13.7200", waitForStart(details, MapDrop.class).getStringExtra("do_Latitude"));

		// The screen is opened anew after checkedIn, so the close button is tried on an instance
		// created after the check-in, not on the first one.
		checkedIn("D1001");
		tapQueue(0, 0);
		details = open(Details.class, intent);
		details.findViewById(R.id.detail_exit_button).performClick();
		Intent close = waitForStart(details, CloseJobs_TF_W.class);
		assertEquals("D1001", close.getStringExtra("Drop_ID_Closejob"));
		assertEquals(0, close.getIntExtra("Queues_ID", -1));
	}
}
