/*
 * Shows, for each queue of every saved drop, its close status and check-in state, and lets the
 * user resend stored check-in and close-job requests. On each resume a background task reads the
 * saved shipment JSON through ManageData into array_sort_drops, one Bundle per drop with its
 * queues flattened into indexed keys. It then turns that list plus stored preferences into
 * array_sort_resend, which the list adapter renders. The send button needs a network, then walks
 * array_sort_drops again, fires a GET for each stored request and returns to MainOLT; responses
 * reach connectionFinish because this activity is the listener of each Connection.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvanor.utility.ConnectionDetector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResendAll extends Activity implements ConnectionListener {
	/* array data add shop */
	private ArrayList<Bundle> array_sort_drops = new ArrayList<Bundle>();
	/**
	 * Scratch Bundle reused by listsaveClosejobs, listCloseJobs and sendCloseJobs; each call
	 * overwrites it, so it carries no meaning between calls.
	 */
	private Bundle bundledata_drop;

	/* array data resend shop */
	private ArrayList<Bundle> array_sort_resend = new ArrayList<Bundle>();
	/**
	 * Overwritten by listCloseJobs while loading and again by the adapter's getView for each row
	 * it draws.
	 */
	private Bundle bundledata_resend;

	/**
	 * Holds the DropId of the most recent check-in resend.
	 */
	private String tmpDropID = "";

	private Button sendjobs;
	private ListView lv;
	ConnectionDetector cd;
	/**
	 * Result of the last connectivity check made by the send button.
	 */
	boolean checkData;
	/**
	 * Shared progress dialog: the loading task creates it, onPostExecute dismisses it and
	 * readJsonService cancels it when set.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.resend_all);

		sendjobs = (Button) findViewById(R.id.resend_jobs_button);

		lv = (ListView) findViewById(R.id.listView_resend);

		cd = new ConnectionDetector(getApplicationContext());

		sendjobs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sending is only attempted with a connection; otherwise an alert is shown and no
				// request is started.
				if (!cd.isConnectingToInternet()) {
					checkData = false;
				} else {
					checkData = true;
				}

				if (checkData) {
					sendCloseJobs();
				} else {
					buildAlertNetworkLose(getResources().getString(
							R.string.check_internet));
				}
			}
		});
	}

	/**
	 * Non-cancelable alert with one OK button whose handler does nothing, so tapping it only
	 * closes the dialog.
	 */
	private void buildAlertNetworkLose(String ErrorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(ErrorMsg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Parses the saved file as an object with Shippment holding Shipping (Latitude, Longitude) and
	 * a Drops array. It stores the shipping coordinates in Data and rebuilds array_sort_drops with
	 * one Bundle per drop. A missing key throws JSONException, which is only logged, leaving the
	 * list with just the drops parsed before the failure.
	 */
	private void listsaveClosejobs() {
		try {
			// A fresh list replaces the old one, so drops from an earlier load never remain after
			// a reload.
			array_sort_drops = null;
			array_sort_drops = new ArrayList<Bundle>();

			String dataSave = ManageData.readFile(getApplicationContext());

			JSONObject jsonObj = new JSONObject(dataSave);
			JSONObject jsonObjShippment = jsonObj.getJSONObject("Shippment");

			JSONObject Shipping = jsonObjShippment.getJSONObject("Shipping");
			Data.SAVE_SHOP_LOCATION_LAT = Shipping.getString("Latitude");
			Data.SAVE_SHOP_LOCATION_LONG = Shipping.getString("Longitude");

			JSONArray jsonarraylistDrops = jsonObjShippment
					.getJSONArray("Drops");

			for (int i = 0; i < jsonarraylistDrops.length(); i++) {
				bundledata_drop = new Bundle();

				// Each array element is re-parsed from its string form into its own JSONObject.
				JSONObject jsonplace = new JSONObject(jsonarraylistDrops
						.getString(i).toString());

				String array_jsondata = jsonplace.toString();

				String ShipmentDate = jsonplace.getString("ShipmentDate");
				String DropId = jsonplace.getString("DropId");
				String DropNo = jsonplace.getString("DropNo");
				String DeliveryTime = jsonplace.getString("DeliveryTime");
				// Only ShipToNo and ShipToName are trimmed; every other field is stored as read.
				String ShipToNo = jsonplace.getString("ShipToNo").trim();
				String ShipToName = jsonplace.getString("ShipToName").trim();
				String Address = jsonplace.getString("Address");
				String Latitude = jsonplace.getString("Latitude");
				String Longitude = jsonplace.getString("Longitude");
				String CheckInTime = jsonplace.getString("CheckInTime");
				String CheckInLocation = jsonplace.getString("CheckInLocation");
				String MapBinary = jsonplace.getString("MapBinary");
				String LineString = jsonplace.getString("LineString");
				String RouteDetail = jsonplace.getString("RouteDetail");
				String RouteId = jsonplace.getString("RouteId");

				// The full drop JSON is stored twice, under jsonplace_Drops and array_jsondata,
				// with identical content.
				bundledata_drop.putString("jsonplace_Drops",
						jsonplace.toString());
				bundledata_drop.putString("array_jsondata", array_jsondata);
				bundledata_drop.putString("ShipmentDate", ShipmentDate);
				bundledata_drop.putString("DropId", DropId);
				bundledata_drop.putString("DropNo", DropNo);
				bundledata_drop.putString("DeliveryTime", DeliveryTime);
				bundledata_drop.putString("ShipToNo", ShipToNo);
				bundledata_drop.putString("ShipToName", ShipToName);
				bundledata_drop.putString("Address", Address);
				bundledata_drop.putString("Latitude", Latitude);
				bundledata_drop.putString("Longitude", Longitude);
				bundledata_drop.putString("CheckInTime", CheckInTime);
				bundledata_drop.putString("CheckInLocation", CheckInLocation);
				bundledata_drop.putString("MapBinary", MapBinary);
				bundledata_drop.putString("LineString", LineString);
				bundledata_drop.putString("RouteDetail", RouteDetail);
				bundledata_drop.putString("RouteId", RouteId);

				JSONArray jsonarraylistQueues = jsonplace
						.getJSONArray("Queues");

				for (int j = 0; j < jsonarraylistQueues.length(); j++) {
					JSONObject jsonQueues = new JSONObject(jsonarraylistQueues
							.getString(j).toString());

					// Queues are flattened into indexed keys, e.g. a drop with two queues gets
					// QKey0, QNo0, QStatus0, QKey1, QNo1, QStatus1, and NumQueues 2 tells readers
					// how many indices exist.
					bundledata_drop.putString("QKey" + j, jsonQueues
							.getString("QKey"));
					bundledata_drop.putString("QNo" + j,
							jsonQueues.getString("QNo"));
					bundledata_drop.putString("QStatus" + j,
							jsonQueues.getString("QStatus"));
				}

				bundledata_drop.putInt("NumQueues", jsonarraylistQueues.length());

				array_sort_drops.add(bundledata_drop);

			}

		} catch (JSONException e) {
			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reconciles each drop's stored check-in string with its CheckInTime, then builds one row
	 * Bundle per queue holding QKey, QNo, closeoffline_status and Check. It relies on
	 * listsaveClosejobs having filled array_sort_drops first.
	 */
	private void listCloseJobs() {
		array_sort_resend = null;
		array_sort_resend = new ArrayList<Bundle>();

		ArrayList<Bundle> items = array_sort_drops;
		for (int i = 0; i < array_sort_drops.size(); i++) {
			/* get data from array */
			bundledata_drop = items.get(i);
			String DropId = bundledata_drop.getString("DropId");
			int totalAll = bundledata_drop.getInt("NumQueues");
			Log.d("resend", i + " DropId " + DropId + "  totalAll " + totalAll);

			String CheckInTime = bundledata_drop.getString("CheckInTime");
			String statusCheckin = ManageData.retrievePre(
					getApplicationContext(), "checkin_save" + DropId);
			// A stored check-in is cleared when it no longer matches the loaded data: one
			// containing chkstatus=Y is cleared once CheckInTime is set, one containing
			// chkstatus=N once CheckInTime is empty.
			if (statusCheckin.contains("chkstatus=Y")) {
				if (!CheckInTime.equalsIgnoreCase("")) {
					ManageData.savePre(getApplicationContext(), "checkin_save"
							+ DropId, "");
				}
			}
			if (statusCheckin.contains("chkstatus=N")) {
				if (CheckInTime.equalsIgnoreCase("")) {
					ManageData.savePre(getApplicationContext(), "checkin_save"
							+ DropId, "");
				}
			}

			// Re-read after the clearing above so the rows show whether a check-in is still
			// waiting to be resent.
			String getstatusCheckin = ManageData.retrievePre(
					getApplicationContext(), "checkin_save" + DropId);

			for (int j = 0; j < totalAll; j++) {
				bundledata_resend = new Bundle();

				String QKey = bundledata_drop.getString("QKey" + j);
				String QNo = bundledata_drop.getString("QNo" + j);
				String QStatus = bundledata_drop.getString("QStatus" + j);

				// Any queue whose status is not A has its stored close-job request and status
				// erased, so only A queues can still carry a stored close.
				if (!QStatus.equalsIgnoreCase("A")) {
					ManageData.savePre(getApplicationContext(), "closejobs"
							+ QKey, "");
					ManageData.savePre(getApplicationContext(),
							"closejobs_status" + QKey, "");
				}

				// Shows the queue's own status unless a close-job request is stored, in which case
				// a fixed label is shown instead; getView underlines that label.
				String closeoffline_status;
				if (ManageData.retrievePre(getApplicationContext(),
						"closejobs" + QKey).equals("")) {
					closeoffline_status = QStatus;
				} else {
					closeoffline_status = "รอส่งงานค้าง";
				}

				String status_check = "";

				if (!CheckInTime.equalsIgnoreCase("")) {
					status_check = "Check in";
				}

				// A stored check-in overrides the Check in label, e.g. CheckInTime set plus a
				// stored string gives the second label, which getView colors red; neither gives an
				// empty string.
				if (!getstatusCheckin.equalsIgnoreCase("")) {
					status_check = "รอ Check in";
				}

				bundledata_resend.putString("QKey", QKey);
				bundledata_resend.putString("QNo", QNo);
				bundledata_resend
						.putString("closeoffline_status", closeoffline_status);
				bundledata_resend.putString("Check", status_check);

				array_sort_resend.add(bundledata_resend);
			}

		}

	}

	/**
	 * For each drop, resends its stored check-in if any, then every stored close-job request for
	 * its queues, each as its own GET. It uses the list loaded at the last resume and returns to
	 * MainOLT without waiting for any reply.
	 */
	private void sendCloseJobs() {
		ArrayList<Bundle> items = array_sort_drops;
		for (int i = 0; i < array_sort_drops.size(); i++) {
			/* get data from array */
			bundledata_drop = items.get(i);
			String DropId = bundledata_drop.getString("DropId");

			String getstatusCheckin = ManageData.retrievePre(
					getApplicationContext(), "checkin_save" + DropId);
			if (!getstatusCheckin.equalsIgnoreCase("")) {
				resendCheckin(DropId);
			}

			int totalAll = bundledata_drop.getInt("NumQueues");

			for (int j = 0; j < totalAll; j++) {
				String QKey = bundledata_drop.getString("QKey" + j);
				String QNo = bundledata_drop.getString("QNo" + j);
				String QStatus = bundledata_drop.getString("QStatus" + j);

				String closeoffline = ManageData.retrievePre(
						getApplicationContext(), "closejobs" + QKey);

				if (!closeoffline.equals("")) {
					startClosejobsResend(closeoffline, QNo, QKey);
				}

			}
		}
		/* finish context */
		Intent myIntent = new Intent(getBaseContext(), MainOLT.class);
		// CLEAR_TOP brings an existing MainOLT in the task to the front and drops the activities
		// above it; finish removes this screen.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		finish();
	}

	private void resendCheckin(String DropID) {
		tmpDropID = DropID;
		String DATAPOST;

		String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
		// The stored check-in string is used as the whole request with the token appended as a
		// parameter, e.g. stored X and token T give X&token=T.
		DATAPOST = ManageData.retrievePre(getApplicationContext(), "checkin_save"+DropID);
		startGET(DATAPOST + "&token="+ token_id);
	}

	private void startClosejobsResend(String DATAPOST, String QNo, String QKey) {
		String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");

		// The token is concatenated directly onto the stored close-job string, with no separator
		// added here.
		startGET(DATAPOST + token_id);

	}

	/**
	 * Each call creates a new GET Connection with this activity as listener and starts it via
	 * beforeExcute; an exception while creating or starting it is only printed.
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
	 * Expects Result and ErrorMsg inside a RespStatus object; a parse failure is only logged.
	 */
	private void readJson(String data) {

		try {

			JSONObject jsonObj = new JSONObject(data);
			JSONObject jsondata = jsonObj.getJSONObject("RespStatus");
			String Result = jsondata.getString("Result");
			String ErrorMsg = jsondata.getString("ErrorMsg");
			if (Result.equalsIgnoreCase("N")) {

			}

		} catch (JSONException e) {

			Log.d("debug", "Error parsing data " + e.toString());
		} catch (Exception e) {

		}
	}

	/**
	 * Cancels the shared progress dialog when set, then reads Result and ErrorMsg directly from
	 * the root object rather than from RespStatus as readJson does.
	 */
	private void readJsonService(String data) {
		if (dialog != null)
			dialog.cancel();

		try {

			JSONObject jsonObj = new JSONObject(data);
			String Result = jsonObj.getString("Result");
			String ErrorMsg = jsonObj.getString("ErrorMsg");
			if (Result.equalsIgnoreCase("N")) {

			}

		} catch (JSONException e) {

		} catch (Exception e) {

		}

	}

	/**
	 * Builds and shows a non-cancelable dialog whose message includes the queue number; the caller
	 * holds the returned dialog and must dismiss it.
	 */
	public ProgressDialog drawProgressDialogs(Context context, String QNo) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage("ปิดงาน " + QNo);
		dialog.show();

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on each resume, so returning to this screen rebuilds the list from the saved
		// file and current preferences.
		new Processing().execute(new Context[0]);
	}

	@Override
	public void connectionFinish(JSONTokener response, String param, String data) {
		// Every successful response, check-in or close-job alike, goes through readJson; param is
		// not used to tell them apart.
		readJson(data);
	}

	@Override
	public void connectionFail(String param) {

	}

	// Loads the saved jobs and builds the resend list in the background.
	class Processing extends AsyncTask<Context, Integer, String> {

		String s = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// This dialog is kept in the shared field that onPostExecute dismisses and
			// readJsonService cancels. A load started again on resume first dismisses the dialog
			// of the one still running.
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = new ProgressDialog(ResendAll.this);
			dialog.setTitle(R.string.app_name);
			dialog.setMessage("โหลดสถานะงาน...");
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected String doInBackground(Context... params) {
			listsaveClosejobs();
			listCloseJobs();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
				public void run() {

				}
			});

			dialog.dismiss();
			// The adapter gets the current array_sort_resend list; a later reload assigns the
			// field a new list rather than changing this one, and a new adapter is set then.
			lv.setAdapter(new OrderAdapter_resend(ResendAll.this,
					R.layout.resend_all_list, array_sort_resend));

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Inflates a new row for every position without reusing convertView, filling it from the row
	 * Bundle's QNo, Check and closeoffline_status.
	 */
	private class OrderAdapter_resend extends ArrayAdapter<Bundle> {

		private ArrayList<Bundle> items;

		public OrderAdapter_resend(Context context, int textViewResourceId,
				ArrayList<Bundle> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			bundledata_resend = items.get(position);

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View list_view = layoutInflater.inflate(
					R.layout.resend_all_list, null, true);

			TextView resend_qno = (TextView) list_view
					.findViewById(R.id.resend_qnumber_textView);

			TextView resend_check = (TextView) list_view
					.findViewById(R.id.resend_checkin_textView);

			TextView resend_status = (TextView) list_view
					.findViewById(R.id.resend_status_textView);

			// Rows are numbered from 1, e.g. position 0 with QNo 123 shows "1 QNo. 123".
			resend_qno.setText((position + 1) + " QNo. "
					+ bundledata_resend.getString("QNo"));

			String status_resend_check = bundledata_resend.getString("Check");
			resend_check.setText(status_resend_check);
			// Only the exact Check in label is green; the other label and an empty value are red.
			if (status_resend_check.equalsIgnoreCase("Check in")) {
				resend_check
						.setTextColor(getResources().getColor(R.color.olt_green));
			} else {
				resend_check
						.setTextColor(getResources().getColor(R.color.olt_red));
			}

			String status_qno = bundledata_resend
					.getString("closeoffline_status");
			resend_status.setText(status_qno);

			// Status colors: S and TS green, F and TF red, W blue, the stored-request label set by
			// listCloseJobs underlined in black, and any other value black.
			if (status_qno.equalsIgnoreCase("S")
					|| status_qno.equalsIgnoreCase("TS")) {
				resend_status.setTextColor(getResources().getColor(
						R.color.olt_green));
			} else if (status_qno.equalsIgnoreCase("TF")
					|| status_qno.equalsIgnoreCase("F")) {
				resend_status.setTextColor(getResources().getColor(
						R.color.olt_red));
			} else if (status_qno.equalsIgnoreCase("รอส่งงานค้าง")) {
				SpannableString content = new SpannableString(status_qno);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				resend_status.setTextColor(getResources().getColor(
						R.color.olt_black));
				resend_status.setText(content);
			} else if (status_qno.equalsIgnoreCase("W")) {
				resend_status.setTextColor(getResources().getColor(
						R.color.olt_blue));
			} else {
				resend_status.setTextColor(getResources().getColor(
						R.color.olt_black));
			}

			return list_view;
		}
	}

}
