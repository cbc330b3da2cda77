/*
 * Fetches an image for a ship-to number from the stored service URL and shows it in a zoomable
 * view. onCreate reads "ship_tono" from the intent extras and posts a "getpic" request with the
 * user, token, ship-to number and device language, showing a progress dialog meanwhile. When
 * connectionFinish receives "getpic", readJson treats the whole reply body as Base64 image data,
 * sets the decoded bitmap on the ImageView and attaches a PhotoViewAttacher for zooming. onDestroy
 * releases the attacher if one was created.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONTokener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class MapScan extends Activity implements ConnectionListener {
	private PhotoViewAttacher mAttacher;
	private ImageView mImageView;
	private ProgressDialog dialog;
	private Toast mCurrentToast;
	private String StringShipToNo;
	private String lang = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_scan);
		lang = Locale.getDefault().getLanguage();
		mImageView = (ImageView) findViewById(R.id.iv_photo);
		try {
			Intent intent = getIntent();
			// With no extras this throws, the catch below absorbs it, and no request is sent, so
			// the view stays empty.
			StringShipToNo = intent.getExtras().getString("ship_tono");
			startConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	private void startConnection() {
		String service_id = ManageData.retrievePre(getApplicationContext(), "user");
		String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
		// The service URL, user and token all come from stored preferences read through
		// ManageData.
		String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("req", "getpic"));
		nameValuePairs.add(new BasicNameValuePair("User", service_id));
		nameValuePairs.add(new BasicNameValuePair("token", token_id));
		nameValuePairs.add(new BasicNameValuePair("shiptono", StringShipToNo));
		nameValuePairs.add(new BasicNameValuePair("lang", lang));
		startPOST(URL, nameValuePairs, "getpic");
	}

	private void startPOST(String URL, List<NameValuePair> nameValuePairs, String param) {
		try {
			// Connection dialog
			dialog = drawProgressDialogs(MapScan.this);
			Connection operate = new Connection(URL, nameValuePairs, Connection.TYPE_CONNECTION_POST);
			operate.listener = MapScan.this;
			operate.beforeExcute(param);
		} catch (Exception e) {
			Log.d("DEBUG", "e =====" + e);
			e.printStackTrace();
		}
	}

	private void startGET(String URL) {
		try {
			Connection operate = new Connection(URL, null, Connection.TYPE_CONNECTION_GET);
			operate.listener = MapScan.this;
			operate.beforeExcute("start");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readJson(String data) {
		try {
			dialog.cancel();
			// A body that is not valid Base64 throws, and the alert below shows the raw reply with
			// the exception. Valid Base64 that is not an image makes decodeByteArray return null,
			// and the view is left blank.
			mImageView.setImageBitmap(ConvertBase64toImage(data));
			// The attacher is created after the bitmap is set, so it works on the loaded image.
			mAttacher = new PhotoViewAttacher(mImageView);
			mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
			mAttacher.setOnPhotoTapListener(new PhotoTapListener());
		} catch (Exception e) {
			e.printStackTrace();
			buildAlertWarning(data + "\n\nJSONException  " + e);
		}
	}

	/**
	 * Unlike MapDrop's version, this has a title and does not catch exceptions.
	 */
	public ProgressDialog drawProgressDialogs(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.app_name); // Setting Title
		dialog.setMessage(getResources().getString(R.string.loading) + "..."); // Setting Message
		dialog.show(); // Display Progress Dialog

		return dialog;
	}

	private void buildAlertWarning(String ErrorMsg) {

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

	private Bitmap ConvertBase64toImage(String encodedImage) {
		// DEFAULT mode accepts line breaks in the input, so a wrapped Base64 body still decodes.
		byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		return decodedByte;
	}


	// ====================================================================================================================================================================================
	// Overide interface

	@Override
	public void connectionFinish(JSONTokener token, String param, String data) {
		// The JSONTokener argument is not used. The reply goes to readJson as a plain string.
		if (param == "getpic") {
			readJson(data);
		}
	}

	@Override
	public void connectionFail(String param) {
		// A failed request only hides the progress dialog. No message is shown, and the image
		// stays empty.
		try {
			dialog.cancel();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// A tap on the photo cancels the stored toast, if one is set.
			if (mCurrentToast != null) {
				mCurrentToast.cancel();
			}
		}
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
