/*
 * Shows the image files of one folder in two linked galleries, a thumbnail strip and a large view,
 * and lets the user add, re-type, delete and upload those images for the job key passed in the
 * starting intent. The intent extras "path_image", "imgtype" and "QKey" drive everything: the
 * folder feeds both GalleryAdapter instances, the type letter "B" or "C" picks which picture type
 * list fills the spinner, and the key goes into each server request. Uploads and deletes go
 * through Connection, which answers through connectionFinish or connectionFail, where the flags
 * getUpPic, getDelPic and is_upload decide how the reply is read and whether another file is sent.
 * Adding, renaming, deleting or finishing an upload ends by finishing and restarting the activity
 * with its own intent, so both galleries reload the folder.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvanor.utility.GalleryAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own listener: clicks in the thumbnail strip, selection in the large gallery and
 * Connection replies all arrive at methods of this class.
 */
public class CloseJobsGalleryActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		ConnectionListener, View.OnClickListener {

	public static final int MEDIA_TYPE_IMAGE = 1;
	private GalleryAdapter fullImageAdapter;
	/**
	 * Both adapters read the same folder, so a position in the strip and the same position in the
	 * large gallery name the same file.
	 */
	private GalleryAdapter _imageAdapter;
	private Gallery _gallery;
	private String[] listpicture;
	private LinearLayout lnrImages;
	private ProgressDialog dialog;
	private Gallery gallery2;
	private Uri fileUri;
	private Button uploadImage;
	private Button addImage;
	private TextView headder_gallary;

	private Button refreshBT;
	private Button back;
	private Bitmap yourbitmap;
	private Button deleteImage;
	/**
	 * Full path of the file that the next upload or delete acts on, set by the buttons and by
	 * uploadFile.
	 */
	private String imageThumbPath;
	/**
	 * The names lists fill the spinner and the codes lists are kept index-aligned with them, so
	 * spinner position i maps to code i.
	 */
	private ArrayList<String> typeNamesB;
	private ArrayList<String> typeCodesB;
	private ArrayList<String> typeNamesC;
	private ArrayList<String> typeCodesC;
	/**
	 * Set when an upload or delete request starts; connectionFinish reads the reply as an upload
	 * result, a delete result, or both, depending on which are set.
	 */
	boolean getUpPic, getDelPic;
	private String qKey = "";
	/**
	 * Snapshot of the adapter's items taken when upload is pressed; uploadFile walks it one file
	 * per server reply.
	 */
	private Object[] listImage;
	/**
	 * Same value as SELECT_IMAGE_REQUEST; onActivityResult accepts this code or
	 * SELECT_IMAGE_REQUEST_GALLERY.
	 */
	private static final int RESULT_LOAD_IMAGE = 2;
	private ArrayList<String> imagesPathList;
	private String name_image, path_image;
	private static final String tag = "AmariItemDetailGalleryActivity";
	/**
	 * Position of the large gallery's current item, set in onItemSelected; delete and rename act
	 * on the file at this position.
	 */
	private int ImageID;
	private Spinner spin_type;
	private String headerImgtype;
	private String upMessage = "";
	public static final int SELECT_IMAGE_REQUEST = 2;
	public static final int SELECT_IMAGE_REQUEST_GALLERY = 1;
	private final int PICK_IMAGE_MULTIPLE = 1;
	private String typeid = "";
	private String uri_str = "";
	/**
	 * Last three characters of the current file name once ".png" is removed, read as its picture
	 * type code.
	 */
	private String name_image3 = "";
	/**
	 * Index of the next file in listImage to upload; it only grows during a batch, and the restart
	 * at the end resets it.
	 */
	private int i_image = 0;
	private int i_count = 0;
	private boolean is_upload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.do_closejobs_item_detail_gallery);

		_gallery = (Gallery) findViewById(R.id.itemdetail_gallery_Gallery1);
		gallery2 = (Gallery) findViewById(R.id.itemdetail_gallery_BigGallery);
		refreshBT = (Button) findViewById(R.id.refresh_button);
		back = (Button) findViewById(R.id.gallery_back_button);
		uploadImage = (Button) findViewById(R.id.gallery_upload_button);
		deleteImage = (Button) findViewById(R.id.gallery_delete_button);
		headder_gallary = (TextView) findViewById(R.id.galley_header_textview);
		addImage = (Button) findViewById(R.id.gallery_add_button);

		path_image = getIntent().getStringExtra("path_image");
		headerImgtype = getIntent().getStringExtra("imgtype");
		qKey = getIntent().getStringExtra("QKey");
		spin_type = (Spinner) findViewById(R.id.spinner_type);

		// headerImgtype comes straight from the intent and is dereferenced here, so the extra must
		// be present.
		if (headerImgtype.equalsIgnoreCase("B")) {
			headder_gallary.setText(getResources().getString(R.string.photo));
			addListITEM();
			// The spinner starts on its first item, so typeid starts as that item's code; typeid
			// is later embedded in the names of pictures added from the device gallery.
			int indexSelect = typeNamesB.indexOf(spin_type.getSelectedItem()
					.toString());
			typeid = typeCodesB.get(indexSelect);

		} else if (headerImgtype.equalsIgnoreCase("C")) {
			headder_gallary.setText("ภาพถ่ายใบงาน");
			addListITEMC();
			int indexSelect = typeNamesC.indexOf(spin_type.getSelectedItem()
					.toString());
			typeid = typeCodesC.get(indexSelect);

		}
		Log.d("debug path_image ===  ", path_image);
		_imageAdapter = new GalleryAdapter(this, path_image);
		fullImageAdapter = new GalleryAdapter(this, path_image);
		// Only the large-view adapter gets this flag; the strip keeps the default.
		fullImageAdapter.fullimage = true;
		_gallery.setAdapter(_imageAdapter);
		_gallery.setOnItemClickListener(this);

		gallery2.setAdapter(fullImageAdapter);
		gallery2.setSpacing(50);
		gallery2.setOnItemSelectedListener(this);

		// Restarting with the same intent makes the adapters re-read the folder and keeps all
		// extras.
		refreshBT.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intentRefresf = getIntent();
				finish();
				startActivity(intentRefresf);

			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();

			}
		});
		uploadImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// uploadFile sends only the first file here; each later file is sent from
					// connectionFinish once the previous reply has arrived.
					listImage = _imageAdapter.getItems();

					if (listImage.length > -1) {
						is_upload = true;
						uploadFile();

					} else {
						String fullImagePath = (String) _imageAdapter
								.getItem(ImageID);
						name_image = fullImagePath.replace(path_image, "");
						imageThumbPath = fullImagePath;
						upMessage = "1/1 (" + name_image + ")";
						startConnectionUpload();
					}

				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "notsend",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
		deleteImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					// Takes the file at the large gallery's current position; removing the folder
					// prefix leaves the bare name, e.g. path_image "/a/" and "/a/GAL_x_A01.png"
					// give "GAL_x_A01.png".
					String fullImagePath = (String) _imageAdapter
							.getItem(ImageID);
					imageThumbPath = fullImagePath;
					name_image = fullImagePath.replace(path_image, "");

					buildAlertDelete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		addImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					// The picked image comes back in onActivityResult under RESULT_LOAD_IMAGE.
					Intent i = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(i, RESULT_LOAD_IMAGE);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		spin_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View view,
					int pos, long id) {
				// onItemSelected also sets the spinner to the current file's own code;
				// renamePicture then finds the new path equal to the old one and does nothing, so
				// that selection does not trigger a restart.
				renamePicture(pos);

				Log.d("debug", "pos == " + pos);

			}

			public void onNothingSelected(AdapterView<?> arg1) {
				Log.d("debug", "onNothingSelected");
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 2 and 1 are both treated as a pick from the device gallery.
		if ((requestCode == RESULT_LOAD_IMAGE || requestCode == SELECT_IMAGE_REQUEST_GALLERY)
				&& resultCode == RESULT_OK && data != null) {

			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			// Resolves the picked content URI to a file path by reading MediaStore's DATA column
			// from the first row.
			Cursor cursor = getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();

			// The chosen image is copied into the screen's folder, then the restart makes both
			// galleries list the copy.
			SavePictureFromStore(picturePath, headerImgtype);

			Intent intentRefresf = getIntent();
			finish();
			startActivity(intentRefresf);

		} else if ((requestCode == RESULT_LOAD_IMAGE || requestCode == SELECT_IMAGE_REQUEST_GALLERY)
				&& resultCode == RESULT_CANCELED && data != null) {

			finish();

		}

	}

	private void SavePictureFromStore(String filePath, String imageType) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		// The name ends in "_" + typeid + ".png", so when typeid has three characters the last
		// three before ".png" are the type code that onItemSelected and renamePicture read back.
		String IMAGE_CAPTURE_NAME = "GAL_" + timeStamp + "_" + typeid + ".png";

		Log.d("BeginSave", filePath);
		try {

			// Bounds for the saved copy in landscape terms; portrait images use them swapped.
			int img_width = 640;
			int img_height = 480;
			String pathImg = null;
			// The copy goes into the folder this screen shows. If it is missing, opening the
			// stream throws and the error is shown.
			if (imageType.equalsIgnoreCase("B") || imageType.equalsIgnoreCase("C")) {
				pathImg = path_image + IMAGE_CAPTURE_NAME;
			}

			File f = new File(filePath);
			ExifInterface exif = new ExifInterface(f.getPath());
			// Maps the EXIF orientation to a clockwise angle; any other value, including a missing
			// tag, leaves the angle at 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			int angle = 0;

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				angle = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				angle = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				angle = 270;
			}

			Matrix mat = new Matrix();
			mat.postRotate(angle);

			FileInputStream in = new FileInputStream(f);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, null);
			in.close();
			// Applying the rotation matrix here gives an upright bitmap, whose width and height
			// are swapped for 90 and 270 degrees.
			Bitmap correctBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), mat, true);

			// The size test uses the unrotated bitmap, and scaling goes to exactly 640x480 or
			// 480x640 whatever the source ratio; e.g. a 4000x3000 image with a 90 degree tag is
			// saved as 480x640.
			if (bmp.getWidth() > img_width || bmp.getHeight() > img_height) {
				Bitmap resized;
				// portrait after rotation: swap target width and height
				if (angle == 90 || angle == 270) {
					resized = Bitmap.createScaledBitmap(correctBmp, img_height,
							img_width, true);
				} else {
					resized = Bitmap.createScaledBitmap(correctBmp, img_width,
							img_height, true);
				}

				FileOutputStream mFileOutStreamResize = new FileOutputStream(
						pathImg);
				// Written as JPEG at quality 90 even though the file name ends in ".png".
				resized.compress(Bitmap.CompressFormat.JPEG, 90,
						mFileOutStreamResize);
				mFileOutStreamResize.flush();
				mFileOutStreamResize.close();
			} else {
				FileOutputStream mFileOutStreamResize = new FileOutputStream(
						pathImg);
				correctBmp.compress(Bitmap.CompressFormat.JPEG, 90,
						mFileOutStreamResize);
				mFileOutStreamResize.flush();
				mFileOutStreamResize.close();
			}
			Log.d("SavePicture", pathImg);
		} catch (Exception e) {
			// Any failure, such as an unreadable source or a missing folder, is logged and shown
			// as a long toast with the source path; nothing is saved.
			Log.d("SavePicture", "" + e);
			Toast.makeText(getApplicationContext(), filePath + "\n" + e,
					Toast.LENGTH_LONG).show();
		}
	}

	private void startConnectionUpload() {
		// The dialog is kept in the field so connectionFinish or connectionFail can cancel it when
		// the reply arrives.
		dialog = drawProgressDialogs(this);
		getUpPic = true;
		// User, token and service URL all come from values saved through ManageData under these
		// keys.
		String service_id = ManageData.retrievePre(getApplicationContext(),
				"user");
		String token_id = ManageData.retrievePre(getApplicationContext(),
				"TokenId");
		String getQKey = getIntent().getStringExtra("QKey");
		String getImgtype = getIntent().getStringExtra("imgtype");

		// The file is decoded and re-compressed rather than sent as its raw bytes; the trim only
		// strips whitespace at the ends of the Base64 text.
		String imageUpload = ConvertImagetoBase64(imageThumbPath).trim();

		String URL = ManageData.retrievePre(getApplicationContext(),
				"saveservice");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("req", "uppic"));
		nameValuePairs.add(new BasicNameValuePair("User", service_id));
		nameValuePairs.add(new BasicNameValuePair("token", token_id));
		nameValuePairs.add(new BasicNameValuePair("qkey", getQKey));
		nameValuePairs.add(new BasicNameValuePair("imgtype", getImgtype));
		nameValuePairs.add(new BasicNameValuePair("picname", name_image));
		nameValuePairs.add(new BasicNameValuePair("mapbinary", imageUpload));

		startPOST(URL, nameValuePairs);
	}

	/**
	 * Sends a POST through Connection with this activity as listener; beforeExcute starts it, and
	 * the result comes back through connectionFinish or connectionFail.
	 */
	private void startPOST(String URL, List<NameValuePair> nameValuePairs) {
		try {
			Connection operate = new Connection(URL, nameValuePairs,
					Connection.TYPE_CONNECTION_POST);

			operate.listener = this;
			operate.beforeExcute("start");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects {"RespStatus":{"Result":..,"ErrorMsg":..}}; "N" in any case shows ErrorMsg, any
	 * other Result shows the success toast with upMessage, such as "2/5(GAL_x_A01.png)".
	 */
	private void readJson(String data) {

		if (dialog != null) {
			dialog.cancel();
		}
		try {

			JSONObject jsonObj = new JSONObject(data);
			JSONObject jsonObjRespStatus;

			jsonObjRespStatus = jsonObj.getJSONObject("RespStatus");

			String Result = jsonObjRespStatus.getString("Result");
			String ErrorMsg = jsonObjRespStatus.getString("ErrorMsg");

			if (Result.equalsIgnoreCase("N")) {
				Toast.makeText(getApplicationContext(), ErrorMsg,
						Toast.LENGTH_SHORT).show();
			} else {

				Toast.makeText(getApplicationContext(),
						"อัพโหลดรูปสำเร็จ " + upMessage, Toast.LENGTH_SHORT)
						.show();

			}

		} catch (JSONException e) {
			// A missing key or non-JSON reply shows the raw reply and the parse error in an alert.
			buildAlertWarning(data + "\n\n" + e);

		} catch (Exception e) {
			buildAlertWarning("Exception  " + e);

		}
	}

	/**
	 * Reads a delete reply in the same RespStatus shape as readJson, showing ErrorMsg on "N" and a
	 * fixed success toast otherwise.
	 */
	private void readJsonDelete(String data) {

		if (dialog != null) {
			dialog.cancel();
		}
		try {

			JSONObject jsonObj = new JSONObject(data);
			JSONObject jsonObjRespStatus;

			jsonObjRespStatus = jsonObj.getJSONObject("RespStatus");

			String Result = jsonObjRespStatus.getString("Result");
			String ErrorMsg = jsonObjRespStatus.getString("ErrorMsg");

			if (Result.equalsIgnoreCase("N")) {
				Toast.makeText(getApplicationContext(), ErrorMsg,
						Toast.LENGTH_SHORT).show();
			} else {

				Toast.makeText(getApplicationContext(), "ลบรูปสำเร็จ ",
						Toast.LENGTH_SHORT).show();

			}

		} catch (JSONException e) {
			buildAlertWarning(data + "\n\n" + e);

		} catch (Exception e) {
			buildAlertWarning("Exception  " + e);

		}
	}

	private String ConvertImagetoBase64(String filePath) {
		String strbase = null;
		// If the file cannot be decoded, decodeFile gives null and the compress call below throws.
		Bitmap bitmapOrg = BitmapFactory.decodeFile(filePath);

		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		// Compress Bitmap to jpg format
		bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
		// Convert to Byte Array
		byte[] byteArrayImage = bao.toByteArray();

		strbase = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
		return strbase;

	}

	private Bitmap ConvertBase64toImage(String encodedImage) {
		Bitmap decodedByte = null;

		byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
		decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);

		return decodedByte;
	}

	/**
	 * Deletes the local file if it exists and restarts the screen; any exception is swallowed,
	 * which also skips the restart.
	 */
	private void removeImage(String filePath) {

		try {
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}

			Intent intentRefresf = getIntent();
			finish();
			startActivity(intentRefresf);

		} catch (Exception ex) {
		}
		;
	}

	// delete in server

	private void deleteImageInServer(String filePath) {
		getDelPic = true;

		String service_id = ManageData.retrievePre(getApplicationContext(),
				"user");
		String token_id = ManageData.retrievePre(getApplicationContext(),
				"TokenId");
		String getQKey = getIntent().getStringExtra("QKey");
		String getImgtype = getIntent().getStringExtra("imgtype");

		String URL = ManageData.retrievePre(getApplicationContext(),
				"saveservice");
		// The query string is appended directly to the stored URL, so that URL has to end where
		// query parameters can begin.
		String DATAPOST = "req=delpic&qkey=" + getQKey + "&user=" + service_id
				+ "&picname=" + filePath + "&token=" + token_id + "&imgtype="
				+ getImgtype;

		// the token is left out of the log
		Log.d("debug", "delete == " + URL + "req=delpic&qkey=" + getQKey
				+ "&user=" + service_id + "&picname=" + filePath
				+ "&imgtype=" + getImgtype);

		startGET(URL + DATAPOST);
	}

	/**
	 * Same as startPOST but as a GET with no body; replies arrive at the same listener methods.
	 */
	private void startGET(String URL) {
		try {
			Connection operate = new Connection(URL, null,
					Connection.TYPE_CONNECTION_GET);

			operate.listener = this;
			operate.beforeExcute("start");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation and, on yes, uploads whatever imageThumbPath and name_image currently
	 * hold.
	 */
	private void buildAlertUpload() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage("ยืนยันการอัพโหลดรูป")
				.setCancelable(false)
				.setPositiveButton("ต้องการ",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								startConnectionUpload();

							}

						})
				.setNegativeButton("ไม่ต้องการ",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void buildAlertDelete() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(getResources().getString(R.string.confirm_del_photo))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.want),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The server request is sent before the local file is removed; the
								// restart in removeImage then reloads the folder.
								deleteImageInServer(name_image);
								removeImage(imageThumbPath);

							}

						})
				.setNegativeButton(
						getResources().getString(R.string.dont_want),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a message whose only button dismisses the dialog.
	 */
	private void buildAlertWarning(String ErrorMsg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.notifications));

		builder.setMessage(ErrorMsg)

		.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}

						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The dialog cannot be dismissed by the user and is shown at once; callers must cancel it
	 * themselves.
	 */
	public ProgressDialog drawProgressDialogs(Context context) {

		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(getResources().getString(R.string.loading) + "...");
		dialog.show();

		return dialog;
	}

	// uploads the images one by one; called again after each upload finishes
	private void uploadFile() {
		if (is_upload) {
			i_count = listImage.length;
			// With three files: the first call sends "1/3" and moves i_image to 1, each reply
			// sends the next, and the fourth call finds i_image equal to 3, clears is_upload and
			// restarts.
			if (i_image < i_count) {

				String fullImagePath = (String) listImage[i_image];
				name_image = fullImagePath.replace(path_image, "");
				imageThumbPath = fullImagePath;

				upMessage = (i_image + 1) + "/" + listImage.length + "("
						+ name_image + ")";

				// The index moves on before the request, so the next call from connectionFinish
				// picks the following file.
				i_image = i_image + 1;
				startConnectionUpload();

			} else {
				is_upload = false;
				Intent intentRefresf = getIntent();
				finish();
				startActivity(intentRefresf);

			}
		}
		;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long duration) {
		// Scrolling the large gallery to the clicked thumbnail also fires onItemSelected for that
		// position.
		gallery2.setSelection(position, true);

	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Keeps the strip in step with the large gallery without animation.
		_gallery.setSelection(position, false);
		ImageID = position;

		String fullImagePath = (String) _imageAdapter.getItem(ImageID);
		name_image = fullImagePath.replace(path_image, "");

		// E.g. "GAL_x_A01.png" becomes "GAL_x_A01" and then "A01", which is looked up in the codes
		// list to set the spinner.
		String name_image2 = name_image.replace(".png", "");
		name_image3 = name_image2.substring(name_image2.length() - 3);
		Log.d("debug", "name_image ===  " + name_image3);
		Log.d("debug", "typeid2 ===  " + typeid);
		if (headerImgtype.equalsIgnoreCase("B")) {

			ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, typeNamesB);
			myAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Setting a new adapter and selection here fires the spinner listener, which calls
			// renamePicture.
			spin_type.setAdapter(myAdapter);

			int index = typeCodesB.indexOf(name_image3);

			spin_type.setSelection(index);

		} else if (headerImgtype.equalsIgnoreCase("C")) {

			ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, typeNamesC);
			myAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin_type.setAdapter(myAdapter);

			int index = typeCodesC.indexOf(name_image3);

			spin_type.setSelection(index);
		}

	}

	public void renamePicture(int pos) {

		try {
			String bcode = "";
			// The code is taken by spinner position from the list matching the screen's type.
			if (headerImgtype.equalsIgnoreCase("B")) {
				bcode = typeCodesB.get(pos);
			} else if (headerImgtype.equalsIgnoreCase("C")) {
				bcode = typeCodesC.get(pos);
			}

			String fullImagePath = (String) _imageAdapter.getItem(ImageID);
			// This assumes the name ends in a 3-character code plus ".png" (7 characters). For
			// example, "..._A01.png" with code "B02" becomes "..._B02.png". A renamed file
			// restarts the screen, so both galleries list the new name.
			String oldSuffix = fullImagePath.substring(fullImagePath.length() - 7);
			String newPath = fullImagePath.replace(oldSuffix, bcode + ".png");
			File newFile = new File(newPath);

			File file = new File(fullImagePath);
			// Renames only when the source exists, the name actually changes and renameTo
			// succeeds; otherwise nothing happens and the screen stays.
			if (file.exists() && !newPath.equals(fullImagePath) && file.renameTo(newFile)) {
				Intent intentRefresf = getIntent();
				finish();
				startActivity(intentRefresf);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void connectionFinish(JSONTokener token, String param, String data) {

		// A reply can run both readers when both flags are set.
		if (dialog != null) {
			dialog.cancel();
		}
		if (getUpPic) {
			readJson(data);
		}
		if (getDelPic) {
			readJsonDelete(data);
		}

		// The next upload begins only after this reply, so a batch keeps at most one request open
		// at a time.
		if (is_upload) {
			uploadFile();

		}

	}

	/**
	 * uploadFile is not called here, so a batch stops at the file whose request failed.
	 */
	@Override
	public void connectionFail(String param) {
		if (dialog != null) {
			dialog.cancel();
		}
		buildAlertWarning(param);
	}

	@Override
	public void onClick(View v) {

	}

	public void addListITEM() {

		typeNamesB = new ArrayList<String>();
		typeCodesB = new ArrayList<String>();
		try {
			// Expects JSON of the form
			// {"PicTypeItem":{"ItemType":[{"Pic_Type","Type_code","Type_name"}]}}. typeNamesB and
			// typeCodesB are kept index-aligned. On a parse error they keep whatever was
			// added before the failure.
			String getSAVE_PICTYPE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");

			Log.d("debug", "getSAVE_PICTYPE " + getSAVE_PICTYPE);

			JSONObject jsonData = new JSONObject(getSAVE_PICTYPE)
					.getJSONObject("PicTypeItem");
			JSONArray jsondataArray = jsonData.getJSONArray("ItemType");

			for (int j = 0; j < jsondataArray.length(); j++) {
				JSONObject jsonRscode = new JSONObject(
						jsondataArray.getString(j).toString());

				// Only entries whose Pic_Type is exactly "B" are kept; the screen's own type
				// letter is compared case-insensitively.
				if (jsonRscode.getString("Pic_Type").equals("B")) {
					String tCode = jsonRscode.getString("Type_code");
					String tName = jsonRscode.getString("Type_name");

					typeNamesB.add(tName);
					typeCodesB.add(tCode);
				}
			}

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {
		}

		// The adapter is set even when parsing failed, in which case the spinner holds only the
		// entries read before the error.
		ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, typeNamesB);
		myAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_type.setAdapter(myAdapter);
	}

	/**
	 * Same as addListITEM but for "C" entries, filling typeNamesC and typeCodesC in matching order.
	 */
	public void addListITEMC() {
		typeNamesC = new ArrayList<String>();
		typeCodesC = new ArrayList<String>();

		try {

			String getSAVE_PICTYPE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");

			Log.d("debug", "getSAVE_PICTYPE " + getSAVE_PICTYPE);
			JSONObject jsonData = new JSONObject(getSAVE_PICTYPE)
					.getJSONObject("PicTypeItem");
			JSONArray jsondataArray = jsonData.getJSONArray("ItemType");

			for (int j = 0; j < jsondataArray.length(); j++) {
				JSONObject jsonRscode = new JSONObject(jsondataArray
						.getString(j).toString());
				// Matches Pic_Type exactly against "C"; everything else in the loop mirrors
				// addListITEM.
				if (jsonRscode.getString("Pic_Type").equals("C")) {
					String tCode = jsonRscode.getString("Type_code");
					String tName = jsonRscode.getString("Type_name");

					typeNamesC.add(tName);
					typeCodesC.add(tCode);
				}

			}

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {
		}

		ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, typeNamesC);
		myAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_type.setAdapter(myAdapter);
	}

}
