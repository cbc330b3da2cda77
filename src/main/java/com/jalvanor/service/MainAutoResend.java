/*
 * Loads a saved shipment from local storage and lists each queue with its check-in and close-job
 * state. It then replays any check-in, cancel-check-in and close-job requests still held in
 * preferences, and returns to MainOLT. On every resume, Processing parses the stored shipment into
 * array_sort_drops and builds the display rows in array_sort_resend. On the UI thread it shows the
 * list and calls sendCancelCheckin, which chains into ChecksendCloseJobs. The button path calls
 * sendCloseJobs instead. Both paths walk the same drop bundles and finish the activity when they
 * end. Each request goes through startGET, and its response comes back through connectionFinish.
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

public class MainAutoResend extends Activity implements ConnectionListener{

	private ProgressDialog dialog;
	private Bundle bundledata_drop,bundledata_resend;	
	/**
	 * One Bundle per drop from the saved shipment, in file order; each holds the drop fields plus
	 * its queues flattened as indexed keys. It is filled only by listsaveClosejobs, so the send
	 * methods see an empty list until Processing has run.
	 */
	private ArrayList<Bundle> array_sort_drops = new ArrayList<Bundle>();
	/**
	 * One Bundle per queue across all drops, holding only QKey, QNo, the display status and the
	 * check-in label; it backs the ListView adapter.
	 */
	private ArrayList<Bundle> array_sort_resend = new ArrayList<Bundle>();
	ConnectionDetector cd;
	private Button sendjobs;
	/**
	 * Holds the DropId passed to the most recent resendCheckin or resendCancelCheckin call.
	 */
	private String tmpDropID ="";
	//for send
	private int i_sendser = 0;
	private int j_sendser = 0;
	private ListView lv;
	boolean checkData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.olt_autoresend);
	
		sendjobs = (Button)this.findViewById(R.id.resend_jobs_button);
		lv = (ListView)this.findViewById(R.id.listView_resend);
		
		cd = new ConnectionDetector(this.getApplicationContext());
		
		// The button sends only when the connection check passes; offline, it shows a
		// non-cancelable notice and leaves all stored requests in place.
		sendjobs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!cd.isConnectingToInternet()){
					checkData = false;
				}else{
					checkData = true;
				}
				if (checkData) {
					sendCloseJobs();
				}else{
					buildAlertNetworkLose(getResources().getString(R.string.check_internet));
				}
		     
			}
		});
		
	}
	/**
	 * The OK handler is empty, so the dialog's default dismissal on button press is the only
	 * effect.
	 */
	private void buildAlertNetworkLose(String ErrorMsg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
	     builder.setMessage(ErrorMsg)
	            .setCancelable(false)
	            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	
	                }
	            });
	     AlertDialog alert = builder.create();
	     alert.show();
	}
	/**
	 * Rebuilds array_sort_drops from the file returned by ManageData.readFile; it runs on the
	 * AsyncTask worker thread, not the UI thread.
	 */
	private void listsaveClosejobs(){

		try {
			array_sort_drops= null;
			array_sort_drops = new ArrayList<Bundle>();
			String dataSave = ManageData.readFile(getApplicationContext());

			JSONObject jsonObj	 		=new JSONObject(dataSave);
			JSONObject jsonObjShippment = jsonObj.getJSONObject("Shippment");

			JSONObject	Shipping					=jsonObjShippment.getJSONObject("Shipping");
			// These static fields are overwritten before any drop is read, so they hold the shop
			// location even if a later drop fails to parse.
			Data.SAVE_SHOP_LOCATION_LAT				=Shipping.getString("Latitude");
			Data.SAVE_SHOP_LOCATION_LONG			=Shipping.getString("Longitude");

			JSONArray jsonarraylistDrops 		=jsonObjShippment.getJSONArray("Drops");

			for(int i =0;i < jsonarraylistDrops.length();i++){
				bundledata_drop = new Bundle();	
				// Each array entry is turned to text and parsed again, so every drop becomes a
				// separate JSONObject.
				JSONObject 	jsonplace			=new JSONObject(jsonarraylistDrops.getString(i).toString());
				String array_jsondata			=jsonplace.toString(); 
				String ShipmentDate 			= jsonplace.getString("ShipmentDate");		
				String DropId 					= jsonplace.getString("DropId");
				String DropNo 					= jsonplace.getString("DropNo");
				String DeliveryTime 			= jsonplace.getString("DeliveryTime");
				String ShipToNo 				= jsonplace.getString("ShipToNo").trim();
				String ShipToName 				= jsonplace.getString("ShipToName").trim();
				String Address 					= jsonplace.getString("Address");
				String Latitude 				= jsonplace.getString("Latitude");
				String Longitude 				= jsonplace.getString("Longitude");
				String CheckInTime 				= jsonplace.getString("CheckInTime");
				String CheckInLocation 			= jsonplace.getString("CheckInLocation");
				String MapBinary 				= jsonplace.getString("MapBinary");
				String LineString 				= jsonplace.getString("LineString");
				String RouteDetail              = jsonplace.getString("RouteDetail");
				String RouteId                  = jsonplace.getString("RouteId");

				// Both keys store the same serialized drop JSON.
				bundledata_drop.putString("jsonplace_Drops",jsonplace.toString());
				bundledata_drop.putString("array_jsondata", array_jsondata);				
				
				bundledata_drop.putString("ShipmentDate",ShipmentDate);
				bundledata_drop.putString("DropId",DropId);
				bundledata_drop.putString("DropNo",DropNo);
				bundledata_drop.putString("DeliveryTime",DeliveryTime);
				bundledata_drop.putString("ShipToNo",ShipToNo);
				bundledata_drop.putString("ShipToName",ShipToName);	
				bundledata_drop.putString("Address",Address);
				bundledata_drop.putString("Latitude", Latitude);
				bundledata_drop.putString("Longitude", Longitude);
				bundledata_drop.putString("CheckInTime", CheckInTime);
				bundledata_drop.putString("CheckInLocation", CheckInLocation);
				bundledata_drop.putString("MapBinary", MapBinary);
				bundledata_drop.putString("LineString", LineString);				
				bundledata_drop.putString("RouteDetail", RouteDetail);
				bundledata_drop.putString("RouteId", RouteId);

				// Queues are flattened into the drop bundle as suffixed keys. For example, a drop
				// with two queues gets QKey0, QNo0, QStatus0, DSStatus0, QKey1 and so on.
				// NumQueues records how many index suffixes to read back.
				JSONArray jsonarraylistQueues = jsonplace.getJSONArray("Queues");
				for(int j=0;j < jsonarraylistQueues.length();j++){
					JSONObject 	jsonQueues 			= new JSONObject(jsonarraylistQueues.getString(j).toString());

					bundledata_drop.putString("QKey"+j,jsonQueues.getString("QKey"));
					bundledata_drop.putString("QNo"+j,jsonQueues.getString("QNo"));
					bundledata_drop.putString("QStatus"+j,jsonQueues.getString("QStatus"));
					bundledata_drop.putString("DSStatus"+j,jsonQueues.getString("DSStatus"));

				}
				bundledata_drop.putInt("NumQueues", jsonarraylistQueues.length());
				array_sort_drops.add(bundledata_drop);     
			}

		}catch (JSONException e) {
            Log.d("debug", "Error parsing data "+e.toString());
        }catch (Exception e1) {
            e1.printStackTrace();
        }
	}

	/**
	 * Builds the display rows and first tidies the stored pending requests against what the saved
	 * shipment already shows. The send methods that run later read the same preference keys, so
	 * entries cleared here are not replayed.
	 */
	private void listCloseJobs(){
		
		array_sort_resend = null;
		array_sort_resend = new ArrayList<Bundle>();
		
		ArrayList<Bundle> items = this.array_sort_drops;
		
		for (int i = 0; i < array_sort_drops.size(); i++) {
			
			bundledata_drop = items.get(i);			
			String DropId 		= bundledata_drop.getString("DropId");
			int totalAll 		= bundledata_drop.getInt("NumQueues");		
			Log.d("resend", i + " DropId "+ DropId + "  totalAll " +totalAll);
			String CheckInTime 			= bundledata_drop.getString("CheckInTime");
			String statusCheckin = ManageData.retrievePre(getApplicationContext(), "checkin_save"+DropId);
			
			// A stored check-in containing chkstatus=Y is cleared once the shipment shows a
			// CheckInTime. One containing chkstatus=N is cleared when CheckInTime is empty.
			if(statusCheckin.contains("chkstatus=Y")&&!CheckInTime.equalsIgnoreCase("")){
				ManageData.savePre(getApplicationContext(), "checkin_save"+DropId,"");
			}
			if(statusCheckin.contains("chkstatus=N")&&CheckInTime.equalsIgnoreCase("")){
			
				ManageData.savePre(getApplicationContext(), "checkin_save"+DropId,"");
			}
			// A stored cancel-check-in is cleared only in online mode and only when the drop has
			// no CheckInTime.
			if(Data.STATUS_ONLINE_NET){
				if(CheckInTime.equalsIgnoreCase("")){
					ManageData.savePre(getApplicationContext(), "checkin_cancel_save"+DropId,"");
				}
			}
			
						
			// Read again after the clears above, so the label reflects only check-ins still
			// waiting to be sent.
			String getstatusCheckin = ManageData.retrievePre(getApplicationContext(), "checkin_save"+DropId);
			
			for(int j=0; j < totalAll; j++){
				
				bundledata_resend = new Bundle();	
				
				String QKey 	= bundledata_drop.getString("QKey"+j);
				String QNo 		= bundledata_drop.getString("QNo"+j);
				String QStatus 	= bundledata_drop.getString("QStatus"+j);
				String DSStatus 	= bundledata_drop.getString("DSStatus"+j);
				
				// A stored close job is dropped when the queue status is anything but A and
				// DSStatus is empty.
				if(!QStatus.equalsIgnoreCase("A")&&DSStatus.equalsIgnoreCase("")){
					ManageData.savePre(getApplicationContext(), "closejobs"+QKey,"");
					ManageData.savePre(getApplicationContext(), "closejobs_status"+QKey,"");
				}
			
				
				String closeoffline = ManageData.retrievePre(getApplicationContext(), "closejobs"+QKey);
				String closeoffline_status = QStatus;
				// Any stored close-job data replaces the queue status with the fixed Thai pending
				// label, which the adapter underlines.
				if(!closeoffline.equals("")){				
					closeoffline_status = "รอส่งงานค้าง";				
				}
				
				String status_check = "";
				// The label is "Check in" when the shipment has a time, and empty otherwise. A
				// still-pending stored check-in overrides it with the Thai pending label, even
				// when a time exists.
				if(!CheckInTime.equalsIgnoreCase("")){
					status_check = "Check in";
				}
				
				if(!getstatusCheckin.equalsIgnoreCase("")){			
					status_check = "รอ Check in";
				}
				
				bundledata_resend.putString("QKey", QKey);
				bundledata_resend.putString("QNo", QNo);
				bundledata_resend.putString("closeoffline_status", closeoffline_status);
				bundledata_resend.putString("Check", status_check);
				array_sort_resend.add(bundledata_resend);
			}
			
			
		}
	}
	
	
	/**
	 * Replays every stored cancel-check-in, then always continues into ChecksendCloseJobs. The
	 * cancel requests are therefore started before any check-in or close job of the same pass.
	 */
	private void sendCancelCheckin(){
		
		ArrayList<Bundle> items = this.array_sort_drops;

		for (int i = 0; i < array_sort_drops.size(); i++) {

			bundledata_drop = items.get(i);
			// Defind id
			String DropId 		= bundledata_drop.getString("DropId");		

			final String statusCheckin = ManageData.retrievePre(getApplicationContext(), "checkin_cancel_save"+DropId);
			if (!statusCheckin.equalsIgnoreCase("")) {

				resendCancelCheckin(DropId);				

			}

		}
		
		// ChecksendCloseJobs finishes this activity, so nothing may run after this call.
		ChecksendCloseJobs();
	}
	
	/**
	 * The button path sends per drop in list order: the stored check-in first, then every queue
	 * with stored close-job data. It applies none of the all-queues-ready rule that
	 * ChecksendCloseJobs uses.
	 */
	private void sendCloseJobs(){
		ArrayList<Bundle> items = this.array_sort_drops;
		
		for (int i = 0; i < array_sort_drops.size(); i++) {
			
			bundledata_drop = items.get(i);
			//Defind id
			String DropId 		= bundledata_drop.getString("DropId");
		
			
			final String statusCheckin = ManageData.retrievePre(getApplicationContext(), "checkin_save"+DropId);
			if (!statusCheckin.equalsIgnoreCase("")) {
				
				resendCheckin(DropId);				
				
			}
									
			//Defind ClosJobs
			
			int totalAll 		= bundledata_drop.getInt("NumQueues");		
			
				for(int j=0; j < totalAll; j++){
				
					String QKey 	= bundledata_drop.getString("QKey"+j);
					String QNo 		= bundledata_drop.getString("QNo"+j);
					String QStatus 	= bundledata_drop.getString("QStatus"+j);			
					
					// A non-empty value under closejobs plus QKey means the close job was saved
					// while offline and still needs sending.
					String closeoffline = ManageData.retrievePre(getApplicationContext(), "closejobs"+QKey);

					 if (!closeoffline.equals("")) {
						
						 startClosejobsResend(closeoffline,QNo,QKey);						
						 
						
					}
					
			}
		}
		 
		 // CLEAR_TOP returns to an existing MainOLT and clears the activities above it. The
		 // requests started above are not awaited before this activity finishes.
		 Intent myIntent = new Intent(getBaseContext(), MainOLT.class);
		 myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivity(myIntent);
		 finish();
	}
	
	/**
	 * The first pass looks at drops with a stored check-in. It sends the check-in together with
	 * the close jobs only when every queue of that drop has stored close-job data. The second pass
	 * then sends every stored check-in and close job of the drops the first pass did not send.
	 */
	private void ChecksendCloseJobs() {
		int i = 0;
		ArrayList<Bundle> items = this.array_sort_drops;
		ArrayList<String> sentDrops = new ArrayList<String>();

		for (i = 0; i < array_sort_drops.size(); i++) {
			boolean checkPriorityCheckin = false;
			boolean checkPriorityClosejobs = false;

			bundledata_drop = items.get(i);
			
			String DropId = bundledata_drop.getString("DropId");

			String statusCheckin = ManageData.retrievePre(this.getApplicationContext(), "checkin_save"+ DropId);
			if (!statusCheckin.equalsIgnoreCase("")) {
				checkPriorityCheckin = true;
			} 
			
			// Defind ClosJobs
			int totalAll = bundledata_drop.getInt("NumQueues");

			for (int j = 0; j < totalAll; j++) {

				String QKey = bundledata_drop.getString("QKey" + j);
				String QNo = bundledata_drop.getString("QNo" + j);
				String QStatus = bundledata_drop.getString("QStatus" + j);
				String closeoffline = ManageData.retrievePre(getApplicationContext(), "closejobs" + QKey);
				// The flag turns true as soon as any queue lacks stored data and never turns back.
				// For example, with three queues where only the second is empty, the result is
				// true and the drop is left for the second pass.
				if(closeoffline.equals("")){
					checkPriorityClosejobs = true;
				}else if(!closeoffline.equals("")&&checkPriorityClosejobs==false){
					checkPriorityClosejobs = false;
				}
				

			}

			//send checkin first, then the pending close jobs of this drop
			if (checkPriorityCheckin&&checkPriorityClosejobs==false) {

				if (!statusCheckin.equalsIgnoreCase("")) {

					resendCheckin(DropId);
				}
				// Recording the DropId here keeps the second pass from sending this drop's
				// check-in and close jobs a second time.
				sentDrops.add(DropId);

				for (int j = 0; j < totalAll; j++) {

					String QKey = bundledata_drop.getString("QKey" + j);
					String QNo = bundledata_drop.getString("QNo" + j);
					String QStatus = bundledata_drop.getString("QStatus" + j);
					String closeoffline = ManageData.retrievePre(getApplicationContext(), "closejobs" + QKey);
					if(closeoffline.equals("")){
						checkPriorityClosejobs = true;
					}else if(!closeoffline.equals("")&&checkPriorityClosejobs==false){
						startClosejobsResend(closeoffline,QNo,QKey);
						checkPriorityClosejobs = false;
					}
					

				}
				
			}

		}
		
		// send pending checkin and close jobs
		for (i = 0; i < array_sort_drops.size(); i++) {

			bundledata_drop = items.get(i);

			// Defind id
			String DropId = bundledata_drop.getString("DropId");
			// Drops fully sent in the first pass are skipped. All others get their stored check-in
			// and any close jobs that exist, even if some queues have none.
			if (sentDrops.contains(DropId)) {
				continue;
			}

			final String statusCheckin = ManageData.retrievePre(this.getApplicationContext(), "checkin_save"+ DropId);
			if (!statusCheckin.equalsIgnoreCase("")) {	
				resendCheckin(DropId);
			}

			// Defind ClosJobs

			int totalAll = bundledata_drop.getInt("NumQueues");

			for (int j = 0; j < totalAll; j++) {

				String QKey = bundledata_drop.getString("QKey" + j);
				String QNo = bundledata_drop.getString("QNo" + j);
				String QStatus = bundledata_drop.getString("QStatus" + j);
				String closeoffline = ManageData.retrievePre(getApplicationContext(), "closejobs" + QKey);

				if (!closeoffline.equals("")) {				
					
					 startClosejobsResend(closeoffline,QNo,QKey);
				
				}
			}

			
		}
		
		// Reached only after both passes have started their requests; responses still arriving go
		// to connectionFinish after the activity has finished.
		Intent myIntent = new Intent(getBaseContext(), MainOLT.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		finish();
		
	}
	
	//resend data
	private void resendCheckin(String DropID){
		// The stored check-in string is used as the start of the URL, with the session token
		// appended as a token query parameter.
		tmpDropID =DropID;
		String token_id 		=ManageData.retrievePre(getApplicationContext(),"TokenId");		
		String DATAPOST = ManageData.retrievePre(getApplicationContext(), "checkin_save"+DropID);
		
		startGET( DATAPOST+"&token="+token_id);
	}
	
	
	private void resendCancelCheckin(String DropID){
		tmpDropID =DropID;
		String token_id 		=ManageData.retrievePre(getApplicationContext(),"TokenId");
		String DATAPOST = ManageData.retrievePre(getApplicationContext(), "checkin_cancel_save"+DropID);
		startGET( DATAPOST+"&token="+token_id);
	}
	
	private void startClosejobsResend(String DATAPOST,String QNo ,String QKey){
		String token_id = ManageData.retrievePre(getApplicationContext(),"TokenId");
		// The stored close-job string is joined to the token with no separator. It must therefore
		// already end with the token parameter name, unlike the check-in strings that add the
		// token parameter themselves.
		startGET( DATAPOST+token_id);
	}
	
	// ======================================================//
	//Start==========================CONNECTION===================================================
		private void startGET(String URL){
			try {
				Connection operate = new Connection(URL, null,Connection.TYPE_CONNECTION_GET);
				operate.listener = this;
				operate.beforeExcute("start");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
				
		/**
		 * Expects the response wrapped in a RespStatus object and reads Result and ErrorMsg from
		 * it. Any parse error is swallowed, so a malformed response has no visible effect.
		 */
		private void readJson(String data){
			try {
				
			JSONObject jsondata = new JSONObject(data);
			jsondata 			= jsondata.getJSONObject("RespStatus");
			String Result 		= jsondata.getString("Result");
			String ErrorMsg 	= jsondata.getString("ErrorMsg");
							
			} catch (JSONException e) {
			}catch (Exception e) {
			}
		}
		
		/**
		 * Dismisses the shared progress dialog before parsing a response with Result and ErrorMsg
		 * at the top level.
		 */
		private void readJsonService(String data){

			if(dialog!=null){
				dialog.cancel();

			}
			try {
				JSONObject jsonObj=new JSONObject(data);

				String Result=jsonObj.getString("Result");
				String ErrorMsg=jsonObj.getString("ErrorMsg");

			} catch(JSONException e){
    			

    		} catch (Exception e) {

    		}
		}
		
		
		
		/**
		 * Loads and parses the saved shipment off the UI thread, then shows the list and starts
		 * the automatic resend on the UI thread.
		 */
		class Processing extends AsyncTask<Context, Integer, String>{
			String s="";
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A load started again on resume replaces the dialog of the one still running.
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = new ProgressDialog(MainAutoResend.this);
				dialog.setTitle(R.string.app_name);
				dialog.setMessage(getResources().getString(R.string.loading)+"...");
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

				// The adapter is set only after the background parse, so the view never sees the
				// lists while they are being rebuilt.
				dialog.dismiss();
				lv.setAdapter(new OrderAdapter_resend(MainAutoResend.this, R.layout.resend_all_list, array_sort_resend));
				
				// Starts the automatic replay chain, which ends by finishing this activity; the
				// list is therefore visible only briefly.
				sendCancelCheckin();
				
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}


		}
		
		// ======================================================//
		
		
		@Override
		protected void onResume() {
			super.onResume();
			new Processing().execute();
		}				
		
		/**
		 * Builds and shows a non-cancelable dialog titled with the app name and a message naming
		 * QNo. The caller owns the returned dialog and must dismiss it; it is separate from the
		 * dialog field.
		 */
		public ProgressDialog drawProgressDialogs(Context context,String QNo){
			ProgressDialog dialog                             = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setTitle(R.string.app_name);
			dialog.setMessage("ปิดงาน "+QNo);
			dialog.show();

			return dialog;
		}

		@Override
		public void connectionFinish(JSONTokener token, String param,String data) {
				readJson(data);
		}
		@Override
		public void connectionFail(String param) {
		}
		
	//====================================ADAPTER==============================================================//	
		private class OrderAdapter_resend extends ArrayAdapter<Bundle> {
			private ArrayList<Bundle> items;	

			public OrderAdapter_resend(Context context, int textViewResourceId,ArrayList<Bundle> items) {
				super(context, textViewResourceId, items);	

				this.items 		= items;	    

			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Writes into the activity's shared bundledata_resend field rather than a local
				// variable.
				bundledata_resend 						= items.get(position);  
				LayoutInflater vi =(LayoutInflater)MainAutoResend.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View list_view 							= vi.inflate(R.layout.resend_all_list, null,true);

				TextView resend_qno                       = (TextView)list_view.findViewById(R.id.resend_qnumber_textView);
				TextView resend_check                     = (TextView)list_view.findViewById(R.id.resend_checkin_textView);
				TextView resend_status                    = (TextView)list_view.findViewById(R.id.resend_status_textView);

				resend_qno.setText((position+1)+" QNo. "+bundledata_resend.getString("QNo"));
				String status_resend_check                = bundledata_resend.getString("Check");
				resend_check.setText(status_resend_check);

				// Only the exact label "Check in" is green; an empty label and the pending label
				// are both red.
				if(status_resend_check.equalsIgnoreCase("Check in")){
					resend_check.setTextColor(getResources().getColor(R.color.olt_green));
				}else{
					resend_check.setTextColor(getResources().getColor(R.color.olt_red));
				}

				String status_qno                   = bundledata_resend.getString("closeoffline_status");
				resend_status.setText(status_qno);
				// Status colours: S and TS green, F and TF red, W blue, the pending label
				// underlined in black, and anything else black.
				if (status_qno.equalsIgnoreCase("S")||status_qno.equalsIgnoreCase("TS")) {
					resend_status.setTextColor(getResources().getColor(R.color.olt_green));
				} else if (status_qno.equalsIgnoreCase("TF")||status_qno.equalsIgnoreCase("F")) {
					resend_status.setTextColor(getResources().getColor(R.color.olt_red));				
				}else if(status_qno.equalsIgnoreCase("รอส่งงานค้าง")){
					SpannableString content = new SpannableString(status_qno);
				    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					resend_status.setTextColor(getResources().getColor(R.color.olt_black));
					resend_status.setText(content);
				}else if(status_qno.equalsIgnoreCase("W")){
					resend_status.setTextColor(getResources().getColor(R.color.olt_blue));
				}else {
					resend_status.setTextColor(getResources().getColor(R.color.olt_black));
				}

				return list_view;
			}
		}
	//===========================================================================================//
}
