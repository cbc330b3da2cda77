/*
 * Reads a saved shipment JSON, stores its receive status and shop location in Data, and returns a
 * flag that depends on each drop's check-in time and whether any of its queues has status A. Drops
 * are checked in order, and a later drop can overwrite the flag set by an earlier one.
 */
package com.jalvanor.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageCheckin {

/**
 * Returns false when parsing fails before any drop is judged. Otherwise the result is set by the
 * last drop that matches one of the three branches below.
 */
public static boolean CheckinBox(String data){
	boolean checkbox = false;

	try {

			JSONObject	jsonObj 						= new JSONObject(data);
			JSONObject 	jsonObjShippment 	    		= jsonObj.getJSONObject("Shippment");

			Data.STATUS_RECVSTATUS 						= jsonObjShippment.getString("RecvStatus");
			String CloseJobsRemark 						= jsonObjShippment.getString("CloseJobsRemark");

			JSONObject	Shipping						= jsonObjShippment.getJSONObject("Shipping");
			Data.SAVE_SHOP_LOCATION_LAT  				= Shipping.getString("Latitude");
			Data.SAVE_SHOP_LOCATION_LONG  				= Shipping.getString("Longitude");

			JSONArray jsonarraylistDrops    		    = jsonObjShippment.getJSONArray("Drops");
			for(int i=0;i < jsonarraylistDrops.length();i++){
				JSONObject 	jsonplace			        = new JSONObject(jsonarraylistDrops.getString(i).toString());
				String array_jsondata                   = jsonplace.toString();
				String ShipmentDate                     = jsonplace.getString("ShipmentDate");
				String DropId                           = jsonplace.getString("DropId");
				String DropNo                           = jsonplace.getString("DropNo");
				String DeliveryTime                     = jsonplace.getString("DeliveryTime");
				String ShipToNo                         = jsonplace.getString("ShipToNo").trim();
				String ShipToName                       = jsonplace.getString("ShipToName").trim();
				String Address                          = jsonplace.getString("Address");
				String Latitude                         = jsonplace.getString("Latitude");
				String Longitude                        = jsonplace.getString("Longitude");
				String CheckInTime                      = jsonplace.getString("CheckInTime");
				String CheckInLocation                  = jsonplace.getString("CheckInLocation");
				String MapBinary                        = jsonplace.getString("MapBinary");
				String LineString                       = jsonplace.getString("LineString");
				String RouteDetail                      = jsonplace.getString("RouteDetail");
				String RouteId                          = jsonplace.getString("RouteId");

				// QStatus_A becomes A if at least one queue has that status; it never resets
				// within a drop.
				int NumQueues 							= 0;
				String QStatus_A                     = "";

				JSONArray jsonarraylistQueues                        = jsonplace.getJSONArray("Queues");
				NumQueues 						    = jsonarraylistQueues.length();
				for(int j=0;j < NumQueues;j++){

					JSONObject jsonQueues            = new JSONObject(jsonarraylistQueues.getString(j).toString());

					String QStatus                       = jsonQueues.getString("QStatus");

					if(QStatus.equalsIgnoreCase("A")){						
						QStatus_A = "A";
					}					

				}
				// A checked-in drop with an A queue sets true. A drop with an A queue but no
				// check-in, or one checked in with no A queue, sets false. A drop with neither
				// leaves the flag unchanged. For example, drops [checked-in with A, no check-in
				// and no A] return true.
				if(!CheckInTime.equalsIgnoreCase("")&&QStatus_A.equalsIgnoreCase("A")){
					checkbox = true;
				}else if(CheckInTime.equalsIgnoreCase("")&&QStatus_A.equalsIgnoreCase("A")){
					checkbox = false;
				}else if(!CheckInTime.equalsIgnoreCase("")&&!QStatus_A.equalsIgnoreCase("A")){
					checkbox = false;
				}
			}
		}catch(JSONException e){

		}catch (Exception e) {
			e.printStackTrace();
		}
		return checkbox;
	}
}
