/*
 * Shows a shipment route on a Google map. onCreate attaches the map, posts a request tagged "line"
 * to the service URL saved in preferences, sending the saved user and token and the device
 * language, and applies the saved map type. When connectionFinish receives the response, readJson
 * places a marker for the shipping point, a marker per drop whose icon is chosen by drop number,
 * and a blue polyline per drop's route, centering the camera on each route. A progress dialog
 * covers the request and is cancelled by either connection callback; failures show an alert. Two
 * buttons open a map-type chooser, saved under the "map" preference key, and toggle the traffic
 * layer.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MapAllLine extends Activity  implements ConnectionListener{

    private GoogleMap mMap;
    /**
     * Zoom used for every camera move, both route centering and location updates.
     */
    private int MapZoomLevel  = 10 ;
    /**
     * Progress dialog for the current request; startPOST replaces it and both connection callbacks
     * cancel it.
     */
    private ProgressDialog dialog;
    Marker mMarker;
    double lat,lng;
    LocationManager lm;

    private Button bt_selectmap,bt_trafic;
    /**
     * Index into map_radio of the current map type, preselected in the chooser and set by
     * setMainMap.
     */
    private int map_id = 0;
    /**
     * Chooser labels; their order fixes the indices 0 normal, 1 satellite, 2 terrain, 3 hybrid
     * that dialogMap and setMainMap both rely on.
     */
    CharSequence[] map_radio;
    public static final String STR_NORMAL = "NORMAL";
    public static final String STR_HYBRID  = "HYBRID";
    public static final String STR_SATELLITE=  "SATELLITE";
    public static final String STR_TERRAIN=  "TERRAIN";
    private String map_main = STR_NORMAL;

    /**
     * Traffic layer state, false at start, so the first click turns traffic on.
     */
    boolean onoff_traffic;
    /**
     * Device language code, sent with the request as "lang".
     */
    private String lang = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_all_line);

        map_radio = new CharSequence[]{
                getResources().getString(R.string.normal),
                getResources().getString(R.string.satellite),
                    getResources().getString(R.string.terrain),
                    getResources().getString(R.string.hybrid)};

        lang =  Locale.getDefault().getLanguage();

        // The map must be attached before setMainMap runs, because setMainMap returns without
        // effect while mMap is null.
        setUpMapIfNeeded();
        startConnection();
        setMainMap();

        bt_selectmap  = (Button)findViewById(R.id.selectmap_bt);
        if(bt_selectmap  != null){
            bt_selectmap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogMap(MapAllLine.this);
                }
            });
        }
        bt_trafic  = (Button)findViewById(R.id.mapdrop_traffic_button);
        if(bt_trafic  != null){
            bt_trafic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the traffic layer and sets the button label to match the new state.
                    if(!onoff_traffic){
                        bt_trafic.setText(getResources().getString(R.string.traffic)+" : "+
                                getResources().getString(R.string.open));
                        mMap.setTrafficEnabled(true);
                        onoff_traffic = true;
                    }else{
                        bt_trafic.setText(getResources().getString(R.string.traffic)+" : "+
                                getResources().getString(R.string.close));
                        mMap.setTrafficEnabled(false);
                        onoff_traffic = false;
                    }
                }
            });
        }
    }

    /**
     * Shows and returns a non-cancelable dialog with the app name as title and a fixed message;
     * the caller must cancel it.
     */
    public ProgressDialog drawProgressDialogs(Context context){
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("รอข้อมูลแผนที่...");
        dialog.show();
        return dialog;
    }

    private void startConnection(){
        // This dialog is cancelled and replaced at once by startPOST, so only one stays on screen.
        dialog = drawProgressDialogs(this);
        // A key that was never saved yields the empty default, and the request is sent anyway.
        String service_id = ManageData.retrievePre(getApplicationContext(), "user");
        String token_id = ManageData.retrievePre(getApplicationContext(),"TokenId");
        String URL  = ManageData.retrievePre(getApplicationContext(),"saveservice");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("req", "line"));
        nameValuePairs.add(new BasicNameValuePair("User", service_id));
        nameValuePairs.add(new BasicNameValuePair("token", token_id));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        startPOST(URL,nameValuePairs, "line");
    }

    /**
     * param is the tag that connectionFinish compares with "line" to decide whether to parse the
     * response.
     */
    private void startPOST(String URL ,List<NameValuePair> nameValuePairs,String param ){
        try {
            // Replace a progress dialog that is still showing
            if (dialog != null) {
                dialog.cancel();
            }
            dialog = drawProgressDialogs(this);
            Connection operate = new Connection(URL, nameValuePairs, Connection.TYPE_CONNECTION_POST);
            operate.listener = this;
            operate.beforeExcute(param);
        }catch (Exception e){
            Log.d("DEBUG","e ====="+e);;
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET tagged "start" without showing a progress dialog; connectionFinish does nothing
     * for that tag.
     */
    private void startGET(String URL){
        try{
            Connection operate = new Connection(URL, null, Connection.TYPE_CONNECTION_GET);
            operate.listener = this;
            operate.beforeExcute("start");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Expects
     * {"ShipmentLine":{"Shipping":{"Latitude","Longitude"},"DropLines":[{"DropNo","DropId","Lat","Lng","LinesString"},...]}}.
     * Invalid JSON or a missing top-level key stops parsing and shows an alert with the raw
     * response and the exception. A bad DropLines entry is only printed, and the remaining entries
     * are still drawn.
     */
    private void readJson(String data){
        try{
            // Cancelled first, so the progress dialog goes away even when parsing fails.
            dialog.cancel();
            JSONObject  jsonObj = new JSONObject(data);
            JSONObject jsonObjShippment = jsonObj.getJSONObject("ShipmentLine");
            JSONObject jsonObjShipping = jsonObjShippment.getJSONObject("Shipping");
            String LatHP = jsonObjShipping.getString("Latitude");
            String LngHP = jsonObjShipping.getString("Longitude");
            DropPointHomepro(LatHP, LngHP);
            JSONArray jsonarraylistDrops = jsonObjShippment.getJSONArray("DropLines");
            for(int i = 0 ; i < jsonarraylistDrops.length(); i++){
                try {
                    // Each element is read as a string and parsed again, so entries given either
                    // as objects or as JSON text are accepted.
                    JSONObject jsonplace = new JSONObject(jsonarraylistDrops.getString(i).toString());
                    String DropNo =jsonplace.getString("DropNo");
                    String DropId =jsonplace.getString("DropId");
                    String Lat =jsonplace.getString("Lat");
                    String Lng =jsonplace.getString("Lng");
                    String LinesString =jsonplace.getString("LinesString");
                    // Each listLine call re-centers the camera, so the last drop processed decides
                    // the final view.
                    DropPoint(Lat,Lng,DropNo);
                    listLine(LinesString);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            buildAlertWarning(data + "\n\n" + e);
        }
    }

    /**
     * Fetches the map from the map_canvas fragment only once; if getMap returns null, mMap stays
     * null and the location and toolbar setup is skipped.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            MapFragment mMapFragment = (MapFragment)getFragmentManager()
                    .findFragmentById(R.id.map_canvas);
            mMap = mMapFragment.getMap();
            if (mMap != null) {
               // current location
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setMapToolbarEnabled(true);
            }
        }
    }

    /**
     * LinesString holds points separated by "/", each written "lat,lng"; any exception while
     * drawing is caught here, so one bad route does not stop the remaining drops.
     */
    private void listLine(String line){
        try {
            String []array = line.split("/");
            for(int i = 0; i< array.length; i++){
            }
            lineDrop(array);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses trimmed decimal text and returns 0 for null or unparsable input: " 13.75 " gives
     * 13.75, while "abc" gives 0.0, which puts the point at latitude and longitude 0.
     */
    private double StringToDouble(String getstr) {
        double d = 0;
        try {
            d = Double.valueOf(getstr.trim());
        } catch (Exception e) {
        }
        return d;
    }
    /**
     * Draws all points as one 5-px blue geodesic polyline, then animates to the middle element:
     * with 3 points the index is 3/2 = 1, with 4 it is 2. An element without a comma throws
     * ArrayIndexOutOfBoundsException before addPolyline, so nothing is drawn for that drop; an
     * empty string splits into one such element and fails the same way.
     */
    private void lineDrop(String []array_line){
        PolylineOptions rectLine = new PolylineOptions();
        for(int i = 0 ; i < array_line.length;i++){
            String[] arraydouble = array_line[i].split(",");
            rectLine.add(new LatLng(StringToDouble(arraydouble[0]), StringToDouble(arraydouble[1])));
        }
        rectLine.width(5);
        rectLine.color(Color.BLUE);
        rectLine.geodesic(true);
        mMap.addPolyline(rectLine);
        String[] arraydoubleCenter  = array_line[array_line.length/2].split(",");
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(StringToDouble(arraydoubleCenter[0]),
            StringToDouble(arraydoubleCenter[1])), MapZoomLevel));
    }
    /**
     * Marks the shipping origin with the logo icon, a blank title and a fixed snippet.
     */
    private void DropPointHomepro(String _lat , String _long){
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(StringToDouble(_lat),StringToDouble( _long) ))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.logo))
                .title("")
                .snippet("content"));
    }


    /**
     * The icon is looked up by drawable name "y" plus the drop number, so DropNo "3" uses drawable
     * y3.
     */
    private void DropPoint(String _lat , String _long,String do_dropid){
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(StringToDouble(_lat),StringToDouble(_long)))
                .icon(BitmapDescriptorFactory.fromResource(getDrawableID(getApplicationContext(),"y"+do_dropid)))
                .title("")
                .snippet("content"));
    }
    /**
     * Resolves a drawable by name in this app's package; getIdentifier returns 0 when no such
     * resource exists.
     */
    public static int getDrawableID(Context ct, String aString) {
        String packageName = ct.getPackageName();
        int drawableResourceId = ct.getResources().getIdentifier(aString, "drawable", packageName);
        return drawableResourceId;
    }
    //implements ConnectionListener
    @Override
    public void connectionFinish( JSONTokener token , String param,String data) {
        // Only the response tagged "line" by startConnection is parsed; other tags, such as
        // startGET's "start", get no action.
        if(param == "line") {
            readJson(data);
        }
    }
    /**
     * Cancels the progress dialog, ignoring any error such as a null dialog, and shows an alert
     * whose message is the failed request's tag.
     */
    @Override
    public void connectionFail(String param) {
        try {
            dialog.cancel();
        }catch (Exception e){}
        buildAlertWarning(""+param);
    }

    /**
     * For each enabled provider, subscribes listener to updates at most every 5000 ms or 10 m and
     * adds a logo marker at the last known network fix. When the network provider is enabled but
     * neither location permission is granted, it returns before requesting anything.
     */
    private void currentLocationMap(){
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isNetwork) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, listener);
            Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            lat = loc.getLatitude();
            lng = loc.getLongitude();
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat,lng))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.logo))
                    .title("Current isNetwork")
                    .snippet("content"));
        }
        if (isGPS) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener);
            Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            lat = loc.getLatitude();
            lng = loc.getLongitude();
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat,lng))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.logo))
                    .title("Current isGPS")
                    .snippet("content"));
        }

    }

    //LocationListener
    LocationListener listener = new LocationListener() {
        // Stores each new fix in lat and lng and animates the camera to it at MapZoomLevel; the
        // marker added here is removed at once, so none stays on the map.
        @Override
        public void onLocationChanged(Location loc) {
            LatLng coordinate = new LatLng(loc.getLatitude(), loc.getLongitude());
            lat = loc.getLatitude();
            lng = loc.getLongitude();
            mMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat,lng)));
            mMarker.remove();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, MapZoomLevel));
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
        @Override
        public void onProviderEnabled(String provider) {

        }
        @Override
        public void onProviderDisabled(String provider) {

        }
    };


    /**
     * Shows a non-cancelable alert that closes only through its OK button.
     */
    private void buildAlertWarning(String ErrorMsg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.notifications));
        builder.setMessage(ErrorMsg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * On each resume, checks Google Play services and shows the library's error dialog with
     * request code 1 whenever the result is not SUCCESS.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int RQS_GooglePlayServices = 1;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if(resultCode != ConnectionResult.SUCCESS)
            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                    RQS_GooglePlayServices).show();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Lets the user pick a map type. Each tap saves the choice under "map" at once, but only OK
     * applies it through setMainMap. The dialog is not cancelable, so OK is the only way to close
     * it.
     */
    public void dialogMap(final Context con) {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setTitle(getResources().getString(R.string.setting_map))
            .setCancelable(false)
            .setSingleChoiceItems(map_radio, map_id, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Toast.makeText(MapAllLine.this.getApplicationContext(), "The selected image is " + map_radio[id], Toast.LENGTH_LONG).show();
                    // Case numbers follow map_radio order, not the order of the STR_ constants: 1
                    // is satellite and 3 is hybrid.
                    switch (id) {
                        case 0:
                            ManageData.savePre(getApplicationContext() , "map" ,STR_NORMAL ) ;
                            break;
                        case 1:
                            ManageData.savePre(getApplicationContext() , "map" ,STR_SATELLITE ) ;
                            break;
                        case 2:
                            ManageData.savePre(getApplicationContext() , "map" ,STR_TERRAIN ) ;
                            break;
                        case 3:
                            ManageData.savePre(getApplicationContext() , "map" ,STR_HYBRID) ;
                            break;
                        default:
                            break;
                    }
                }
            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setMainMap();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the "map" preference and applies it. An unset or unknown value falls to the default
     * branch and leaves both the map type and map_id unchanged. map_id is updated only when a map
     * exists.
     */
    public void setMainMap(){
        map_main = ManageData.retrievePre(getApplicationContext(),"map");
        // Without a map (getMap gave null) there is nothing to set.
        if (mMap == null) {
            return;
        }
        switch (map_main){
            case STR_NORMAL :
                map_id = 0;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case STR_HYBRID:
                map_id = 3;
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case STR_SATELLITE:
                map_id = 1;
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case STR_TERRAIN:
                map_id = 2;
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            default:
        }
    }
}
