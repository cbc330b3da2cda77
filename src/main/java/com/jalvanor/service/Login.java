/*
 * Login screen activity that registers the device against a service ID, signs a user in against a
 * configurable web service, and can open the main screen offline when the network is down.
 * onCreate asks for location and then phone-state permission, checks the location providers, locks
 * the user field while offline closing jobs are queued, and wires the login and service-URL
 * buttons. The login button sends a "regis" request while no ServiceId is stored, and a "login"
 * request otherwise. startPOST shows a progress dialog and tags each request, and connectionFinish
 * and connectionFail, the ConnectionListener callbacks registered on each Connection, route
 * responses to the readJson handlers by that tag. A successful login saves the credentials and a
 * timestamp, then requests "datalist", whose raw reply is stored before MainOLT opens. Screens
 * share state through ManageData preference keys such as ServiceId, ServiceName, user, pass,
 * TokenId and saveservice.
 */
package com.jalvanor.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvanor.utility.Application;
import com.jalvanor.utility.ConnectionDetector;
import com.jalvanor.utility.Cryptography;
import com.jalvanor.utility.DateTime;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements ConnectionListener so that every Connection started by startPOST or startGET reports
 * back to this activity through connectionFinish or connectionFail.
 */
public class Login extends Activity implements ConnectionListener {
    /**
     * Set to true only when both the GPS and the network location providers are enabled, as
     * decided in CheckNetworkProvider.
     */
    boolean checkGPS;
    /**
     * Request code for the READ_PHONE_STATE prompt; location prompts use the literal code 1, and
     * both are matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_PERMISSION = 123;
    /**
     * Request code for the storage prompt sent by makeRequest; onRequestPermissionsResult has no
     * case for it, so its result falls to default.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static String TAG = "PermissionDemo";

    /**
     * These four statics are filled by saveDeviceIds once phone-state permission is granted, and
     * the same values are saved to preferences.
     */
    public static String IMEI = "";
    public static String DEVICE_ID = "";
    public static String TEL = "";
    public static String TEL_SIMSERIAL = "";

    /**
     * firstStart is cleared by the GPS dialog and getRscode is set by LoginSuccess just before the
     * datalist request.
     */
    boolean getPicType,firstStart,getRscode;
    Cryptography cryptography;
    /**
     * Holds the progress dialog of the most recent request; each response handler and
     * connectionFail cancel it.
     */
    private ProgressDialog dialog;
    private EditText getUser, getPass;
    private Button checkUser;

    private TextView App_Version, App_IMEI, App_AndroidID;

    /**
     * App version name set by ShowDeviceDetail and sent as the "v" parameter on register and
     * login.
     */
    private String bNumber = "";


    private TextView login_service_name;

    //service
    private Button set_service;
    private FrameLayout layout_setservice;
    private EditText getService;

    //value
    String user = "", pass = "", imei = "", android_id = "", tel = "", deviceName = "";
    int mode = 0;
    /**
     * Two-letter device language such as "en", filled in onCreate and sent as "lang" with every
     * request.
     */
    private String lang = "" ;

    /**
     * Default endpoint. It seeds the "saveservice" preference when that is empty, is restored by
     * the reset button, and is used directly by LoadIcon.
     */
    String URL_SERVICE_TMSMobile = "https://apiservice.service.example/MChannel.aspx?";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        cryptography = new Cryptography();
        getUser = findViewById(R.id.login_user_editText);
        getPass = findViewById(R.id.login_pass_editText);
        checkUser = findViewById(R.id.login_check_button);

        set_service = findViewById(R.id.login_setservice_button);
        layout_setservice = findViewById(R.id.login_layout_setservice);
        getService = findViewById(R.id.login_geturlset_editText);

        App_Version = findViewById(R.id.login_version_TextView);
        App_IMEI = findViewById(R.id.login_IMEI_TextView);
        App_AndroidID = findViewById(R.id.login_androidID_TextView);

        login_service_name = findViewById(R.id.login_service_name_TextView);

        lang = Locale.getDefault().getLanguage();

            // Location is asked for first. Phone state is asked for here only when location is
            // already granted; otherwise the case 1 branch of onRequestPermissionsResult asks for
            // it after location is granted.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(Login.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(Login.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PERMISSION);
            }

        hideSoftKeyboard();

        // Shows the enable-location dialog when either provider is off, and starts location
        // tracking when both are on.
        CheckNetworkProvider();

        // True when any queued offline key still has stored closing data. The user field is then
        // fixed to the last signed-in user so that another account cannot log in over those jobs.
        if( checkQueues() ){

            buildAlertDatalose("ผู้ใช้งานเดิมยังไม่ได้ปิดงานค้าง " +
                    "ทำการปิดงานค้างเดิมก่อน");

            String oldUser = ManageData.retrievePre(getApplicationContext(), "user");
            getUser.setText(oldUser);
            getUser.setEnabled(false);
        }


        if (checkUser != null) {
            checkUser.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ConnectionDetector cn = new ConnectionDetector(getApplicationContext());
                    if (cn.isConnectingToInternet()) {


                        InputMethodManager imm = (InputMethodManager) Login.this.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        // Registration runs when no ServiceId is stored and a service ID has been
                        // typed, or when the password field is disabled, which is how checkInfo
                        // and readJson mark registration mode. Example: first run, typing "S01"
                        // and tapping gives Register with sid "S01".
                        if( ( ManageData.retrievePre(getApplicationContext(),"ServiceId").equalsIgnoreCase("")
                                && !getUser.getText().toString().trim().equalsIgnoreCase("") )
                                || !getPass.isEnabled()){
                            Register();
                        }
                        else {
                            checkUserPass();
                        }


                    } else {

                        // Offline entry needs a past online login, because LastTimeData is only
                        // written by LoginSuccess. Both trimmed fields must then equal the saved
                        // user and pass, ignoring case, before MainOLT opens without any server
                        // call.
                        if (!ManageData.retrievePre(getApplicationContext(), "LastTimeData").equalsIgnoreCase("")) {

                            String oldUser = ManageData.retrievePre(getApplicationContext(), "user");
                            String oldPass = ManageData.retrievePre(getApplicationContext(), "pass");

                            if (!getUser.getText().toString().trim().equalsIgnoreCase("") &&
                                    getUser.getText().toString().trim().equalsIgnoreCase(oldUser) &&
                                    !getPass.getText().toString().trim().equalsIgnoreCase("") &&
                                    getPass.getText().toString().trim().equalsIgnoreCase(oldPass)) {

                                Intent myIntent = new Intent(getBaseContext(), MainOLT.class);
                                startActivity(myIntent);

                                finish();
                            } else {
                                buildAlertDatalose(getResources().getString(R.string.id_msg_user_invalid));
                            }

                        } else {
                            //แจ้งเตือน ข้อความ ไม่สามารถเข้าใช้งานได้
                            buildAlertDatalose(getResources().getString(R.string.id_msg_internet_offline));
                        }


                    }
                }
            });
        }

        if (set_service != null) {
            set_service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The save, cancel and reset listeners are attached each time the panel opens;
                    // setOnClickListener replaces the earlier ones, so they do not stack.
                    manageServiceURL();
                    layout_setservice.setVisibility(View.VISIBLE); // set layout to visible

                }
            });
        }

        // Seeds the endpoint before any request is built, so the first Register call already has a
        // URL to post to.
        if (ManageData.retrievePre(getApplicationContext(), "saveservice").equalsIgnoreCase("")) {
            ManageData.savePre(getApplicationContext(), "saveservice", URL_SERVICE_TMSMobile);
        }

        //Show detail about device
        ShowDeviceDetail();

        // Must run after the checkQueues block, because it detects that lock by reading whether
        // the user field is disabled.
        checkInfo();

    }
    //END Oncreate

    private void checkInfo(){

        // Puts the form into one of two modes from the stored ServiceId: registration (user
        // editable, password off) or login (user fixed to the ServiceId, password on).
        String serviceId = ManageData.retrievePre(getApplicationContext(), "ServiceId");
        String serviceName = ManageData.retrievePre(getApplicationContext(), "ServiceName");


        if( login_service_name != null && !serviceName.equalsIgnoreCase("") ){

            login_service_name.setText((getResources().getString(R.string.servicename)) +": "+serviceName);

        }

        // A user locked by onCreate because of unsent closes keeps its name and stays locked.
        boolean oldUserLocked = getUser != null && !getUser.isEnabled();

        // Fills the user field with the stored ServiceId, which may be empty, unless the field
        // holds a locked old user.
        if( getUser != null && !oldUserLocked ){
            getUser.setText( serviceId );
        }

        // With no ServiceId the password stays disabled, so the next tap on the login button goes
        // to Register.
        if(serviceId.equalsIgnoreCase("")){
            getPass.setEnabled(false);
            getUser.setEnabled(!oldUserLocked);
        }
        else {
            getPass.setEnabled(true);
            getUser.setEnabled(false);
        }



    }

    private void CheckNetworkProvider() {
        try {
            LocationManager statusCheck = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Both providers must be enabled; if either one is off, checkGPS is false and the
                // settings dialog is shown. Exceptions are printed and swallowed.
                if (statusCheck.isProviderEnabled(LocationManager.GPS_PROVIDER)  &&  statusCheck.isProviderEnabled(LocationManager.NETWORK_PROVIDER  ) ){
                    checkGPS = true;
                    Data.trackLocation(this);
                } else {
                    checkGPS = false;
                    buildAlertMessageNoGps();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildAlertMessageNoGps() {
        // The dialog cannot be cancelled and has one button, so the user has to go through the
        // location settings screen to dismiss it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.notifications));
        builder.setMessage("ตำแหน่งดาวเทียม GPS และ Google Location ได้ถูกปิดไว้")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.enable),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                firstStart = false;
                                startActivity(new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });

        final AlertDialog alert = builder.create();

        alert.show();
    }

    private void ShowDeviceDetail() {
        // info stays null if the package lookup throws, because the exception is swallowed.
        PackageInfo info = null;
        try {
            PackageManager manager = getPackageManager();
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
        }

        // These values come from preferences written by saveDeviceIds, so they are empty until
        // phone-state permission has been granted once.
        imei = ManageData.retrievePre(getApplicationContext(), "IMEI");
        android_id = ManageData.retrievePre(getApplicationContext(), "DEVICE_ID");
        tel = ManageData.retrievePre(getApplicationContext(), "TEL");

        // Fall back to the SIM serial when no phone number is stored
        if (tel != null && tel.equalsIgnoreCase("")) {
            tel = ManageData.retrievePre(getApplicationContext(), "TEL_SIMSERIAL");
        } else if (tel == null) {
            tel = "";
        }

        try {
            deviceName = Build.MODEL;
        } catch (Exception e2) {

        }

        App_Version.setText("Version PRD" + info.versionName);

        // Kept as the version sent with register and login requests.
        bNumber = info.versionName;

        App_IMEI.setText("IMEI: " + imei);
        App_AndroidID.setText("Android Id: " + android_id) ;
    }

    private boolean checkQueues(){

        boolean isQueues = false ;

        // Expected format is entries joined by "/", with a trailing "/", each entry
        // comma-separated with the queue key at index 1. Example: "a,Q1/b,Q2/" becomes
        // "a,Q1/b,Q2", then the entries "a,Q1" and "b,Q2", and the lookups "closejobsQ1" and
        // "closejobsQ2".
        String GET_DATA_LIST_QUEUES = ManageData.retrievePre(getApplicationContext(), "SAVE_QKEY_OFFLINE");

        try {
            // An empty list makes substring throw, and an entry without a comma makes the split
            // index throw. Both land in the empty catch, so the method returns whatever was found
            // before the throw.
            String array_data[] = GET_DATA_LIST_QUEUES.substring(0, GET_DATA_LIST_QUEUES.length() - 1).split("/");

            for (int i = 0; i < array_data.length; i++) {
                // The loop keeps going after a match, but one non-empty closejobs entry is enough
                // to return true.
                if( !  ManageData.retrievePre(getApplicationContext(), "closejobs" + array_data[i].split(",")[1]).equals("")  ){
                    isQueues = true;
                }
            }

        }
        catch (Exception e){

        }

        return  isQueues;
    }

    private void buildAlertLogin(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // After the message is dismissed, the soft keyboard is forced open
                                // so the user can retype right away.
                                dialog.cancel();
                                InputMethodManager imm = (InputMethodManager) Login.this.getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * The dialog cannot be cancelled and is already showing when returned, so the caller must keep
     * it and cancel it when the response arrives.
     */
    public ProgressDialog drawProgressDialogs(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getResources().getString(R.string.loading) + "...");
        dialog.show();

        return dialog;
    }

    private void readJsonRegister(String data) {
        try {
            // Closes the progress dialog first, so the dialog is gone even if parsing fails below.
            dialog.cancel();

            JSONObject jsondata = new JSONObject(data);

            // All four keys must be present; a missing one makes getString throw, and the catch
            // logs the error and shows it.
            String result = jsondata.getString("Result");
            String service_name = jsondata.getString("RefName");
            String service_id = jsondata.getString("RefQKey");
            String error_msg = jsondata.getString("ErrorMsg");


            if( result.equalsIgnoreCase("Y") ){
                buildAlertLogin(getResources().getString(R.string.id_msg_register_complete));

                // A success reply with an empty RefQKey leaves the form in registration mode. With
                // a key, the ID and name are stored and the form switches to password entry.
                if( !service_id.equalsIgnoreCase("") ){
                    ManageData.savePre(getApplicationContext(), "ServiceId", service_id);
                    ManageData.savePre(getApplicationContext(), "ServiceName", service_name);

                    login_service_name.setText((getResources().getString(R.string.servicename)) +": "+service_name);

                    getUser.setEnabled(false);
                    getPass.setEnabled(true);

                    //hide virtual keyboard
                    hideSoftKeyboard();

                }
                else {
                    getUser.setEnabled(true);
                    getPass.setEnabled(false);
                }

            }
            else {

                buildAlertLogin(error_msg);

                // Even on failure the server may return an ID and name; when both are there they
                // are adopted, and the form moves to login mode with the ID in the user field.
                if( !service_id.equalsIgnoreCase("") && !service_name.equalsIgnoreCase("") ){
                    ManageData.savePre(getApplicationContext(), "ServiceId", service_id);
                    ManageData.savePre(getApplicationContext(), "ServiceName", service_name);

                    login_service_name.setText((getResources().getString(R.string.servicename)) +": "+service_name);

                    getUser.setText(service_id);
                    getUser.setEnabled(false);
                    getPass.setEnabled(true);

                    //hide virtual keyboard
                    hideSoftKeyboard();


                }

            }



        } catch (Exception e) {
            Application.appendLog(e);
            buildAlertDatalose("Exception  " + e);
        }
    }

    private void readJsonIMEI(String data) {
        try {
            dialog.cancel();

            JSONObject jsondata = new JSONObject(data);

            String result = jsondata.getString("Result");
            String service_name = jsondata.getString("RefName");
            String service_id = jsondata.getString("RefQKey");
            String error_msg = jsondata.getString("ErrorMsg");


            if( result.equalsIgnoreCase("Y") &&
                    service_id != "" &&
                    service_id != "null"){

                ManageData.savePre(getApplicationContext(), "ServiceId", service_id);
                ManageData.savePre(getApplicationContext(), "ServiceName", service_name);

                ManageData.savePre(getApplicationContext(), "ServiceId", "");
                ManageData.savePre(getApplicationContext(), "ServiceName", "");
            }
            else {

                // On any reply other than success, the returned ID and name, even empty ones,
                // replace the stored pair before the error is shown.
                ManageData.savePre(getApplicationContext(), "ServiceId", service_id);
                ManageData.savePre(getApplicationContext(), "ServiceName", service_name);

                buildAlertLogin(error_msg);

            }



        } catch (Exception e) {
            // Parse errors are only logged; no alert is shown and the stored service keys stay as
            // they were.
            Application.appendLog(e);
        }
    }


    private void readJson(String data) {
        try {
            dialog.cancel();

            JSONObject jsondata = new JSONObject(data);
            // Every field is read from the nested "login" object; a missing key throws
            // JSONException and falls to the connectivity message below.
            jsondata = jsondata.getJSONObject("login");
            String LoginStatus = jsondata.getString("LoginStatus");
            String LoginMessage = jsondata.getString("LoginMessage");
            String TokenId = jsondata.getString("TokenId");
            // The token is saved before the status is checked, so a failed login also replaces the
            // stored TokenId.
            ManageData.savePre(getApplicationContext(), "TokenId", TokenId);
            String RefType = jsondata.getString("RefType");

            if (LoginStatus.equalsIgnoreCase("Y")) {
                //กรณี Login สำเร็จ

                ManageData.savePre(getApplicationContext(), "user", user);
                // These saved values are the ones the offline path in onCreate and connectionFail
                // compare against; the password is kept as typed, while the request sent its MD5.
                ManageData.savePre(getApplicationContext(), "pass", pass);

                // LoginSuccess parses the same response again to read ServiceId and ServiceName.
                LoginSuccess(data);

            } else if (LoginStatus.equalsIgnoreCase("N")) {
                //กรณี Login ไม่สำเร็จ


                if ( RefType.equalsIgnoreCase("R") ){

                    buildAlertLogin(LoginMessage);

                    // A failure with RefType "R" clears the service binding and resets the form to
                    // registration mode, with an empty user field and the password off.
                    ManageData.savePre(getApplicationContext(), "ServiceId", "");
                    ManageData.savePre(getApplicationContext(), "ServiceName", "");

                    login_service_name.setText("");

                    getUser.setText("");
                    getUser.setEnabled(true);
                    getPass.setText("");
                    getPass.setEnabled(false);

                }else{
                    buildAlertLogin(LoginMessage);

                    // Re-applies the onCreate lock so a failed login cannot change users while
                    // closing jobs are queued; only the password field is cleared.
                    if( checkQueues() ){

                        String oldUser = ManageData.retrievePre(getApplicationContext(), "user");
                        getUser.setText(oldUser);
                        getUser.setEnabled(false);

                        //hide virtual keyboard
                        hideSoftKeyboard();
                    }
                    getPass.setText("");
                }


            } else if (LoginStatus.equalsIgnoreCase("T")) {
                //มีการ reset รหัสผ่าน

                ManageData.savePre(getApplicationContext(), "user", user);
                // Credentials are saved before the reset dialog, whose OK button moves on to
                // ResetPassword.
                ManageData.savePre(getApplicationContext(), "pass", pass);

                buildAlertResetpass(LoginMessage);
            }


        } catch (JSONException e) {
            // This message is also shown for a reply that parses but lacks one of the expected
            // keys.
            buildAlertDatalose("กรุณาตรวจเช็คการเชื่อมต่อหรืออินเตอร์เน็ตของท่าน"); //กรณีมีปัญหาการเชื่อมต่อกับ service
        } catch (Exception e) {
            buildAlertDatalose("Exception  " + e);
        }
    }

    private void readJsonRscode(String data) {
        try {
            dialog.cancel();

            // Logs the whole datalist response body at debug level.
            Log.d("debug", "readJsonRscode : " + data);

            //save rscode to manadata
            ManageData.savePre(getApplicationContext(), "SAVE_RSCODE", data);

            // The response is stored unparsed under SAVE_RSCODE; Login then finishes, so back
            // navigation from MainOLT does not return here.
            Intent myIntent = new Intent(getBaseContext(), MainOLT.class);
            startActivity(myIntent);

            finish();

        } catch (Exception e) {
            buildAlertDatalose("Exception  " + e);
        }
    }

    private void buildAlertResetpass(String ErrorMsg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.notifications));
        builder.setMessage(ErrorMsg).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        // The only button leads to ResetPassword and closes Login, so the user
                        // cannot retry from this screen.
                        Intent myIntent = new Intent(getBaseContext(), ResetPassword.class);
                        startActivity(myIntent);

                        finish();

                    }
                });

        final AlertDialog alert = builder.create();

        alert.show();
    }


    private void buildAlertNetwork() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.notifications));
        builder.setMessage(getResources().getString(R.string.cannot_loaddata)).setCancelable(
                false).setPositiveButton(getResources().getString(R.string.want),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        // The positive choice opens MainOLT without fresh server data; the
                        // negative one closes Login.
                        Intent myIntent = new Intent(getBaseContext(), MainOLT.class);
                        startActivity(myIntent);

                        finish();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.dont_want),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        final AlertDialog alert = builder.create();

        alert.show();

    }

    private void buildAlertDatalose(String ErrorMsg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.notifications));
        builder.setMessage(ErrorMsg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The listener is empty; the button dismisses the dialog by its default
                    // behaviour.
                    public void onClick(final DialogInterface dialog, final int id) {

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    private void manageServiceURL() {

        Button save = findViewById(R.id.login_saveservice_button);
        Button cancel = findViewById(R.id.login_cancelservice_button);
        Button reset = findViewById(R.id.login_resetservice_button);

        // Pre-fills the editor with the endpoint currently stored.
        getService.setText(ManageData.retrievePre(getApplicationContext(), "saveservice"));

        //save
        if (save != null) {
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    String url_edit = getService.getText().toString();
                    // The text is stored as typed, with no check. An empty value is replaced by
                    // the default the next time onCreate or checkUserPass runs, but Register posts
                    // whatever is stored.
                    ManageData.savePre(getApplicationContext(), "saveservice", url_edit);

                    layout_setservice.setVisibility(View.GONE); // hide layout


                    InputMethodManager imm = (InputMethodManager) Login.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
        }

        //cancel
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    layout_setservice.setVisibility(View.GONE); // hide layout

                    InputMethodManager imm = (InputMethodManager) Login.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                }
            });
        }

        //reset
        if (reset != null) {
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Restores the built-in default endpoint without saving the text in the
                    // editor.
                    ManageData.savePre(getApplicationContext(), "saveservice", URL_SERVICE_TMSMobile);

                    layout_setservice.setVisibility(View.GONE); // hide layout

                    InputMethodManager imm = (InputMethodManager) Login.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);


                }
            });
        }


    }

    private void readJsonLoadIcon(JSONTokener token) {
        try {
            JSONObject jsonObj = new JSONObject(token);
            // Only the "code" object is kept, wrapped again as {"code":...} under data_icon. Any
            // parse error is swallowed, and the earlier data_icon stays as it was.
            jsonObj = jsonObj.getJSONObject("code");

            String geticon = "{\"code\":" + jsonObj.toString() + "}";

            ManageData.savePre(getApplicationContext(), "data_icon", geticon);
        } catch (Exception e) {
        }

    }

    private void checkUserPass() {
        // Both values go into fields so that readJson can save them on success and connectionFail
        // can compare them.
        user = getUser.getText().toString();
        pass = getPass.getText().toString();

        // Only the MD5 digest of the password is sent in the request.
        String pass_md = Cryptography.md5(pass);
        String android_id = ManageData.retrievePre(getApplicationContext(), "DEVICE_ID");

        if (ManageData.retrievePre(getApplicationContext(), "saveservice").equalsIgnoreCase("")) {
            ManageData.savePre(getApplicationContext(), "saveservice", URL_SERVICE_TMSMobile);
        }

        // The stored IMEI is copied to the "seno" key as well as being sent.
        String seno = ManageData.retrievePre(getApplicationContext(), "IMEI");
        ManageData.savePre(getApplicationContext(), "seno", seno);

        // The length rule is inclusive: "1234" and a 10-character password are sent, while "123"
        // or 11 characters get the alert and no request.
        if (pass.length() >= 4 && pass.length() <= 10) {

            String URL = ManageData.retrievePre(getApplicationContext(), "saveservice") ;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("req", "login"));
            nameValuePairs.add(new BasicNameValuePair("anid", android_id));
            nameValuePairs.add(new BasicNameValuePair("User", user));
            nameValuePairs.add(new BasicNameValuePair("pass", pass_md));
            nameValuePairs.add(new BasicNameValuePair("seno", seno)); // seno is the stored IMEI
            nameValuePairs.add(new BasicNameValuePair("logtime", DateTime.TimeCallService()));
            // Sent as "lat,long" from whatever Data last stored.
            nameValuePairs.add(new BasicNameValuePair("location", Data.SAVE_LOCATION_LAT + "," + Data.SAVE_LOCATION_LONG));
            nameValuePairs.add(new BasicNameValuePair("v", bNumber));
            nameValuePairs.add(new BasicNameValuePair("lang", lang));

            //Connecting to Web Service.
            startPOST(URL, nameValuePairs, "login");
        }else{
            buildAlertLogin("รหัสผ่านต้องมากกว่า 6 และน้อยกว่า 10 ตัวอักษร");
        }



    }


    //REQ service and Response

    private void startPOST(String URL, List<NameValuePair> nameValuePairs, String param) {
        try {
            // Replaces the dialog field, so only the newest request's dialog can be cancelled by
            // the handlers.
            dialog = drawProgressDialogs(this);
            Connection operate = new Connection(URL, nameValuePairs, Connection.TYPE_CONNECTION_POST);
            // The listener is set before the request starts, so that the callback reaches this
            // activity.
            operate.listener = this;
            // The tag given here is the value connectionFinish dispatches on: "login", "register",
            // "rscode" or "icon".
            operate.beforeExcute(param);
        } catch (Exception e) {
            Log.d("DEBUG", "e =====" + e);
            e.printStackTrace();
        }
    }

    private void Register() {   //Post Service command : register

        // The service ID typed in the user field is sent as "sid".
        String serviceId = getUser.getText().toString();

        String sdt = DateTime.TimeCallService();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("req", "regis"));
        // These fields come from ShowDeviceDetail and are empty until saveDeviceIds has stored the
        // device IDs.
        nameValuePairs.add(new BasicNameValuePair("anid", android_id));
        nameValuePairs.add(new BasicNameValuePair("seno", imei));
        nameValuePairs.add(new BasicNameValuePair("logtime", sdt));
        nameValuePairs.add(new BasicNameValuePair("name", deviceName));
        nameValuePairs.add(new BasicNameValuePair("tel", tel));
        nameValuePairs.add(new BasicNameValuePair("v", bNumber));
        nameValuePairs.add(new BasicNameValuePair("sid", serviceId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));



        //send to Web Service
        startPOST(ManageData.retrievePre(getApplicationContext(), "saveservice"), nameValuePairs, "register");

    }

    private void LoginSuccess(String data) {  //Login Success , then Post Service command : datalist
        String ServiceId,ServiceName;

        try {
            JSONObject jsondata = new JSONObject(data);
            jsondata = jsondata.getJSONObject("login");

            // If either key is missing, the JSONException is only printed, no datalist request is
            // made, and the progress dialog was already closed by readJson.
            ServiceId = jsondata.getString("ServiceId");
            ServiceName = jsondata.getString("ServiceName");

            String strLastTime = DateTime.TimeCallService();

            // When the shared clock helper returns an empty string, the current time is formatted
            // locally instead.
            if (strLastTime.equalsIgnoreCase("")) {

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

                strLastTime = df.format(new java.sql.Date(System.currentTimeMillis()));
            }

            // LastTimeData is what later allows offline entry from onCreate.
            ManageData.savePre(getApplicationContext(), "LastTimeData", strLastTime);
            ManageData.savePre(getApplicationContext(),"ServiceId",ServiceId);
            ManageData.savePre(getApplicationContext(),"ServiceName",ServiceName);


            //get rscode
            getRscode = true;

            // Reads the user saved by readJson a moment earlier and sends it as "User" with the
            // new token.
            String service_id = ManageData.retrievePre(getApplicationContext(), "user");
            String token_id = ManageData.retrievePre(getApplicationContext(),"TokenId");

            String URL = ManageData.retrievePre(getApplicationContext(),"saveservice");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("req", "datalist"));
            nameValuePairs.add(new BasicNameValuePair("User",service_id));
            nameValuePairs.add(new BasicNameValuePair("token",token_id));
            nameValuePairs.add(new BasicNameValuePair("lang",lang));

            //send to Web Service
            startPOST(URL,nameValuePairs,"rscode");



        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void LoadIcon() {   //Post Service command : icon

        String serviceId = getUser.getText().toString();

        String tokenId = ManageData.retrievePre(getApplicationContext(), "TokenId");


        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("req", "icon"));
        nameValuePairs.add(new BasicNameValuePair("user", serviceId));
        nameValuePairs.add(new BasicNameValuePair("key", tokenId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));

        //send to Web Service
        startPOST(URL_SERVICE_TMSMobile, nameValuePairs, "icon");
    }

    private void startGET(String URL, String param) {
        try {
            dialog = drawProgressDialogs(this);
            // Same flow as startPOST but with no parameters, using the GET connection type.
            Connection operate = new Connection(URL, null, Connection.TYPE_CONNECTION_GET);
            operate.listener = this;
            operate.beforeExcute(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionFinish(JSONTokener token, String param, String data) {

        // Routes by the tag given to startPOST or startGET; only the icon handler takes the
        // tokener, the rest take the raw text. An unknown tag is ignored, and the progress dialog
        // stays open.
        if (param == "imei") {
            readJsonIMEI(data);
        } else if (param == "register") {
            readJsonRegister(data);
        }else if (param == "rscode") {
            readJsonRscode(data);
        } else if (param == "login") {
            readJson(data);
        } else if (param == "icon") {
            readJsonLoadIcon(token);
        }

    }

    @Override
    public void connectionFail(String param) {

        try {
            // In a try block because the dialog may be null when no request ever opened one.
            dialog.cancel();
        } catch (Exception e) {
        }

        // Acts only when Data reports the device offline; any other failure just closes the
        // dialog.
        if (Data.STATUS_ONLINE_NET == false) {

            String oldUser = ManageData.retrievePre(getApplicationContext(), "user");
            String oldPass = ManageData.retrievePre(getApplicationContext(), "pass");

            // Uses the values from the last checkUserPass. Register never sets user, so a failed
            // registration leaves it empty and leads to the mismatch message.
            if (!user.equalsIgnoreCase("") && user.equalsIgnoreCase(oldUser) && pass.equalsIgnoreCase(oldPass)) {
                //แจ้งเตือน ผู้ใช้งานต้องการเข้าใช้ต่อหรือไม่

                buildAlertNetwork();
            } else {
                //ไม่สามารถ เข้าใช้งาน offline ได้ เนื่องจากผู้ใช้งานไม่ตรงกัน

                buildAlertDatalose("ไม่สามารถโหลดข้อมูลจากเครื่อข่ายได้  และไม่สามารถใช้งานออฟไลน์โหมดได้  เนื่องจากผู้ใช้งานไม่ตรงกัน");
            }

        }

    }

    private void saveDeviceIds() {

        //get ids read permission

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = pInfo.versionName;

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Called only after READ_PHONE_STATE is granted. Each ID is kept both in a static field
        // and in preferences.
        IMEI = telephonyManager.getDeviceId();
        ManageData.savePre(getApplicationContext(), "IMEI", IMEI);
        DEVICE_ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ManageData.savePre(getApplicationContext(), "DEVICE_ID", DEVICE_ID);
        TEL = telephonyManager.getLine1Number();
        ManageData.savePre(getApplicationContext(), "TEL", TEL);
        TEL_SIMSERIAL = telephonyManager.getSimSerialNumber();
        ManageData.savePre(getApplicationContext(), "TEL_SIMSERIAL", TEL_SIMSERIAL);

        // Refreshes the on-screen IMEI and Android ID, and the fields Register sends, from what
        // was just stored.
        ShowDeviceDetail();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions,
                                           int[] grantResults) {



        switch (permsRequestCode) {
            case REQUEST_READ_PERMISSION:
                // When phone state is granted, the IDs are stored and then storage permission is
                // asked for; when it is denied, the request is sent again while the permission is
                // still missing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    saveDeviceIds();
                    askPermission();

                    break;
                }else {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                REQUEST_READ_PERMISSION );

                    }
                }
                break;

            case 1:

                // Granting location chains into the phone-state request; denying it asks for
                // location again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Location granted, now ask for the phone state
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(Login.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PERMISSION);

                    }


                }else {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


                    ActivityCompat.requestPermissions(Login.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);


                    }

                }


                break;

                default:
                    break;

        }
    }


    /**
     * Sends a request only when the permission is missing and the system says no rationale is
     * needed.
     */
    public void RequestPermission(Activity thisActivity, String Permission, int Code) {
        if (ContextCompat.checkSelfPermission(thisActivity,
                Permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
                    Permission)) {
            } else {
                ActivityCompat.requestPermissions(thisActivity,
                        new String[]{Permission},
                        Code);
            }
        }
    }

    /**
     * Returns true only when the permission is already granted.
     */
    public boolean CheckPermission(Context context, String Permission) {
        if (ContextCompat.checkSelfPermission(context,
                Permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void hideSoftKeyboard() {
        // Does nothing when no view has focus, because there is no window token to hide the
        // keyboard from.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void askPermission(){

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Skipped once storage permission is granted. Otherwise it shows an explanation first when
        // the system asks for one, and sends the request directly when it does not.
        if (permission != PackageManager.PERMISSION_GRANTED) {


            Log.i(TAG, "Permission to record denied");

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Permission to access the SD-CARD is required for this app to Download PDF.")
                        .setTitle("Permission required");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "Clicked");
                        makeRequest();
                    }
                });


                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                makeRequest();
            }

        }

    }

    protected void makeRequest() {
        // Uses REQUEST_WRITE_STORAGE, which has no case in onRequestPermissionsResult, so the
        // result gets no follow-up.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);


    }



}
