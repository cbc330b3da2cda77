/*
 * Shows the driver's shipment list and handles check-in per drop. At start it either fetches a
 * "dosearch" result by POST or offers the copy saved on the phone. CheckNetworkProvider is the
 * gate to every load, and it only proceeds when both the GPS and network location providers are
 * on. Replies arrive asynchronously in connectionFinish, where serviceCheckin routes them to
 * readJson (full shipment) or readJsonCheckin (check-in result). Those parsers, plus UpdateCheckin
 * (which re-parses the cached DataDoList offline), build one Bundle per drop for OrderAdapter.
 * State is shared through ManageData preferences keyed by drop ID or QKey and through static
 * fields of Data.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvanor.utility.AlertDialogManager;
import com.jalvanor.utility.ConnectionDetector;
import com.jalvanor.utility.DateTime;
import com.jalvanor.utility.LogQKey;
import com.jalvanor.utility.ManageFolderQKey;

import java.io.IOException;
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
 * Implements ConnectionListener so that each Connection created in startGET and startPOST reports
 * back to connectionFinish or connectionFail on this activity.
 */
public class MainOLT extends Activity implements ConnectionListener{
	
	final Context context = this;
	/**
	 * Reachability checker, created in onCreate and consulted at start, by the refresh button and
	 * by both map buttons.
	 */
	ConnectionDetector cd;	  
	AlertDialogManager alert = new AlertDialogManager(); 
	private Bundle bundledata;
	private ListView lv ;
	private LocationManager myLocationManager;
	private String path_internal,path_internal2;
	private String lang = "";
	double latitudeDes,longitudeDes;
	/**
	 * checkData holds the result of the latest internet check and picks between a network search
	 * and the saved file. firstStart stays true until the user is sent to location settings; from
	 * then on every onResume reruns CheckNetworkProvider.
	 */
	boolean checkData ,checkGPS,firstStart;
    /**
     * tmpSaveCheckin is the service URL plus check-in query without the token, kept so a failed
     * GET can be stored for resending. CheckInDropID is the drop whose confirmation is pending.
     * DataDoList is the latest full shipment JSON that UpdateCheckin re-parses. m_Text is the
     * search text, and routeid_str is the last route ID drawn by the adapter.
     */
    private String  tmpSaveCheckin,CheckInDropID, DataDoList,m_Text="",routeid_str="";
	private String getDrops_Details,getDrop_ID; 
	/**
	 * 0 while a check-in is pending and 1 while a cancel is pending; readJsonCheckin and
	 * connectionFail branch on it to restore or store the right state.
	 */
	private int CheckIn_Cancel;		
	private boolean onlineTooffline;	
	boolean serviceCheckin;
	/**
	 * Per-drop bundles, rebuilt from scratch on every parse and handed to a new OrderAdapter.
	 */
	private ArrayList<Bundle> array_sort; 
	private Button refresh_btn,mapsall_btn,search_btn,gps_btn;	
	/**
	 * Search date from the search dialog; null means no date filter, which startConnection sends
	 * as an empty fdate.
	 */
	private Date m_Date;
	/**
	 * Progress dialog opened by startPOST; it is dismissed in readJson when checkData is true, or
	 * in connectionFail.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Sets up the list and buttons, then starts the first load. The connectivity test decides
	 * whether that load is a network search or the saved-data prompt.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.olt_main);
	
		
		lv = (ListView)findViewById(R.id.listView_olt);	
		
		lang = Locale.getDefault().getLanguage();		
		checkGPS = false;
		firstStart = true;		
		// Root of external storage with a trailing slash; queue clicks use it as the base folder
		// for ManageData.createJSON.
		path_internal = Environment.getExternalStorageDirectory().getPath();
		path_internal += "/";		
		cd = new ConnectionDetector(getApplicationContext());
        
		// Offline: check whether a saved copy exists. Online: require location providers first,
		// which then starts the search POST.
		if (!cd.isConnectingToInternet()) {										
			checkData = false;
			checkDataolt();
		} else { 											
			checkData = true;
			CheckNetworkProvider();	
		} 		
        
        refresh_btn = (Button)findViewById(R.id.home_refresh_button);
		mapsall_btn = (Button)findViewById(R.id.home_allmaps_button);
        search_btn = (Button)findViewById(R.id.home_search_button);
        gps_btn = (Button)findViewById(R.id.home_gps_button);
          
        // Each button is wired only when the layout provides it.
        if(refresh_btn != null){
        	 refresh_btn.setOnClickListener(new OnClickListener() {
      		   @Override
      		   public void onClick(View v) {  		    	 
      		    	
	  		    	     	// Updates checkData, but MainAutoResend opens whatever the result is.
	  		    	     	if (!cd.isConnectingToInternet()) {															 
								checkData = false;
								 	
							} else {  
								checkData = true;
								
							} 	 
		  		    		try{
		  						Intent myIntent = new Intent(getApplicationContext(),MainAutoResend.class);
		  						startActivity(myIntent);
		  					}catch(Exception e){
		  						e.printStackTrace();
		  					}
		  		    	
      		   		}
               });
		   }
       
        if(mapsall_btn!=null){
	       	 mapsall_btn.setOnClickListener(new OnClickListener() {
	     		   @Override
	     		   public void onClick(View v) {
	     			   
	     			   // Connectivity is re-tested at click time. With internet MapAllLine opens;
	     			   // without it, buildAlertMap offers the wireless settings.
	     			   CheckNetworkData();        
	     			    	 
	     		    	if(checkData){ 
	     		    		//Map All
	     		    		Intent myIntent = new Intent(getBaseContext(), MapAllLine.class);
		 						startActivity(myIntent);
	     		    	}else{
	     		    		buildAlertMap();
	     		    	}             
	     	   
	     		   }
	             });
		   }
        if(search_btn!=null){
        	search_btn.setOnClickListener(new OnClickListener() {
      		   @Override
      		   public void onClick(View v) {      			   
      			    	alertLicense();			         
      		   }      		  
              });
		   }
        if(gps_btn!=null){
        	gps_btn.setOnClickListener(new OnClickListener() {
        		   @Override
        		   public void onClick(View v) {      			   
        			// CheckGPS is opened with an empty "mid" extra.
        			Intent myIntent = new Intent(getBaseContext(), CheckGPS.class);
    				myIntent.putExtra("mid","");     				
    				startActivity(myIntent);        			         
        		   }      		  
                });
  		   }
	}
	
	/**
	 * Search dialog prefilled with the current m_Text and m_Date. OK stores the new filter and
	 * Clear resets it; both then reload through CheckNetworkProvider, so the search runs only if
	 * the location providers are on. The search button colour marks whether a filter is active.
	 */
	private void alertLicense(){
	    final Context context = this;
	    LayoutInflater li = LayoutInflater.from(context);
	    View promptsView = li.inflate(R.layout.input_search, null);
	                	 
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    context);
	    alertDialogBuilder.setView(promptsView);
	                 
	                final EditText input = (EditText) promptsView
	                    .findViewById(R.id.input_license);
	                final DatePicker userPick = (DatePicker) promptsView
	                		.findViewById(R.id.dp_delivery);	                
	                
	                input.setInputType(InputType.TYPE_CLASS_TEXT);
	                input.setText(m_Text);
	                DateTime.setDateFromDatePicket(m_Date, userPick);
	                
	                alertDialogBuilder
	              
	                .setPositiveButton("OK",
	                  new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog,int id) {
	                                
	                            	 // Both values are stored before the reload, because
	                            	 // startConnection reads m_Text and m_Date when it builds the
	                            	 // POST.
	                            	 m_Text = input.getText().toString(); 
	                            	 m_Date = DateTime.getDateFromDatePicket(userPick);	                            	 
	                            	 // White means the default filter: empty text and today's
	                            	 // date. For example, text "" with today gives white, while
	                            	 // text "A1" or any other day gives red.
	                            	 if(m_Text.equalsIgnoreCase("") && DateTime.compareIsToday(m_Date)){
	                            		search_btn.setTextColor(getResources().getColor(R.color.white));
	             	            	}else{
	             	            		search_btn.setTextColor(getResources().getColor(R.color.red));
	             	            	}
	                            	  CheckNetworkProvider();
	                          }
	                        })
	                        .setNegativeButton("Cancel",
	                                new DialogInterface.OnClickListener() {
	                                        public void onClick(DialogInterface dialog,
	                                                        int id) {
	                                                dialog.cancel();
	                                        }
	                        })
	                        .setNeutralButton("Clear",
	                                new DialogInterface.OnClickListener() {
	                                        public void onClick(DialogInterface dialog,
	                                                        int id) {
	                                                // m_Date becomes null, so the next search sends an
	                                                // empty fdate. Because m_Text was just emptied, the
	                                                // white branch is the one taken.
	                                                input.setText("");	          
	                                                m_Text = "";
	                                                m_Date = null;
	                                                if(m_Text.equalsIgnoreCase("")){
	                                                	search_btn.setTextColor(getResources().getColor(R.color.white));
	             	            	}else{
	             	            		search_btn.setTextColor(getResources().getColor(R.color.red));
	             	            	}               
	                                                dialog.cancel();
	                                                 CheckNetworkProvider();
	                                        }
	                        });
	                 
	               AlertDialog alertDialog = alertDialogBuilder.create();
	                 
	                alertDialog.show();
	        }
	
	/**
	 * Builds a non-cancellable loading dialog and shows it at once. It is returned so the caller
	 * can keep it and dismiss it when the reply or failure arrives.
	 */
	public ProgressDialog drawProgressDialogs(Context context){
		ProgressDialog dialogs = new ProgressDialog(context); 
		dialogs.setCancelable(false);  
		dialogs.setTitle(R.string.app_name);
		dialogs.setMessage(getResources().getString(R.string.loading)+"...");
	      dialogs.show();
	      return dialogs;
	  }
	
	/**
	 * Refreshes only the checkData flag and loads nothing; callers read checkData right after
	 * calling it.
	 */
	private void  CheckNetworkData(){
		 if (!cd.isConnectingToInternet()) {															 
				checkData = false;
				 	
			} else {  
				
				checkData = true;
				
			} 
	}
	
	/**
	 * Loading gate. Location tracking starts and data loads only when both the GPS and network
	 * providers are enabled; otherwise the user is asked to enable location. Online it runs the
	 * search POST. Offline it loads the saved file into DataDoList and rebuilds the list from it.
	 * Any exception here is only printed, so nothing loads.
	 */
	private void CheckNetworkProvider() {
		 try{		
		 //Check GPS	 
		 LocationManager locManager;
		   String GPS_Service_Name = Context.LOCATION_SERVICE;
		   locManager = (LocationManager) getSystemService(GPS_Service_Name);
		   boolean gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		   boolean networkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		   if (gpsEnabled&&networkEnabled) {
		         checkGPS = true;
		         Data.trackLocation(this);
		         
		         if(checkData){ 
		        	 startConnection();
		         }else{ 
		     		 // UpdateCheckin("","") redraws from the saved JSON. With an empty drop ID,
		     		 // only a drop whose DropId is empty gets the override; all others take their
		     		 // check-in values from preferences.
		     		 String dataSave = ManageData.readFile(getApplicationContext()); 		     		
		     		 DataDoList = dataSave;
		     		 
		     		 UpdateCheckin("","");
		         }
		           
		      } else {
		    	  	checkGPS = false;
		         buildAlertMessageNoGps();
		       
		      }
		 }catch(Exception e){
       		
       		e.printStackTrace();      		
       	}
		}
	
	/**
	 * The "LastTimeData" preference decides the offline path. When it is empty there is no saved
	 * copy and the activity can only close; otherwise the user is offered the saved copy.
	 */
	private void checkDataolt(){
		
		String date_olt = ManageData.retrievePre(getApplicationContext(), "LastTimeData");
	
		if(date_olt.equalsIgnoreCase("")){
			
			buildAlertNodata();
		
		}else{
			
			buildAlertLoadSave();
		}
	}
	
	private void buildAlertNodata(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		// Fixed message with a close button; closing it finishes the activity, because the offline
		// screen has nothing to show.
		builder.setMessage("ไม่สามารถใช้งานได้ เนื่องจากไม่มีข้อมูลที่บันทึกไว้")
		.setCancelable(false)		
		.setPositiveButton("ปิด", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				finish();				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	private void buildAlertLoadSave(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		// The message includes the saved "LastTimeData" value so the user can judge how old the
		// copy is.
		builder.setMessage(getResources().getString(R.string.recent)+" "+ManageData.retrievePre(getApplicationContext(), "LastTimeData") 
				+" "+getResources().getString(R.string.want_continue))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.load_phone), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				// checkData is false on this path, so CheckNetworkProvider reads the saved file
				// instead of posting.
				CheckNetworkProvider();			
			}
		})
		.setNegativeButton(getResources().getString(R.string.dont_want), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The only button opens location settings and clears firstStart. On return, onResume then
	 * reruns CheckNetworkProvider to load the data.
	 */
	private void buildAlertMessageNoGps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(getResources().getString(R.string.gps_dis))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				firstStart =false;
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Shown when a map needs internet but none was found; "want" opens the wireless settings.
	 */
	private void buildAlertMap() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(getResources().getString(R.string.loaddata_setting))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.want), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		})
		.setNegativeButton(getResources().getString(R.string.dont_want), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Confirms a check-in for one drop. The drop and CheckIn_Cancel=0 are recorded before the
	 * dialog shows, so the reply or failure handlers know what was pending.
	 */
	private void buildAlertCheckin(String ShipToNo,String DropId) {
		final String DpID = DropId;
		CheckInDropID = DropId;
		CheckIn_Cancel = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(getResources().getString(R.string.confirm)+"  "+ShipToNo+" "+getResources().getString(R.string.yesno)+"?")
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				serviceCheckin = true;
				String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");
				String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
				String service_id = ManageData.retrievePre(getApplicationContext(), "user");
				// The query looks like
				// "req=chkin&User=u1&chktime=..&dropId=D5&lat=..&lng=..&chkstatus=Y". Lat and lng
				// come from the last tracked location in Data.
				String DATAPOST = "req=chkin"+"&User="+service_id				
						+"&chktime="+DateTime.TimeCallService()
						+"&dropId="+DpID
						+"&lat="+Data.SAVE_LOCATION_LAT
						+"&lng="+Data.SAVE_LOCATION_LONG
						+"&chkstatus=Y";				
				// Stored without the token, while the request actually sent below has "&token="
				// appended.
				tmpSaveCheckin = URL+DATAPOST;
				startGET(URL+DATAPOST+"&token="+token_id);
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();	
				// Tapping the checkbox already ticked it, so declining redraws this drop with an
				// empty check-in time, which shows the box unticked again.
				UpdateCheckin("",CheckInDropID);			
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Same flow as buildAlertCheckin but sends chkstatus=N and sets CheckIn_Cancel=1. Declining
	 * redraws the drop with "Y" so the box shows ticked again.
	 */
	private void buildAlertCancelCheckin(String ShipToNo,String DropId) {
		final String DpID = DropId;
		CheckInDropID = DropId;
		CheckIn_Cancel = 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(getResources().getString(R.string.cancel_attend)+" "+getResources().getString(R.string.code)+ShipToNo+" "+getResources().getString(R.string.yesno)+"?")
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {		
				serviceCheckin = true;
				String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");
				String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
				String service_id = ManageData.retrievePre(getApplicationContext(), "user");
				String DATAPOST = "req=chkin"+"&User="+service_id				
						+"&chktime="+DateTime.TimeCallService()
						+"&dropId="+DpID
						+"&lat="+Data.SAVE_LOCATION_LAT
						+"&lng="+Data.SAVE_LOCATION_LONG
						+"&chkstatus=N";				
				tmpSaveCheckin = URL+DATAPOST;
				startGET(URL+DATAPOST+"&token="+token_id);
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				UpdateCheckin("Y",CheckInDropID);				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Shows the server's error and, on OK, redraws the pending drop with Status. readJsonCheckin
	 * passes "" after a failed check-in and "Y" after a failed cancel, so the box returns to its
	 * state before the tap.
	 */
	private void buildAlertCheckinStatus(String Msg,final String Status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(Msg)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				UpdateCheckin(Status,CheckInDropID);				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Information only; the check-in state is handled by connectionFail itself.
	 */
	private void buildAlertNetworkLose(String ErrorMsg) {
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
	 * Shown when a search request fails. Accepting parses the saved file with readJson, which also
	 * rewrites it and rebuilds the list; declining closes the activity.
	 */
	private void buildAlertNetworkLoseSave(String ErrorMsg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(ErrorMsg+"\n\n"
				+"หรือใช้งาน"+"\n\n"
				+"ข้อมูลล่าสุดเมื่อ "+ManageData.retrievePre(getApplicationContext(), "LastTimeData")
				+" คุณต้องการที่จะใช้งานต่อหรือไม่")
				.setCancelable(false)
				.setPositiveButton("ต้องการ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String dataSave = ManageData.readFile(getApplicationContext()); 		     					     				
						readJson(dataSave);
					}
				})
				.setNegativeButton("ไม่ต้องการ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();				
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void buildAlertWarning(String ErrorMsg) {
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
	 * OK restarts the activity with its own launch intent by finishing and then starting it.
	 */
	private void buildAlertonTooff(String ErrorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notifications));
		builder.setMessage(ErrorMsg)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intentRefresf = getIntent();
				finish(); 
				startActivity(intentRefresf);																	        				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Confirmation behind the back key; only OK finishes the activity.
	 */
	private void buildAlertCloseapp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(getResources().getString(R.string.leave))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();				
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Stores datasend as the pending check-in for the drop, then redraws with the same text as
	 * that drop's check-in status. A stored URL (non-empty) draws the box ticked, while "" draws
	 * it unticked.
	 */
	private void SaveCheckin(String dropID,String datasend){
	
		ManageData.savePre(getApplicationContext(), "checkin_save"+dropID, datasend);
		UpdateCheckin(datasend,dropID);
	}
	
	/**
	 * Only non-empty text is written, so a call with "" leaves any earlier stored cancel for that
	 * drop untouched.
	 */
	private void SaveCancelCheckin(String dropID,String datasend){
		if(!datasend.equalsIgnoreCase("")){
			ManageData.savePre(getApplicationContext(), "checkin_cancel_save"+dropID, datasend);
		}
	}
	
	/**
	 * Builds the dosearch POST from the stored user, token and service URL, the search filter and
	 * the device language. The reply comes back to connectionFinish with param "dosearch".
	 */
	private void startConnection(){
		 
		 String service_id = ManageData.retrievePre(getApplicationContext(), "user");
		 String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
		 String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");
		   
		 String str_Date ="";
		 
		  if(m_Date!= null){
		   // Formatted only when a date was chosen; otherwise fdate goes out as "".
		   str_Date = DateTime.getDateString(m_Date);
		  }
		 ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();		
		 nameValuePairs.add(new BasicNameValuePair("req", "dosearch"));  
		 nameValuePairs.add(new BasicNameValuePair("User", service_id));
		 nameValuePairs.add(new BasicNameValuePair("token", token_id));
		 nameValuePairs.add(new BasicNameValuePair("do", m_Text));
		 nameValuePairs.add(new BasicNameValuePair("fdate", str_Date));
		 nameValuePairs.add(new BasicNameValuePair("lang", lang));		 
		 
		 startPOST(URL,nameValuePairs,"dosearch");
		 
	}
	/**
	 * Check-in request. Unlike startPOST it opens no progress dialog, and it passes "start" as the
	 * param echoed back to the listener.
	 */
	private void startGET(String URL){
		
		try{
			Connection operate = new Connection(URL,null,Connection.TYPE_CONNECTION_GET);			
			operate.listener = this;			
			operate.beforeExcute("start");
	
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses a full shipment reply, caches and saves it, and reconciles it with the offline
	 * check-in and close-job preferences. It then builds one bundle per drop with its queues
	 * indexed 0..n-1, sets the adapter, and starts ServiceUploadPicture.
	 */
	private void readJson(String data) {

		try {	
			 array_sort = null;
			 array_sort = new ArrayList<Bundle>();
			 LogQKey logQ = new LogQKey();
			 String SAVE_QKEY_OFFLINE ="";
			serviceCheckin = false;
			
			// When online, the progress dialog from startPOST is dismissed here; the readFile
			// result is not used.
			if(checkData){
				ManageData.readFile(getApplicationContext());
				dialog.cancel();
			}			

			// Expected shape:
			// {"Shippment":{"RecvStatus","CloseJobsRemark","Shipping":{"Latitude","Longitude"},"Drops":[{...,"Queues":[...]}]}}.
			// Any missing key throws JSONException, which shows the raw reply in a warning.
			JSONObject jsonObj = new JSONObject(data);
			
			JSONObject jsonObjShippment = jsonObj.getJSONObject("Shippment");			
				Data.STATUS_RECVSTATUS		= jsonObjShippment.getString("RecvStatus");	
				String CloseJobsRemark	= jsonObjShippment.getString("CloseJobsRemark");
				ManageData.savePre(getApplicationContext(), "CloseJobsRemark", CloseJobsRemark);
			JSONObject Shipping = jsonObjShippment.getJSONObject("Shipping");
				Data.SAVE_SHOP_LOCATION_LAT	= Shipping.getString("Latitude");
				Data.SAVE_SHOP_LOCATION_LONG	= Shipping.getString("Longitude");
			
			JSONArray jsonarraylistDrops = jsonObjShippment.getJSONArray("Drops");					
					
			// Saved after the shipment header parses but before any drop field is read, so a reply
			// missing a drop field is still cached and stored.
			DataDoList = data;
			
			ManageData.saveData(getApplicationContext(), data);
			
			
				for (int i = 0; i < jsonarraylistDrops.length(); i++) {
	
					bundledata = new Bundle();	
					
					JSONObject jsonplace = new JSONObject(jsonarraylistDrops.getString(i).toString());					
					
					String array_jsondata		= jsonplace.toString();
					String ShipmentDate			= jsonplace.getString("ShipmentDate");
					String DropId				= jsonplace.getString("DropId");	
					String DropNo				= jsonplace.getString("DropNo");
					String DeliveryTime			= jsonplace.getString("DeliveryTime");
					String ShipToNo				= jsonplace.getString("ShipToNo").trim();						
					String ShipToName			= jsonplace.getString("ShipToName").trim();						
					String Address				= jsonplace.getString("Address");
					String Latitude				= jsonplace.getString("Latitude");
					String Longitude			= jsonplace.getString("Longitude");
					String CheckInTime			= jsonplace.getString("CheckInTime");
					String CheckInLocation		= jsonplace.getString("CheckInLocation");			    	
			    	String MapBinary			= jsonplace.getString("MapBinary");
			    	String LineString			= jsonplace.getString("LineString");
			    	String RouteDetail			= jsonplace.getString("RouteDetail");
			    	String RouteId				= jsonplace.getString("RouteId");
			    	
			    	bundledata.putString("jsonplace_Drops", jsonplace.toString());
			    	bundledata.putString("array_jsondata", array_jsondata);			    	
			    	bundledata.putString("ShipmentDate", ShipmentDate);
			    	bundledata.putString("DropId", DropId);
			    	bundledata.putString("DropNo", DropNo);
			    	bundledata.putString("DeliveryTime", DeliveryTime);
			    	bundledata.putString("ShipToNo", ShipToNo);
			    	bundledata.putString("ShipToName", ShipToName);
			    	bundledata.putString("Address", Address);
			    	bundledata.putString("Latitude", Latitude);
			    	bundledata.putString("Longitude", Longitude);
			    	bundledata.putString("CheckInTime", CheckInTime);
			    	bundledata.putString("CheckInLocation", CheckInLocation);
			    	bundledata.putString("MapBinary", MapBinary);
			    	bundledata.putString("LineString", LineString);
			    	bundledata.putString("RouteDetail", RouteDetail);
			    	bundledata.putString("RouteId", RouteId);
			    	
			    	// Server check-in values are copied to preferences per drop; UpdateCheckin
			    	// reads them back when it redraws without the network.
			    	ManageData.savePre(getApplicationContext(), "CheckInTime_"+DropId, CheckInTime);
			    	ManageData.savePre(getApplicationContext(), "CheckInLocation_"+DropId, CheckInLocation);
	
			    	// Reconciles a pending offline request with the server. A stored "Y" request
			    	// is cleared once the server shows a check-in time, and a stored "N" once the
			    	// time is empty. Any stored cancel is dropped when the server shows no
			    	// check-in.
			    	String statusCheckin = ManageData.retrievePre(getApplicationContext(), "checkin_save"+DropId);
	
			    	if(statusCheckin.contains("chkstatus=Y") && !CheckInTime.equalsIgnoreCase("")){
			    		
			    		ManageData.savePre(getApplicationContext(), "checkin_save"+DropId, "");
			    	}
			    	
			    	if(statusCheckin.contains("chkstatus=N") && CheckInTime.equalsIgnoreCase("")){
			    		
			    		ManageData.savePre(getApplicationContext(), "checkin_save"+DropId, "");
			    	} 
			    	
			    	if(CheckInTime.equalsIgnoreCase("")){
			    		
			    		ManageData.savePre(getApplicationContext(), "checkin_cancel_save"+DropId, "");
			    	}
			    	
			    	JSONArray jsonarraylistQueues = jsonplace.getJSONArray("Queues");
			    	
			    	for (int j = 0; j < jsonarraylistQueues.length(); j++) {
						
						JSONObject jsonQueues = new JSONObject(jsonarraylistQueues.getString(j).toString());			
							String readQKey				= jsonQueues.getString("QKey");
							String readQNo				= jsonQueues.getString("QNo");
							String readQStatus			= jsonQueues.getString("QStatus");
							String readStatusText		= jsonQueues.getString("StatusText");
							String readDSStatus			= jsonQueues.getString("DSStatus");
							String Mid					= jsonQueues.getString("Mid");							
							
							// Queue keys are logged only when no date is chosen or
							// DateTime.compareLessToday(m_Date) is true.
							if(m_Date == null || DateTime.compareLessToday(m_Date)){
								logQ.LogItem(readQKey);
							}
			    		
			    		// Queue fields get an index suffix, for example QKey0, QKey1, QKey2 for
			    		// three queues. NumQueues, set after the loop, tells the adapter how far
			    		// to read.
			    		bundledata.putString("QKey"+j, readQKey);			    		
			    		bundledata.putString("QNo"+j, readQNo);
			    		bundledata.putString("QStatus"+j, readQStatus);
			    		bundledata.putString("StatusText"+j, readStatusText);
			    		bundledata.putString("DSStatus"+j, readDSStatus);
			    		bundledata.putString("Mid"+j, Mid);
			    		
			    		// Online status per QKey, read later by Checkin_1_drop and UpdateCheckin.
			    		ManageData.savePre(getApplicationContext(), "QStatusOnline"+readQKey, readQStatus);
			    		
			    		// Offline close-job markers for a queue are cleared when its status is no
			    		// longer "A" and either DSStatus is empty or the drop has a check-in time;
			    		// the second case also clears the drop's stored cancel.
			    		if(!readQStatus.equalsIgnoreCase("A") && readDSStatus.equalsIgnoreCase("")){
			    			ManageData.savePre(getApplicationContext(), "closejobs"+readQKey, "");
			    			ManageData.savePre(getApplicationContext(), "closejobs_status"+readQKey, "");
			    		}
			    		if(!readQStatus.equalsIgnoreCase("A") && !CheckInTime.equalsIgnoreCase("")){
			    			ManageData.savePre(getApplicationContext(), "closejobs"+readQKey, "");
			    			ManageData.savePre(getApplicationContext(), "closejobs_status"+readQKey, "");
			    			ManageData.savePre(getApplicationContext(), "checkin_cancel_save"+DropId, "");
			    		}
			    		    
			    		// Accumulates "drop,qkey/" pairs, for example "D5,Q1/D5,Q2/", saved below
			    		// as SAVE_QKEY_OFFLINE.
			    		SAVE_QKEY_OFFLINE += DropId+","+jsonQueues.getString("QKey")+"/";
			    		
			    		if(readQStatus.equalsIgnoreCase("A") && !CheckInTime.equalsIgnoreCase("")){
			    			onlineTooffline = true;
			    	    	
			    		}	
					}					
						bundledata.putInt("NumQueues", jsonarraylistQueues.length());			 
						array_sort.add(bundledata);						
			}
			
			// A new adapter is created for every parse, so the list always reflects array_sort as
			// just built.
			lv.setAdapter(new OrderAdapter(MainOLT.this,R.layout.olt_main_list,	array_sort));
			
			ManageData.savePre(getApplicationContext(), "SAVE_QKEY_OFFLINE", SAVE_QKEY_OFFLINE);
			
			startService(new Intent(this, ServiceUploadPicture.class));
			
		} catch (JSONException e) {
			// The raw reply and the exception are shown so a malformed response is visible to the
			// user.
			buildAlertWarning(data+"\n\nJSONException  "+e);
			Log.d("debug", "Error parsing data "+ e.toString());
			
		}catch(Exception e){			
			e.printStackTrace();
		}
	
	
}	
	
	/**
	 * Parses a check-in reply shaped {"RespStatus":{"Result","ErrorMsg"}}. Result "N" shows the
	 * error and restores the box. Any other result marks the drop: "Y" after a check-in, "" after
	 * a cancel. It then opens MainAutoResend. Exceptions other than JSONException are swallowed
	 * without a message.
	 */
	private void readJsonCheckin(String data) {

		try {
			
			Log.d("debug", "readJsonCheckin : "+data);
			
			// Cleared first so the next reply is treated as a search even if parsing fails.
			serviceCheckin = false;
			
			JSONObject jsonObj 				= new JSONObject(data);	
				JSONObject jsonObjRespStatus= jsonObj.getJSONObject("RespStatus");
					String Result			= jsonObjRespStatus.getString("Result");
					String ErrorMsg			= jsonObjRespStatus.getString("ErrorMsg");
	
		    	if(Result.equalsIgnoreCase("N")){	
					
		    		if(CheckIn_Cancel == 0){		    			
		    			buildAlertCheckinStatus(ErrorMsg,"");
		    		}else if(CheckIn_Cancel == 1){
		    			buildAlertCheckinStatus(ErrorMsg,"Y");
		    		}
				
				}else{
					
					if(CheckIn_Cancel == 0){		    			
		    			  		
						// "Y" is a non-empty check-in time, which the adapter draws as a ticked
						// box.
						UpdateCheckin("Y",CheckInDropID);
		    		}else if(CheckIn_Cancel == 1){
		    			
		    			UpdateCheckin("",CheckInDropID);
		    		}	    			
		    			
					try{
		  						Intent myIntent = new Intent(getApplicationContext(),MainAutoResend.class);
		  						startActivity(myIntent);
		  					}catch(Exception e){
		  						e.printStackTrace();
		  					}
					
				}		

		} catch (JSONException e) {
			buildAlertWarning(data+"\n\nJSONException  "+e);
			Log.d("debug", "Error parsing data "+ e.toString());
			
		} catch (Exception e) {
			
			
		}		
	
	
}	
	
	/**
	 * Rebuilds the list from the cached DataDoList without any request, overriding one drop's
	 * check-in state. Other drops take their state from preferences, so readJson or an earlier
	 * UpdateCheckin must have filled those. If DataDoList is not valid JSON, the warning alert
	 * shows it.
	 */
	private void UpdateCheckin(String checkinStatus,String chekindropId) {

		try {	
			 array_sort = null;
			 array_sort = new ArrayList<Bundle>();			
			
			JSONObject jsonObj = new JSONObject(DataDoList);
			
			JSONObject jsonObjShippment = jsonObj.getJSONObject("Shippment");
				Data.STATUS_RECVSTATUS		= jsonObjShippment.getString("RecvStatus");		
			JSONObject Shipping = jsonObjShippment.getJSONObject("Shipping");
				Data.SAVE_SHOP_LOCATION_LAT	= Shipping.getString("Latitude");
				Data.SAVE_SHOP_LOCATION_LONG	= Shipping.getString("Longitude");
			
			JSONArray jsonarraylistDrops = jsonObjShippment.getJSONArray("Drops");						
					
				for (int i = 0; i < jsonarraylistDrops.length(); i++) {
	
					bundledata = new Bundle();	
					
					JSONObject jsonplace = new JSONObject(jsonarraylistDrops.getString(i).toString());					
					
					String array_jsondata		= jsonplace.toString();
					String ShipmentDate			= jsonplace.getString("ShipmentDate");
					String DropId				= jsonplace.getString("DropId");
						
					String DropNo				= jsonplace.getString("DropNo");
					String DeliveryTime			= jsonplace.getString("DeliveryTime");
					String ShipToNo				= jsonplace.getString("ShipToNo").trim();						
					String ShipToName			= jsonplace.getString("ShipToName").trim();						
					String Address				= jsonplace.getString("Address");
					String Latitude				= jsonplace.getString("Latitude");
					String Longitude			= jsonplace.getString("Longitude");
					String RouteId				= jsonplace.getString("RouteId");
												
					String CheckInTime, CheckInLocation;
						
					// The chosen drop gets checkinStatus as both time and location. For example,
					// UpdateCheckin("Y","D5") draws D5 ticked and UpdateCheckin("","D5") unticked,
					// and that value is persisted.
					if(chekindropId.equalsIgnoreCase(DropId)){
							
						CheckInTime = checkinStatus;
						CheckInLocation = checkinStatus;							
											
						ManageData.savePre(getApplicationContext(), "CheckInTime_"+DropId, CheckInTime);
						ManageData.savePre(getApplicationContext(), "CheckInLocation_"+DropId, CheckInLocation);							
							
					}else{
							
						// A pending stored check-in forces the non-empty placeholders "time" and
						// "location", so the drop draws ticked until the server confirms it.
						String statusCheckin = ManageData.retrievePre(getApplicationContext(), "checkin_save"+DropId);
				    	if(!statusCheckin.equalsIgnoreCase("")){
				    		CheckInTime = "time";
							CheckInLocation = "location";
				    		ManageData.savePre(getApplicationContext(), "CheckInTime_"+DropId, CheckInTime);
							ManageData.savePre(getApplicationContext(), "CheckInLocation_"+DropId, CheckInLocation);
				    	
				    	}else{
				    		CheckInTime	= ManageData.retrievePre(getApplicationContext(), "CheckInTime_"+DropId);
				    		CheckInLocation		= ManageData.retrievePre(getApplicationContext(), "CheckInLocation_"+DropId);
				    	}
							
					}
			    	
			    	String MapBinary			= jsonplace.getString("MapBinary");
				    String LineString			= jsonplace.getString("LineString");
				    String RouteDetail			= jsonplace.getString("RouteDetail");
				    			    	
							
				    bundledata.putString("jsonplace_Drops", jsonplace.toString());
				    bundledata.putString("array_jsondata", array_jsondata);			    	
				    bundledata.putString("ShipmentDate", ShipmentDate);
				    bundledata.putString("DropId", DropId);
				    bundledata.putString("DropNo", DropNo);
				    bundledata.putString("DeliveryTime", DeliveryTime);
				    bundledata.putString("ShipToNo", ShipToNo);
				    bundledata.putString("ShipToName", ShipToName);
				    bundledata.putString("Address", Address);
				    bundledata.putString("Latitude", Latitude);
				    bundledata.putString("Longitude", Longitude);
				    bundledata.putString("CheckInTime", CheckInTime);
				    bundledata.putString("CheckInLocation", CheckInLocation);
				    bundledata.putString("MapBinary", MapBinary);
				    bundledata.putString("LineString", LineString);
				    bundledata.putString("RouteDetail", RouteDetail);
				    bundledata.putString("RouteId", RouteId);								    	
								    	
			    	JSONArray jsonarraylistQueues = jsonplace.getJSONArray("Queues");				    	
						
					for (int j = 0; j < jsonarraylistQueues.length(); j++) {
								
						JSONObject jsonQueues = new JSONObject(jsonarraylistQueues.getString(j).toString());			
							String readQKey				= jsonQueues.getString("QKey");
							String readQNo				= jsonQueues.getString("QNo");
							String readQStatus			= jsonQueues.getString("QStatus");
							String readStatusText		= jsonQueues.getString("StatusText");
							String readDSStatus			= jsonQueues.getString("DSStatus");
										    		
					    	bundledata.putString("QKey"+j, readQKey);			    		
					    	bundledata.putString("QNo"+j, readQNo);
					    	bundledata.putString("QStatus"+j, readQStatus);
					    	bundledata.putString("StatusText"+j, readStatusText);
					    	bundledata.putString("DSStatus"+j, readDSStatus);					    		
					    		
					    	ManageData.savePre(getApplicationContext(), "QStatusOnline"+readQKey, readQStatus);	
							
					    	// Among this drop's queues, the last one that is "A" while the drop
					    	// has a check-in time decides onlineTooffline: true unless that queue
					    	// has a stored offline close.
					    	if(readQStatus.equalsIgnoreCase("A") && !CheckInTime.equalsIgnoreCase("")){
								onlineTooffline = true;
								String closeoffline = ManageData.retrievePre(getApplicationContext(),"closejobs"+readQKey);
								
								if(!closeoffline.equalsIgnoreCase("")){
									onlineTooffline = false;
								}
							}
							ManageData.retrievePre(getApplicationContext(),"closejobs"+readQKey);
							
						}
									    		
						bundledata.putInt("NumQueues", jsonarraylistQueues.length());	 
						array_sort.add(bundledata);
						
					}																			
						
					lv.setAdapter(new OrderAdapter(MainOLT.this,R.layout.olt_main_list,	array_sort));
					
					// Receives the rebuilt list together with the last bundle built in the loop.
					ManageFolderQKey.listDeleteQKey(array_sort, bundledata, getApplicationContext());

		} catch (JSONException e) {
			buildAlertWarning(DataDoList+"\n\nJSONException  "+e);
			Log.d("debug", "Error parsing data "+ e.toString());
			
		}catch(Exception e){
			
			e.printStackTrace();
		}	
	
	
	}
	
	
	/**
	 * Maintains "checkin_1_drop", the drop ID of an offline check-in. The key is cleared first and
	 * restored only if some queue in SAVE_QKEY_CHECKHOME has no offline close and an online status
	 * of "A". If the saved list is empty, substring(0,-1) throws, the exception is ignored, and
	 * the key stays cleared.
	 */
	private void Checkin_1_drop(){
		boolean checkCloseAll = false;
		String checkin_1_drop = ManageData.retrievePre(getApplicationContext(), "checkin_1_drop");
		String GET_SAVE_QKEY_CHECKHOME = ManageData.retrievePre(getApplicationContext(), "SAVE_QKEY_CHECKHOME");
		
		ManageData.savePre(getApplicationContext(), "checkin_1_drop", "");
		
		try{
			
			// The trailing "/" is cut before splitting, so "Q1/Q2/" becomes ["Q1","Q2"].
			String[] array_data = GET_SAVE_QKEY_CHECKHOME.substring(0, GET_SAVE_QKEY_CHECKHOME.length()-1).split("/");
			
			for(int i=0;i < array_data.length;i++){
				
	        String closeoffline = ManageData.retrievePre(getApplicationContext(), "closejobs"+array_data[i]);
	        String getQStatusOnline = ManageData.retrievePre(getApplicationContext(), "QStatusOnline"+array_data[i]);
			
	        // For example, with Q1 closed offline and Q2 still "A", the Q2 pass restores the drop
	        // ID and sets checkCloseAll, which stops later closed queues from clearing it.
	        if(closeoffline.equals("") && getQStatusOnline.equalsIgnoreCase("A")){
				
				ManageData.savePre(getApplicationContext(), "checkin_1_drop", checkin_1_drop);
				checkCloseAll = true;
				
			}else if(!closeoffline.equals("") && !checkCloseAll){
				
				ManageData.savePre(getApplicationContext(), "checkin_1_drop", "");
			}
	        
			}
		}catch(Exception e){}
	}
	/**
	 * Checkin_1_drop runs on every resume. Data reloads only after the GPS prompt has sent the
	 * user to settings, because firstStart then stays false.
	 */
	@Override
	protected void onResume() {
		Checkin_1_drop();
		if(!firstStart){ 
             
			   CheckNetworkProvider();
		     
	        }//end if !firstStart
		
		 super.onResume();
	}
	@Override
	protected void onPause() {

		super.onPause();
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	/**
	 * The back key asks for confirmation instead of leaving at once.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {  
            if (keyCode == KeyEvent.KEYCODE_BACK) {   	  
            		buildAlertCloseapp();
                    return true;
            } 
            return super.onKeyDown(keyCode, event);
    }  

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	/**
	 * serviceCheckin picks the parser: it is set true only when a check-in or cancel is confirmed,
	 * and both readers and connectionFail clear it again. The GET for a check-in is sent with param
	 * "start", so its reply goes to readJsonCheckin, while search replies ("dosearch") go to
	 * readJson once.
	 */
	@Override
	public void connectionFinish(JSONTokener token, String param, String data) {	
		
		if(!serviceCheckin && param != "dosearch"){
			readJson(data);
		}
		if(serviceCheckin){
			
		 	readJsonCheckin(data);
		}
		
		if(param== "dosearch"){
			
			readJson(data);
		}
	}

	/**
	 * Dismisses the progress dialog when one exists; the exception raised when there is none is
	 * ignored. A failed search offers the saved data and shows param. A failed check-in or cancel
	 * is stored locally for resending, and serviceCheckin is reset.
	 */
	@Override
	public void connectionFail(String param) {
		try{
			dialog.cancel();
		}catch(Exception e){}
		if(!serviceCheckin){	
			buildAlertNetworkLoseSave(getResources().getString(R.string.check_internet)+"\n\n\""+param+"\"");
		}
		if(serviceCheckin){
			if(CheckIn_Cancel == 0){
				buildAlertNetworkLose("ไม่สามารถเชื่อมต่อระบบได้ พร้อมทั้งบันทึกการเข้างานเพื่อรอส่ง");
				// SaveCheckin stores the URL and also redraws the drop ticked. "checkin_1_drop"
				// records the drop so that, while offline, the adapter disables every other drop's
				// checkbox.
				SaveCheckin(CheckInDropID, tmpSaveCheckin);
				SaveCancelCheckin(CheckInDropID, "");
				ManageData.savePre(getApplicationContext(), "checkin_1_drop", CheckInDropID);
				               
			}else if(CheckIn_Cancel == 1){
				buildAlertNetworkLose("ไม่สามารถเชื่อมต่อระบบได้ พร้อมทั้งยกเลิกการเข้างาน");
				
				// A failed cancel clears the stored check-in (SaveCheckin with "" redraws the box
				// unticked), stores the cancel request instead, and clears "checkin_1_drop".
				onlineTooffline = false;
				
				SaveCheckin( CheckInDropID, "");
				SaveCancelCheckin(CheckInDropID, tmpSaveCheckin);
				
				ManageData.savePre(getApplicationContext(), "checkin_1_drop", "");
			}
			serviceCheckin = false;
		}
		
	}	
	
	/**
	 * Opens a new progress dialog on each call and keeps it in dialog; readJson or connectionFail
	 * later dismisses it.
	 */
	private void startPOST(String URL,List<NameValuePair> nameValuePairs,String param){
		
		try{
			dialog = drawProgressDialogs(this);
			Connection operate = new Connection(URL,nameValuePairs,Connection.TYPE_CONNECTION_POST);			
			operate.listener = this;			
			operate.beforeExcute(param);
	
		}catch(Exception e){
			Log.d("DEBUG", "e ====="+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws one row per drop bundle: an optional route header, the drop details, one label per
	 * queue and the check-in checkbox. It also wires the row's buttons. Each getView inflates a
	 * fresh view instead of reusing convertView, so no row state carries over.
	 */
	private class OrderAdapter extends ArrayAdapter<Bundle>{
		
		private ArrayList<Bundle> items;
		/**
		 * Overwritten on every getView, so they only ever hold data for the row being drawn.
		 */
		LinearLayout[] LayoutListQNo;
		int totalAll;
		String ShipmentDateTmp="";

		public OrderAdapter(Context context, int textViewResourceId,ArrayList<Bundle> items) {
			super(context, textViewResourceId,items);
			this.items = items;
		
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){				
			
				// Writes the activity's bundledata field, replacing the bundle the last parse left
				// there.
				bundledata = items.get(position);
				
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View list_view = inflater.inflate(R.layout.olt_main_list, null, true);			
			
			    final TextView do_dategroup	= (TextView)list_view.findViewById(R.id.home_list_textView_dategroup);
			    final TextView do_recvtstatus	= (TextView)list_view.findViewById(R.id.home_RecvStatus_TextView);
				final TextView do_title		= (TextView)list_view.findViewById(R.id.home_list_textView_placename);
				final TextView do_routeid	= (TextView)list_view.findViewById(R.id.route_id_textview);
			    TextView do_address		= (TextView)list_view.findViewById(R.id.home_list_textView_address);
			    TextView do_time			= (TextView)list_view.findViewById(R.id.home_list_textView_time);
			    final LinearLayout header_date	= (LinearLayout)list_view.findViewById(R.id.home_listdate_header);
				final LinearLayout logAllQNo		= (LinearLayout)list_view.findViewById(R.id.home_linear_list_qno);
				final Button button_map_img		= (Button)list_view.findViewById(R.id.main_mapimage_button);
				final Button button_map 		= (Button)list_view.findViewById(R.id.main_map_button);
				final Button button_signature 		= (Button)list_view.findViewById(R.id.main_signature_button);
				final CheckBox checkin = (CheckBox)list_view.findViewById(R.id.home_checkin_checkBox);
				final ImageView status_confirm = (ImageView)list_view.findViewById(R.id.home_status_ImageView);
				final ImageView status_checkinOffline = (ImageView)list_view.findViewById(R.id.home_checkin_imageView);
				final LinearLayout head_gray = (LinearLayout)list_view.findViewById(R.id.header_gray_layout);
			
			// The first row always shows the date and route header. Later rows show it only when
			// their RouteId differs from the one of the row above them.
			if(position==0){
			    header_date.setVisibility(View.VISIBLE);    
			    
			    do_dategroup.setText(getResources().getString(R.string.delivery_date) +" "+bundledata.getString("ShipmentDate"));
			    ShipmentDateTmp = bundledata.getString("ShipmentDate");
			    
			    routeid_str = bundledata.getString("RouteId");
			    do_routeid.setText(getResources().getString(R.string.doc_no) +": "+bundledata.getString("RouteId"));			    
			    // The receive status comes from the static Data.STATUS_RECVSTATUS set by the last
			    // parse, so every header shows the same value.
			    if(Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")){
			    	do_recvtstatus.setText(getResources().getString(R.string.receive));
			    	do_recvtstatus.setTextColor(getResources().getColor(R.color.olt_green));
			    }else if(Data.STATUS_RECVSTATUS.equalsIgnoreCase("N")){
			    	do_recvtstatus.setText(getResources().getString(R.string.not_receive));
			    	do_recvtstatus.setTextColor(getResources().getColor(R.color.olt_red));
			    }	    
			    
			}else{
				head_gray.setVisibility(View.GONE);
				do_routeid.setVisibility(View.GONE);
				header_date.setVisibility(View.GONE);
				do_recvtstatus.setVisibility(View.GONE);
				if(!bundledata.getString("RouteId").equalsIgnoreCase(items.get(position - 1).getString("RouteId"))){
								
					head_gray.setVisibility(View.VISIBLE);
					header_date.setVisibility(View.VISIBLE);  
					
					do_dategroup.setText(getResources().getString(R.string.delivery_date) +" "+bundledata.getString("ShipmentDate"));
					
					do_routeid.setVisibility(View.VISIBLE);
					do_routeid.setText(getResources().getString(R.string.doc_no) +": "+bundledata.getString("RouteId"));
					routeid_str = bundledata.getString("RouteId");
					
					do_recvtstatus.setVisibility(View.VISIBLE);
					if(Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")){
				    	do_recvtstatus.setText(getResources().getString(R.string.receive));
				    	do_recvtstatus.setTextColor(getResources().getColor(R.color.olt_green));
				    }else if(Data.STATUS_RECVSTATUS.equalsIgnoreCase("N")){
				    	do_recvtstatus.setText(getResources().getString(R.string.not_receive));
				    	do_recvtstatus.setTextColor(getResources().getColor(R.color.olt_red));
				    }
					
				}
				
			}			
			
			// Numbering is one-based: position 0 shows "1. " plus the drop's ShipToName.
			do_title.setText((position+1)+". "+bundledata.getString("ShipToName"));
			do_address.setText(getResources().getString(R.string.id_label_address)+bundledata.getString("Address"));
			do_address.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.qno_label));
			do_time.setText(bundledata.getString("DeliveryTime"));
				
			final String _DropId = bundledata.getString("DropId");
			ManageData.retrievePre(getApplicationContext(), "CheckInTime_"+_DropId);			    
			
			status_confirm.setVisibility(View.GONE);
			
			try{				    
				    
				
				String SAVE_QKEY_CHECKHOME = "";
				// Bundle.getInt returns 0 when NumQueues is absent, so a drop without queues draws
				// no labels.
				totalAll = bundledata.getInt("NumQueues");
			    LayoutListQNo = new LinearLayout[totalAll];
			    boolean Close=false,UnClose=false;
			    for(int i=0;i<totalAll;i++){		
			        
			    	LayoutListQNo[i] = new LinearLayout(getBaseContext());			        
			    	
			    	final String qlabel = bundledata.getString("QNo"+i);
			    	
			    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,17);  
			    	
			    	TextView nameQNo = new TextView(getBaseContext());	
			    	nameQNo.setPadding(0, 10, 0, 0);
			        SpannableString content = new SpannableString(qlabel);
			        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			        nameQNo.setText(content);	
			        nameQNo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			        nameQNo.setTextColor(getResources().getColorStateList(R.color.text_color));
			        nameQNo.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.qno_label));
			    	
			    	TextView statusQNo = new TextView(getBaseContext());	
			    	statusQNo.setPadding(10, 10, 0, 0);
			    	statusQNo.setText(bundledata.getString("StatusText"+i));
			    	statusQNo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			    	statusQNo.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.qno_status_label));
			    	
			    	ImageView imgIcon = new ImageView(getBaseContext());
			    	imgIcon.setPadding(10, 10, 0, 0);
			    	imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.red_alert));
			    	
			    	// Status text colours: S and TS green, F and TF red, W blue, anything else
			    	// black.
			    	if(bundledata.getString("StatusText"+i).equalsIgnoreCase("S") || bundledata.getString("StatusText"+i).equalsIgnoreCase("TS")){
			    		statusQNo.setTextColor(getResources().getColor(R.color.olt_green));
			    	}else if(bundledata.getString("StatusText"+i).equalsIgnoreCase("TF") || bundledata.getString("StatusText"+i).equalsIgnoreCase("F")){
			    		statusQNo.setTextColor(getResources().getColor(R.color.olt_red));
			    	}else if(bundledata.getString("StatusText"+i).equalsIgnoreCase("W")){
			    		statusQNo.setTextColor(getResources().getColor(R.color.olt_blue));
			    	}else{
			    		statusQNo.setTextColor(getResources().getColor(R.color.olt_black));
			    	}
			    	
			    	
			    	final String getQKey 		= bundledata.getString("QKey"+i);
			    	bundledata.getString("QNo"+i);
			    	final String getQStatus 	= bundledata.getString("QStatus"+i);
			    	
			    	String closeoffline = ManageData.retrievePre(getApplicationContext(), "closejobs"+getQKey);
			    	
			    	String checkin_1_drop = ManageData.retrievePre(getApplicationContext(), "checkin_1_drop");
			    	String getDropId = bundledata.getString("DropId");
								    	
			    	// When Data.STATUS_ONLINE_NET is false and an offline check-in drop exists,
			    	// every other drop's checkbox is disabled. The checked-in drop's queue keys
			    	// are saved as "Q1/Q2/" for Checkin_1_drop. With no pending drop, the saved
			    	// list is cleared.
			    	if(!Data.STATUS_ONLINE_NET){
			    	
			    		if(!checkin_1_drop.equalsIgnoreCase("")){
			    		if(!getDropId.equalsIgnoreCase(checkin_1_drop)){
			    			 			
			    			checkin.setEnabled(false);
			    				
			    		}else{
			    			
			    			SAVE_QKEY_CHECKHOME += getQKey+"/";
			    			
			    			ManageData.savePre(getApplicationContext(), "SAVE_QKEY_CHECKHOME", SAVE_QKEY_CHECKHOME);
			    		}
			    		
			    	}else{
			    		
			    		ManageData.savePre(getApplicationContext(), "SAVE_QKEY_CHECKHOME", "");
			    	}  
			    		
			    		}
			    	
			    	// Per-queue rule when received: a queue closed offline, or any queue not "A",
			    	// counts as Close; an "A" queue without an offline close counts as UnClose.
			    	// Any Close in the row so far disables the box. For example, queues [closed,
			    	// "A"] give a disabled box. With status "N" the box is always disabled. The
			    	// ticks set here are overwritten below from the check-in time.
			    	if(Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")){			    		
			    		if(!closeoffline.equalsIgnoreCase("") && !getQStatus.equalsIgnoreCase("A")){	    		
				    		checkin.setChecked(true);	
				    		checkin.setEnabled(false);	
				    		Close = true;
				    	}else if(!closeoffline.equalsIgnoreCase("") && getQStatus.equalsIgnoreCase("A")){
				    		
				    		checkin.setChecked(true);
				    		checkin.setEnabled(false);	
				    		Close = true;
				    		
				    	}else if(closeoffline.equalsIgnoreCase("") && !getQStatus.equalsIgnoreCase("A")){
				    		
				    		checkin.setChecked(true);
				    		checkin.setEnabled(true);	
				    		Close = true;
				    		
				    	}else if(closeoffline.equalsIgnoreCase("") && getQStatus.equalsIgnoreCase("A")){
				    		
				    		checkin.setEnabled(true);	
				    		UnClose = true;
				    		
				    	}	
			    		
			    		if(Close && UnClose){
			    			
			    			checkin.setEnabled(false);
			    				
			    		}else if(Close && !UnClose){
			    			
			    			checkin.setEnabled(false);
			    				
			    		}else if(!Close && UnClose){
			    			
			    			checkin.setEnabled(true);
			    			
			    		}
			    			
			    	}else if(Data.STATUS_RECVSTATUS.equalsIgnoreCase("N")){
			    		
			    		checkin.setEnabled(false);
			    	
			    	}
			    	
			    	
						
			    	LayoutListQNo[i].setLayoutParams(params);  
			    	// The queue index becomes the container's id; the click handler reads it back
			    	// through v.getParent() and sends it as Queues_ID.
			    	LayoutListQNo[i].setId(i);
			    	LayoutListQNo[i].addView(nameQNo);
			    	LayoutListQNo[i].addView(statusQNo);

			    	// The red alert icon marks a queue that has a stored offline close.
			    	if(!closeoffline.equals("")){
			    		LayoutListQNo[i].addView(imgIcon);
			    	}
			    	
			    	logAllQNo.addView(LayoutListQNo[i]);	
			    	
				    // Writes the drop's JSON with ManageData.createJSON, reads
				    // DISPATCH_JSON/Details.json back to get DropId, then opens CloseJobs_TF_W. If
				    // the read or parse fails, getDrop_ID and getDrops_Details keep the values
				    // from an earlier click.
				    nameQNo.setOnClickListener(new OnClickListener() {
				      @Override
				      public void onClick(View v) {			    	  
				    	  
				    	  String Drops_Details = items.get(position).getString("jsonplace_Drops");
				    	  Log.d("DEBUG", "Drops_Details == "+Drops_Details);
				    	  
				    	  items.get(position).getString("MapBinary");
				          items.get(position).getString("ShipToNo");
				        			    	  
				    	  ManageData.createJSON("DISPATCH_JSON", path_internal, Drops_Details);
				    	  
				    	  path_internal2 = Environment.getExternalStorageDirectory().getPath();
				    	  path_internal2 += "/";			
				    		
				    	  String pathRead = path_internal2+"DISPATCH_JSON/Details.json";
			    	
				    	  
				    	  try {
				    		  getDrops_Details = ManageData.readJsonFile(pathRead);										
							
							Log.d("DEBUG", "getDrops_Details == "+getDrops_Details);
							
							String DropId1	= new JSONObject(getDrops_Details).getString("DropId");
							
							Log.d("DEBUG", "DropID == "+DropId1);
							
							getDrop_ID = DropId1;
							
							
				    		}	catch (IOException e) {							
								e.printStackTrace();
								Log.d("debug", ((LinearLayout)v.getParent()).getId()+" Exception ques list "+e);
					    		
							}catch (JSONException e) {
								e.printStackTrace();
								
								Log.d("debug", ((LinearLayout)v.getParent()).getId()+" JSONException :"+"Exception ques list "+e);
							}							
						
				    	  
				        try {			        		 
				        	Intent myIntent = new Intent(getBaseContext(),CloseJobs_TF_W.class);	
							myIntent.putExtra("Queues_ID",((LinearLayout)v.getParent()).getId());
							myIntent.putExtra("Drop_ID_Closejob",getDrop_ID);
							myIntent.putExtra("Drops_Details",getDrops_Details);
				 		
				 			
				 			startActivity(myIntent);
				 		}catch (Exception e) {
				 			e.printStackTrace();
				 			Log.d("debug", ((LinearLayout)v.getParent()).getId()+" intent :"+"Exception ques list "+e);
				 		} 
				 		
					   }	        			  
				    });		     
			   }
			    	  
			 }catch(Exception e){
				    Log.d("debug", "recent Exception "+e);
			}
			    	  
			    	String cTime 		= bundledata.getString("CheckInTime");
				    String cLocation	= bundledata.getString("CheckInLocation");
				    String getDropId 	= bundledata.getString("DropId");				   		    
					
				    // The offline check-in icon shows when a stored check-in exists and is hidden
				    // again when a stored cancel exists, so a pending cancel wins.
				    String getstatusCheckin  = ManageData.retrievePre(getApplicationContext(), "checkin_save"+getDropId);
				    	if(!getstatusCheckin.equalsIgnoreCase("")){
				    		
				    		status_checkinOffline.setVisibility(View.VISIBLE);
				    	}
				    	
		    	String getstatusCancelCheckin  = ManageData.retrievePre(getApplicationContext(), "checkin_cancel_save"+getDropId);
				    	if(!getstatusCancelCheckin.equalsIgnoreCase("")){
				    		
				    		status_checkinOffline.setVisibility(View.GONE);
				    	}
				    
			    // The box is ticked when the drop has a check-in time or location, or a pending
			    // stored check-in. The result is mirrored to the "online_checkin" preference for
			    // the drop.
			    if(cTime.equalsIgnoreCase("") && cLocation.equalsIgnoreCase("")){	
			    			    	
					checkin.setChecked(false);			
					ManageData.savePreBoolean(getApplicationContext(), "online_checkin"+getDropId, false);
					String statusCheckin = ManageData.retrievePre(getApplicationContext(), "checkin_save"+getDropId);
			    	if(!statusCheckin.equalsIgnoreCase("")){
			    		checkin.setChecked(true);
			    		ManageData.savePreBoolean(getApplicationContext(), "online_checkin"+getDropId, true);
			    	}

				}else{
					
					checkin.setChecked(true);					
					ManageData.savePreBoolean(getApplicationContext(), "online_checkin"+getDropId, true);

				} 
				
				// The tap has already toggled the box. Now ticked means ask to check in, now
				// unticked means ask to cancel; the dialog shows the drop's ShipToName.
				checkin.setOnClickListener(new OnClickListener() {			   
			   final String getShipToNo 		= items.get(position).getString("ShipToName");
			   final String getDropId 	= items.get(position).getString("DropId");
			   
				   @Override
			        public void onClick(View v) {
						if (checkin.isChecked()) {
							
			              buildAlertCheckin(getShipToNo,getDropId);
				           
						}else if (!checkin.isChecked()){
							
							buildAlertCancelCheckin(getShipToNo,getDropId);
							
						}
			        }
			    });	
				
				button_signature.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						String drop_id = items.get(position).getString("DropId");				
						
						Intent myIntent = new Intent(getBaseContext(), CloseSign.class);	
						Log.d("DEBUG", "dropid == "+getDropId);
						Log.d("DEBUG", "drop_id == "+drop_id);
						myIntent.putExtra("drop_id", drop_id);
						
						// The signature image name is "HP_Signature_" followed by a
						// yyyyMMdd_HHmmss stamp of the click time.
						final String dateStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
						myIntent.putExtra("name_image_signature", "HP_Signature_"+dateStamp);						
		 		 		
		 				startActivity(myIntent);
				}
				});	
				
				// The map image button opens MapScan for this drop's ShipToNo and needs no
				// connectivity check.
				button_map_img.setOnClickListener(new OnClickListener() {	
				   final String ShipToNo = items.get(position).getString("ShipToNo");
	              
	               @Override
	              public void onClick(View v) {	               		
	            		Intent myIntent = new Intent(getBaseContext(),MapScan.class);	            		
	            		myIntent.putExtra("ship_tono", ShipToNo);

	            		startActivity(myIntent);	
				   }
			   });
				
				// The drop fields are captured when the row is drawn. Internet is checked at click
				// time: without it, the wireless-settings alert shows instead of MapDrop.
				button_map.setOnClickListener(new OnClickListener() {		               
					
                 final String do_Address 		= items.get(position).getString("Address");
                 final String do_RouteDetail 	= items.get(position).getString("RouteDetail");
                 final String do_Latitude 		= items.get(position).getString("Latitude");
                 final String do_Longitude 		= items.get(position).getString("Longitude");
                 final String do_dropid 		= items.get(position).getString("DropId");
                 final String do_dropno 		= items.get(position).getString("DropNo");
                 
	               @Override
	              public void onClick(View v) {
	            	    CheckNetworkData();        
	  			    	 
	  		    	    if(checkData){ 
	  		  		    		try{
	  		  		    		    Intent myIntent = new Intent(getBaseContext(),MapDrop.class);
	  		  								myIntent.putExtra("do_Address", do_Address);
	  		  								myIntent.putExtra("do_RouteDetail", do_RouteDetail);
	  		  								myIntent.putExtra("do_Latitude", do_Latitude);
	  		  								myIntent.putExtra("do_Longitude", do_Longitude);
	  		  								
	  		  								myIntent.putExtra("do_dropid", do_dropid);
	  		  								myIntent.putExtra("do_dropno", do_dropno);
	  		  							
	  		  							startActivity(myIntent);	
	  		  						}catch(Exception e){
	  		  							e.printStackTrace();
	  		  						}
	  		    	    }else{
	  		  		    		buildAlertMap();
	  		  		    	}    
	  		    	    }							
				    });			
						
			 return list_view;
			 
		}   
	}  
}
