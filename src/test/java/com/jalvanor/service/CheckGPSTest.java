/*
 * Checks that CheckGPS fills its table with the test server's records for a vehicle id and refills
 * it for a newly typed one.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CheckGPSTest extends AppTestBase {

	/**
	 * Reads the text of one cell. Rows and columns are zero-based children of the table and row.
	 */
	private static String cell(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	@Test
	public void listsTheRecordsOfAVehicleAndRefreshesForATypedOne() throws Exception {
		signIn();
		CheckGPS gps = open(CheckGPS.class, new Intent().putExtra("mid", "MID01"));
		TableLayout table = gps.findViewById(R.id.table_gps);
		// The empty-id case shows two header rows, so six children mean four records for MID01 and
		// four children mean two for MID02.
		waitFor(() -> table.getChildCount() == 6);
		assertEquals("GPRS Date", cell(table, 1, 0));
		assertEquals("2026-12-17 08:01:00", cell(table, 2, 0));
		assertEquals("13.6640", cell(table, 5, 2));

		((EditText) gps.findViewById(R.id.tbMid)).setText("MID02");
		gps.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> table.getChildCount() == 4);
		assertEquals("100.5620", cell(table, 3, 3));
	}

	@Test
	public void emptyVehicleIdShowsOnlyTheHeader() throws Exception {
		signIn();
		CheckGPS gps = open(CheckGPS.class, new Intent().putExtra("mid", ""));
		TableLayout table = gps.findViewById(R.id.table_gps);
		// The sleep lets any request start before the looper runs. The test then expects only the
		// two header rows and no dialog.
		Thread.sleep(200);
		idle();
		assertEquals(2, table.getChildCount());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
