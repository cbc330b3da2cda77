/*
 * Tests the signature pad and the device picture picker, both reached from the close-job screen.
 * Pictures is a content provider registered under the MediaStore authority. It answers every query
 * with one DATA row per path in its static array, so CustomGallerySelect sees exactly the pictures
 * the test creates. closeScreen signs in, checks in D1001 and opens CloseJobs_TF_W from a tapped
 * queue, and draw sends down, move and up touches so the pad holds a stroke. Results are fed back
 * with shadowed receiveResult calls, and saved files are checked in storage folders named by drop
 * and queue key.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignAndPickTest extends AppTestBase {

	/** The device's picture store as MediaStore answers it: the DATA column of each picture. */
	public static class Pictures extends ContentProvider {
		/**
		 * Starts empty and is shared across provider instances; devicePictures replaces it before
		 * registering the provider.
		 */
		static String[] paths = new String[0];

		public boolean onCreate() {
			return true;
		}

		/**
		 * The uri, projection, selection and order are all ignored, so every query returns every
		 * path in array order.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : paths) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		/**
		 * The provider is read-only: its type is null, inserts return null, and deletes and
		 * updates change no rows.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void devicePictures(String... paths) {
		Pictures.paths = paths;
		// Registering under the MediaStore authority sends MediaStore image queries to this
		// provider.
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
	}

	private CloseJobs_TF_W closeScreen() throws Exception {
		signIn();
		checkedIn("D1001");
		// The intent started by tapping the queue at 0, 0 is the one used to open the close
		// screen.
		return open(CloseJobs_TF_W.class, waitForStart(tapQueue(0, 0), CloseJobs_TF_W.class));
	}

	private static void draw(View pad) {
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp; their coordinates draw a stroke from 20,20 through
		// 120,60 to 200,90.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 90, 0));
	}

	@Test
	public void signatureForAQueueGoesToItsFolderAndBackToTheCloseScreen() throws Exception {
		CloseJobs_TF_W close = closeScreen();
		close.findViewById(R.id.do_Signature_imageView).performClick();
		Intent intent = waitForStart(close, CloseSign.class);
		CloseSign sign = open(CloseSign.class, intent);

		// Saving before any stroke shows the no-signature alert and keeps the screen open.
		sign.findViewById(R.id.sign_save_button).performClick();
		assertEquals(app.getString(R.string.no_signature), alertText());
		assertFalse(sign.isFinishing());

		draw(sign.findViewById(R.id.sign_pad));
		sign.findViewById(R.id.sign_save_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
		Intent result = shadowOf(sign).getResultIntent();
		assertEquals("done", result.getStringExtra("status"));
		// A queue's signature goes into that queue's _Sig folder under its drop, named
		// HP_Signature plus the queue key; the result carries its path as image_path and the
		// status done.
		File png = storage("DCIM/.OTS_PATH/D1001/Q10011_Sig/HP_SignatureQ10011.png");
		assertEquals(png.getPath(), result.getStringExtra("image_path"));
		assertTrue(png.length() > 0);

		// Passing the result back to the close screen puts the signature in its image view.
		shadowOf(close).receiveResult(intent, Activity.RESULT_OK, result);
		assertNotNull(((ImageView) close.findViewById(R.id.do_Signature_imageView)).getDrawable());
	}

	@Test
	public void signatureForADropGoesToItsSignFolderOrIsCancelled() throws Exception {
		// With drop_id and a file name in the intent, the signature is saved in the drop's SIGN
		// folder under that name.
		Intent intent = new Intent(app, CloseSign.class).putExtra("drop_id", "D1002").putExtra("name_image_signature", "HP_Signature_20261217_080000");
		CloseSign sign = open(CloseSign.class, intent);
		draw(sign.findViewById(R.id.sign_pad));
		// Clearing after a stroke empties the pad, so the next save is refused and the screen
		// stays open.
		sign.findViewById(R.id.sign_clear_button).performClick();
		sign.findViewById(R.id.sign_save_button).performClick();
		assertFalse(sign.isFinishing());

		draw(sign.findViewById(R.id.sign_pad));
		sign.findViewById(R.id.sign_save_button).performClick();
		assertTrue(storage("DCIM/.OTS_PATH/D1002/SIGN/HP_Signature_20261217_080000.png").exists());

		sign = open(CloseSign.class, intent);
		// Cancel sets RESULT_CANCELED and finishes the screen.
		sign.findViewById(R.id.sign_cancel_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sign).getResultCode());
		assertTrue(sign.isFinishing());
	}

	@Test
	public void picksTwoDevicePicturesIntoTheJobFolder() throws Exception {
		File a = picture(storage("Pictures/a.jpg"), Color.RED), b = picture(storage("Pictures/b.jpg"), Color.BLUE);
		// Three device pictures are created, and the grid lists all three.
		devicePictures(a.getPath(), b.getPath(), picture(storage("Pictures/c.jpg"), Color.GREEN).getPath());
		CloseJobs_TF_W close = closeScreen();
		close.findViewById(R.id.do_jobmanage_button).performClick();
		Intent listIntent = waitForStart(close, CloseJobGalleryListActivity.class);
		CloseJobGalleryListActivity gallery = open(CloseJobGalleryListActivity.class, listIntent);
		ListView rows = gallery.findViewById(R.id.list_view);
		// Clicks the picture control in row 1 of the job gallery list, which starts the picker.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.picture).performClick();
		Intent pick = waitForStart(gallery, CustomGallerySelect.class);

		CustomGallerySelect select = open(CustomGallerySelect.class, pick);
		GridView grid = select.findViewById(R.id.gallery_grid);
		assertEquals(3, grid.getAdapter().getCount());
		select.findViewById(R.id.gallery_ok_button).performClick();
		assertEquals(app.getString(R.string.no_select_image), alertText());
		// Clicks positions 0, 1 and 2, then 2 again to deselect it: position 0 turns green,
		// position 2 goes transparent, and only a and b are returned.
		for (int position : new int[] { 0, 1, 2, 2 }) {
			grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		}
		assertEquals(app.getColor(R.color.olt_green), ((ColorDrawable) grid.getAdapter().getView(0, null, grid).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) grid.getAdapter().getView(2, null, grid).getBackground()).getColor());
		select.findViewById(R.id.gallery_ok_button).performClick();
		ArrayList<String> chosen = shadowOf(select).getResultIntent().getStringArrayListExtra("all_path");
		assertEquals(Arrays.asList(a.getPath(), b.getPath()), chosen);

		// The whole-second times before and after the result is handled limit how many different
		// second stamps the saved names can carry.
		long before = System.currentTimeMillis() / 1000;
		// Handling the result saves the chosen pictures into the queue's _Job folder as GAL_ names
		// with a date, a time and the B02 suffix.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		long after = System.currentTimeMillis() / 1000;
		String[] saved = storage("DCIM/.OTS_PATH/D1001/Q10011_Job").list();
		// A name carries the second of its save: the later pick overwrites the earlier one unless a second ends between them.
		assertTrue(saved.length == 1 || (before < after && saved.length == 2));
		for (String name : saved) {
			assertTrue(name.matches("GAL_\\d{8}_\\d{6}_B02\\.png"));
		}
	}
}
