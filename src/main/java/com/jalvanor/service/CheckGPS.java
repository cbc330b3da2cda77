/*
 * Builds a table of device records for one mid fetched from a server. onCreate reads the mid from
 * the launching intent and draws the two header rows with initialTable. When that mid is not
 * empty, it then calls startConnection. startConnection shows a modal progress dialog and builds a
 * GET query from stored preferences, the mid, row_count and the device language. It hands that
 * query to a Connection task with this activity as listener. When the task ends, connectionFinish
 * or connectionFail closes the dialog, and on success readJson appends one row per element of the
 * Items array. Refresh clears the table, takes the mid from the text box and repeats the
 * header-then-fetch sequence, replacing the shared dialog reference each time.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckGPS extends Activity implements ConnectionListener{
	/**
	 * Progress dialog of the latest fetch, set by startConnection before the request starts and
	 * cancelled by both listener callbacks.
	 */
	private ProgressDialog dialog;
	private String StringShipToNo;
	private String StringimageBase64;
	/**
	 * Device language code, sent as the lang query parameter.
	 */
	private String lang="";
	private Button btnRefresh;
	private Button btnBack;	
	private TableLayout table;
	/**
	 * Current mid: seeded from the intent extra and replaced by the text box contents on each
	 * Refresh.
	 */
	private String mid;
	
	/**
	 * Sent as row_count in the query; the table draws however many items come back, not this
	 * number.
	 */
	private int row_count = 30;
	private TextView tbMid;
	
	//toast
    private Toast mCurrentToast;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_gps);
		
		Intent intent = getIntent();
		// The launching intent is expected to carry a mid extra; its value seeds both the text box
		// and the first fetch.
		mid = intent.getExtras().getString("mid");
		
		lang = Locale.getDefault().getLanguage();

		table = (TableLayout) this.findViewById(R.id.table_gps);
		
		tbMid = (TextView) findViewById(R.id.tbMid);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnBack = (Button) findViewById(R.id.btnBack);
				
		if (btnRefresh != null) {
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// reload the table for the mid typed in
					table.removeAllViews();
					mid = tbMid.getText().toString();
					// initialTable only appends rows, which is why the views were removed first;
					// the headers go in before the fetch so data rows land below them.
					initialTable();
					// Unlike onCreate, Refresh fetches even when the typed mid is empty.
					startConnection();
				}
			});
		}
		
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		tbMid.setText(mid);
		
		// set table
		initialTable();
		
		// An empty mid leaves only the header rows and sends no request; ignoring case changes
		// nothing for an emptiness test.
		if (!mid.equalsIgnoreCase("")) {
			// send and receive data from server
			startConnection();
		} 		

	}
	
	/**
	 * Appends a title row whose single cell spans 13 columns and a green header row of 13 labelled
	 * cells, whose order must match the cells readJson adds for each item.
	 */
	private void initialTable(){
		table.setStretchAllColumns(true);
		TableRow rowTitle = new TableRow(this);
		rowTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		TableRow rowHead = new TableRow(this);
		
		// table row background color
		rowHead.setBackgroundColor(Color.GREEN);

		TextView title = new TextView(this);
		title.setText("");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		title.setGravity(Gravity.CENTER);
		title.setTypeface(Typeface.SERIF, Typeface.BOLD);

		TableRow.LayoutParams params = new TableRow.LayoutParams();
		// A span of 13 lets the title cell cover every column of the header row below it.
		params.span = 13;

		rowTitle.addView(title, params);

		TextView labelGPRS = new TextView(this);
		labelGPRS.setText("GPRS Date");
		labelGPRS.setTypeface(Typeface.DEFAULT_BOLD);
		labelGPRS.setPadding(5, 10, 5, 10);
		labelGPRS.setWidth(170);

		TextView labelGPS = new TextView(this);
		labelGPS.setText("GPS Date");
		labelGPS.setTypeface(Typeface.DEFAULT_BOLD);
		labelGPS.setPadding(5, 10, 5, 10);
		labelGPS.setWidth(170);

		TextView labelLatitude = new TextView(this);
		labelLatitude.setText("\u0E25\u0E30\u0E15\u0E34\u0E08\u0E39\u0E14");
		labelLatitude.setTypeface(Typeface.DEFAULT_BOLD);
		labelLatitude.setPadding(5, 10, 5, 10);
		labelLatitude.setWidth(170);

		TextView labelLongitude = new TextView(this);
		labelLongitude.setText("\u0E25\u0E2D\u0E07\u0E15\u0E34\u0E08\u0E39\u0E14");
		labelLongitude.setTypeface(Typeface.DEFAULT_BOLD);
		labelLongitude.setPadding(5, 10, 5, 10);
		labelLongitude.setWidth(170);

		TextView labelAcc = new TextView(this);
		labelAcc.setText("\u0E01\u0E38\u0E0D\u0E41\u0E08");
		labelAcc.setTypeface(Typeface.DEFAULT_BOLD);
		labelAcc.setWidth(170);

		TextView labelValid = new TextView(this);
		labelValid.setText("\u0E04\u0E27\u0E32\u0E21\u0E16\u0E39\u0E01\u0E15\u0E49\u0E2D\u0E07");
		labelValid.setTypeface(Typeface.DEFAULT_BOLD);
		labelValid.setWidth(170);

		TextView labelSat = new TextView(this);
		labelSat.setText("\u0E14\u0E32\u0E27\u0E40\u0E17\u0E35\u0E22\u0E21");
		labelSat.setTypeface(Typeface.DEFAULT_BOLD);
		labelSat.setWidth(170);

		TextView labelGSM = new TextView(this);
		labelGSM.setText("\u0E2A\u0E31\u0E0D\u0E0D\u0E32\u0E13 GSM");
		labelGSM.setTypeface(Typeface.DEFAULT_BOLD);
		labelGSM.setWidth(170);

		TextView labelExtPower = new TextView(this);
		labelExtPower.setText("\u0E44\u0E1F\u0E40\u0E25\u0E35\u0E49\u0E22\u0E07");
		labelExtPower.setTypeface(Typeface.DEFAULT_BOLD);
		labelExtPower.setWidth(170);

		TextView labelBackupPower = new TextView(this);
		labelBackupPower.setText("\u0E41\u0E1A\u0E15\u0E20\u0E32\u0E22\u0E43\u0E19");
		labelBackupPower.setTypeface(Typeface.DEFAULT_BOLD);
		labelBackupPower.setWidth(170);

		TextView labelCardID = new TextView(this);
		labelCardID.setText("ID");
		labelCardID.setTypeface(Typeface.DEFAULT_BOLD);
		labelCardID.setWidth(170);

		TextView labelCardType = new TextView(this);
		labelCardType.setText("TYPE");
		labelCardType.setTypeface(Typeface.DEFAULT_BOLD);
		labelCardType.setWidth(170);

		TextView labelCardCountry = new TextView(this);
		labelCardCountry.setText("Country Id");
		labelCardCountry.setTypeface(Typeface.DEFAULT_BOLD);
		labelCardCountry.setWidth(170);

		// This order defines the columns: GPRS date first, GPS date second. readJson adds its
		// cells in the same order, so reordering only one side puts every value under the wrong
		// header.
		rowHead.addView(labelGPRS);
		rowHead.addView(labelGPS);
		rowHead.addView(labelLatitude);
		rowHead.addView(labelLongitude);
		rowHead.addView(labelAcc);
		rowHead.addView(labelValid);
		rowHead.addView(labelSat);
		rowHead.addView(labelGSM);
		rowHead.addView(labelExtPower);
		rowHead.addView(labelBackupPower);
		rowHead.addView(labelCardID);
		rowHead.addView(labelCardType);
		rowHead.addView(labelCardCountry);

		table.addView(rowTitle);
		table.addView(rowHead);
	}
	
    /**
     * Shows the progress dialog before the request starts, so the dialog already exists when a
     * callback cancels it; user, token and service URL come from stored preferences.
     */
    private void startConnection(){
    	dialog = drawProgressDialogs(CheckGPS.this);

		String service_id = ManageData.retrievePre(getApplicationContext(),	"user");
		String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
		String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");
	
		// Example: with mid 123, row_count 30 and lang th, the query ends in
		// &mid=123&row_count=30&lang=th and is joined directly after the stored URL; Connection
		// only replaces spaces with %20.
		String DATAPOST = "0=chkgps&"+"User="+service_id+"&token="+token_id+"&mid="+mid+"&row_count="+row_count+"&lang="+lang;
		startGET(URL+DATAPOST);    	

    }
	
    /**
     * Starts an asynchronous GET whose outcome returns through connectionFinish or connectionFail
     * on the main thread; the "start" argument comes back as the param value.
     */
    private void startGET(String URL){
    	try {
			Connection operate = new Connection(URL, null, Connection.TYPE_CONNECTION_GET);
			operate.listener = (ConnectionListener) CheckGPS.this;
			operate.beforeExcute("start");
		} catch (Exception e) {
			e.printStackTrace();
		}		
    }      
	
	/**
	 * Parses the body as an object with an Items array and appends one row per element, each cell
	 * filled from a named field. A missing field or malformed body stops the loop, keeps rows
	 * already added, and shows the raw body with the exception in an alert.
	 */
	private void readJson(String data) {
		try {
			JSONObject jsonObj = new JSONObject(data);
			JSONArray jsArrItems = jsonObj.getJSONArray("Items");
			for (int i = 0; i < jsArrItems.length(); i++) {
				// Each element is re-read as its own object from its string form, so elements must
				// themselves be JSON objects.
				JSONObject jsonplace = new JSONObject(jsArrItems.getString(i)
						.toString());
				
				
				String gpsDate = jsonplace.getString("GPSDate");
				String gprsDate = jsonplace.getString("GPRSDate");

				String latitude = jsonplace.getString("Latitude");
				String longitude = jsonplace.getString("Longitude");
				String acc = jsonplace.getString("Acc");
				String gpsValid = jsonplace.getString("GPSValid");
				String satellite = jsonplace.getString("Satellite");
				String CSQ = jsonplace.getString("CSQ");
				String expower = jsonplace.getString("ExPower");
				String backupPower = jsonplace.getString("BackupPower");
				String driverLicenseID = jsonplace.getString("DriverlicenseID");
				String driverlicenseType = jsonplace.getString("DriverlicenseType");
				String countryID = jsonplace.getString("CountryID");
				
				
				TableRow rowData = new TableRow(this);

				// Alternating backgrounds: even indices white, odd ones light grey, so item 0 is
				// white and item 1 grey.
				if (i % 2 == 0) {
					rowData.setBackgroundColor(Color.WHITE);
				} else {
					rowData.setBackgroundColor(Color.parseColor("#F2F2F2"));
				}

				TextView labelGPRS = new TextView(this);
				labelGPRS.setTypeface(Typeface.DEFAULT_BOLD);
				labelGPRS.setText(gprsDate);
				labelGPRS.setPadding(5, 10, 5, 10);
				labelGPRS.setWidth(170);

				TextView labelGPS = new TextView(this);
				labelGPS.setTypeface(Typeface.DEFAULT_BOLD);
				labelGPS.setText(gpsDate);
				labelGPS.setPadding(5, 10, 5, 10);
				labelGPS.setWidth(170);

				TextView labelLatitude = new TextView(this);
				labelLatitude.setTypeface(Typeface.DEFAULT_BOLD);
				labelLatitude.setText(latitude);
				labelLatitude.setPadding(5, 10, 5, 10);
				labelLatitude.setWidth(170);

				TextView labelLongitude = new TextView(this);
				labelLongitude.setTypeface(Typeface.DEFAULT_BOLD);
				labelLongitude.setText(longitude);
				labelLongitude.setPadding(5, 10, 5, 10);
				labelLongitude.setWidth(170);

				TextView labelAcc = new TextView(this);
				labelAcc.setTypeface(Typeface.DEFAULT_BOLD);
				labelAcc.setText(acc);
				labelAcc.setPadding(5, 10, 5, 10);
				// The Acc cell is narrower, 120 against 170 for the other cells.
				labelAcc.setWidth(120);
				// Only the value t, in either case, is shown green; every other value is red.
				if (acc.equalsIgnoreCase("t")){
					labelAcc.setTextColor(getResources().getColor(R.color.olt_green));					
				}else {
					labelAcc.setTextColor(getResources().getColor(R.color.red));	
				}
				
				new TextView(this);
				TextView labelGpsValid = new TextView(this);
				labelGpsValid.setTypeface(Typeface.DEFAULT_BOLD);
				labelGpsValid.setText(gpsValid);
				labelGpsValid.setPadding(5, 10, 5, 10);
				labelGpsValid.setWidth(170);

				TextView labelSatellite = new TextView(this);
				labelSatellite.setTypeface(Typeface.DEFAULT_BOLD);
				labelSatellite.setText(satellite);
				labelSatellite.setPadding(5, 10, 5, 10);
				labelSatellite.setWidth(170);

				TextView labelCSQ = new TextView(this);
				labelCSQ.setTypeface(Typeface.DEFAULT_BOLD);
				labelCSQ.setText(CSQ);
				labelCSQ.setPadding(5, 10, 5, 10);
				labelCSQ.setWidth(170);

				TextView labelExPower = new TextView(this);
				labelExPower.setTypeface(Typeface.DEFAULT_BOLD);
				labelExPower.setText(expower);
				labelExPower.setPadding(5, 10, 5, 10);
				labelExPower.setWidth(170);
				
				TextView labelBackupPower = new TextView(this);
				labelBackupPower.setTypeface(Typeface.DEFAULT_BOLD);
				labelBackupPower.setText(backupPower);
				labelBackupPower.setPadding(5, 10, 5, 10);
				labelBackupPower.setWidth(170);
				
				TextView labelDriverLicenseID = new TextView(this);
				labelDriverLicenseID.setTypeface(Typeface.DEFAULT_BOLD);
				labelDriverLicenseID.setText(driverLicenseID);
				labelDriverLicenseID.setPadding(5, 10, 5, 10);
				labelDriverLicenseID.setWidth(170);
				
				TextView labelDriverLicenseType = new TextView(this);
				labelDriverLicenseType.setTypeface(Typeface.DEFAULT_BOLD);
				labelDriverLicenseType.setText(driverlicenseType);
				labelDriverLicenseType.setPadding(5, 10, 5, 10);
				labelDriverLicenseType.setWidth(170);
				
				TextView labelCountryID = new TextView(this);
				labelCountryID.setTypeface(Typeface.DEFAULT_BOLD);
				labelCountryID.setText(countryID);
				labelCountryID.setPadding(5, 10, 5, 10);
				labelCountryID.setWidth(170);
				
				// add item to row
				rowData.addView(labelGPRS);
				rowData.addView(labelGPS);
				rowData.addView(labelLatitude);
				rowData.addView(labelLongitude);
				rowData.addView(labelAcc);
				rowData.addView(labelGpsValid);
				rowData.addView(labelSatellite);
				rowData.addView(labelCSQ);
				rowData.addView(labelExPower);
				rowData.addView(labelBackupPower);
				rowData.addView(labelDriverLicenseID);
				rowData.addView(labelDriverLicenseType);
				rowData.addView(labelCountryID);
				
				// Rows go after the headers and after any earlier rows, since readJson never
				// clears the table itself.
				table.addView(rowData);				
								

			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			buildAlertWarning(data + "\n\n"+ "JSONException  " + ex);
		}
	}	

    /**
     * Creates, shows and returns a dialog the user cannot dismiss; the caller must keep the
     * reference, because only cancelling it removes the dialog.
     */
    public ProgressDialog drawProgressDialogs(Context context){
    	ProgressDialog dialog = new ProgressDialog(context);
    	dialog.setCancelable(false);
    	dialog.setTitle(R.string.app_name);
    	dialog.setMessage("");
    	dialog.show();
    	return dialog;
    }
    
    /**
     * Shows a modal alert with the given text; its single button only closes the dialog.
     */
    private void buildAlertWarning(String ErrorMsg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(ErrorMsg)
				.setCancelable(false)
				.setPositiveButton("", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}
	
	@Override
	public void connectionFinish(JSONTokener tokener, String param,	String data) {
		dialog.cancel();
		readJson(data);
	}

	@Override
	public void connectionFail(String param) {
		dialog.cancel();
	}	
    
}
