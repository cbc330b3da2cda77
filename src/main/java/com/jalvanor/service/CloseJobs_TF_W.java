/*
 * Runs the screen that closes one queue of a drop. It reads the drop JSON from the launching
 * intent, draws a product table, and lets the user pick a close status plus a cause and reason, a
 * next date, a signature, photos and per-product returns. Status, return-cause, cause/reason and
 * picture-type lists all come from one stored JSON under the "SAVE_RSCODE" preference. When
 * online, the close is sent at once as a "closeq" GET request; when offline, the same request is
 * saved under "closejobs"+QKey and a resend button sends it later. Inputs and the saved request
 * are kept in ManageData preferences keyed by QKey, so onCreate must set QKey in getDataDetail
 * before any of that state is read.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvanor.utility.AlertDialogManager;
import com.jalvanor.utility.ConnectionDetector;
import com.jalvanor.utility.DateTime;
import com.jalvanor.utility.GalleryAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is the listener for every Connection that startGET creates, so each server reply
 * for this screen comes back through connectionFinish or connectionFail.
 */
public class CloseJobs_TF_W extends Activity implements AdapterView.OnItemClickListener,
		ConnectionListener {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them together
	 * with PICK_IMAGE.
	 */
	public static final int SIGNATURE_ACTIVITY = 2;
	public static final int CAMERA_ACTIVITY = 3;
	/**
	 * Loaded in getDataDetail from the boolean preference "online_checkin"+DropId. Most buttons
	 * and checkboxes refuse to act while it is false, unless an offline check-in is saved.
	 */
	boolean readDropIDOnlineCheck;
	final Activity activity = this;
	private Button savedata_tosend, re_senddata, jobcamera, jobmanage,
			senddata;
	private TextView datetimeReNextDate;
	private Spinner causeSpinner, reasonSpinner, spnStatusCode, spnReturnCode;
	private ImageView do_Signature_imageView;
	private LinearLayout ReNextDate, DeptRest, AllProduct;
	private Button ReturnBT;
	private CheckBox checkSuccess, checkNotSuccess;
	private FrameLayout ReNextDate_select, DateTime_BG;
	private LinearLayout[] LayoutListProduct;
	private JSONArray return_all_product;
	/**
	 * getCauseCode and getReasonCode start as the queue's DeptCode and ReasonCode. They are
	 * replaced by manageDeptResGetCode and popInputMem, cleared by checkCloseStatus for S, TS and
	 * W, and sent as DeptCode and ResCode.
	 */
	private String getDrops_Details, getDrop_ID, DropId_ID, QKey, QStatus,
			DSStatus, SignatureStatus, getCauseCode, getReasonCode;
	private String ShipToNo, closejobDeptName, closejobReasonName;
	/**
	 * getQueues_ID indexes the "Queues" array of the drop JSON. stateonActivity holds the request
	 * code of the last activity result.
	 */
	private int getQueues_ID, stateonActivity;
	private ProgressDialog dialog;
	/**
	 * Both pairs are parallel lists: index i of the name list is shown in a spinner and index i of
	 * the code list is its code. Index 0 is a placeholder with code "", so only indexes above 0
	 * count as a real choice.
	 */
	private ArrayList<String> status_code_list, status_name_list;
	private ArrayList<String> return_code_list, return_name_list;
	private JSONObject return_jsonobj;
	ConnectionDetector cd;
	/**
	 * caseTF_notactive is set by typeTF and typeTF_DS. Once it is true, the cause and reason
	 * listeners stop refilling spinners and stop rewriting the codes, so a locked F/TF close keeps
	 * its values.
	 */
	boolean checkData, checkGPS, caseTF_notactive;
	/**
	 * Set to true by typeW. While it is true, tapping the next-date row does not open the date
	 * picker.
	 */
	private boolean caseW_notactive;
	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * TYPE_IMAGE_JOB (0) and TYPE_IMAGE_DOC (1) choose which folder manageCheckTakepictureLimit
	 * counts.
	 */
	private int TYPE_IMAGE, TYPE_IMAGE_JOB = 0, TYPE_IMAGE_DOC = 1,
			selectedCausePosition;
	/**
	 * Folder layout built in initialControlData: IMAGE_PATH + dropId is the parent, and
	 * QKey+"_Job", QKey+"_Doc" and QKey+"_Sig" are its subfolders.
	 */
	private String PATH_IMAGE_QKEY, PATH_IMAGE_QKEY_JOB, PATH_IMAGE_QKEY_DOC,
			PATH_IMAGE_QKEY_SIGN;
	private final int TAKE_PICTURE = 0;
	private final int PICK_IMAGE = 1;
	static Uri selectedImageUri;
	Bitmap BitmapBase64image;
	private GalleryAdapter _imageAdapter_job;
	Gallery gallery_jobs;
	private String IMAGE_CAPTURE_NAME_RESIZE;
	private ArrayList<String> listWarningImages;
	private String IMAGE_PATH = Environment.getExternalStorageDirectory()
			.getPath() + "/DCIM/.OTS_PATH/";
	private String path_image_sig, path_image_jobs;
	/**
	 * False until the first reply has been handled. After that, connectionFinish routes every
	 * reply to readJsonService.
	 */
	private boolean getUpSer = false;
	String StringimageBase64;
	/**
	 * Holds the next date as day/month/year without leading zeros, or null when no date exists.
	 * checkCloseStatus refuses a W close while it is null. String concatenation puts the text
	 * "null" into the nextresdate parameter for other statuses.
	 */
	private String timeReNextDate = null;
	private String proj_type = "";
	private int i_sendser = 0;
	/**
	 * j_sendser counts successful readJsonService replies. Each success clears the
	 * "closejobs_service" slot with that number, starting from 1.
	 */
	private int j_sendser = 0;
	private ArrayList<String> return_foo = new ArrayList<String>();
	/**
	 * Reason position waiting to be applied after reasonSpinner is refilled. 0 means none.
	 */
	private int remember_reason_index = 0;

	/**
	 * The step order matters. initialComponent reads the extras, and initialMaster loads the
	 * status lists that getDataDetail's setCloseStatus needs. initialData sets QKey, which
	 * initialControlData uses for folder names. restoreCache runs last so that saved inputs
	 * override the server values.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.do_closejobs);
		initialComponent();
		initialMaster();
		initialData();
		initialControlData();
		restoreCache();
	}

	private void initialComponent() {
		jobmanage = (Button) findViewById(R.id.do_jobmanage_button);
		senddata = (Button) findViewById(R.id.do_senddata_button);
		savedata_tosend = (Button) findViewById(R.id.do_savedata_button);
		re_senddata = (Button) findViewById(R.id.do_resend_button);
		DeptRest = (LinearLayout) findViewById(R.id.closejobs_DepRest);
		DeptRest.setVisibility(View.GONE);

		causeSpinner = (Spinner) findViewById(R.id.spinner1);
		reasonSpinner = (Spinner) findViewById(R.id.spinner2);
		do_Signature_imageView = (ImageView) findViewById(R.id.do_Signature_imageView);
		spnStatusCode = (Spinner) findViewById(R.id.spn_close_item);
		datetimeReNextDate = (TextView) findViewById(R.id.closejobs_datetime_textView);
		ReNextDate = (LinearLayout) findViewById(R.id.closejobs_renextdate);
		ReNextDate.setVisibility(View.GONE);
		ReNextDate_select = (FrameLayout) findViewById(R.id.closejobs_datetime);
		DateTime_BG = (FrameLayout) findViewById(R.id.closejobs_datetime_bg);
		checkSuccess = (CheckBox) findViewById(R.id.capture_success_checkBox);
		checkNotSuccess = (CheckBox) findViewById(R.id.capture_notsuccess_checkBox);

		Intent intent = getIntent();
		// getExtras() must be non-null, so the launching intent has to carry these keys; a missing
		// string extra gives null, and the JSON parse in getDataDetail then fails.
		getDrop_ID = intent.getExtras().getString("Drop_ID_Closejob");
		getDrops_Details = intent.getExtras().getString("Drops_Details");
		getQueues_ID = intent.getExtras().getInt("Queues_ID");
		// The return-cause lists are created here because ReadCommentReturnList appends to them
		// without creating them, unlike ReadListStatus.
		return_code_list = new ArrayList<String>();
		return_name_list = new ArrayList<String>();
		return_jsonobj = new JSONObject();

	}

	private void initialMaster() {
		ReadListStatus();
		ReadCommentReturnList();
	}

	private void initialData() {
		drawHeader();
		getDataDetail();
	}

	private void initialControlData() {
		PATH_IMAGE_QKEY = IMAGE_PATH + getDrop_ID;
		// QKey comes from getDataDetail; if that parse failed, QKey is null and these names start
		// with "null".
		PATH_IMAGE_QKEY_JOB = QKey + "_Job";
		PATH_IMAGE_QKEY_DOC = QKey + "_Doc";
		PATH_IMAGE_QKEY_SIGN = QKey + "_Sig";
		newFolderJobs(PATH_IMAGE_QKEY, PATH_IMAGE_QKEY_JOB);
		newFolderJobs(PATH_IMAGE_QKEY, PATH_IMAGE_QKEY_DOC);
		newFolderJobs(PATH_IMAGE_QKEY, PATH_IMAGE_QKEY_SIGN);
		path_image_jobs = PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_JOB + "/";
		path_image_sig = PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_SIGN + "/";

		if (jobmanage != null) {
			jobmanage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Every branch in this handler reaches the same gate. The gallery opens only
					// when readDropIDOnlineCheck is true, whether online or not and whether or not
					// an offline check-in is saved. Only the trailing "/" in path_image differs
					// between the online and offline paths.
					if (Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")) {
						if (Data.STATUS_ONLINE_NET) {
							if (readDropIDOnlineCheck) {

								Intent intent = new Intent(CloseJobs_TF_W.this,
										CloseJobGalleryListActivity.class);
								intent.putExtra("dropid", getDrop_ID);
								intent.putExtra("QKey", QKey);
								intent.putExtra("imgtype", proj_type);
								intent.putExtra("path_image", PATH_IMAGE_QKEY
										+ "/" + PATH_IMAGE_QKEY_JOB);
								startActivityForResult(intent, CAMERA_ACTIVITY);
							} else {
								buildAlert(getResources().getString(
										R.string.confirm_photo));
							}
						} else if (!Data.STATUS_ONLINE_NET) {
							String saveData = ManageData.retrievePre(
									getApplicationContext(), "checkin_save"
											+ getDrop_ID);
							if (saveData.equalsIgnoreCase("")) {
								if (readDropIDOnlineCheck) {
									Intent intent = new Intent(
											CloseJobs_TF_W.this,
											CloseJobGalleryListActivity.class);
									intent.putExtra("dropid", getDrop_ID);
									intent.putExtra("QKey", QKey);
									intent.putExtra("imgtype", proj_type);
									intent.putExtra("path_image", PATH_IMAGE_QKEY
											+ "/" + PATH_IMAGE_QKEY_JOB + "/");
									startActivityForResult(intent,
											CAMERA_ACTIVITY);
								} else {
									buildAlert(getResources().getString(
											R.string.confirm_photo));
								}
							} else {
								if (readDropIDOnlineCheck) {
									Intent intent = new Intent(
											CloseJobs_TF_W.this,
											CloseJobGalleryListActivity.class);
									intent.putExtra("dropid", getDrop_ID);
									intent.putExtra("QKey", QKey);
									intent.putExtra("imgtype", proj_type);
									intent.putExtra("path_image", PATH_IMAGE_QKEY
											+ "/" + PATH_IMAGE_QKEY_JOB + "/");
									startActivityForResult(intent,
											CAMERA_ACTIVITY);
								} else {
									buildAlert(getResources().getString(
											R.string.confirm_photo));
								}
							}

						}
					} else {
						buildAlertRecvStatus();
					}
				}
			});
		}

		if (senddata != null) {
			senddata.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Inputs are saved first, so they survive even when the checks below stop the
					// send.
					pushInputMem();
					if (Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")) {
						// When online, an online check-in is required. When offline, a saved
						// offline check-in ("checkin_save"+dropId not empty) replaces that
						// requirement. Each path then still has to pass checkCloseStatus before
						// the request is sent.
						if (Data.STATUS_ONLINE_NET) {
							if (readDropIDOnlineCheck) {
								if (checkCloseStatus()) {
									startClosejobs();
								}
							} else {
								buildAlertCheckin();
							}
						} else if (!Data.STATUS_ONLINE_NET) {
							String saveData = ManageData.retrievePre(
									getApplicationContext(), "checkin_save"
											+ getDrop_ID);
							if (saveData.equalsIgnoreCase("")) {
								if (readDropIDOnlineCheck) {
									if (checkCloseStatus()) {
										startClosejobs();
									}

								} else {
									buildAlertCheckin();
								}
							} else {
								// an offline check-in is already saved
								if (checkCloseStatus()) {
									startClosejobs();
								}
							}
						}
					} else {
						buildAlertRecvStatus();
					}
				}
			});
		}

		// Uses the same gates as the send button, but SaveResend stores the request instead of
		// sending it, then leaves the screen.
		if (savedata_tosend != null) {
			savedata_tosend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pushInputMem();
					if (Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")) {
						if (Data.STATUS_ONLINE_NET) {
							if (readDropIDOnlineCheck) {
								if (checkCloseStatus()) {
									SaveResend();
								}
							} else {
								buildAlertCheckin();
							}
						} else if (!Data.STATUS_ONLINE_NET) {
							String saveData = ManageData.retrievePre(
									getApplicationContext(), "checkin_save"
											+ getDrop_ID);
							if (saveData.equalsIgnoreCase("")) {
								if (readDropIDOnlineCheck) {
									if (checkCloseStatus()) {
										SaveResend();
									}
								} else {
									buildAlertCheckin();
								}
							} else {
								// an offline check-in is already saved
								if (checkCloseStatus()) {
									SaveResend();
								}
							}
						}
					} else {
						buildAlertRecvStatus();
					}
				}
			});
		}

		if (re_senddata != null) {
			re_senddata.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Sends the request that SaveResend stored earlier. checkClosejob makes this
					// button visible only when such a request exists.
					startClosejobsResend();
				}
			});
		}

		ReNextDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The overlay with the date picker opens unless typeW has locked the next date.
				if (!caseW_notactive) {
					ReNextDate_select.setVisibility(View.VISIBLE);
				}
			}
		});

		Button datetime_select = (Button) findViewById(R.id.closejobs_datetime_select);
		Button datetime_cancel = (Button) findViewById(R.id.closejobs_datetime_cancel);

		datetime_select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The overlay closes before validation, so a rejected date shows a warning with
				// the picker hidden; the user must tap the row again.
				ReNextDate_select.setVisibility(View.GONE);
				manageDateTime();
			}
		});

		datetime_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReNextDate_select.setVisibility(View.GONE);
			}
		});

		causeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				// The position is kept because the reason listener needs it to look up the codes
				// of the chosen cause and reason pair.
				selectedCausePosition = pos;
				if (!caseTF_notactive) {
					manageDeptResList(pos);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				if (!caseTF_notactive) {
					// Looks up the codes by position in the stored CauseItem tree. This works
					// because manageDeptRes and manageDeptResList build the spinners in that same
					// order.
					manageDeptResGetCode(selectedCausePosition, pos);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.d("debug", "onNothingSelected");
			}
		});

		do_Signature_imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The signature screen writes an image named "HP_Signature"+QKey. Offline, the
				// close status must also pass checkCloseStatus before the signature screen opens;
				// online it does not.
				if (Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")) {
					if (Data.STATUS_ONLINE_NET) {
						if (readDropIDOnlineCheck) {
							Intent intent = new Intent(CloseJobs_TF_W.this,
									CloseSign.class);
							intent.putExtra("QKey", QKey);
							intent.putExtra("Drop_ID_Closejob", getDrop_ID);
							intent.putExtra("imgtype", "A");
							intent.putExtra("image_signature", "HP_Signature"
									+ QKey);
							startActivityForResult(intent, SIGNATURE_ACTIVITY);
						} else {
							buildAlert("ยืนยันเข้างานก่อน จึงจะเขียนลายเซ็นได้");
						}
					} else if (!Data.STATUS_ONLINE_NET) {
						String saveData = ManageData.retrievePre(
								getApplicationContext(), "checkin_save"
										+ getDrop_ID);
						if (saveData.equalsIgnoreCase("")) {
							if (readDropIDOnlineCheck) {
								if (checkCloseStatus()) {
									Intent intent = new Intent(
											CloseJobs_TF_W.this, CloseSign.class);
									intent.putExtra("QKey", QKey);
									intent.putExtra("Drop_ID_Closejob",
											getDrop_ID);
									intent.putExtra("imgtype", "A");
									intent.putExtra("image_signature",
											"HP_Signature" + QKey);
									startActivityForResult(intent,
											SIGNATURE_ACTIVITY);
								}
							} else {
								buildAlert("ยืนยันเข้างานก่อน จึงจะเขียนลายเซ็นได้");
							}

						} else {
							if (readDropIDOnlineCheck) {
								if (checkCloseStatus()) {
									Intent intent = new Intent(
											CloseJobs_TF_W.this, CloseSign.class);
									intent.putExtra("QKey", QKey);
									intent.putExtra("Drop_ID_Closejob",
											getDrop_ID);
									intent.putExtra("imgtype", "A");
									intent.putExtra("image_signature",
											"HP_Signature" + QKey);
									startActivityForResult(intent,
											SIGNATURE_ACTIVITY);
								}
							} else {
								buildAlert("ยืนยันเข้างานก่อน จึงจะเขียนลายเซ็นได้");
							}
						}
					}
				} else {
					buildAlertRecvStatus();
				}
			}
		});

		spnStatusCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				// Any status choice, including the one made by setCloseStatus, re-evaluates which
				// buttons and sections are visible.
				StatusCloseChange();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		checkSuccess.setOnClickListener(new View.OnClickListener() {
			// The two checkboxes act as an exclusive pair. A click has already toggled the box, so
			// each refused path unchecks it again. Online, only the check-in gate applies;
			// offline, checkCloseStatus must also pass.
			public void onClick(View v) {
				if (Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")) {
					if (Data.STATUS_ONLINE_NET) {
						if (readDropIDOnlineCheck) {
							checkSuccess.setChecked(true);
							checkNotSuccess.setChecked(false);
						} else {
							checkSuccess.setChecked(false);
							buildAlert("ยืนยันเข้างานก่อน จึงเลือกได้");
						}
					} else if (!Data.STATUS_ONLINE_NET) {
						String saveData = ManageData.retrievePre(
								getApplicationContext(), "checkin_save"
										+ getDrop_ID);
						if (saveData.equalsIgnoreCase("")) {
							if (readDropIDOnlineCheck) {
								if (checkCloseStatus()) {
									checkSuccess.setChecked(true);
									checkNotSuccess.setChecked(false);
								}
							} else {
								checkSuccess.setChecked(false);
								buildAlert("ยืนยันเข้างานก่อน จึงเลือกได้");
							}

						} else {
							if (readDropIDOnlineCheck) {
								if (checkCloseStatus()) {
									checkSuccess.setChecked(true);
									checkNotSuccess.setChecked(false);
								}
							} else {
								checkSuccess.setChecked(false);
								buildAlert("ยืนยันเข้างานก่อน จึงเลือกได้");
							}
						}

					}
				} else {
					checkSuccess.setChecked(false);
					buildAlertRecvStatus();
				}
			}
		});

		checkNotSuccess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")) {
					if (Data.STATUS_ONLINE_NET) {
						if (readDropIDOnlineCheck) {
							checkNotSuccess.setChecked(true);
							checkSuccess.setChecked(false);
						} else {
							checkNotSuccess.setChecked(false);
							buildAlert("ยืนยันเข้างานก่อน จึงเลือกได้");
						}
					} else if (!Data.STATUS_ONLINE_NET) {
						String saveData = ManageData.retrievePre(
								getApplicationContext(), "checkin_save"
										+ getDrop_ID);
						if (saveData.equalsIgnoreCase("")) {
							if (readDropIDOnlineCheck) {
								if (checkCloseStatus()) {
									checkNotSuccess.setChecked(true);
									checkSuccess.setChecked(false);
								}
							} else {
								checkNotSuccess.setChecked(false);
								buildAlert("ยืนยันเข้างานก่อน จึงเลือกได้");
							}
						} else {
							if (readDropIDOnlineCheck) {
								if (checkCloseStatus()) {
									checkNotSuccess.setChecked(true);
									checkSuccess.setChecked(false);
								}
							} else {
								checkNotSuccess.setChecked(false);
								buildAlert("ยืนยันเข้างานก่อน จึงเลือกได้");
							}
						}
					}
				} else {
					checkNotSuccess.setChecked(false);
					buildAlertRecvStatus();
				}
			}
		});

	}

	/**
	 * popInputMem restores the saved cause, reason and status before checkControlState applies the
	 * locks, so locked spinners still show the restored values.
	 */
	private void restoreCache() {
		popInputMem();
		checkControlState();
	}

	private void checkControlState() {
		if (Data.STATUS_ONLINE_NET) {
			senddata.setVisibility(View.VISIBLE);
			savedata_tosend.setVisibility(View.GONE);
		} else if (!Data.STATUS_ONLINE_NET) {
			senddata.setVisibility(View.GONE);
			savedata_tosend.setVisibility(View.VISIBLE);
		}
		// A queue counts as closed when QStatus or DSStatus is non-empty and not "A". Example:
		// QStatus "A" with DSStatus "F" disables the inputs and hides both buttons, and the
		// DSStatus switch below then disables cause and reason. manageCheckBox clears DSStatus for
		// TS, TF and W, so those stay editable.
		if ((!DSStatus.equalsIgnoreCase("A") && !DSStatus.equalsIgnoreCase(""))
				|| (!QStatus.equalsIgnoreCase("A") && !QStatus.equalsIgnoreCase(""))) {
			spnStatusCode.setEnabled(false);
			do_Signature_imageView.setEnabled(false);
			checkNotSuccess.setEnabled(false);
			checkSuccess.setEnabled(false);
			senddata.setVisibility(View.GONE);
			savedata_tosend.setVisibility(View.GONE);
			senddata.setVisibility(View.GONE);
		}
		switch (QStatus) {
		case "F":
			causeSpinner.setEnabled(false);
			reasonSpinner.setEnabled(false);
			break;
		case "TF":
			causeSpinner.setEnabled(false);
			reasonSpinner.setEnabled(false);
			break;
		case "W":
			datetimeReNextDate.setEnabled(false);
			break;
		default:
			break;
		}
		switch (DSStatus) {
		case "F":
			causeSpinner.setEnabled(false);
			reasonSpinner.setEnabled(false);
			break;
		case "TF":
			causeSpinner.setEnabled(false);
			reasonSpinner.setEnabled(false);
			break;
		case "W":
			datetimeReNextDate.setEnabled(false);
			break;
		default:
			break;
		}

	}

	private void StatusCloseChange() {
		String statusCode;
		statusCode = getCloseStatus();

		// Acts only on an open queue (QStatus "A"). Closed queues keep the layout that
		// checkControlState and manageCheckBox set.
		if (QStatus.equalsIgnoreCase("A")) {
			if (Data.STATUS_ONLINE_NET) {

				if (statusCode.equalsIgnoreCase("S")) {
					senddata.setVisibility(View.VISIBLE);
					ReNextDate.setVisibility(View.GONE);
					ReNextDate_select.setVisibility(View.GONE);
					DeptRest.setVisibility(View.GONE);

				} else if (statusCode.equalsIgnoreCase("TS")) {
					senddata.setVisibility(View.VISIBLE);
					ReNextDate.setVisibility(View.GONE);
					ReNextDate_select.setVisibility(View.GONE);
					DeptRest.setVisibility(View.GONE);

				} else if (statusCode.equalsIgnoreCase("F")
						|| statusCode.equalsIgnoreCase("TF")) {

					// Resets both spinners to the full cause list and to the reasons of the first
					// cause before the section is shown.
					manageDeptRes();
					senddata.setVisibility(View.VISIBLE);
					ReNextDate.setVisibility(View.GONE);
					ReNextDate_select.setVisibility(View.GONE);
					DeptRest.setVisibility(View.VISIBLE);

				} else if (statusCode.equalsIgnoreCase("W")) {
					senddata.setVisibility(View.VISIBLE);
					ReNextDate.setVisibility(View.VISIBLE);
					DeptRest.setVisibility(View.GONE);

				} else {
					senddata.setVisibility(View.GONE);
					ReNextDate.setVisibility(View.GONE);
					ReNextDate_select.setVisibility(View.GONE);
					DeptRest.setVisibility(View.GONE);
				}
			} else if (!Data.STATUS_ONLINE_NET) {
				if (statusCode.equalsIgnoreCase("S")) {
					savedata_tosend.setVisibility(View.VISIBLE);
					ReNextDate.setVisibility(View.GONE);
					ReNextDate_select.setVisibility(View.GONE);
					DeptRest.setVisibility(View.GONE);

				} else if (statusCode.equalsIgnoreCase("TS")) {
					savedata_tosend.setVisibility(View.VISIBLE);
					ReNextDate.setVisibility(View.GONE);
					ReNextDate_select.setVisibility(View.GONE);
					DeptRest.setVisibility(View.GONE);

				} else if (statusCode.equalsIgnoreCase("F")
						|| statusCode.equalsIgnoreCase("TF")) {

					manageDeptRes();
					savedata_tosend.setVisibility(View.VISIBLE);
					ReNextDate.setVisibility(View.GONE);
					ReNextDate_select.setVisibility(View.GONE);
					DeptRest.setVisibility(View.VISIBLE);

				} else if (statusCode.equalsIgnoreCase("W")) {
					savedata_tosend.setVisibility(View.VISIBLE);
					ReNextDate.setVisibility(View.VISIBLE);
					DeptRest.setVisibility(View.GONE);

				} else {
					savedata_tosend.setVisibility(View.GONE);
					ReNextDate.setVisibility(View.GONE);
					ReNextDate_select.setVisibility(View.GONE);
					DeptRest.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Maps the selected display name back to its code through the parallel lists. Example: names
	 * ["Status", "X"] and codes ["", "S"]: choosing "X" gives index 1 and returns "S". The
	 * placeholder (index 0) or a name not in the list returns "". With duplicate names, the first
	 * match wins.
	 */
	private String getCloseStatus() {
		int closeIndex;
		String statusCode = "";

		closeIndex = status_name_list.indexOf(spnStatusCode.getSelectedItem()
				.toString());
		if (closeIndex > 0) {
			statusCode = status_code_list.get(closeIndex);

		}

		return statusCode;
	}

	/**
	 * Selects the spinner entry for a status code. An empty or unknown code leaves the current
	 * selection as it is, because indexOf gives 0 or -1.
	 */
	private void setCloseStatus(String status) {
		int closeIndex;
		closeIndex = status_code_list.indexOf(status);
		if (closeIndex > 0) {
			spnStatusCode.setSelection(closeIndex);
		}
	}

	/**
	 * Validates the inputs for the chosen status and shows a warning whenever it returns false. F
	 * and TF need a cause other than "0"/"" and a reason other than "00"/"". W needs a next date.
	 * S, TS and W need pictures. No status chosen is refused.
	 */
	private Boolean checkCloseStatus() {
		Boolean b;
		String closeStatus = getCloseStatus();
		if (!closeStatus.equalsIgnoreCase("")) {
			if (closeStatus.equalsIgnoreCase("F")
					|| closeStatus.equalsIgnoreCase("TF")) {
				if (getCauseCode.equalsIgnoreCase("0")
						|| getCauseCode.equalsIgnoreCase("")) {
					buildAlertWarning("โปรดระบุหน่วยงานต้นเหตุ");
					return false;
				} else if (getReasonCode.equalsIgnoreCase("00")
						|| getReasonCode.equalsIgnoreCase("")) {
					buildAlertWarning("โปรดระบุสาเหตุ");
					return false;
				}
			} else if (closeStatus.equalsIgnoreCase("W")) {
				if (timeReNextDate == null) {
					buildAlertWarning("กรุณาใส่วันที่ถัดไป");
					return false;
				}
			}

			if (closeStatus.equalsIgnoreCase("S")
					|| closeStatus.equalsIgnoreCase("TS")
					|| closeStatus.equalsIgnoreCase("W")) {
				// Clearing the codes is a side effect of validation: a later send for S, TS or W
				// carries empty DeptCode and ResCode even if a cause was picked earlier.
				getCauseCode = "";
				getReasonCode = "";
				// manageCheckImage also fills listWarningImages, which is joined here into the
				// warning. Example: missing types A and B give "A,B".
				if (!manageCheckImage()) {
					String strImages = TextUtils.join(",", listWarningImages);
					buildAlertWarning("กรุณาระบุภาพถ่าย " + strImages);
					return false;

				}

			}

			b = true;
		} else {
			buildAlertWarning(getResources().getString(
					R.string.id_msg_check_close_job));

			b = false;
		}

		return b;
	}

	/**
	 * Parses StatusList.Item from the stored JSON into the parallel lists, with a placeholder
	 * first. The adapter is set even when parsing fails, so the spinner then holds whatever was
	 * added before the error.
	 */
	private void ReadListStatus() {
		Log.d("debug", ">>>>>>>>>>>>>>>>> Status");
		status_code_list = new ArrayList<String>();
		status_name_list = new ArrayList<String>();
		try {
			String getSAVE_RSCODE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");
			JSONObject jsonobjResult = new JSONObject(getSAVE_RSCODE);

			JSONObject jsonobjStatusList = jsonobjResult
					.getJSONObject("StatusList");
			JSONArray jsonarraylistItem = jsonobjStatusList
					.getJSONArray("Item");

			status_code_list.add("");
			status_name_list.add(getResources().getString(R.string.status));

			for (int j = 0; j < jsonarraylistItem.length(); j++) {
				JSONObject jsonItem = new JSONObject(jsonarraylistItem
						.getString(j).toString());
				String code = jsonItem.getString("StatusCode");
				String name = jsonItem.getString("StatusName");
				status_code_list.add(code);
				status_name_list.add(name);

			}

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {

		}

		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, status_name_list);
		statusAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnStatusCode.setAdapter(statusAdapter);
	}

	/**
	 * Fills the return-cause lists from ReturnList.Item in the same way. dialogReturn later binds
	 * these lists to its spinner.
	 */
	private void ReadCommentReturnList() {
		Log.d("debug", ">>>>>>>>>>>>>>>>> Return");

		try {
			String getSAVE_RSCODE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");
			Log.d("debug", "getSAVE_RSCODE2 " + getSAVE_RSCODE);
			JSONObject jsonobjResult = new JSONObject(getSAVE_RSCODE);

			JSONObject jsonobjStatusList = jsonobjResult
					.getJSONObject("ReturnList");
			JSONArray jsonarraylistItem = jsonobjStatusList
					.getJSONArray("Item");

			return_code_list.add("");
			return_name_list.add(getResources().getString(
					R.string.cause_of_return));

			for (int j = 0; j < jsonarraylistItem.length(); j++) {
				JSONObject jsonItem = new JSONObject(jsonarraylistItem
						.getString(j).toString());
				String code = jsonItem.getString("ReturnCauseID");
				String name = jsonItem.getString("ReturnCauseName");
				return_code_list.add(code);
				return_name_list.add(name);

			}

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {

		}
	}

	/**
	 * DatePicker months start at 0. The month is increased by 1 for the stored text and decreased
	 * by 1 again for GregorianCalendar. A valid date is shown and also saved under
	 * "closejobs_time"+QKey, so getDataDetail can reload it.
	 */
	private void manageDateTime() {
		DatePicker getDate = (DatePicker) findViewById(R.id.closejobs_datePicker);
		int day = getDate.getDayOfMonth();
		int month = getDate.getMonth() + 1;
		int year = getDate.getYear();

		// Today is refused as well, because the current time is already after today's midnight.
		// Only dates from tomorrow onward pass.
		if (!checkCurrentDate(year, month - 1, day)) {

			timeReNextDate = day + "/" + month + "/" + year;
			datetimeReNextDate.setText(timeReNextDate);
			ManageData.savePre(getApplicationContext(), "closejobs_time"
					+ QKey, timeReNextDate);
		} else {
			buildAlertWarning("วันที่คาดว่าแล้วเสร็จ ต้องมากกว่าวันที่ปัจจุบัน");
		}
	}

	/**
	 * Returns true when the given date, taken as midnight at its start in the default time zone,
	 * is earlier than now.
	 */
	private boolean checkCurrentDate(int y, int m, int d) {
		GregorianCalendar expDate = new GregorianCalendar(y, m, d);
		GregorianCalendar now = new GregorianCalendar();
		boolean isExpired = now.after(expDate);
		return isExpired;
	}

	/**
	 * Each CauseItem.Item entry has a "Cause" name and a "Reasons" array. The cause spinner gets
	 * every name, and the reason spinner gets the reasons of entry 0. An empty Item array makes
	 * getString(0) throw; the cause list then stays empty and the reason list stays empty too.
	 */
	private void manageDeptRes() {
		List<String> causeNames = new ArrayList<String>();
		List<String> reasonNames = new ArrayList<String>();

		try {
			String getSAVE_RSCODE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");
			JSONObject jsonObj = new JSONObject(getSAVE_RSCODE);
			JSONObject jsonCauseItem = jsonObj.getJSONObject("CauseItem");
			JSONArray jsonarraylistRscodeItem = jsonCauseItem.getJSONArray("Item");

			for (int j = 0; j < jsonarraylistRscodeItem.length(); j++) {
				JSONObject jsonRscode = new JSONObject(
						jsonarraylistRscodeItem.getString(j).toString());
				String Cause = jsonRscode.getString("Cause");

				causeNames.add(Cause);
			}

			// The reason list starts from the first cause item, which matches causeSpinner's
			// default selection at position 0.
			JSONObject jsonRscode = new JSONObject(
					jsonarraylistRscodeItem.getString(0).toString());
			JSONArray Reasons = jsonRscode.getJSONArray("Reasons");

			for (int j = 0; j < Reasons.length(); j++) {
				JSONObject jsonReasons = new JSONObject(Reasons.getString(j)
						.toString());
				String Reason = jsonReasons.getString("Reason");

				reasonNames.add(Reason);
			}

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {

		}

		ArrayAdapter<String> causeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, causeNames);
		causeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		causeSpinner.setAdapter(causeAdapter);

		ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, reasonNames);
		reasonAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(reasonAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the current inputs each time the screen leaves the foreground; popInputMem reads
		// them back in onResume.
		pushInputMem();
	}

	/**
	 * Refills the reason spinner with the reasons of the cause at position. A position outside the
	 * Item array throws inside the try, which leaves an empty reason list.
	 */
	private void manageDeptResList(int position) {
		List<String> reasonNames = new ArrayList<String>();

		try {
			String getSAVE_RSCODE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");
			JSONObject jsonObj = new JSONObject(getSAVE_RSCODE);
			JSONObject jsonCauseItem = jsonObj.getJSONObject("CauseItem");
			JSONArray jsonarraylistRscodeItem = jsonCauseItem.getJSONArray("Item");

			JSONObject jsonRscode = new JSONObject(
					jsonarraylistRscodeItem.getString(position).toString());
			JSONArray Reasons = jsonRscode.getJSONArray("Reasons");

			for (int j = 0; j < Reasons.length(); j++) {
				JSONObject jsonReasons = new JSONObject(Reasons.getString(j)
						.toString());
				String CauseCode = jsonReasons.getString("CauseCode");
				String ReasonCode = jsonReasons.getString("ReasonCode");
				String Reason = jsonReasons.getString("Reason");

				reasonNames.add(Reason);
			}

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {

		}

		ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, reasonNames);
		reasonAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(reasonAdapter);

		// remember_reason_index is set by popInputMem before reasonSpinner is refilled. It is
		// applied once and then reset to 0, so later cause changes start at the first reason.
		// Index 0 is never applied, because 0 also means "not found".
		if ((remember_reason_index > 0)
				&& (remember_reason_index < reasonSpinner.getCount())) {
			reasonSpinner.setSelection(remember_reason_index);
			remember_reason_index = 0;
		}

	}

	/**
	 * Returns the position of the first cause whose CauseCode matches, ignoring case. Not found
	 * and parse errors both return 0, the same as the first cause, so callers treat 0 as "nothing
	 * to select".
	 */
	private int getCauseIndex(String causeCode) {
		int position = 0;
		try {
			String getSAVE_RSCODE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");
			JSONObject jsonObj = new JSONObject(getSAVE_RSCODE);
			JSONObject jsonCauseItem = jsonObj.getJSONObject("CauseItem");
			JSONArray jsonarraylistRscodeItem = jsonCauseItem.getJSONArray("Item");

			for (int j = 0; j < jsonarraylistRscodeItem.length(); j++) {
				JSONObject jsonRscode = new JSONObject(jsonarraylistRscodeItem
						.getString(j).toString());
				String Cause = jsonRscode.getString("CauseCode");
				if (causeCode.equalsIgnoreCase(Cause)) {
					position = j;

					break;
				}
			}

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {

		}

		return position;
	}

	/**
	 * The cause loop has no break, so the last matching cause is used, or cause 0 when none match.
	 * The reason loop returns the first reason whose CauseCode and ReasonCode both match, or 0.
	 */
	private int getReasonIndex(String causeCode, String reasonCode) {
		int position = 0;

		try {
			String getSAVE_RSCODE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");
			JSONObject jsonObj = new JSONObject(getSAVE_RSCODE);
			JSONObject jsonCauseItem = jsonObj.getJSONObject("CauseItem");
			JSONArray jsonarraylistRscodeItem = jsonCauseItem.getJSONArray("Item");

			int causePosition = 0;

			for (int j = 0; j < jsonarraylistRscodeItem.length(); j++) {
				JSONObject jsonRscode = new JSONObject(jsonarraylistRscodeItem
						.getString(j).toString());
				String Cause = jsonRscode.getString("CauseCode");
				if (causeCode.equalsIgnoreCase(Cause)) {
					causePosition = j;
				}
			}

			JSONObject jsonRscode = new JSONObject(
					jsonarraylistRscodeItem.getString(causePosition).toString());
			JSONArray Reasons = jsonRscode.getJSONArray("Reasons");

			for (int j = 0; j < Reasons.length(); j++) {
				JSONObject jsonReasons = new JSONObject(Reasons.getString(j)
						.toString());
				String CauseCode = jsonReasons.getString("CauseCode");
				String ReasonCode = jsonReasons.getString("ReasonCode");
				if (causeCode.equalsIgnoreCase(CauseCode)
						&& reasonCode.equalsIgnoreCase(ReasonCode)) {
					position = j;

					break;
				}

			}

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {

		}

		return position;
	}

	/**
	 * Reads the cause at positionCause and the reason at positionReason. It saves their display
	 * names as "CauseName"+QKey and "ReasonName"+QKey, which typeTF falls back on, and stores
	 * their codes in the fields. If a position is out of range, the codes keep their old values.
	 */
	private void manageDeptResGetCode(int positionCause, int positionReason) {

		try {
			String getSAVE_RSCODE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");
			JSONObject jsonObj = new JSONObject(getSAVE_RSCODE);
			JSONObject jsonCauseItem = jsonObj.getJSONObject("CauseItem");
			JSONArray jsonarraylistRscodeItem = jsonCauseItem.getJSONArray("Item");

			JSONObject jsonRscode = new JSONObject(jsonarraylistRscodeItem
					.getString(positionCause).toString());
			String Cause = jsonRscode.getString("Cause");
			ManageData.savePre(getApplicationContext(), "CauseName" + QKey,
					Cause);

			JSONArray Reasons = jsonRscode.getJSONArray("Reasons");

			JSONObject jsonReasons = new JSONObject(Reasons.getString(
					positionReason).toString());
			String CauseCode = jsonReasons.getString("CauseCode");
			String ReasonCode = jsonReasons.getString("ReasonCode");

			getCauseCode = CauseCode;
			getReasonCode = ReasonCode;
			String Reason = jsonReasons.getString("Reason");
			ManageData.savePre(getApplicationContext(), "ReasonName" + QKey,
					Reason);

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {

		}
	}

	/**
	 * Restores the status spinner from server and saved state in three stages: a visibility
	 * preset, then the server statuses, then the status saved by SaveResend. A later stage
	 * overrides an earlier one.
	 */
	private void manageCheckBox() {
		if (getCloseStatus().equals("S")) {
			senddata.setVisibility(View.GONE);
			ReNextDate.setVisibility(View.GONE);
			ReNextDate_select.setVisibility(View.GONE);
			DeptRest.setVisibility(View.GONE);

		} else if (getCloseStatus().equals("TF")) {
			senddata.setVisibility(View.VISIBLE);
			ReNextDate.setVisibility(View.GONE);
			ReNextDate_select.setVisibility(View.GONE);
			DeptRest.setVisibility(View.VISIBLE);

		}

		// For a closed queue, DSStatus wins over QStatus when it is non-empty. F and TF lock cause
		// and reason through typeTF, and W locks the date through typeW.
		if (!QStatus.equalsIgnoreCase("A")) {
			String checkBoxShow;
			if (DSStatus.equalsIgnoreCase("")) {
				checkBoxShow = QStatus;
			} else {
				checkBoxShow = DSStatus;
			}
			setCloseStatus(checkBoxShow);
			if (checkBoxShow.equalsIgnoreCase("S")) {
			} else if (checkBoxShow.equalsIgnoreCase("TS")) {
				setCloseStatus("TS");

			} else if (checkBoxShow.equalsIgnoreCase("TF")) {
				setCloseStatus("TF");
				typeTF();
			} else if (checkBoxShow.equalsIgnoreCase("F")) {
				setCloseStatus("F");
				typeTF();
			} else if (checkBoxShow.equalsIgnoreCase("W")) {
				setCloseStatus("W");
				typeW();
			}
		} else if (!DSStatus.equalsIgnoreCase("")) {
			if (DSStatus.equalsIgnoreCase("S")) {
			} else if (DSStatus.equalsIgnoreCase("F")) {
			}
			if (ManageData.retrievePre(getApplicationContext(),
					"closejobs_status" + QKey).equalsIgnoreCase("")) {

				if (DSStatus.equalsIgnoreCase("S")) {
					setCloseStatus("S");
				} else if (DSStatus.equalsIgnoreCase("TS")) {
					setCloseStatus("TS");
					DSStatus = "";
				} else if (DSStatus.equalsIgnoreCase("TF")) {
					setCloseStatus("TF");
					typeTF_DS();
				} else if (DSStatus.equalsIgnoreCase("F")) {
					setCloseStatus("F");
					typeTF();
				} else if (DSStatus.equalsIgnoreCase("W")) {
					setCloseStatus("W");
					typeW_DS();
				}
			}
		}

		// A status saved by SaveResend is applied in both network states, and empty does nothing,
		// so the online and offline branches have the same effect.
		String closejobs_status = ManageData.retrievePre(
				getApplicationContext(), "closejobs_status" + QKey);
		if (Data.STATUS_ONLINE_NET) {
			if (closejobs_status.equalsIgnoreCase("")) {

			} else if (!closejobs_status.equalsIgnoreCase("")) {
				if (closejobs_status.equalsIgnoreCase("S")) {
					setCloseStatus("S");
				} else if (closejobs_status.equalsIgnoreCase("TS")) {
					setCloseStatus("TS");

				} else if (closejobs_status.equalsIgnoreCase("TF")) {
					setCloseStatus("TF");
					typeTF();
				} else if (closejobs_status.equalsIgnoreCase("F")) {
					setCloseStatus("F");
					typeTF();
				} else if (closejobs_status.equalsIgnoreCase("W")) {
					setCloseStatus("W");
					typeW();
				}
			}
		} else if (!closejobs_status.equalsIgnoreCase("")) {
			if (closejobs_status.equalsIgnoreCase("S")) {
				setCloseStatus("S");
			} else if (closejobs_status.equalsIgnoreCase("TS")) {
				setCloseStatus("TS");

			} else if (closejobs_status.equalsIgnoreCase("TF")) {
				setCloseStatus("TF");
				typeTF();
			} else if (closejobs_status.equalsIgnoreCase("F")) {
				setCloseStatus("F");
				typeTF();
			} else if (closejobs_status.equalsIgnoreCase("W")) {
				setCloseStatus("W");
				typeW();
			}
		}
	}

	/**
	 * Called after a connection failure to reset the buttons. A saved request shows only the
	 * resend button. Online, send is hidden for closed queues and for S/TS. Offline with nothing
	 * saved, the save button stays visible except for S/TS. Closed queues with TF, F or W hide the
	 * save button.
	 */
	private void checkClosejob() {
		String closeoffline = ManageData.retrievePre(getApplicationContext(),
				"closejobs" + QKey);
		String status = getCloseStatus();

		if (Data.STATUS_ONLINE_NET) {
			if (!(QStatus.equalsIgnoreCase("A"))) {
				senddata.setVisibility(View.GONE);
			}
			if (!closeoffline.equalsIgnoreCase("")) {
				senddata.setVisibility(View.GONE);
				savedata_tosend.setVisibility(View.GONE);
				re_senddata.setVisibility(View.VISIBLE);
			}
			if (status.equalsIgnoreCase("S")) {
				senddata.setVisibility(View.GONE);
			} else if (status.equalsIgnoreCase("TS")) {
				senddata.setVisibility(View.GONE);
			}
		} else if (!Data.STATUS_ONLINE_NET) {
			if (!closeoffline.equalsIgnoreCase("")) {
				senddata.setVisibility(View.GONE);
				savedata_tosend.setVisibility(View.GONE);
				re_senddata.setVisibility(View.VISIBLE);
			} else {
				senddata.setVisibility(View.GONE);
				if (status.equalsIgnoreCase("S")) {
					savedata_tosend.setVisibility(View.GONE);
				} else if (status.equalsIgnoreCase("TS")) {
					savedata_tosend.setVisibility(View.GONE);
				} else {
					savedata_tosend.setVisibility(View.VISIBLE);
				}
			}

		}

		if (QStatus.equalsIgnoreCase("A")) {

		} else {
			String checkBoxShow;
			if (DSStatus.equalsIgnoreCase("")) {
				checkBoxShow = QStatus;
			} else {
				checkBoxShow = DSStatus;
			}

			if (checkBoxShow.equalsIgnoreCase("S")) {

			} else if (checkBoxShow.equalsIgnoreCase("TS")) {

			} else if (checkBoxShow.equalsIgnoreCase("TF")) {
				savedata_tosend.setVisibility(View.GONE);
			} else if (checkBoxShow.equalsIgnoreCase("F")) {
				savedata_tosend.setVisibility(View.GONE);
			} else if (checkBoxShow.equalsIgnoreCase("W")) {
				savedata_tosend.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Locks the cause and reason spinners to one entry each. The names come from the queue's
	 * DeptName and ReasonName, and when those are empty, from the names saved by
	 * manageDeptResGetCode.
	 */
	private void typeTF() {
		caseTF_notactive = true;
		DeptRest.setVisibility(View.VISIBLE);
		String Cause = closejobDeptName;
		String Reason = closejobReasonName;
		if (closejobDeptName.equalsIgnoreCase("")) {
			Cause = ManageData.retrievePre(getApplicationContext(), "CauseName"
					+ QKey);
		}
		if (closejobReasonName.equalsIgnoreCase("")) {
			Reason = ManageData.retrievePre(getApplicationContext(),
					"ReasonName" + QKey);
		}

		List<String> causeNames = new ArrayList<String>();
		List<String> reasonNames = new ArrayList<String>();

		causeNames.add(Cause);
		reasonNames.add(Reason);
		ArrayAdapter<String> causeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, causeNames);
		causeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		causeSpinner.setAdapter(causeAdapter);

		ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, reasonNames);
		reasonAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(reasonAdapter);

		causeSpinner.setEnabled(false);
		reasonSpinner.setEnabled(false);
	}

	/**
	 * Shows the queue's cause and reason names without the saved-name fallback. The spinners stay
	 * enabled but hold one entry each, and caseTF_notactive stops their listeners from changing
	 * the codes.
	 */
	private void typeTF_DS() {
		DSStatus = "";
		caseTF_notactive = true;
		DeptRest.setVisibility(View.VISIBLE);
		String Cause = closejobDeptName;
		String Reason = closejobReasonName;
		List<String> causeNames = new ArrayList<String>();
		List<String> reasonNames = new ArrayList<String>();

		causeNames.add(Cause);
		reasonNames.add(Reason);
		ArrayAdapter<String> causeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, causeNames);
		causeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		causeSpinner.setAdapter(causeAdapter);

		ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, reasonNames);
		reasonAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(reasonAdapter);

		causeSpinner.setEnabled(true);
		reasonSpinner.setEnabled(true);
	}

	/**
	 * Shows the next-date row but blocks the picker. typeW_DS below shows the row with the picker
	 * still usable and clears DSStatus.
	 */
	private void typeW() {
		caseW_notactive = true;
		ReNextDate.setVisibility(View.VISIBLE);
	}

	private void typeW_DS() {
		DSStatus = "";
		caseW_notactive = false;
		ReNextDate.setVisibility(View.VISIBLE);
	}

	private void checkClosejobServer() {
		// Shows the send button only when no signature file is found.
		if (manageCheckImageSignature() == false) {
			senddata.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true only when the job folder holds at least one file and every required picture
	 * type for proj_type ("Is_require" = "Y") has a file whose name contains its Type_code.
	 * Example: required codes 01 and 02 with only "x_01.jpg" present adds 02's Type_name to
	 * listWarningImages and returns false. If the picture-type JSON fails to parse, only the file
	 * count is checked.
	 */
	private boolean manageCheckImage() {
		boolean imageSuccess = false;
		String[] list_job = null;
		try {
			File file = new File(PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_JOB
					+ "/");
			list_job = file.list();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing folder holds no pictures.
		if (list_job == null) list_job = new String[0];

		if (list_job.length >= 1) {
			imageSuccess = true;
		} else if (list_job.length < 1) {
			imageSuccess = false;
		}

		if (listWarningImages == null) {
			listWarningImages = new ArrayList<String>();
		} else {
			listWarningImages.clear();
		}

		// collect the names of required picture types that have no matching file
		try {
			String getSAVE_PICTYPE = ManageData.retrievePre(
					getApplicationContext(), "SAVE_RSCODE");
			JSONObject jsonObj = new JSONObject(getSAVE_PICTYPE);
			JSONObject jsonPicTypeItem = jsonObj.getJSONObject("PicTypeItem");
			JSONArray jsondataArray = jsonPicTypeItem.getJSONArray("ItemType");

			for (int j = 0; j < jsondataArray.length(); j++) {
				JSONObject jsonRscode = new JSONObject(jsondataArray.getString(
						j).toString());

				String type = jsonRscode.getString("Pic_Type");

				if (type.equals(proj_type)) {
					String tCode = jsonRscode.getString("Type_code");
					String tName = jsonRscode.getString("Type_name");
					String tRequire = jsonRscode.getString("Is_require");

					if (tRequire.equalsIgnoreCase("Y")) {
						Boolean found = false;
						for (int i = 0; i < list_job.length; i++) {
							String filename = list_job[i];

							if (filename.contains(tCode)) {
								found = true;
								break;
							}
						}
						if (!found) {
							listWarningImages.add(tName);
						}
					}
				}
			}

		} catch (Exception e) {
		}

		if (listWarningImages.size() > 0) {
			imageSuccess = false;
		}

		return imageSuccess;
	}

	/**
	 * Returns true when the signature folder under the drop folder holds any file.
	 */
	private boolean checkImageSign() {
		boolean imageSuccess = false;
		String[] list_sign = null;
		try {
			File file = new File(PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_SIGN
					+ "/");
			list_sign = file.list();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (list_sign.length >= 1) {
			imageSuccess = true;
		} else if (list_sign.length < 1) {
			imageSuccess = false;
		}
		return imageSuccess;
	}

	private boolean checkCloseSuccess() {
		boolean checkCloseJobSuccess;

		if ((checkSuccess.isChecked()) || (checkNotSuccess.isChecked())) {
			checkCloseJobSuccess = true;
		} else {
			checkCloseJobSuccess = false;
		}

		return checkCloseJobSuccess;
	}

	/**
	 * Looks in IMAGE_PATH + "/" + QKey + "_Sig". A missing folder gives a null list, the length
	 * check throws, the error is caught, and the method returns false.
	 */
	private boolean manageCheckImageSignature() {
		boolean imageSuccess = false;
		String[] list_sig = null;
		try {

			String SDCARD_ROOT_PATH = IMAGE_PATH;
			String PATH_IMAGE_QKEY_SIG = QKey + "_Sig";
			File file = new File(SDCARD_ROOT_PATH + "/" + PATH_IMAGE_QKEY_SIG
					+ "/");
			list_sig = file.list();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (list_sig.length >= 1) {
				imageSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageSuccess;
	}

	/**
	 * Allows another picture only while the job folder holds fewer than 20 files or the document
	 * folder fewer than 5. At the limit it shows a warning and returns false. Any other typeTake
	 * value returns false.
	 */
	private boolean manageCheckTakepictureLimit(int typeTake) {
		boolean imageSuccess = false;
		String[] list_job = null;
		String[] list_doc = null;
		try {
			File file = new File(PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_JOB
					+ "/");
			list_job = file.list();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File file = new File(PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_DOC
					+ "/");
			list_doc = file.list();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (typeTake == TYPE_IMAGE_JOB) {
			if (list_job.length >= 20) {
				buildAlertWarning("สามารถถ่ายรูปหน้างานไม่เกิน 20 รูป");
				imageSuccess = false;
			} else {
				imageSuccess = true;
			}
		} else if (typeTake == TYPE_IMAGE_DOC) {

			if (list_doc.length >= 5) {
				buildAlertWarning("สามารถถ่ายรูปใบงานไม่เกิน 5 รูป");
				imageSuccess = false;
			} else {
				imageSuccess = true;
			}
		}

		return imageSuccess;

	}

	/**
	 * Creates folderPath when it is missing and then its folderQKey child; when folderPath exists,
	 * only a missing child is created. Errors are logged, not thrown.
	 */
	private void newFolderJobs(String folderPath, String folderQKey) {
		try {
			File directWEGO = new File(folderPath);

			if (!directWEGO.exists()) {
				if (directWEGO.mkdir()) {
					File imagesFolder = new File(folderPath, folderQKey);
					imagesFolder.mkdirs();
				}
			} else {
				File directWEGO1 = new File(folderPath + "/" + folderQKey);
				if (!directWEGO1.exists()) {
					if (directWEGO1.mkdir()) {
						File imagesFolder = new File(folderPath, folderQKey);
						imagesFolder.mkdirs();
					}
				}
			}

		} catch (Exception e) {
			Log.d("read", "newFolderJobs " + e);
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the signature screen show the image at the returned path. Camera returns
		// only read their extras. Gallery picks resolve the content URI to a file path through the
		// MediaStore DATA column, and the decoded bitmap is not kept. Only the PICK_IMAGE case
		// passes the result on to super.
		stateonActivity = requestCode;
		switch (requestCode) {

		case SIGNATURE_ACTIVITY:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String status = bundle.getString("status");
				String path = bundle.getString("image_path");
				if (status.equalsIgnoreCase("done")) {
					File imgFile = new File(path);
					if (imgFile.exists()) {
						Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
								.getAbsolutePath());
						do_Signature_imageView.setImageBitmap(myBitmap);
					}
				}
			}
			break;

		case CAMERA_ACTIVITY:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String status = bundle.getString("status");
				String path = bundle.getString("image_path");
				if (status.equalsIgnoreCase("done")) {

				}
			}
			break;
		case PICK_IMAGE:
			if (requestCode == PICK_IMAGE && data != null
					&& data.getData() != null) {

				Uri _uri = data.getData();

				// user has picked an image
				if (_uri != null) {
					// look up the picked image's file location
					Cursor cursor = getContentResolver().query(_uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
					cursor.moveToFirst();
					String imageFilePath = cursor.getString(0);

					cursor.close();

					try {
						final File imgFile = new File(imageFilePath);
						if (imgFile.exists()) {
							BitmapFactory.decodeFile(imgFile
									.getAbsolutePath());


						}
					} catch (Exception e) {

					}

				}

			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	/**
	 * The progress dialog is closed from the task's onProgressUpdate, which runs on the UI thread
	 * after the resize. An error in the resize is logged and still reaches that call.
	 */
	private void startResizeImage(String filePath) {
		dialog = drawProgressDialogs(this);
		LongOperationImage operate = new LongOperationImage();
		operate.parentPage = this;
		operate.path = filePath;
		operate.execute("start");
	}

	/**
	 * doInBackground runs resizeImage off the UI thread, then publishProgress hands control back
	 * to finishResizeImage on the UI thread.
	 */
	private class LongOperationImage extends AsyncTask<String, Void, String> {

		public CloseJobs_TF_W parentPage;
		public String path, filename;

		@Override
		protected String doInBackground(String... params) {
			try {
				resizeImage(path, filename);
			} catch (Exception e) {
				Log.d("debug", "HttpStatus Exception:" + e);
			}
			publishProgress();
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			parentPage.finishResizeImage();
		}
	}

	/**
	 * Scales the photo to exactly 640x480 without keeping the aspect ratio, compresses it as JPEG
	 * at quality 40, and writes it to the external storage root under fileName. Failures are
	 * silent.
	 */
	private void resizeImage(String filePath, String fileName) {
		try {

			File imgFile = new File(filePath);

			if (imgFile.exists()) {

				Bitmap photo = BitmapFactory.decodeFile(imgFile
						.getAbsolutePath());
				Bitmap photoResized = Bitmap.createScaledBitmap(photo, 640,
						480, false);

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				photoResized.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

				File f = new File(Environment.getExternalStorageDirectory()
						+ File.separator + fileName);
				f.createNewFile();
				FileOutputStream fo = new FileOutputStream(f);
				fo.write(bytes.toByteArray());
				fo.close();

			}
		} catch (Exception e) {
		}
	}

	private void finishResizeImage() {
		dialog.cancel();
	}

	/**
	 * Parses the drop JSON, fills the header texts, reads the selected queue's keys, statuses and
	 * codes, and rebuilds the product rows. dialogReturn calls it again after each change, which
	 * is why the product container and return_all_product are cleared first.
	 */
	private void getDataDetail() {

		try {
			return_all_product = new JSONArray();

			DisplayMetrics metrics = new DisplayMetrics();
			Display getDisplay = getWindowManager().getDefaultDisplay();
			getDisplay.getMetrics(metrics);
			// The name column gets (width − 20) / 3 pixels and each other column half of that.
			// Example: 1080 px gives 1060 / 3 = 353 for the name and 353 * 2 / 4 = 176 for each
			// other column.
			int Screen_width = metrics.widthPixels - 20;
			
			Screen_width = Screen_width / 3;
			LinearLayout AllProduct = (LinearLayout) findViewById(R.id.linearlayout_product_close);
			AllProduct.removeAllViews();

			TextView name = (TextView) findViewById(R.id.detail_name_textView);
			TextView date = (TextView) findViewById(R.id.detail_date_textView);
			TextView time = (TextView) findViewById(R.id.detail_time_textView);
			TextView dropno = (TextView) findViewById(R.id.detail_dropno_textView);
			TextView soldname = (TextView) findViewById(R.id.detail_soldname_textView);
			TextView contact = (TextView) findViewById(R.id.detail_contact_textView);
			TextView view = (TextView) findViewById(R.id.detail_remark_textView);

			JSONObject jsondata = new JSONObject(getDrops_Details);

			String ShipToName = jsondata.getString("ShipToName").trim();
			String DeliveryDate = jsondata.getString("DeliveryDate");
			String DeliveryTime = jsondata.getString("DeliveryTime");
			String DropNo = jsondata.getString("DropNo");
			String DropId = jsondata.getString("DropId");
			String SoldToName = jsondata.getString("SoldToName");
			String Tel = jsondata.getString("Tel");
			String Address = jsondata.getString("Address");
			String Remark = jsondata.getString("Remark").trim();

			DropId_ID = DropId;
			readDropIDOnlineCheck = ManageData.retrievePreBoolean(
					getApplicationContext(), "online_checkin" + DropId);

			name.setText(ShipToName);
			date.setText(getResources().getString(R.string.delivery_date) + " "
					+ DeliveryDate);
			dropno.setVisibility(View.GONE);
			soldname.setText(getResources().getString(R.string.contact) + " "
					+ SoldToName);
			contact.setText(getResources().getString(R.string.tel) + " " + Tel);

			JSONArray jsonarraylistQueues = jsondata.getJSONArray("Queues");

			JSONObject jsonQueues = new JSONObject(jsonarraylistQueues
					.getString(getQueues_ID).toString());

			String QNo = jsonQueues.getString("QNo");
			String NextResDate = jsonQueues.getString("NextResDate");
			SignatureStatus = jsonQueues.getString("SignatureStatus");
			proj_type = jsonQueues.getString("proj_type");
			QStatus = jsonQueues.getString("QStatus");
			DSStatus = jsonQueues.getString("DSStatus");

			closejobDeptName = jsonQueues.getString("DeptName");
			closejobReasonName = jsonQueues.getString("ReasonName");
			getCauseCode = jsonQueues.getString("DeptCode");
			getReasonCode = jsonQueues.getString("ReasonCode");

			QKey = jsonQueues.getString("QKey");
			time.setText(getResources().getString(R.string.id_label_job_title)
					+ " " + QNo);

			// Pre-checks one box from the queue's SignatureStatus; any value other than Y or N
			// leaves both unchecked.
			if (SignatureStatus.equalsIgnoreCase("Y")) {
				checkSuccess.setChecked(true);
			} else if (SignatureStatus.equalsIgnoreCase("N")) {
				checkNotSuccess.setChecked(true);
			}
			// Needs the status lists from initialMaster, so it must run after ReadListStatus.
			setCloseStatus(DSStatus);

			// A next date from the server wins and clears the locally saved one. Without it, the
			// saved date from manageDateTime is used, and an empty saved value means null.
			if (NextResDate.equalsIgnoreCase("")) {
				String timeW = ManageData.retrievePre(getApplicationContext(),
						"closejobs_time" + QKey);
				if (timeW.equalsIgnoreCase("")) {
					timeReNextDate = null;
				} else {
					timeReNextDate = timeW;
				}

				datetimeReNextDate.setText(timeW);

			} else {
				timeReNextDate = NextResDate;
				datetimeReNextDate.setText(NextResDate);
				ManageData.savePre(getApplicationContext(), "closejobs_time"
						+ QKey, "");
			}
			// Runs after QKey, the statuses and the names are set, because it reads preferences
			// keyed by QKey and calls typeTF, which uses the names.
			manageCheckBox();

			JSONArray jsonarrayProducts = jsonQueues.getJSONArray("Products");
			int totalProduct = jsonarrayProducts.length();

			JSONObject jsonProducts;

			LayoutListProduct = new LinearLayout[totalProduct];
			int numItem = 4;
			for (int j = 0; j < totalProduct; j++) {
				jsonProducts = new JSONObject(jsonarrayProducts.getString(j)
						.toString());
				String ProductName = jsonProducts.getString("ProductName");
				String JobType = jsonProducts.getString("JobType");
				String Qty = jsonProducts.getString("Qty");
				String UnitCode = jsonProducts.getString("UnitCode");
				String ItemText = jsonProducts.getString("ItemText");
				String ReturnQty = jsonProducts.getString("ReturnQty");
				String ReturnCode = jsonProducts.getString("ReturnCode");
				String ProductId = jsonProducts.getString("ProductId");
				String ItemID = jsonProducts.getString("ItemID");

				// User returns are stored per product item under "returnqty_", "returncode_" and
				// "returnname_" + QKey_ProductId_ItemID. Only items with a saved quantity go into
				// return_all_product, which becomes the qprd payload; the server's ReturnQty is
				// only displayed.
				String ReturnQty_user = ManageData.retrievePre(
						getApplicationContext(), "returnqty_" + QKey + "_"
								+ ProductId + "_" + ItemID);
				String ReturnCause_user = ManageData.retrievePre(
						getApplicationContext(), "returncode_" + QKey + "_"
								+ ProductId + "_" + ItemID);
				String Return_name_user = ManageData.retrievePre(
						getApplicationContext(), "returnname_" + QKey + "_"
								+ ProductId + "_" + ItemID);
				if (!ReturnQty_user.equalsIgnoreCase("")) {
					ReturnQty = ReturnQty_user;
					Log.d("DEBUG", "getDataDetail_returnqty_" + QKey + "_"
							+ ProductId + "_" + ItemID + "========="
							+ ReturnQty_user);
					Log.d("DEBUG", "getDataDetail_returncode_" + QKey + "_"
							+ ProductId + "_" + ItemID + "========="
							+ ReturnCause_user);
					Log.d("DEBUG", "getDataDetail_returnname_" + QKey + "_"
							+ ProductId + "_" + ItemID + "========="
							+ Return_name_user);
					return_all_product.put(returnJsonObject(ProductId,
							ReturnCause_user, ReturnQty_user, Qty, ItemID));
				}

				LayoutListProduct[j] = new LinearLayout(getBaseContext());
				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
						17.0f);

				TextView nameProduct = new TextView(getBaseContext());
				nameProduct.setPadding(0, 10, 0, 10);
				nameProduct.setWidth(Screen_width);
				nameProduct.setText((j + 1) + ". " + ProductName);
				nameProduct.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				nameProduct.setTextColor(getResources().getColor(R.color.black));
				nameProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.product_label));

				TextView typeProduct = new TextView(getBaseContext());
				typeProduct.setWidth((Screen_width * 2) / numItem);
				typeProduct.setPadding(0, 0, 0, 0);
				typeProduct.setText(JobType);
				typeProduct.setGravity(Gravity.CENTER);
				typeProduct.setTextColor(getResources().getColor(R.color.black));
				typeProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.product_label));

				TextView typeUnitCode = new TextView(getBaseContext());
				typeUnitCode.setWidth((Screen_width * 2) / numItem);
				typeUnitCode.setPadding(0, 0, 0, 0);
				typeUnitCode.setText(UnitCode);
				typeUnitCode.setGravity(Gravity.CENTER);
				typeUnitCode.setTextColor(getResources().getColor(R.color.black));
				typeUnitCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.product_label));

				TextView unitProduct = new TextView(getBaseContext());
				unitProduct.setWidth((Screen_width * 2) / numItem);
				unitProduct.setPadding(0, 0, 0, 0);
				unitProduct.setText(Qty);
				unitProduct.setGravity(Gravity.CENTER);
				unitProduct.setTextColor(getResources().getColor(R.color.black));
				unitProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.product_label));

				// ReturnBT is reassigned on every row, but each listener captures its own row's
				// Qty, ProductId and ItemID. Qty must parse as an int when the button is tapped.
				ReturnBT = new Button(getBaseContext());
				ReturnBT.setPadding(0, 0, 0, 0);
				ReturnBT.setWidth((Screen_width * 2) / numItem);
				ReturnBT.setText(ReturnQty);
				if (ReturnBT != null) {
					ReturnBT.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.d("DEBUG", "TEST RETURN BT");
							int item_qty = Integer.parseInt(Qty);
							Log.d("DEBUG", "item = " + item_qty);
							dialogReturn(item_qty, ProductId, ItemID);
						}
					});
				}

				// The placeholder name and an empty name both show as "-".
				if (Return_name_user
						.equalsIgnoreCase(getResources()
								.getString(R.string.cause_of_return))) {
					Return_name_user = "-";
				} else if (Return_name_user.equalsIgnoreCase("")) {
					Return_name_user = "-";
				}

				TextView return_name_Product = new TextView(getBaseContext());
				return_name_Product.setPadding(0, 0, 0, 0);
				return_name_Product.setWidth((Screen_width * 2) / numItem);
				return_name_Product.setText(getResources().getString(
						R.string.cause_return)
						+ " : " + Return_name_user);
				return_name_Product.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
				return_name_Product.setTextColor(getResources().getColor(
						R.color.black));
				return_name_Product.setBackgroundColor(getResources().getColor(
						R.color.olt_tranparent));
				return_name_Product.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.product_label));
				return_name_Product.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);

				LayoutListProduct[j].setLayoutParams(params);
				// Row views get ids equal to their index: 0, 1, 2 and so on.
				LayoutListProduct[j].setId(j);
				LayoutListProduct[j].addView(nameProduct);
				LayoutListProduct[j].addView(typeProduct);
				LayoutListProduct[j].addView(typeUnitCode);
				LayoutListProduct[j].addView(unitProduct);
				LayoutListProduct[j].addView(ReturnBT);
				AllProduct.addView(LayoutListProduct[j]);
				AllProduct.addView(return_name_Product);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("debug", "Error parsing data " + e.toString());
		}

	}

	/**
	 * Builds one entry of the qprd "Products" array. Every value is kept as the string it was read
	 * as.
	 */
	private JSONObject returnJsonObject(String ProductId,
			String ReturnCauseId, String ReturnQty, String Qty, String ItemID) {
		JSONObject returnObj = new JSONObject();
		try {
			returnObj.put("ProductId", ProductId);
			returnObj.put("ReturnCauseId", ReturnCauseId);
			returnObj.put("ReturnQty", ReturnQty);
			returnObj.put("Qty", Qty);
			returnObj.put("ItemID", ItemID);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnObj;

	}

	/**
	 * Draws one header row with the same column widths and order as the product rows: name, type,
	 * unit, quantity, return.
	 */
	private void drawHeader() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display getDisplay = getWindowManager().getDefaultDisplay();
		getDisplay.getMetrics(metrics);
		int Screen_width = metrics.widthPixels - 20;
		
		Screen_width = Screen_width / 3;
		int totalProduct = 1;
		int numItem = 4;
		LinearLayout AllProduct_header = (LinearLayout) findViewById(R.id.linearlayout_product_close_header);
		LinearLayout[] LayoutListProduct = new LinearLayout[totalProduct];
		for (int j = 0; j < totalProduct; j++) {
			String ProductName = getResources().getString(
					R.string.id_label_col_product_name);
			String JobType = getResources().getString(
					R.string.id_label_col_type_name);
			String Qty = getResources()
					.getString(R.string.id_label_col_qty_name);
			String UnitCode = getResources().getString(
					R.string.id_label_col_unit_name);
			String ReturnItem = getResources().getString(
					R.string.id_label_col_return_name);

			LayoutListProduct[j] = new LinearLayout(getBaseContext());
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, 17.0f);

			TextView nameProduct = new TextView(getBaseContext());
			nameProduct.setPadding(50, 10, 0, 10);
			nameProduct.setWidth(Screen_width);
			nameProduct.setText(ProductName);
			nameProduct.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			nameProduct.setTextColor(getResources().getColor(R.color.black));
			nameProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.product_head_label));

			TextView typeProduct = new TextView(getBaseContext());
			typeProduct.setWidth((Screen_width * 2) / numItem);
			typeProduct.setPadding(0, 0, 0, 0);
			typeProduct.setText(JobType);
			typeProduct.setGravity(Gravity.CENTER);
			typeProduct.setTextColor(getResources().getColor(R.color.black));
			typeProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.product_head_label));

			TextView unitProduct = new TextView(getBaseContext());
			unitProduct.setWidth((Screen_width * 2) / numItem);
			unitProduct.setPadding(0, 0, 0, 0);
			unitProduct.setText(Qty);
			unitProduct.setGravity(Gravity.CENTER);
			unitProduct.setTextColor(getResources().getColor(R.color.black));
			unitProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.product_head_label));

			TextView typeUnitCode = new TextView(getBaseContext());
			typeUnitCode.setWidth((Screen_width * 2) / numItem);
			typeUnitCode.setPadding(0, 0, 0, 0);
			typeUnitCode.setText(UnitCode);
			typeUnitCode.setGravity(Gravity.CENTER);
			typeUnitCode.setTextColor(getResources().getColor(R.color.black));
			typeUnitCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.product_head_label));

			TextView typeReturn = new TextView(getBaseContext());
			typeReturn.setWidth((Screen_width * 2) / numItem);
			typeReturn.setPadding(0, 0, 0, 0);
			typeReturn.setText(ReturnItem);
			typeReturn.setGravity(Gravity.CENTER);
			typeReturn.setTextColor(getResources().getColor(R.color.black));
			typeReturn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.product_head_label));

			LayoutListProduct[j].setLayoutParams(params);
			LayoutListProduct[j].setId(j);

			LayoutListProduct[j].addView(nameProduct);
			LayoutListProduct[j].addView(typeProduct);
			LayoutListProduct[j].addView(typeUnitCode);
			LayoutListProduct[j].addView(unitProduct);
			LayoutListProduct[j].addView(typeReturn);

			AllProduct_header.addView(LayoutListProduct[j]);
		}

	}

	/**
	 * Returns a non-cancelable dialog that is already showing. Callers store it in dialog so that
	 * reply handlers can cancel it.
	 */
	public ProgressDialog drawProgressDialogs(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(getResources().getString(R.string.loading) + "...");
		dialog.show();
		return dialog;
	}

	private void startClosejobs() {
		dialog = drawProgressDialogs(this);

		// Restarts the picture upload service before the close request is sent.
		StopStarService();

		String service_id = ManageData.retrievePre(getApplicationContext(),
				"user");
		String token_id = ManageData.retrievePre(getApplicationContext(),
				"TokenId");
		String CloseStatus = getCloseStatus();
		String NextResDate = timeReNextDate;
		String qprd = "{\"Products\":[";
		String qprd_en = "";

		// Builds the payload text by hand. Example: entries a and b give j=0 (num 2) "a," and j=1
		// (num 1) "b]}", so the result is {"Products":[a,b]}. With no entries the result is
		// {"Products":[]}.
		if (return_all_product.length() == 0) {
			qprd = qprd + "]}";
		}

		for (int j = 0; j < return_all_product.length(); j++) {
			try {
				qprd = qprd + return_all_product.getString(j).toString();
				int num = return_all_product.length() - j;

				if (num == 1) {
					qprd = qprd + "]}";
				} else if (num > 1) {
					qprd = qprd + ",";
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

		Log.d("DEBUG", "qprd" + qprd);
		try {
			qprd_en = URLEncoder.encode(qprd, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Sends 1 when the success box is checked and 0 otherwise.
		int signstatus = 0;
		if (checkSuccess.isChecked()) {
			signstatus = 1;
		} else if (checkNotSuccess.isChecked()) {
			signstatus = 0;
		}

		String req = "closeq";
		String URL = ManageData.retrievePre(getApplicationContext(),
				"saveservice");

		// Only qprd is URL-encoded; the other values are appended as they are. The query is added
		// directly to the stored "saveservice" URL.
		String DATAPOST = "req=" + req + "&User=" + service_id + "&qkey="
				+ QKey + "&closestatus=" + CloseStatus + "&signtime="
				+ DateTime.TimeCallService() + "&signstatus=" + signstatus
				+ "&lat=" + Data.SAVE_LOCATION_LAT + "&lng="
				+ Data.SAVE_LOCATION_LONG + "&nextresdate=" + NextResDate
				+ "&DeptCode=" + getCauseCode + "&ResCode=" + getReasonCode
				+ "&token=" + token_id + "&qprd=" + qprd_en;

		Log.d("DEBUG", "jsonCloseq == " + URL);
		startGET(URL + DATAPOST);
	}

	/**
	 * Returns the UTF-8 URL-encoded form of str, or "" for null or on failure.
	 */
	private String stringEncode(String str) {
		String strEncode = "";
		if (str != null) {
			try {
				strEncode = URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (Exception e) {

			}
		}
		return strEncode;
	}

	/**
	 * The saved request already ends with "&token=", so appending the current token completes it.
	 * readJson clears the saved request when the reply succeeds.
	 */
	private void startClosejobsResend() {
		dialog = drawProgressDialogs(this);

		String DATAPOST = ManageData.retrievePre(getApplicationContext(),
				"closejobs" + QKey);
		String token_id = ManageData.retrievePre(getApplicationContext(),
				"TokenId");

		String getOfflineCheckin = ManageData.retrievePre(
				getApplicationContext(), "checkin_save" + getDrop_ID);
		if (getOfflineCheckin.equalsIgnoreCase("")) {
			// Without a saved offline check-in, only the close request is resent. Otherwise the
			// check-in request is issued first, then the close request, each with the current
			// token appended. Only the close reply comes back here, so only it decides whether
			// the saved close is cleared.
			startGET(DATAPOST + token_id);
		} else {
			new Connection(getOfflineCheckin + "&token=" + token_id, null,
					Connection.TYPE_CONNECTION_GET).beforeExcute("checkin");
			startGET(DATAPOST + token_id);
		}

	}

	/**
	 * Saves the full close request with an empty token, plus the chosen status. checkClosejob uses
	 * the request to show the resend button, and manageCheckBox uses the status to restore the
	 * spinner. The OK button returns to MainOLT.
	 */
	private void SaveResend() {
		String service_id = ManageData.retrievePre(getApplicationContext(),
				"user");

		String CloseStatus = getCloseStatus();
		String NextResDate = timeReNextDate;
		String req = "closeq";
		String URL = ManageData.retrievePre(getApplicationContext(),
				"saveservice");

		String qprd = "{\"Products\":[";
		String qprd_en = "";

		if (return_all_product.length() == 0) {
			qprd = qprd + "]}";
		}

		for (int j = 0; j < return_all_product.length(); j++) {
			try {
				qprd = qprd + return_all_product.getString(j).toString();
				int num = return_all_product.length() - j;

				if (num == 1) {
					qprd = qprd + "]}";
				} else if (num > 1) {
					qprd = qprd + ",";
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

		Log.d("DEBUG", "qprd" + qprd);
		try {
			qprd_en = URLEncoder.encode(qprd, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String DATAPOST = "req=" + req + "&User=" + service_id + "&qkey="
				+ QKey + "&closestatus=" + CloseStatus + "&signtime="
				+ DateTime.TimeCallService() + "&signstatus="
				+ (checkSuccess.isChecked() ? 1 : 0) + "&lat=" + Data.SAVE_LOCATION_LAT
				+ "&lng=" + Data.SAVE_LOCATION_LONG + "&nextresdate="
				+ NextResDate + "&DeptCode=" + getCauseCode + "&ResCode="
				+ getReasonCode + "&qprd=" + qprd_en;

		// the token is appended when the saved request is resent
		String save_data = URL + DATAPOST + "&token=";

		ManageData.savePre(getApplicationContext(), "closejobs" + QKey,
				save_data);
		ManageData.savePre(getApplicationContext(), "closejobs_status" + QKey,
				CloseStatus);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(getResources().getString(R.string.record_infor))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent myIntent = new Intent(
										CloseJobs_TF_W.this.getBaseContext(),
										MainOLT.class);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(myIntent);
								finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void connectionFail(String param) {

		try {
			// Wrapped in try because dialog can be null or already closed when the failure
			// arrives.
			dialog.cancel();
		} catch (Exception e) {

		}

		buildAlertWarning(getResources().getString(R.string.check_internet));
		checkClosejob();

	}

	@Override
	public void connectionFinish(JSONTokener token, String param, String data) {
		// The first reply is the close reply. After it, up to ten queued requests in
		// "closejobs_service"+QKey+1 to 10 are sent in order, stopping at the first empty slot.
		// Example: slots 1 and 2 filled and slot 3 empty send two requests, whatever the close
		// reply said.
		if (!getUpSer) {
			readJson(data);

			for (int i = 1; i < 11; i++) {
				String token_id = ManageData.retrievePre(
						getApplicationContext(), "TokenId");
				String dataservice = ManageData.retrievePre(
						getApplicationContext(), "closejobs_service" + QKey
								+ i);
				String URL = ManageData.retrievePre(getApplicationContext(),
						"saveservice");
				String DATAPOST;
				if (!dataservice.equalsIgnoreCase("")) {
					getUpSer = true;
					DATAPOST = dataservice + token_id;
					startGET(URL + DATAPOST);
				} else {
					break;
				}
			}

		} else {
			readJsonService(data);
		}

	}

	/**
	 * Starts a GET Connection with this activity as its listener. Errors while starting are only
	 * printed, so no callback follows them.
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
	 * Expects {"RespStatus":{"Result","ErrorMsg"}}. "N" shows ErrorMsg. Any other result shows
	 * success and clears the saved request and status. Unparsable replies are shown raw in a
	 * warning.
	 */
	private void readJson(String data) {
		try {
			if (dialog != null)
				dialog.cancel();
			JSONObject jsonobjResult = new JSONObject(data);
			JSONObject jsondata = jsonobjResult.getJSONObject("RespStatus");
			String Result = jsondata.getString("Result");
			String ErrorMsg = jsondata.getString("ErrorMsg");

			if (Result.equalsIgnoreCase("N")) {
				buildAlertWarning(ErrorMsg);
			} else {
				buildCloseSuccess(getResources().getString(R.string.data_success));
				ManageData.savePre(getApplicationContext(), "closejobs" + QKey,
						"");
				ManageData.savePre(getApplicationContext(), "closejobs_status"
						+ QKey, "");
			}

		} catch (JSONException e) {
			buildAlertWarning("Responce: " + data + "\n\nJSONException:  " + e);
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {
			buildAlertWarning("Responce: " + data + "\n\nException:  " + e);
		}
	}

	/**
	 * Here Result and ErrorMsg sit at the top level. Each success clears the next numbered slot in
	 * turn, so the slots are cleared in counting order, not by which request answered.
	 */
	private void readJsonService(String data) {
		if (dialog != null)
			dialog.cancel();
		try {
			JSONObject jsonObj = new JSONObject(data);
			String Result = jsonObj.getString("Result");
			String ErrorMsg = jsonObj.getString("ErrorMsg");

			if (Result.equalsIgnoreCase("N")) {
				buildAlertWarning(ErrorMsg);
			} else {
				buildCloseSuccess("บันทึกข้อมูลเพิ่มช่างเสร็จเรียบร้อย");
				j_sendser++;
				ManageData.savePre(getApplicationContext(),
						"closejobs_service" + QKey + j_sendser, "");
			}

		} catch (JSONException e) {
			buildAlertWarning(data + "\n\n" + e);
		} catch (Exception e) {

		}

	}

	/**
	 * Shows a message whose OK button only closes the dialog.
	 */
	private void buildAlertWarning(String ErrorMsg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
	 * Its OK button opens MainOLT with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
	 */
	private void buildCloseSuccess(String ErrorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(ErrorMsg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Intent myIntent = new Intent(
										CloseJobs_TF_W.this.getBaseContext(),
										MainOLT.class);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(myIntent);
								finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void StopStarService() {
		try {
			// Stopping and then starting restarts the upload service, so it runs again even when
			// it was already running.
			stopService(new Intent(this, ServiceUploadPicture.class));
			startService(new Intent(this, ServiceUploadPicture.class));
		} catch (Exception e) {

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// gallery_jobs is assigned in onResume, which runs before the user can click an item.
		gallery_jobs.setSelection(position, true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("DEBUG", ">>>> Resume <<<<<");
		// The gallery adapter is rebuilt on every resume so that photos added by the gallery
		// screen appear. The loop overwrites the image each time, so the last file listed in the
		// signature folder is the one shown.
		_imageAdapter_job = new GalleryAdapter(this, path_image_jobs);
		gallery_jobs = (Gallery) findViewById(R.id.close_jobs_gallery);
		gallery_jobs.setAdapter(_imageAdapter_job);

		File directory = new File(path_image_sig);
		File[] files = directory.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				Bitmap myBitmap = BitmapFactory.decodeFile(files[i]
						.getAbsolutePath());
				do_Signature_imageView.setImageBitmap(myBitmap);
			}
		}
		popInputMem();
	}

	/**
	 * Stores the checkbox states as "true"/"false" strings and the current codes as JSON under the
	 * preference key QKey. success_continue and onprocess are always written as "false".
	 */
	private void pushInputMem() {
		JSONObject dropData = new JSONObject();
		try {
			dropData.put("success", String.valueOf(checkSuccess.isChecked()));
			dropData.put("notsuccess", String.valueOf(checkNotSuccess.isChecked()));
			dropData.put("success_continue", "false");
			dropData.put("onprocess", "false");
			dropData.put("cause", getCauseCode);
			dropData.put("reason", getReasonCode);
			ManageData.savePre(getApplicationContext(), String.valueOf(QKey), dropData.toString());
		} catch (JSONException e) {
			Log.d("debug", "pushInputMem " + e);
		}
	}

	/**
	 * Reads back the JSON written by pushInputMem. It re-runs manageCheckBox, restores the codes,
	 * and selects the cause only when its index is above 0; the reason index is held until
	 * manageDeptResList refills the reasons. Malformed data is logged and ignored.
	 */
	private void popInputMem() {
		String strJson = ManageData.retrievePre(this, String.valueOf(QKey));
		try {
			if (!strJson.equalsIgnoreCase("")) {
				JSONObject jsonObj = new JSONObject(strJson);
				String success = jsonObj.getString("success");
				String notsuccess = jsonObj.getString("notsuccess");
				String success_continue = jsonObj
						.getString("success_continue");
				String onprocess = jsonObj.getString("onprocess");
				String cause = jsonObj.getString("cause");
				String reason = jsonObj.getString("reason");

				manageCheckBox();
				int causeIndex = this.getCauseIndex(cause);
				int reasonIndex = this.getReasonIndex(cause, reason);
				getCauseCode = cause;
				getReasonCode = reason;

				if ((causeIndex > 0) && (causeIndex < causeSpinner.getCount())) {
					causeSpinner.setSelection(causeIndex);
				}

				// applied once reasonSpinner is refilled in manageDeptResList
				remember_reason_index = reasonIndex;

			}

		} catch (Exception ex) {
			Log.d("debug", "popInputMem " + ex.toString());
		}
	}

	/**
	 * Shows the check-in reminder for the send and save buttons; OK only closes it.
	 */
	private void buildAlertCheckin() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(getResources().getString(R.string.confirm_closej))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	private void buildAlert(String massage) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(massage)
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
	 * Shown when Data.STATUS_RECVSTATUS is not "Y"; every input handler checks that flag first.
	 */
	private void buildAlertRecvStatus() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(
				getResources().getString(R.string.status_closej))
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
	 * Asks for a return quantity and a cause for one product item, with qty as the ordered amount.
	 * Example with qty 5: entering 3 saves it, 6 is refused with a toast, 0 clears the three saved
	 * keys, and an empty entry is refused. Saved changes redraw the products through
	 * getDataDetail.
	 */
	public void dialogReturn(int qty, String product_id,
			final String item_id) {

		LayoutInflater li = LayoutInflater.from(this);
		
		View promptsView = li
				.inflate(R.layout.dialog_return_product_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getResources().getString(R.string.return_item))
				.setCancelable(false).setView(promptsView);

		final EditText input = (EditText) promptsView.findViewById(R.id.count_editText);

		spnReturnCode = (Spinner) promptsView.findViewById(R.id.comment_spinner);
		ArrayAdapter<String> returnAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, return_name_list);
		returnAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnReturnCode.setAdapter(returnAdapter);

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						String m_Text = input.getText().toString();
						if (!m_Text.equalsIgnoreCase("")) {
							int returnQty = Integer.parseInt(m_Text);
							if ((returnQty > qty) || (returnQty == 0)) {
								if (returnQty == 0) {
									ManageData.savePre(
											getApplicationContext(),
											"returnqty_" + QKey + "_" + product_id 
											+ "_" + item_id, "");
									ManageData.savePre(
											getApplicationContext(),
											"returncode_" + QKey + "_" + product_id 
											+ "_" + item_id, "");
									ManageData.savePre(
											getApplicationContext(),
											"returnname_" + QKey + "_" + product_id 
											+ "_" + item_id, "");
									Toast.makeText(
											CloseJobs_TF_W.this,
											"**"
													+ getResources()
															.getString(R.string.no_return)
													+ "**", Toast.LENGTH_SHORT).show();
									getDataDetail();
								} else if (returnQty > qty) {
									Toast.makeText(
											CloseJobs_TF_W.this,
											"**"
													+ getResources()
															.getString(R.string.enter_num)
													+ "**", Toast.LENGTH_SHORT).show();
								}

							} else {
								ManageData.savePre(getApplicationContext(),
										QKey + "_" + product_id + "_" + item_id, m_Text);

								String return_name = spnReturnCode.
										getSelectedItem().toString();
								// Maps the chosen cause name to its code; the placeholder at index
								// 0 gives return_id "".
								int returnIndex = return_name_list
										.indexOf(spnReturnCode.getSelectedItem()
												.toString());
								String return_id = "";

								if (returnIndex > 0) {
									return_id = return_code_list
											.get(returnIndex);
								}
								ManageData.savePre(getApplicationContext(),
										"returnqty_" + QKey + "_" + product_id + "_" + item_id,
										m_Text);
								ManageData.savePre(getApplicationContext(),
										"returncode_" + QKey + "_" + product_id + "_" + item_id,
										return_id);
								ManageData.savePre(getApplicationContext(),
										"returnname_" + QKey + "_" + product_id + "_" + item_id,
										return_name);

								getDataDetail();

							}

						} else {
							Toast.makeText(
									CloseJobs_TF_W.this,
									"**"
											+ getResources().getString(
													R.string.heve_not_num)
											+ "**", Toast.LENGTH_SHORT).show();

						}

					}

				});

		AlertDialog alert = builder.create();
		alert.show();

	}
}
