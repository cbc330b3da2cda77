/*
 * Collects a finger-drawn signature and writes it as a PNG, taking the folder and file name from
 * the launching intent's extras. The pad view keeps the strokes. Clear resets the pad, and Cancel
 * finishes with RESULT_CANCELED. Save first refuses an undrawn pad with a notice, then calls
 * save(). save() builds the path, writes the bitmap and returns the path in "image_path" of the
 * RESULT_OK intent.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Signature pad. With a "QKey" extra (from CloseJobs_TF_W) the PNG goes to
 * DCIM/.OTS_PATH/<Drop_ID_Closejob>/<QKey>_Sig/<image_signature>.png; without one (from MainOLT)
 * to DCIM/.OTS_PATH/<drop_id>/SIGN/<name_image_signature>.png.
 */
public class CloseSign extends Activity {

	private SignatureView pad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.close_sign);
		pad = (SignatureView) findViewById(R.id.sign_pad);

		findViewById(R.id.sign_clear_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pad.clear();
			}
		});
		findViewById(R.id.sign_cancel_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		((Button) findViewById(R.id.sign_save_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap (down then up) already counts as drawn, because ACTION_UP also adds a line
				// to the path.
				if (pad.isEmpty()) {
					new AlertDialog.Builder(CloseSign.this).setTitle(getResources().getString(R.string.notifications))
							.setMessage(getResources().getString(R.string.no_signature))
							.setPositiveButton(getResources().getString(R.string.ok), null).create().show();
				} else {
					save();
				}
			}
		});
	}

	private void save() {
		Intent intent = getIntent();
		String root = Environment.getExternalStorageDirectory().getPath() + "/DCIM/.OTS_PATH/";
		String qkey = intent.getStringExtra("QKey");
		File folder;
		String name;
		// The presence of QKey alone picks the layout. With it, Drop_ID_Closejob and
		// image_signature are read; without it, drop_id and name_image_signature, so the caller
		// must supply the matching pair.
		if (qkey != null) {
			folder = new File(root + intent.getStringExtra("Drop_ID_Closejob") + "/" + qkey + "_Sig");
			name = intent.getStringExtra("image_signature");
		} else {
			folder = new File(root + intent.getStringExtra("drop_id") + "/SIGN");
			name = intent.getStringExtra("name_image_signature");
		}
		// mkdirs creates the whole chain under DCIM/.OTS_PATH, so the first signature for a drop
		// also makes the drop folder.
		folder.mkdirs();
		File file = new File(folder, name + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect. The bitmap is the view's
			// current size on a white background.
			pad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent result = new Intent();
		result.putExtra("status", "done");
		// The path is built from external storage plus the folder and name chosen above, so
		// callers can open the same file.
		result.putExtra("image_path", file.getPath());
		setResult(RESULT_OK, result);
		finish();
	}
}
