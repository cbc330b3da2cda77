/*
 * Shows the details screen for one delivery drop. onCreate reads a saved JSON text from external
 * storage and takes the ship-to number and queue index passed in by the caller. getData parses
 * that text to fill the labels and to build one row per product below a header row drawn by
 * drawHeader. The parsed drop ID, address and coordinates are kept in fields, and the button
 * handlers later put them into intents for the close-job, map image and online map screens.
 * Closing a job is gated first on the shared receive status, then on check-in state held in stored
 * preferences, with an alert dialog for each refusal.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvanor.utility.AlertDialogManager;
import com.jalvanor.utility.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Details extends Activity {
	
	
	 /**
	  * Created in onCreate after the data load and before any listener is wired; CheckNetworkData
	  * reuses it on each online map click.
	  */
	 ConnectionDetector cd;
	 private Button btn_closeJobs,btn_back,button_map_img,button_map;
	 private String path_internal;
	 /**
	  * Raw text of Details.json. getData parses it, and the close-job screen receives it unparsed
	  * as an extra.
	  */
	 private String getDrops_Details;
	 private String StringShipToNo;
	 /**
	  * Index into the drop's Queues array, chosen by the caller. If the index is outside the
	  * array, getString throws JSONException and the product list stays empty.
	  */
	 private int getQueues_ID;
	 /**
	  * Set from DropId by getData. It builds the keys for both stored check-in lookups and is
	  * forwarded to the close-job screen.
	  */
	 private String getDrop_ID;
	 /**
	  * This field and the three below it hold trimmed copies of the drop's address, route and
	  * coordinates, forwarded as strings to MapDrop. They stay null if getData stops before
	  * reaching them.
	  */
	 private String Mapdrop_Address;
	 private String Mapdrop_RouteDetail;
	 private String Mapdrop_Latitude;
	 private String Mapdrop_Longitude;
	 private String Mapdrop_DropId;
	 private String Mapdrop_DropNo;
	 private String MapBinary;
	 AlertDialogManager alert = new AlertDialogManager();
	 
	  /**
	   * Internet state. It is set once in onCreate, then refreshed by CheckNetworkData before each
	   * online map request.
	   */
	  boolean checkData;
	  /**
	   * Stored online check-in flag for this drop, read by getData under the key online_checkin
	   * plus the drop ID; the close-job button tests it.
	   */
	  boolean readDropIDOnlineCheck;

	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.do_details);
		
		btn_closeJobs = (Button) findViewById(R.id.detail_exit_button); // close jobs button
		btn_back = (Button) findViewById(R.id.detail_back_button);	// back button
		button_map_img = (Button) findViewById(R.id.detail_mapimage_button); // button image map
		button_map = (Button) findViewById(R.id.detail_map_button);	// button online map
		// Any exception here, such as missing extras, is shown. getData is then skipped and the
		// drop fields stay null, while the buttons below are still wired.
		try {
			
			
		    Intent intent = getIntent(); // ดึงค่าที่ส่งมาจาก page ก่อน
		     // Details.json is read from a DISPATCH_JSON folder at the external storage root; the
		     // trailing slash is appended here so the folder name can be concatenated directly.
		     path_internal = Environment.getExternalStorageDirectory().getPath();
	 		path_internal = path_internal + "/";

	 		String pathRead = path_internal + "DISPATCH_JSON/Details.json";
	 		getDrops_Details = ManageData.readJsonFile(pathRead); //json
	 		// If the caller passed no extras at all, getExtras returns null and this line throws,
	 		// which lands in the catch below before getData runs.
	 		StringShipToNo = intent.getExtras().getString("ship_tono"); // ship no
	 		getQueues_ID = intent.getExtras().getInt("Queues_ID");  // queue id
	 		// getData must run after both extras are read, because it indexes the Queues array
	 		// with getQueues_ID.
	 		getData();
			
		} catch (Exception e) {
			new AlertDialog.Builder(this).setTitle("การแจ้งเตือน").setMessage("Exception  " + e)
					.setPositiveButton("ตกลง", null).show();
		}
		
		// The connectivity check sits outside the try, so it runs even when loading the drop data
		// failed.
		cd = new ConnectionDetector(getApplicationContext());
    	if(!cd.isConnectingToInternet()){checkData = false;}
    	else {checkData = true;}
		
		if (btn_closeJobs != null) {
			btn_closeJobs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Close-job access is layered: the shared receive status must equal Y,
					// ignoring case, and then the check-in rule depends on Data.STATUS_ONLINE_NET.
					if (Data.STATUS_RECVSTATUS.equalsIgnoreCase("Y")) {
					
						if  (Data.STATUS_ONLINE_NET){ // online mode
							// Online mode accepts only the stored online check-in flag; the saved
							// offline check-in is not consulted on this path.
							if(readDropIDOnlineCheck){ 
								Intent myIntent = new Intent(getBaseContext(),CloseJobs_TF_W.class);
								// CloseJobs_TF_W receives the drop ID, the whole raw JSON text and
								// the queue index, the same three extras in every launch path.
								myIntent.putExtra("Drop_ID_Closejob", getDrop_ID);
								myIntent.putExtra("Drops_Details", getDrops_Details);
								myIntent.putExtra("Queues_ID", getQueues_ID);
								startActivity(myIntent);
							}else{
								buildAlertCheckin();
			 				}
						}
						else if (!Data.STATUS_ONLINE_NET){ // offline mode
							// Offline mode accepts a stored checkin_save value for this drop that
							// is non-empty in either case; failing that, it falls back to the
							// online flag below.
							if(!ManageData.retrievePre(getApplicationContext(),"checkin_save"+ getDrop_ID).equalsIgnoreCase("")){
								//has saved check-in
								Intent myIntent = new Intent(getBaseContext(), CloseJobs_TF_W.class);
								myIntent.putExtra("Drop_ID_Closejob", getDrop_ID);
								myIntent.putExtra("Drops_Details", getDrops_Details);
								myIntent.putExtra("Queues_ID", getQueues_ID);
								startActivity(myIntent);
							}
							else{
								//no saved check-in, fall back to online check-in flag
								if(readDropIDOnlineCheck){ 
									Intent myIntent = new Intent(getBaseContext(),CloseJobs_TF_W.class);
									myIntent.putExtra("Drop_ID_Closejob", getDrop_ID);
									myIntent.putExtra("Drops_Details", getDrops_Details);
									myIntent.putExtra("Queues_ID", getQueues_ID);
									startActivity(myIntent);
								}else{
									buildAlertCheckin();
				 				}
							}
					     }
				    }else{
						// Reached whenever the receive status is anything but Y, before either
						// check-in rule is looked at.
						buildAlertRecvStatus();
					}
				}
			});
		}
		

		if (btn_back != null) {
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This is the way out of the screen through user input, since onKeyDown
					// consumes the hardware back key.
					finish();
				}
			});
		}

		if (button_map_img != null) {
			button_map_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// MapScan receives only the ship-to number; a failure to launch is printed
						// and nothing is shown to the user.
						Intent myIntent = new Intent(getBaseContext(), MapScan.class);
						myIntent.putExtra("ship_tono", StringShipToNo);
						startActivity(myIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}	
		
		
		if (button_map != null) {
			button_map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-checks connectivity at click time, so the decision follows the current
					// network rather than the state captured in onCreate.
					CheckNetworkData();
			        if(checkData){
					try {
						// All five extras are strings from getData; any of them can be null if
						// parsing stopped early.
						Intent myIntent = new Intent(getBaseContext(), MapDrop.class);
						myIntent.putExtra("do_Address", Mapdrop_Address);
						myIntent.putExtra("do_RouteDetail", Mapdrop_RouteDetail);
						myIntent.putExtra("do_Latitude", Mapdrop_Latitude);
						myIntent.putExtra("do_Longitude", Mapdrop_Longitude);
						myIntent.putExtra("do_dropid", Mapdrop_DropId);
						startActivity(myIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
			     }else {buildAlertMap();}
				}
			});
		}	
		
		
	}


	/**
	 * Overwrites checkData with the detector's current answer; both the map click and onCreate
	 * depend on this same field.
	 */
	private void CheckNetworkData(){
		if(!cd.isConnectingToInternet()){checkData = false;}
    	else {checkData = true;}	
		
	}

	/**
	 * Function to show settings alert dialog
	 * On pressing Settings button will lauch Settings Options
	 * */
	private void buildAlertMap(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("การแจ้งเตือน");
        builder.setMessage("ไม่สามารถโหลดข้อมูลแผนที่จากเครือข่ายได้   ตรวจสอบการตั้งค่า")
               .setCancelable(false)
               .setPositiveButton("ต้องการ", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Opens the system wireless settings. Because the dialog is not cancelable,
                	   // only one of its two buttons can close it.
                	   startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                   }
               })
               .setNegativeButton("ไม่ต้องการ", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Parses getDrops_Details, fills the text views, and appends the product rows under the header
	 * drawn first. A missing key or a bad queue index ends it early, so fields and views set
	 * before that point keep their values.
	 */
	private void getData() {
		try {
			 
			  // The header row is drawn before any parsing, so it stays visible even if the JSON
			  // below fails to parse.
			  drawHeader();
			  
			  DisplayMetrics metrics = new DisplayMetrics();
		      Display getDisplay = getWindowManager().getDefaultDisplay();           
		      getDisplay.getMetrics(metrics);
		      // This is half the screen width less a 20-pixel margin. On a 1080-pixel display,
		      // (1080 - 20) / 2 = 530 pixels, which is the width of the name and item-text cells.
		      int Screen_width = metrics.widthPixels-20;                 
		      Screen_width = Screen_width /2;  
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout_product_header);
			LinearLayout AllProduct = (LinearLayout) findViewById(R.id.linearlayout_product);
			TextView name = (TextView) findViewById(R.id.detail_name_textView);
			TextView date = (TextView) findViewById(R.id.detail_date_textView);
			TextView time = (TextView) findViewById(R.id.detail_time_textView);
			TextView dropno = (TextView) findViewById(R.id.detail_dropno_textView);  
			TextView soldname = (TextView) findViewById(R.id.detail_soldname_textView);
			TextView contact = (TextView) findViewById(R.id.detail_contact_textView);
			TextView address = (TextView) findViewById(R.id.detail_address_textView);
			TextView remark = (TextView) findViewById(R.id.detail_remark_textView);
			    
			     // Any absent key below throws JSONException; the catch at the end only prints the
			     // trace.
			     JSONObject jsondata = new JSONObject(getDrops_Details);  
	
			     String ShipToName = jsondata.getString("ShipToName").trim();
			     String DeliveryDate = jsondata.getString("DeliveryDate");
			     String DropId = jsondata.getString("DropId");
			     String DropNo = jsondata.getString("DropNo");
			     String SoldToName = jsondata.getString("SoldToName");
			     String Tel = jsondata.getString("Tel");
			     
			     this.getDrop_ID = DropId;
			     this.Mapdrop_DropNo = DropNo;
			     // Read once here, so the close-job handler keeps this value until getData runs
			     // again.
			     readDropIDOnlineCheck = ManageData.retrievePreBoolean(getApplicationContext(), "online_checkin"+DropId);
			     
			     
			     name.setText(	 ShipToName);
			     date.setText("วันที่จัดส่ง " + DeliveryDate);
			     // The drop number is stored for the map fields but hidden on screen.
			     dropno.setVisibility(View.GONE);
			     soldname.setText("ชื่อผู้ติดต่อ " + SoldToName);
			     contact.setText("เบอร์โทร "+ Tel );
			     
			     Mapdrop_Address = jsondata.getString("Address").trim(); // for google drop id
			     Mapdrop_RouteDetail = jsondata.getString("RouteDetail").trim();// for google drop id
			     Mapdrop_Latitude = jsondata.getString("Latitude").trim();// for google drop id
			     Mapdrop_Longitude = jsondata.getString("Longitude").trim();// for google drop id
			     Mapdrop_DropId = getDrop_ID;
						    			    	
			     JSONArray jsonarraylistQueues = jsondata.getJSONArray("Queues");
			     // Selects the queue by the index from the intent, so index 0 is the first queue
			     // in the array.
			     JSONObject jsonQueues = new JSONObject(jsonarraylistQueues.getString(getQueues_ID).toString()); // call queues
			     String QNo = jsonQueues.getString("QNo");
	    	     String ConfRemark = jsonQueues.getString("ConfRemark");
	    	     String QRemark = jsonQueues.getString("QRemark");
			  
			     time.setText(	"ใบงาน "  + QNo); 
			     address.setText(	 ConfRemark); 
			     remark.setText(	 QRemark);		     
		     
	    	     JSONArray jsonarrayProducts = jsonQueues.getJSONArray("Products");	    					    
	    		 int totalProduct = jsonarrayProducts.length();
				 LinearLayout[] LayoutListProduct = new LinearLayout[totalProduct];
				 
				 String ProductName = "";
				 String JobType = "";
				 String Qty = "";
				 String UnitCode = "";
				 String ItemText = "";
				 String Licenseplate = "";
				 
	    		 		 		 
	    		 // Each of the three narrow cells gets a third of the half width: with 530 pixels,
	    		 // 530 / 3 = 176 by integer division.
	    		 int numItem = 3;		// จำนวน text
	    		 
	    		// Each product adds two children to the product container, a row of four cells
	    		// followed by a separate item text line, so three products add six children.
	    		for (int j = 0; j < totalProduct; j++) {	  		
						 JSONObject jsonProducts = new JSONObject(jsonarrayProducts.getString(j).toString());	      
		    	 		 ProductName = jsonProducts.getString("ProductName");
			    	     JobType = jsonProducts.getString("JobType");
			    	     Qty = jsonProducts.getString("Qty");
			    	     UnitCode = jsonProducts.getString("UnitCode");		    	
			    	     ItemText = jsonProducts.getString("ItemText");
			    	     Licenseplate = jsonProducts.getString("Licenseplate");
			    	     
			    	    	    
					    	LayoutListProduct[j] = new LinearLayout(getBaseContext());
							
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT, 17);
							
							// name product
							TextView nameProduct = new TextView(getBaseContext());
							nameProduct.setPadding(0, 10, 0, 10);
							nameProduct.setWidth(Screen_width);
							// Display numbering starts at 1, so the product at index 0 is shown as
							// 1. followed by its name.
							nameProduct.setText(	(j+1) + ". " + ProductName);
							nameProduct.setGravity(Gravity.LEFT
									| Gravity.CENTER_VERTICAL);
							nameProduct.setTextColor(getResources().getColor(
									R.color.black));
							nameProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getResources().getDimension(
											R.dimen.product_label));
							
							
							
														
							

							// type product
							TextView typeProduct = new TextView(getBaseContext());
							typeProduct.setWidth(Screen_width/numItem);
							typeProduct.setPadding(0, 0, 0, 0);
							typeProduct.setText(JobType);
							typeProduct.setGravity(Gravity.CENTER);
							typeProduct.setTextColor(getResources().getColor(
									R.color.black));
							typeProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getResources().getDimension(
											R.dimen.product_label));
							
							
							// license plate
							TextView typeUnitCode = new TextView(getBaseContext());
							typeUnitCode.setWidth(Screen_width/numItem);
							typeUnitCode.setPadding(0, 0, 0, 0);
							// Fills the third column with the license plate value.
							typeUnitCode.setText(Licenseplate);
							typeUnitCode.setGravity(Gravity.CENTER);
							typeUnitCode.setTextColor(getResources().getColor(
									R.color.black));
							typeUnitCode.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getResources().getDimension(
											R.dimen.product_label));

							// unit product
							TextView unitProduct = new TextView(getBaseContext());
							unitProduct.setWidth(Screen_width/numItem);
							unitProduct.setPadding(0, 0, 0, 0);
							unitProduct.setText(Qty);
							unitProduct.setGravity(Gravity.CENTER);
							unitProduct.setTextColor(getResources().getColor(
									R.color.black));
							unitProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getResources().getDimension(
											R.dimen.product_label));
							
							// item text
							TextView itemProduct = new TextView(getBaseContext());
							// The item text line is not added to the row; it sits below it at the
							// same width as the name cell.
							itemProduct.setWidth(Screen_width);
							itemProduct.setPadding(0, 0,0, 0);
							itemProduct.setText(ItemText);
							itemProduct.setGravity(Gravity.LEFT
									| Gravity.CENTER_VERTICAL);
							itemProduct.setTextColor(getResources().getColor(
									R.color.black));
							itemProduct.setBackgroundColor(getResources().getColor(
									R.color.olt_tranparent));
							itemProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getResources().getDimension(
											R.dimen.product_label));
														
							
							LayoutListProduct[j].setLayoutParams(params);
							// Row ids equal the product index, 0 to n-1, and the header row from
							// drawHeader also gets id 0.
							LayoutListProduct[j].setId(j);
							LayoutListProduct[j].addView(nameProduct);
							LayoutListProduct[j].addView(typeProduct);
							LayoutListProduct[j].addView(typeUnitCode);
							LayoutListProduct[j].addView(unitProduct);
							
							AllProduct.addView(LayoutListProduct[j]);
							// Added after its row, so the item text always appears directly
							// beneath its product.
							AllProduct.addView(itemProduct);
			    	     
	    		}
	    		
	    	   
						
	   } catch (JSONException e) {
						e.printStackTrace();
	   }
	}  
	
	/**
	 * Builds a single header row into the header container, using the same width formula, text
	 * size and column order as the product rows in getData. Its loop runs once because
	 * totalProduct is 1.
	 */
	private void drawHeader() {
		DisplayMetrics metrics = new DisplayMetrics();
	      Display getDisplay = getWindowManager().getDefaultDisplay();           
	      getDisplay.getMetrics(metrics);
	      int Screen_width = metrics.widthPixels-20;                 
	      Screen_width = Screen_width /2;
	      
	      LinearLayout AllProduct_header = (LinearLayout) findViewById(R.id.linearlayout_product_header);
		  int totalProduct = 1;
		  LinearLayout[] LayoutListProduct = new LinearLayout[totalProduct];
			 		 
		  String ProductName = "สินค้า";
		  String JobType = "ประเภท";
		  String Qty = "กล่อง";
		  String UnitCode = "ทะเบียน";
		  
		  int numItem = 3;
		  	 		
		  for (int j = 0; j < totalProduct; j++) {
			  
			  
			  LayoutListProduct[j] = new LinearLayout(getBaseContext());
			  
			  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 17);
			  
			 TextView nameProduct = new TextView(getBaseContext());
				// Uses a 100-pixel left inset, unlike the product name cells, which start at 0.
				nameProduct.setPadding(100, 10, 0, 10);
				nameProduct.setWidth(Screen_width);
				nameProduct.setText(ProductName);
				nameProduct.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
				nameProduct.setTextColor(getResources().getColor(
						R.color.black));
				nameProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(
								R.dimen.product_label));
				
				TextView typeProduct = new TextView(getBaseContext());
				typeProduct.setWidth(Screen_width/numItem);
				typeProduct.setPadding(0, 0, 0, 0);
				typeProduct.setText(JobType);
				typeProduct.setGravity(Gravity.CENTER);
				typeProduct.setTextColor(getResources().getColor(
						R.color.black));
				typeProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(
								R.dimen.product_label));
				
				TextView typeUnitCode = new TextView(getBaseContext());
				typeUnitCode.setWidth(Screen_width/numItem);
				typeUnitCode.setPadding(0, 0, 0, 0);
				typeUnitCode.setText(UnitCode);
				typeUnitCode.setGravity(Gravity.CENTER);
				typeUnitCode.setTextColor(getResources().getColor(
						R.color.black));
				typeUnitCode.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(
								R.dimen.product_label));

				TextView unitProduct = new TextView(getBaseContext());
				unitProduct.setWidth(Screen_width/numItem);
				unitProduct.setPadding(0, 0, 0, 0);
				unitProduct.setText(Qty);
				unitProduct.setGravity(Gravity.CENTER);
				unitProduct.setTextColor(getResources().getColor(
						R.color.black));
				unitProduct.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(
								R.dimen.product_label));
											
				
				LayoutListProduct[j].setLayoutParams(params);
				LayoutListProduct[j].setId(j);
				LayoutListProduct[j].addView(nameProduct);
				LayoutListProduct[j].addView(typeProduct);
				LayoutListProduct[j].addView(typeUnitCode);
				LayoutListProduct[j].addView(unitProduct);
				
				// Appends rather than replaces, so each call to drawHeader adds another header
				// row.
				AllProduct_header.addView(LayoutListProduct[j]);
			
		  }
		
	}
	
	/**
	 * Shows an alert that check-in is required before closing the job
	 * */
	private void buildAlertCheckin(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("การแจ้งเตือน");
        builder.setMessage("ยืนยันเข้างานก่อน จึงจะสามารถปิดงานได้")
               .setCancelable(false)
               .setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                   // The empty handler means the button only dismisses the dialog, leaving the
                   // user on this screen.
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Shown when Data.STATUS_RECVSTATUS is not Y; the close-job screen stays unreachable until
	 * that shared value changes.
	 */
	private void buildAlertRecvStatus(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("การแจ้งเตือน");
        builder.setMessage("สถานะการรับงานยังไม่อนุมัติ ไม่สามารถเข้าหน้าปิดงานได้")
               .setCancelable(false)
               .setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // disable back button
	        if(keyCode== KeyEvent.KEYCODE_BACK ){
	            // Returning true marks the back key as handled, so the default behaviour that
	            // would finish the activity does not run.
	            return true;
	        } else {
	        // Every other key goes to the default handling.
	        return super.onKeyDown(keyCode, event);
	        }
	       
	    }
	
}
