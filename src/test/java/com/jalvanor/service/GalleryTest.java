/*
 * Tests the picture screens used when closing a job for drop D1001, queue Q10011, picture type B:
 * the per-row list, the folder viewer and the ServiceUploadPicture service. Pictures sit in a
 * per-drop, per-queue folder and are named IMG_ with date and time, then the type letter and a
 * two-digit number. The tests check that capture, pick, retype, upload and delete act on those
 * files and on the server's picture map, keyed as queue/type/name. Bitmap decoding is set to fail
 * on unreadable data, so a dangling link acts like a broken picture.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends AppTestBase {

	/**
	 * The job folder for D1001/Q10011; tests count and list its files to see what was saved, kept
	 * or deleted.
	 */
	private final File jobFolder = storage("DCIM/.OTS_PATH/D1001/Q10011_Job");
	private CloseJobGalleryListActivity list;

	/** The picture list as CloseJobs_TF_W opens it for queue Q10011 (job pictures, type B). */
	private Intent listIntent() {
		// Created on every call, so each opening of the list finds the folder even before any
		// picture was saved.
		jobFolder.mkdirs();
		return new Intent(app, CloseJobGalleryListActivity.class).putExtra("dropid", "D1001").putExtra("QKey", "Q10011")
				.putExtra("imgtype", "B").putExtra("path_image", jobFolder.getPath());
	}

	/** As on a phone, a file that cannot be read decodes to no bitmap. */
	@Before
	public void decodeOnlyPictures() {
		// Without this the decoder would return a bitmap for any bytes, and the missing-file cases
		// below would pass as real pictures.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/** A listed picture that cannot be opened: a link to a file that is gone. */
	private static void gone(File file) throws Exception {
		file.getParentFile().mkdirs();
		// The link points at gone.png in the same folder, which is never created, so the name is
		// listed but opening it fails; this needs a file system that supports symbolic links.
		Files.createSymbolicLink(file.toPath(), new File(file.getParentFile(), "gone.png").toPath());
	}

	private View row(int position) {
		ListView rows = list.findViewById(R.id.list_view);
		// Builds the row straight from the adapter, so any position can be reached without laying
		// out or scrolling the list.
		return rows.getAdapter().getView(position, null, rows);
	}

	@Test
	public void cameraPhotoIsResizedAndListedUnderItsType() throws Exception {
		signIn();
		list = open(CloseJobGalleryListActivity.class, listIntent());
		row(0).findViewById(R.id.camera).performClick();
		// The camera button starts an activity for result; its EXTRA_OUTPUT uri names the file
		// where the app expects the photo.
		Intent camera = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The photo is written where the camera would write it before the result is delivered, so
		// the result handler finds a file there.
		picture(photo, Color.YELLOW);
		shadowOf(list).receiveResult(camera, Activity.RESULT_OK, new Intent());

		// Row 0 gives number 01 after the type letter, so the name ends in B01.
		assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}_B01\\.png"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPath(), size);
		// Decoding bounds only reads the size without loading pixels; the saved file must be 640
		// by 480.
		assertEquals(640, size.outWidth);
		assertEquals(480, size.outHeight);
		// Opened again so the rows come from the folder's contents, not from the first instance.
		list = open(CloseJobGalleryListActivity.class, listIntent());
		// A row with a picture tags its marker with the file uri; a row without one has no tag.
		assertEquals("file://" + photo.getPath(), row(0).findViewById(R.id.list_image_marker).getTag());
		assertEquals(null, row(1).findViewById(R.id.list_image_marker).getTag());

		row(0).findViewById(R.id.list_image_marker).performClick();
		// The preview is opened with the intent the marker click started, and it must show the
		// same file uri.
		PreviewImage preview = open(PreviewImage.class, waitForStart(list, PreviewImage.class));
		assertEquals("file://" + photo.getPath(), preview.findViewById(R.id.preview_image).getTag());
	}

	@Test
	public void aRowsPictureIsReplacedOnlyByANewPictureOfThatRow() throws Exception {
		signIn();
		// A picture already in row 0's slot, which must survive both the cancelled capture and the
		// capture for row 1.
		File shopFront = picture(new File(jobFolder, "IMG_20261217_080000_B01.png"), Color.RED);
		list = open(CloseJobGalleryListActivity.class, listIntent());
		row(0).findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(list).getNextStartedActivityForResult().intent;
		// A cancelled capture for row 0 must leave its picture in place.
		shadowOf(list).receiveResult(camera, Activity.RESULT_CANCELED, new Intent());
		row(1).findViewById(R.id.camera).performClick();
		camera = shadowOf(list).getNextStartedActivityForResult().intent;
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.BLUE);
		shadowOf(list).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(shopFront.exists());
		// Two files remain: row 0's original and row 1's new photo, numbered B02.
		assertEquals(2, jobFolder.list().length);

		// A picked file that is gone saves nothing, so the row keeps its picture.
		File gonePick = storage("Pictures/gone.jpg");
		list = open(CloseJobGalleryListActivity.class, listIntent());
		row(0).findViewById(R.id.picture).performClick();
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		// The picker's result lists chosen paths under all_path; here it holds one path that does
		// not exist.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("all_path", new ArrayList<>(Arrays.asList(gonePick.getPath()))));
		assertTrue(shopFront.exists());
		assertEquals(2, jobFolder.list().length);
	}

	@Test
	public void uploadsOneAndAllThenDeletes() throws Exception {
		signIn();
		picture(new File(jobFolder, "IMG_20261217_080000_B01.png"), Color.RED);
		picture(new File(jobFolder, "IMG_20261217_080100_B02.png"), Color.BLUE);
		list = open(CloseJobGalleryListActivity.class, listIntent());

		// Uploading row 1 alone sends only its file, under the key queue/type/name.
		row(1).findViewById(R.id.btnSyn).performClick();
		waitFor(() -> server.pictures.containsKey("Q10011/B/IMG_20261217_080100_B02.png"));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast gives the count sent over the count tried, then the file name: 1/1 here.
		assertEquals(app.getString(R.string.upload_success) + "1/1 (IMG_20261217_080100_B02.png)", ShadowToast.getTextOfLatestToast());
		// Cleared so the count below sees only what upload-all sends.
		server.pictures.clear();

		// A file that cannot be opened is skipped; the others still go.
		gone(new File(jobFolder, "IMG_20261217_075900_B03.png"));
		// Upload-all finishes the list when done; of the three listed files the dangling one
		// fails, so the server receives two.
		list.findViewById(R.id.btnSynAll).performClick();
		waitFor(() -> list.isFinishing());
		assertEquals(2, server.pictures.size());
		// The link is removed so the folder check after delete sees only the real pictures.
		new File(jobFolder, "IMG_20261217_075900_B03.png").delete();

		row(0).findViewById(R.id.btnDelete).performClick();
		// Delete asks for confirmation, then removes the file from the folder and its copy from
		// the server.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !server.pictures.containsKey("Q10011/B/IMG_20261217_080000_B01.png"));
		assertArrayEquals(new String[] { "IMG_20261217_080100_B02.png" }, jobFolder.list());
	}

	@Test
	public void folderViewerAddsRetypesUploadsAndDeletes() throws Exception {
		signIn();
		File folder = jobFolder;
		folder.mkdirs();
		File device = picture(storage("Pictures/shop.jpg"), Color.CYAN);
		// The device picture is registered through SignAndPickTest before the pick, whose result
		// below is a media content uri rather than a path.
		SignAndPickTest.devicePictures(device.getPath());
		Intent intent = new Intent(app, CloseJobsGalleryActivity.class).putExtra("QKey", "Q10011").putExtra("imgtype", "B")
				.putExtra("path_image", folder.getPath() + "/");
		CloseJobsGalleryActivity viewer = open(CloseJobsGalleryActivity.class, intent);

		viewer.findViewById(R.id.gallery_add_button).performClick();
		Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		String[] added = folder.list();
		assertEquals(1, added.length);
		// A picture added to an empty folder takes number 01 for type B.
		assertTrue(added[0].endsWith("_B01.png"));

		viewer = open(CloseJobsGalleryActivity.class, intent);
		((Spinner) viewer.findViewById(R.id.spinner_type)).setSelection(1);
		// The selection is handled on the main looper, so queued work is run before the folder is
		// checked.
		idle();
		String retyped = added[0].replace("_B01.png", "_B02.png");
		assertArrayEquals(new String[] { retyped }, folder.list());

		// The renamed picture restarts the viewer, so it lists the new name.
		viewer = open(CloseJobsGalleryActivity.class, waitForStart(viewer, CloseJobsGalleryActivity.class));
		// Upload sends the retyped file under its new name.
		viewer.findViewById(R.id.gallery_upload_button).performClick();
		waitFor(() -> server.pictures.containsKey("Q10011/B/" + retyped));

		// Opened again from the first intent; deleting with confirmation must leave both the
		// folder and the server map empty.
		viewer = open(CloseJobsGalleryActivity.class, intent);
		viewer.findViewById(R.id.gallery_delete_button).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> server.pictures.isEmpty());
		assertEquals(0, folder.list().length);
	}

	@Test
	public void uploadServiceSendsOnlyThePicturesTheServerLacks() throws Exception {
		signIn();
		// Lists two drop/queue pairs, each written as drop,queue and ended by a slash.
		ManageData.savePre(app, "SAVE_QKEY_OFFLINE", "D1001,Q10011/D1002,Q10021/");
		// Signatures sit in the drop's SIGN folder and must reach the server under queue Q10011
		// with type A.
		picture(storage("DCIM/.OTS_PATH/D1001/SIGN/HP_Signature_20261217_080000.png"), Color.BLACK);
		picture(new File(jobFolder, "IMG_20261217_080000_B01.png"), Color.RED);
		picture(new File(jobFolder, "IMG_20261217_080100_B02.png"), Color.BLUE);
		// D1002's folder exists but holds nothing, so no key under Q10021 may appear.
		storage("DCIM/.OTS_PATH/D1002/Q10021_Job").mkdirs();
		// The server already holds B01 as one byte; the local red picture must not replace it.
		server.pictures.put("Q10011/B/IMG_20261217_080000_B01.png", new byte[] { 1 });

		// A signature that cannot be opened is skipped; the pictures after it still go.
		gone(storage("DCIM/.OTS_PATH/D1001/SIGN/HP_Signature_20261217_070000.png"));

		// startCommand passes no flags and start id 1; the upload runs in the background, so the
		// test waits for it.
		ServiceUploadPicture service = Robolectric.buildService(ServiceUploadPicture.class).create().startCommand(0, 1).get();
		// The three keys are the preloaded B01, the readable signature and B02.
		waitFor(() -> server.pictures.size() == 3);
		assertTrue(server.pictures.containsKey("Q10011/A/HP_Signature_20261217_080000.png"));
		assertTrue(server.pictures.containsKey("Q10011/B/IMG_20261217_080100_B02.png"));
		assertArrayEquals(new byte[] { 1 }, server.pictures.get("Q10011/B/IMG_20261217_080000_B01.png"));
		assertFalse(server.pictures.keySet().stream().anyMatch(k -> k.startsWith("Q10021")));

		// A reply without the RecvStatus the service does not use still names what to send.
		server.pictures.clear();
		// connectionFinish is called directly with a reply whose PicList names the pictures to
		// send, here B02 only.
		service.connectionFinish(null, "Executed", "{\"RespStatus\":{\"Result\":\"Y\",\"ErrorMsg\":\"\",\"QKey\":\"Q10011\",\"DropID\":\"D1001\","
				+ "\"PicList\":[{\"ImgType\":\"B\",\"ImgName\":\"IMG_20261217_080100_B02.png\"}]}}");
		waitFor(() -> server.pictures.containsKey("Q10011/B/IMG_20261217_080100_B02.png"));
	}
}
